/*
 * Indexes contact numbers in a trie keyed on characters read from last to first, so numbers
 * sharing an ending share a path. match walks a query the same way and picks the deepest contact
 * found at four or more characters.
 */
package com.jaltavel.contactcenter.contact;

import android.text.TextUtils;

import com.jaltavel.contactcenter.entity.Contact;
import com.jaltavel.contactcenter.entity.ContactNumber;

import java.util.List;

/**
 * 按号码从末位到首位构建的后缀树，用于根据号码匹配联系人。
 */

public class ContactsTree {
	private static final int MIN_MATCH_DEPTH = 4;

	public ContactsTreeNode mRoot;

	public ContactsTree() {
		mRoot = new ContactsTreeNode();
	}

	/**
	 * 向后缀树中添加一个联系人的所有号码。
	 * 
	 * @param contact
	 */
	public void addContact(Contact contact) {
		List<ContactNumber> contactNumbers = contact.getContactNumbers();
		if (contactNumbers != null) {
			for (ContactNumber contactNumber : contactNumbers) {
				addToTree(contactNumber.mNumber, contact);
			}
		}
	}

	/**
	 * 向后缀树中添加一个联系人的其中一个号码
	 * 
	 * @param number
	 * @param contact
	 */
	private void addToTree(String number, Contact contact) {
		char[] chars = number.toCharArray();
		int len = chars.length;
		if (len >= 1) {
			ContactsTreeNode curr = mRoot;
			for (int i = len - 1; i >= 0; i--) {
				// Only the low 8 bits index a child, so characters above 255 share slots with
				// lower ones.
				int index = chars[i] & 0xFF;
				ContactsTreeNode child = curr.getChild(index);
				if (child == null) {
					child = curr.addChild(index);
				}
				curr = child;
			}
			if (curr != null) {
				// The same number added later by another contact replaces the earlier contact at
				// this node.
				curr.setContact(contact);
			}
		}
	}

	/**
	 * 从号码末位开始匹配，返回达到最小匹配深度后最深一级的联系人。
	 * 
	 * @param number
	 * @return
	 */
	public Contact match(String number) {
		Contact match = null;
		if (!TextUtils.isEmpty(number)) {
			char[] chars = number.toCharArray();
			int len = chars.length;
			int i = len - 1;
			int depth = 0;
			ContactsTreeNode curr = mRoot;
			// Stops at the first unmatched character; the deepest contact seen from
			// MIN_MATCH_DEPTH steps on wins.
			while (i >= 0) {
				int index = chars[i] & 0xFF;
				ContactsTreeNode child = curr.getChild(index);
				if (child == null) {
					break;
				} else {
					curr = child;
					// With 1234 stored and query 01234, the fourth step reaches the contact, then
					// the unmatched 0 stops the walk.
					if (depth + 1 >= MIN_MATCH_DEPTH) {
						if (curr.mContact != null) {
							match = curr.mContact;
						}
					}
				}
				depth++;
				i--;
			}
			
			//未达到最小匹配深度时，只有号码全部匹配（i<0）才返回当前节点的联系人
			if(depth<MIN_MATCH_DEPTH){
				// With 234 stored, query 234 matches whole, but query 9234 stops with i at 0 and
				// returns null.
				if(i<0) {
					match = curr.mContact;
				}else{
					match = null;
				}
			}
		}
		return match;
	}
}

/*
 * One trie node holding a 256-slot child array and, at the end of a stored number, its contact.
 */
package com.jaltavel.contactcenter.contact;

import com.jaltavel.contactcenter.entity.Contact;

public class ContactsTreeNode {
	private static int LENGTH = 13;
	/** 子节点按字符的低8位（0-255）索引，可容纳非数字字符 */
	ContactsTreeNode[] mChildren;
	/** 号码末端节点保存对应的联系人，其它节点为空 */
	Contact mContact;
	int mNumber;

	public ContactsTreeNode() {
		mChildren = new ContactsTreeNode[256];
	}

	public ContactsTreeNode getChild(int i) {
		return mChildren[i];
	}

	/**
	 * Returns the existing child when the slot is taken, so repeated adds never replace a subtree.
	 */
	public ContactsTreeNode addChild(int i) {
		if (mChildren[i] == null) {
			mChildren[i] = new ContactsTreeNode();
		}
		return mChildren[i];
	}

	public void setContact(Contact contact) {
		mContact = contact;
	}
}

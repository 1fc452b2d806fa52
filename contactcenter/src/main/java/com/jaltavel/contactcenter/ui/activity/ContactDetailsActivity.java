/*
 * Shows one contact's name and phone numbers, grouped under a header for each number type, with
 * call and message buttons on each number. onCreate looks the contact up from the contact type and
 * user id in the intent and flattens its numbers into mItemList through getItemContentList. Only
 * then does it attach NumbersAdapter, which reads that list for both row types. Header rows use
 * NumberTypeView, and number rows use NumberItemView, whose buttons act on the ContactNumber that
 * setNumber bound last.
 */
package com.jaltavel.contactcenter.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.contactcenter.Config;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.entity.Contact;
import com.jaltavel.contactcenter.entity.ContactNumber;
import com.jaltavel.contactcenter.entity.utils.ContactNumberUtils;
import com.jaltavel.contactcenter.entity.utils.ContactUtils;
import com.jaltavel.contactcenter.sip.utils.SipUtils;
import com.jaltavel.contactcenter.ui.activity.base.AbsActivity;
import com.jaltavel.contactcenter.ui.component.CcHeader;
import com.jaltavel.contactcenter.ui.view.CcListView;
import com.jaltavel.contactcenter.ui.view.CcScrollView;
import com.jaltavel.contactcenter.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactDetailsActivity extends AbsActivity {
	@ViewInject(R.id.chHeader)
	private CcHeader chHeader;
	@ViewInject(R.id.tvName)
	private TextView tvName;
	@ViewInject(R.id.lvNumbers)
	private CcListView lvNumbers;
	@ViewInject(R.id.svContact)
	private CcScrollView svContact;
	private Contact mContact;
	private NumbersAdapter mAdapter;
	/**
	 * Flat row list shared with the adapter; each entry is either a TYPE_CONTENT header carrying
	 * mContent or a TYPE_NUMBER row carrying mContactNumber.
	 */
	List<ItemContent> mItemList;
	/**
	 * These values double as adapter view types, so they must stay within 0 to getViewTypeCount()
	 * - 1.
	 */
	static final int TYPE_CONTENT = 0;
	static final int TYPE_NUMBER = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.printTime();
		if (Config.mIsInited == null) {
			finish();
		} else {
			// A missing contact_type extra falls back to the HX_FRIEND value; startActivity always
			// supplies both extras.
			Contact.ContactType ct = Contact.ContactType.valueOf(getIntent().getIntExtra("contact_type",
					Contact.ContactType.HX_FRIEND.getValue()));
			String userId = getIntent().getExtras().getString("userid", "");
			Contact contact = ContactUtils.getByUserIdAndContactType(userId, ct);
			// The screen keeps the clone() of the looked-up contact, not the instance the lookup
			// returned; a failed lookup stays null and closes the screen below.
			mContact = contact == null ? null : contact.clone();
			if (mContact == null) {
				Utils.toast(R.string.error_appears);
				finish();
			} else {
				setContentView(R.layout.activity_contact_details);
				ViewUtils.inject(this);
				chHeader.setTitle(mContact.getName());
				tvName.setText(mContact.getName());
				// Built before the adapter is attached, because every adapter method reads
				// mItemList.
				mItemList = getItemContentList();
				mAdapter = new NumbersAdapter();
				lvNumbers.setAdapter(mAdapter);
				lvNumbers.measureHeight();
				lvNumbers.setMode(PullToRefreshBase.Mode.DISABLED);
				svContact.setMode(PullToRefreshBase.Mode.DISABLED);
				Utils.printTime();
			}
		}
	}

	public static void startActivity(Context context, Contact contact) {
		Intent intent = new Intent(context, ContactDetailsActivity.class);
		intent.putExtra("contact_type", contact.getContactType().getValue());
		intent.putExtra("userid", contact.getUserId());
		context.startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Groups numbers by mTypeValue, then emits for each group one header row named by
	 * ContactNumberUtils.getName, followed by that group's numbers in input order. Example: [A
	 * type 1, B type 2, C type 1] gives header 1, A, C, header 2, B, or the two groups swapped,
	 * since HashMap iteration order is not defined.
	 */
	List<ItemContent> getItemContentList() {
		List<ContactNumber> numbers = mContact.getContactNumbers();
		HashMap<Integer, ArrayList<ContactNumber>> numberMap = new HashMap<Integer, ArrayList<ContactNumber>>();
		for (ContactNumber contactNumber : numbers) {
			if (numberMap.containsKey(contactNumber.mTypeValue)) {
				ArrayList<ContactNumber> contactNumberList = numberMap.get(contactNumber.mTypeValue);
				contactNumberList.add(contactNumber);
				continue;
			}

			ArrayList<ContactNumber> contactNumberList = new ArrayList<ContactNumber>();
			contactNumberList.add(contactNumber);
			numberMap.put(contactNumber.mTypeValue, contactNumberList);
		}

		List<ItemContent> list = new ArrayList<ItemContent>();
		Iterator it = numberMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			ItemContent itemContent = new ItemContent();
			itemContent.mType = TYPE_CONTENT;
			// The key is the boxed Integer from mTypeValue; it goes through toString and parseInt
			// back to an int for the name lookup.
			itemContent.mContent = ContactNumberUtils.getName(Integer.parseInt(entry.getKey().toString()));
			list.add(itemContent);

			ArrayList<ContactNumber> contactNumberList = (ArrayList<ContactNumber>) entry.getValue();
			Iterator<ContactNumber> containNumber = contactNumberList.iterator();
			while (containNumber.hasNext() == true) {
				ContactNumber contactNumber = containNumber.next();
				ItemContent itemNumber = new ItemContent();
				itemNumber.mType = TYPE_NUMBER;
				itemNumber.mContactNumber = contactNumber;
				list.add(itemNumber);
			}
		}
		return list;
	}

	class ItemContent {
		int mType;
		ContactNumber mContactNumber;
		String mContent;
	}

	private class NumbersAdapter extends BaseAdapter {

		NumbersAdapter() {
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return mItemList.get(position).mType;
		}

		@Override
		public int getCount() {
			return mItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return mItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// ListView only hands back a convertView made for the same view type, so each cast
			// below gets the class built for that type.
			int type = getItemViewType(position);
			if (type == TYPE_CONTENT) {
				NumberTypeView item;
				if (convertView == null) {
					item = new NumberTypeView(ContactDetailsActivity.this);
					convertView = item;
				} else {
					item = (NumberTypeView) convertView;
				}
				item.setText(mItemList.get(position).mContent);
			} else {
				NumberItemView item;
				if (convertView == null) {
					item = new NumberItemView(ContactDetailsActivity.this);
					convertView = item;
				} else {
					item = (NumberItemView) convertView;
				}
				item.setNumber(mItemList.get(position).mContactNumber);
			}
			return convertView;
		}
	}

	class NumberTypeView extends TextView {

		public NumberTypeView(Context context) {
			super(context);
			setTextColor(Utils.getColor(R.color.green));
			setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			setPadding(0, 10, 0, 0);
			setBackgroundResource(R.drawable.gray_bottom_stroke);
		}
	}

	/**
	 * The click listener reads mContactNumber at click time, so after recycling, the buttons act
	 * on whichever number setNumber bound last.
	 */
	class NumberItemView extends LinearLayout implements View.OnClickListener {
		@ViewInject(R.id.ivMsg)
		private ImageView ivMsg;
		@ViewInject(R.id.ivCall)
		private ImageView ivCall;
		@ViewInject(R.id.tvNumber)
		private TextView tvNumber;
		ContactNumber mContactNumber;

		public NumberItemView(Context context) {
			super(context);
			// Inflates the row layout into this view itself, so the injection on the next line
			// finds ivMsg, ivCall and tvNumber among its children.
			View.inflate(context, R.layout.layout_number_item, this);
			ViewUtils.inject(this);
			ivCall.setOnClickListener(this);
			ivMsg.setOnClickListener(this);
		}

		public void setNumber(ContactNumber contactNumber) {
			mContactNumber = contactNumber;
			tvNumber.setText(mContactNumber.mNumber);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ivCall:
				// The makeCall result is ignored, and the screen stays open.
				SipUtils.makeCall(mContactNumber.mNumber);
				break;
			case R.id.ivMsg:
				SmsMsgsConversationsActivity.startActivity(ContactDetailsActivity.this, true, mContactNumber.mNumber);
				break;
			default:
				break;
			}
		}
	}
}

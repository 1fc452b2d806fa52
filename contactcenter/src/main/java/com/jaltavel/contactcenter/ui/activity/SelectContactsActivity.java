/*
 * Lets the user pick contacts or phone numbers and returns them to the calling activity as its
 * result. mType comes from the TYPE intent extra, defaulting to TYPE_SELECT_CONTACT, and
 * ContactsAdapter uses it to choose the list rows and the count shown on the confirm button.
 * Confirm puts the fragment's selected contacts or numbers under RESULT and finishes with
 * RESULT_OK; cancel finishes with RESULT_CANCELED.
 */
package com.jaltavel.contactcenter.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.contactcenter.Config;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.content.ContentManager;
import com.jaltavel.contactcenter.entity.Contact;
import com.jaltavel.contactcenter.entity.ContactNumber;
import com.jaltavel.contactcenter.ui.activity.base.AbsFragmentActivity;
import com.jaltavel.contactcenter.ui.component.CcHeader;
import com.jaltavel.contactcenter.ui.fragment.ContactFragment;
import com.jaltavel.contactcenter.ui.fragment.ContactFragment.ItemContent;
import com.jaltavel.contactcenter.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SelectContactsActivity extends AbsFragmentActivity implements View.OnClickListener {
	/**
	 * Passed to startActivityForResult, so the caller receives the selection in onActivityResult
	 * under this code.
	 */
	public final static int REQUEST_CODE = 0;
	public static final String TYPE_KEYWORD = "TYPE";
	public static final String SELECT_RESULT_KEYWORD = "RESULT";

	@ViewInject(R.id.chHeader)
	CcHeader chHeader;
	@ViewInject(R.id.btnConfirm)
	Button btnConfirm;
	@ViewInject(R.id.btnCancel)
	Button btnCancel;

	ContactFragment fragContacts;

	ContactsAdapter mAdapter;
	int mType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Config.mIsInited == null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_select_contacts);
		ViewUtils.inject(this);
		// With no TYPE extra the screen selects whole contacts.
		mType = getIntent().getIntExtra(TYPE_KEYWORD, ContactFragment.Adapter.TYPE_SELECT_CONTACT);
		init();
	}

	void init() {
		mAdapter = new ContactsAdapter();
		fragContacts = new ContactFragment(mAdapter);

		getSupportFragmentManager().beginTransaction().add(R.id.llFragment, fragContacts).commit();

		chHeader.setTitle(R.string.select_contacts);
		btnCancel.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
	}

	class ContactsAdapter extends ContactFragment.Adapter {

		@Override
		public int getSelectType() {
			return mType;
		}

		@Override
		public boolean hideKeywordEditText() {
			return true;
		}

		@Override
		public boolean canSelect() {
			return true;
		}

		@Override
		public void refresh() {
			// Contact mode keeps the base adapter's list; number mode builds a flat list of
			// contact rows each followed by that contact's number rows.
			if (mType == ContactFragment.Adapter.TYPE_SELECT_CONTACT) {
				super.refresh();
			} else {
				List<Contact> contacts = ContentManager.get().getAllContacts();
				if (contacts == null) {
					mItemContents = null;
					return;
				}
				// Example: contact A with two numbers and contact B with none give three rows: A,
				// A with its first number, A with its second number; B is left out.
				synchronized (contacts) {
					mTempItemContents = new ArrayList<ItemContent>();
					for (Contact contact : contacts) {

						ItemContent itemContent = new ItemContent();
						itemContent.mContact = contact;
						List<ContactNumber> contactNumbers = contact.getContactNumbers();
						// A contact with no numbers gets no row at all.
						if (contactNumbers.size() > 0) {
							mTempItemContents.add(itemContent);
							for (ContactNumber contactNumber : contactNumbers) {
								ItemContent itemContent1 = new ItemContent();
								itemContent1.mContact = contact;
								itemContent1.mContactNumber = contactNumber;
								mTempItemContents.add(itemContent1);
							}
						}
					}
				}
				mItemContents = mTempItemContents;

			}
		}

		@Override
		public void onItemChecked(int contactsCount, int numbersCount) {
			// Number mode shows the checked number count instead; with three numbers checked the
			// label is the confirm text followed by "(3)".
			int count = contactsCount;
			if (mType == ContactFragment.Adapter.TYPE_SELECT_NUMBER)
				count = numbersCount;
			btnConfirm.setText(Utils.getString(R.string.confirm).concat("(")
					.concat(Integer.toString(count)).concat(")"));
		}
	}

	/**
	 * Takes an Activity because startActivityForResult is only available on one.
	 */
	public static void startActivity(Activity context) {
		startActivity(context, ContactFragment.Adapter.TYPE_SELECT_CONTACT);
	}

	public static void startActivity(Activity context, int type) {
		Intent intent = new Intent(context, SelectContactsActivity.class);
		intent.putExtra(TYPE_KEYWORD, type);
		context.startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btnConfirm:
			Intent intent = new Intent();
			// The extra type follows mType, so the caller must read RESULT according to the type
			// it asked for.
			if (mType == ContactFragment.Adapter.TYPE_SELECT_CONTACT) {
				intent.putExtra(SELECT_RESULT_KEYWORD, fragContacts.getSelectContacts());
			} else {
				intent.putExtra(SELECT_RESULT_KEYWORD, fragContacts.getSelectContactNumbers());
			}
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}
}

/*
 * Shows a contact search screen: a ContactFragment driven by ResultAdapter that lists only the
 * contacts matching the typed keyword. The fragment obtains mKeywordWatcher from the adapter, and
 * each text change stores the keyword, rebuilds the result list and notifies the adapter. The
 * screen closes at once when Config has not been initialised.
 */
package com.jaltavel.contactcenter.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.contactcenter.Config;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.content.ContentManager;
import com.jaltavel.contactcenter.entity.Contact;
import com.jaltavel.contactcenter.ui.activity.base.AbsFragmentActivity;
import com.jaltavel.contactcenter.ui.component.CcHeader;
import com.jaltavel.contactcenter.ui.fragment.ContactFragment;
import com.jaltavel.contactcenter.ui.fragment.ContactFragment.ItemContent;

import java.util.ArrayList;
import java.util.List;

public class SearchContactsActivity extends AbsFragmentActivity {
	@ViewInject(R.id.chHeader)
	private CcHeader chHeader;
	private ContactFragment fragContacts;
	private ResultAdapter mAdapter;
	@ViewInject(R.id.etKeyword)
	private EditText etKeyword;

	private TextWatcher mKeywordWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The keyword is stored before refresh because refresh reads mKeyword.
			mKeyword = s.toString();
			mAdapter.refresh();
			mAdapter.notifyDataSetChanged();
		}
	};

	private String mKeyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without Config initialised the screen closes before any layout is set or ContentManager
		// is used.
		if (Config.mIsInited == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_search_contacts);
		ViewUtils.inject(this);

		init();
	}

	private void init() {
		mAdapter = new ResultAdapter();
		fragContacts = new ContactFragment(mAdapter);

		chHeader.setTitle(R.string.search_contacts);
		
		getSupportFragmentManager().beginTransaction().add(R.id.llFragment, fragContacts).commit();
	}

	public static void startActivity(Context context) {
		Intent intent = new Intent(context, SearchContactsActivity.class);
		context.startActivity(intent);
	}

	public class ResultAdapter extends ContactFragment.Adapter {
		@Override
		public boolean canInputKeyword() {
			return true;
		}

		@Override
		public boolean hideIndexBar() {
			return true;
		}

		@Override
		public boolean enableBroadcastReceiver() {
			return false;
		}

		@Override
		public void refresh() {
			// An empty or null keyword shows no results, not every contact.
			if (TextUtils.isEmpty(mKeyword)) {
				mItemContents = null;
			} else {
				List<Contact> contacts = ContentManager.get().getAllContacts();
				if (contacts == null) {
					mItemContents = null;
					return;
				}

				// The list is built in mTempItemContents, and mItemContents switches to it only
				// once it is complete.
				mTempItemContents = new ArrayList<ItemContent>();
				// Iteration holds the contacts list's monitor, which excludes any other code that
				// synchronizes on the same list.
				synchronized (contacts) {
					for (Contact contact : contacts) {
						// A contact appears once at most, with no number row, whatever part of it
						// matches.
						if (contact.containsKeyword(mKeyword)) {
							ItemContent itemContent = new ItemContent();
							itemContent.mContact = contact;
							mTempItemContents.add(itemContent);
						}
					}
				}
				mItemContents = mTempItemContents;
			}

		}

		@Override
		public TextWatcher getKeywordTextWatcher() {
			return mKeywordWatcher;
		}
	}
}

/*
 * Shows all contacts in a ListView, and the screen's behaviour is set by an overridable Adapter
 * whose flag methods decide what init wires up: selection maps, keyword field mode, index bar,
 * broadcast receiver. The adapter wraps each contact from ContentManager in an ItemContent on
 * refresh. ContactItem rows draw either a name with an alphabet header or a "type:number" line,
 * and write checkbox choices into the fragment's two selection maps. The counts then go back
 * through the adapter's onItemChecked. A floating TextView added to the WindowManager shows the
 * SideBar letter, and a content-load-complete broadcast triggers a reload.
 */
package com.jaltavel.contactcenter.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.contact.SideBar;
import com.jaltavel.contactcenter.content.ContentManager;
import com.jaltavel.contactcenter.entity.Contact;
import com.jaltavel.contactcenter.entity.ContactNumber;
import com.jaltavel.contactcenter.ui.activity.ContactDetailsActivity;
import com.jaltavel.contactcenter.ui.activity.SearchContactsActivity;
import com.jaltavel.contactcenter.ui.fragment.base.AbsFragment;
import com.jaltavel.contactcenter.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The one-argument constructor makes this fragment non-default, which that lint check flags; the
 * no-argument constructor delegates with a plain Adapter.
 */
@SuppressLint("ValidFragment")
public class ContactFragment extends AbsFragment implements View.OnClickListener {

	@ViewInject(R.id.etKeyword)
	EditText etKeyword;

	@ViewInject(R.id.lvContacts)
	ListView lvContacts;

	@ViewInject(R.id.sideBar)
	SideBar sideBar;

	/**
	 * Keyed by contact id, holding true for each checked contact; unchecking removes the key, so
	 * size() is the checked count. Only allocated when canSelect() is true, otherwise it stays
	 * null.
	 */
	HashMap<Integer, Boolean> mSelectedContacts;

	/**
	 * Same scheme as mSelectedContacts but keyed by number id; also null unless canSelect() is
	 * true.
	 */
	HashMap<Integer, Boolean> mSelectedContactNumbers;

    private Adapter mAdapter;
	private TextView mDialogText;
	private WindowManager mWindowManager;
	private MyReceiver mReceiver;

    /**
     * The back-reference is needed before any row is built, since getView creates rows from
     * mFragment.getActivity() and rows read the selection maps through it.
     */
    public ContactFragment(Adapter adapter) {
        mAdapter = adapter;
        mAdapter.setFragment(this);
    }

    public ContactFragment() {
        this(new Adapter());
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_contact, container,
				false);
		ViewUtils.inject(this, root);
		init();
		return root;
	}

	void init() {
		if (mAdapter.canSelect()) {
			mSelectedContactNumbers = new HashMap<Integer, Boolean>();
			mSelectedContacts = new HashMap<Integer, Boolean>();
		}

		lvContacts.setAdapter(mAdapter);
		sideBar.setListView(lvContacts);

        // With keyword input the field takes focus, raises the soft keyboard and feeds the
        // adapter's watcher; otherwise it cannot take focus and a tap goes to onClick, which opens
        // SearchContactsActivity.
        if (mAdapter.canInputKeyword()) {
            etKeyword.setFocusable(true);
            Utils.showSoftInput(etKeyword);
            etKeyword.addTextChangedListener(mAdapter.getKeywordTextWatcher());
        } else {
            etKeyword.setFocusable(false);
            etKeyword.setOnClickListener(this);
        }

		mAdapter.refresh();

		// Inflated with no parent because it is attached straight to the window, not to the
		// fragment's layout.
		mDialogText = (TextView) LayoutInflater.from(getActivity()).inflate(
				R.layout.layout_list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);

		mWindowManager = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		// Not focusable and not touchable, so the overlay never takes keys or touches from the
		// list underneath it.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		mWindowManager.addView(mDialogText, lp);
		sideBar.setTextView(mDialogText);
        if (mAdapter.hideIndexBar()) {
            sideBar.setVisibility(View.GONE);
        }

        // The receiver registers itself in its constructor, so a re-created view keeps the one
        // already registered. mReceiver stays null when disabled, which is why onDestroy checks it
        // before unregistering.
        if (mAdapter.enableBroadcastReceiver() && mReceiver == null) {
            mReceiver = new MyReceiver();
        }

        if (mAdapter.hideKeywordEditText()) {
            etKeyword.setVisibility(View.GONE);
        }
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The overlay is added again with the next view
		mWindowManager.removeView(mDialogText);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
        }
	}

	public static class Adapter extends BaseAdapter implements SectionIndexer {

        public static final int TYPE_SELECT_CONTACT = 0;
        public static final int TYPE_SELECT_NUMBER = 1;

        public ContactFragment mFragment;
		public List<ItemContent> mItemContents;
		public List<ItemContent> mTempItemContents;
		
		public boolean canSelect() {
			return false;
		}

        public boolean canInputKeyword() {
            return false;
        }

        public int getSelectType() {
            return TYPE_SELECT_CONTACT;
        }

		public void setFragment(ContactFragment fragment) {
		    mFragment = fragment;
		}

		@Override
		public int getCount() {
			// mItemContents is null until refresh first finds contacts, so the list reports zero
			// rows until then.
			return mItemContents == null ? 0 : mItemContents.size();
		}

		@Override
		public Object getItem(int position) {
			return mItemContents.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView is reused as is. The previous row's content is passed along
			// so the row can tell whether a new letter starts.
			ContactItem item = null;
			if (convertView == null) {
				item = new ContactItem(mFragment.getActivity(), mFragment);
			} else {
				item = (ContactItem) convertView;
			}
			ItemContent lastContentContact = null;
			if (position > 0) {
				lastContentContact = mItemContents.get(position - 1);
			}
            item.setItemContent(mItemContents.get(position), lastContentContact, canSelect(), getSelectType());
			return item;
		}

        /**
         * Hook that does nothing here; ContactItem calls it after each user checkbox change with
         * both map sizes, read after the map was updated.
         */
        public void onItemChecked(int selectContacts, int selectNumbers) {
        }

		/**
		 * Builds a fresh list while holding the lock on the shared contacts list, then swaps it in
		 * with one assignment. A null result keeps the old rows. Rows carry no ContactNumber, so
		 * this adapter yields name rows only. It does not notify the ListView; the receiver does
		 * that afterwards.
		 */
		public void refresh() {
			List<Contact> contacts = ContentManager.get().getAllContacts();
			if (contacts != null) {
				synchronized (contacts) {
					mTempItemContents = new ArrayList<ItemContent>();
					for (Contact contact : contacts) {
						ItemContent itemContent = new ItemContent();
						itemContent.mContact = contact;
						mTempItemContents.add(itemContent);
					}
				}
				mItemContents = mTempItemContents;
			}
		}

		@Override
		public Object[] getSections() {
			return null;
		}

		/**
		 * Walks the list in order and returns the index of the first contact whose first char
		 * equals sectionIndex, or -1 when there is none.
		 */
		@Override
		public int getPositionForSection(int sectionIndex) {
			// Example: for first chars A, A, B, a sectionIndex of 'B' (66) passes two rows and
			// returns 2.
			int count = 0;
			for (ItemContent itemContent : mItemContents) {
				if (itemContent.mContact.getFirstChar() == sectionIndex) {
					return count;
				}
				count++;
			}
			return -1;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

        public TextWatcher getKeywordTextWatcher() {
            return null;
        }

        public boolean hideIndexBar() {
            return false;
        }

        /**
         * On by default, so the list reloads whenever the content-load-complete broadcast arrives.
         */
        public boolean enableBroadcastReceiver() {
            return true;
        }

        public boolean hideKeywordEditText() {
            return false;
        }

	}

	/**
	 * One list row, drawn as either a contact-name layout or a number layout; a click on any row
	 * opens the details of its contact.
	 */
	public static class ContactItem extends LinearLayout implements
			View.OnClickListener, CompoundButton.OnCheckedChangeListener {

		@ViewInject(R.id.rlCatalog)
		private RelativeLayout rlCatalog;

		@ViewInject(R.id.rlName)
		private RelativeLayout rlName;

		@ViewInject(R.id.rlNumber)
		private RelativeLayout rlNumber;

		@ViewInject(R.id.tvCatalog)
		private TextView tvCatalog;

		@ViewInject(R.id.cbSelectContact)
		private CheckBox cbSelectContact;

		@ViewInject(R.id.cbSelectNumber)
		private CheckBox cbSelectNumber;

		@ViewInject(R.id.tvName)
		private TextView tvName;

		@ViewInject(R.id.tvNumber)
		private TextView tvNumber;

		private Context mContext;
		private ItemContent mItemContent;
        private ContactFragment mFragment;
        private int mSelectType;

		public ContactItem(Context context, ContactFragment fragment) {
			super(context);
			mContext = context;
            mFragment = fragment;

			View.inflate(context, R.layout.layout_contact_item, this);
			// Injection must follow the inflate, because the annotated views exist only once the
			// layout is inflated into this view.
			ViewUtils.inject(this);

			setOrientation(LinearLayout.VERTICAL);
			setOnClickListener(this);

			cbSelectContact.setOnCheckedChangeListener(this);
			cbSelectNumber.setOnCheckedChangeListener(this);
		}

		@Override
		public void onClick(View v) {
            ContactDetailsActivity.startActivity(mContext, mItemContent.mContact);
		}

		/**
		 * A row whose mContactNumber is null is drawn as a contact name; otherwise it is drawn as
		 * a number line.
		 */
		public void setItemContent(ItemContent itemContent, ItemContent last,
                                   boolean canSelect, int selectType) {
			mItemContent = itemContent;
			if (mItemContent.mContactNumber == null) {
				setContentContact(itemContent, last, canSelect, selectType);
			} else {
				setContentNumber(itemContent, canSelect);
			}
		}
		
		private void setContentContact(ItemContent item,
                                       ItemContent lastItem, boolean canSelect, int selectType) {
			// All three sections are reset first because a recycled row may still show the
			// previous item's header or number.
			rlCatalog.setVisibility(View.GONE);
			rlNumber.setVisibility(View.GONE);
			rlName.setVisibility(View.VISIBLE);

            mSelectType = selectType;

			if (canSelect && selectType == Adapter.TYPE_SELECT_CONTACT) {
				cbSelectContact.setVisibility(View.VISIBLE);
				// A missing id yields null and leaves the box unchecked. put(..., true) autoboxes
				// to Boolean.TRUE, so the identity comparison holds for checked ids.
				if (mFragment.mSelectedContacts.get(mItemContent.mContact.getId()) == Boolean.TRUE) {
					cbSelectContact.setChecked(true);
				} else {
					cbSelectContact.setChecked(false);
				}
			} else {
				cbSelectContact.setVisibility(View.INVISIBLE);
			}
			char ch = item.mContact.getFirstChar();
			
			// The header appears on the first row and wherever the first char changes. Example:
			// Anna, Alex, Bob shows "A" on row 0, none on row 1 and "B" on row 2.
			if (lastItem == null) {
				tvCatalog.setText(String.valueOf(ch));
				rlCatalog.setVisibility(View.VISIBLE);
			} else {
				if (lastItem.mContact.getFirstChar() != ch) {
					tvCatalog.setText(String.valueOf(ch));
					rlCatalog.setVisibility(View.VISIBLE);
				}
			}
			tvName.setText(mItemContent.mContact.mName);
		}

		private void setContentNumber(ItemContent item, boolean canSelect) {
			rlCatalog.setVisibility(View.GONE);
			rlName.setVisibility(View.GONE);
			rlNumber.setVisibility(View.VISIBLE);
			// Unlike contact rows, number rows show their checkbox whenever selection is enabled,
			// whatever the select type.
			if (canSelect) {
				cbSelectNumber.setVisibility(View.VISIBLE);

				if (mFragment.mSelectedContactNumbers.get(mItemContent.mContactNumber.mNumberId) == Boolean.TRUE) {
					cbSelectNumber.setChecked(true);
				} else {
					cbSelectNumber.setChecked(false);
				}
			} else {
				cbSelectNumber.setVisibility(View.INVISIBLE);
			}
			// Renders as the type name, a colon, then the number, e.g. "Mobile:555".
			String numberStr = mItemContent.mContactNumber.getTypeName()
					.concat(":").concat(mItemContent.mContactNumber.mNumber);
			tvNumber.setText(numberStr);
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only react to changes made by the user, not by setChecked() during binding
            if (buttonView.isPressed()) {
                switch (buttonView.getId()) {
                    case R.id.cbSelectContact:
                        if (isChecked) {
                            mFragment.mSelectedContacts.put(mItemContent.mContact.getId(), true);
                        } else {
                            mFragment.mSelectedContacts.remove(mItemContent.mContact.getId());
                        }
                        break;
                    case R.id.cbSelectNumber:
                        if (isChecked) {
                            mFragment.mSelectedContactNumbers.put(mItemContent.mContactNumber.mNumberId, true);
                        } else {
                            mFragment.mSelectedContactNumbers.remove(mItemContent.mContactNumber.mNumberId);
                        }
                        break;
                }
                // Both maps exist here, because either checkbox is only visible when canSelect()
                // made init create them.
                int selectContacts = mFragment.mSelectedContacts.size();
                int selectNumbers = mFragment.mSelectedContactNumbers.size();
                mFragment.mAdapter.onItemChecked(selectContacts, selectNumbers);
            }
		}
	}

	/**
	 * Data for one row; a null mContactNumber marks a contact-name row.
	 */
	public static class ItemContent {
		public Contact mContact;
		public ContactNumber mContactNumber;
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.etKeyword:
                SearchContactsActivity.startActivity(getActivity());
                break;
        }
    }

    /**
     * Returns the live map rather than a copy, or null when selection is disabled.
     */
    public HashMap<Integer, Boolean> getSelectContacts() {
        return mSelectedContacts;
    }

    public HashMap<Integer, Boolean> getSelectContactNumbers() {
        return mSelectedContactNumbers;
    }

    /**
     * Registers itself in its constructor through the outer getActivity(), so it may only be built
     * while the fragment is attached.
     */
    class MyReceiver extends BroadcastReceiver {

        MyReceiver() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.jaltavel.contactcenter.action.ACTION_CONTENT_LOAD_COMPLETE");
            getActivity().registerReceiver(this, intentFilter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The list is rebuilt first and the ListView told afterwards, since refresh alone
            // leaves the view showing old rows.
            mAdapter.refresh();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only the field changes; the ListView picks up the new adapter when init next runs on view
     * creation.
     */
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        mAdapter.setFragment(this);
    }
}

/*
 * Runs the dial screen. Text typed into etNumber is copied into mNumber by mNumberWatcher, and
 * every change searches all contacts so matching numbers fill lvContacts. While the number is
 * empty, a CallLogHistoryFragment is shown in its place. Tapping a result row copies that number
 * back into the field. The dial button passes mNumber to SipUtils.makeCall and clears the field
 * when the call starts. MyMainActivityAdapter answers the host's questions about title icon, title
 * text and footer, and toggles the soft keyboard. Keyboard visibility is held in
 * mIsSoftInputShowing, and every layout refresh goes through updateUI.
 */
package com.jaltavel.contactcenter.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.content.ContentManager;
import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.entity.Contact;
import com.jaltavel.contactcenter.entity.ContactNumber;
import com.jaltavel.contactcenter.sip.utils.SipUtils;
import com.jaltavel.contactcenter.ui.activity.adapter.MainActivityAdapter;
import com.jaltavel.contactcenter.ui.component.CcHeader;
import com.jaltavel.contactcenter.ui.fragment.base.AbsFragment;
import com.jaltavel.contactcenter.ui.view.CcListView;
import com.jaltavel.contactcenter.ui.view.KeywordTextView;
import com.jaltavel.contactcenter.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The lint suppression covers the constructor that takes a number. When the framework re-creates
 * the fragment through the no-argument constructor, it starts with an empty number.
 */
@SuppressLint("ValidFragment")
public class DialFragment extends AbsFragment implements View.OnClickListener, MainActivityAdapter.IContainer {
    /**
     * Keypad labels in row order: three rows of digits, then *, 0 and #.
     */
    public static final String[] NUMBERS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};

    /**
     * String resource ids for the call-log filter labels, in a fixed order.
     */
    public static final int[] CALL_LOGS_ITEMS = new int[]{R.string.total_calllogs, R.string.answered_calllogs, R.string
            .missed_calllogs, R.string.out_calllogs, R.string.in_calllogs};

    /**
     * This and the following title and layout fields are filled from fragment_dial by
     * ViewUtils.inject in onCreateView, so they are null before that call.
     */
    @ViewInject(R.id.ivLeftTitle)
    ImageView ivLeftTitle;

    @ViewInject(R.id.llFooter)
    LinearLayout llFooter;

    @ViewInject(R.id.tvLeftTitle)
    TextView tvLeftTitle;

    @ViewInject(R.id.rlLeftTitle)
    RelativeLayout rlLeftTitle;

    @ViewInject(R.id.ivRightTitle)
    ImageView ivRightTitle;

    @ViewInject(R.id.tvRightTitle)
    TextView tvRightTitle;

    @ViewInject(R.id.rlRightTitle)
    RelativeLayout rlRightTitle;

    @ViewInject(R.id.etNumber)
    private EditText etNumber;

    @ViewInject(R.id.tvDial)
    private TextView tvDial;

    @ViewInject(R.id.llEtNumber)
    private LinearLayout llEtNumber;

    @ViewInject(R.id.lvContacts)
    private CcListView lvContacts;

    @ViewInject(R.id.llCallLogs)
    private LinearLayout llCallLogs;

    /**
     * Created in the constructor, so getAdapter can hand it to the host before the view exists.
     */
    private MyMainActivityAdapter mMainActivityAdapter;

    private CallLogHistoryFragment fragCallLogHistory;
    private ContactsAdapter mContactsAdapter;
    /**
     * The current dial string. mNumberWatcher keeps it equal to the etNumber text; onDial sets it
     * directly without touching the field.
     */
    private String mNumber = "";

    public DialFragment(String number) {
        mNumber = number;
        mMainActivityAdapter = new MyMainActivityAdapter();
    }

    public DialFragment() {
        this("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dial, container, false);

        // Injection must come before init, which uses every injected view at once.
        ViewUtils.inject(this, view);

        init();
        return view;
    }

    private void init() {
        mContactsAdapter = new ContactsAdapter();
        lvContacts.setAdapter(mContactsAdapter);
        lvContacts.setMode(PullToRefreshBase.Mode.DISABLED);

        tvDial.setOnClickListener(this);

        // The call-log history fragment is placed in the llCallLogs container. commit only
        // schedules the add, but the field is set right away, so refreshCallLogs can use it once
        // init has run.
        fragCallLogHistory = new CallLogHistoryFragment();

        // 通话记录
        getFragmentManager().beginTransaction().add(R.id.llCallLogs, fragCallLogHistory).commit();

        rlLeftTitle.setOnClickListener(this);
        rlRightTitle.setOnClickListener(this);

        // The prefill happens before the watcher is attached, so the initial number does not start
        // a contact search. updateUI still picks the contact list or the call logs from mNumber.
        setNumber(mNumber);
        etNumber.addTextChangedListener(mNumberWatcher);
        etNumber.requestFocus();

        Utils.showSoftInput(etNumber);

        updateUI();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The title is set only while an agent is logged in; otherwise the header is left as it is.
     */
    public void setHeader(CcHeader header) {
        Agent agent = Agent.getLoggedAgent();
        if (agent != null) {
            header.setTitle(Utils.getString(R.string.module_dial));
        }
    }

    @Override
    public void onClick(View v) {
        // The left title is index 0 and the right title is index 1 in
        // MyMainActivityAdapter.onMyTitleClick.
        switch (v.getId()) {
            case R.id.rlLeftTitle:
                mMainActivityAdapter.onMyTitleClick(0);
                break;

            case R.id.rlRightTitle:
                mMainActivityAdapter.onMyTitleClick(1);
                break;

            case R.id.tvDial:
                dial();
                break;

            default:
                break;
        }
    }

    private void dial() {
        placeCall();
    }

    /**
     * The field is cleared only when makeCall reports success, so a failed call keeps the number
     * for another try. Clearing it goes through the watcher, which switches the screen back to the
     * call logs.
     */
    private void placeCall() {
        if (SipUtils.makeCall(mNumber)) {
            setNumber("");
        }
    }

    /**
     * Stores the number and dials without writing it into etNumber.
     */
    public void onDial(String number) {
        mNumber = number;
        dial();
    }

    /**
     * One result row: one number of one contact. Only the first number of a contact carries the
     * name and pinyin; later rows keep the empty defaults.
     */
    static class ContactItem {
        String mName = "";
        String mPinyin = "";
        String mNumber;

        String mTypeName;
    }

    /**
     * Row view for one ContactItem. A click writes its number into etNumber, and that starts a new
     * search through mNumberWatcher.
     */
    public class ContactItemView extends RelativeLayout implements View.OnClickListener {
        @ViewInject(R.id.tvName)
        KeywordTextView tvName;
        @ViewInject(R.id.tvNumber)
        KeywordTextView tvNumber;
        @ViewInject(R.id.tvPinyin)
        KeywordTextView tvPinyin;
        @ViewInject(R.id.tvType)
        KeywordTextView tvType;

        public ContactItem mContactItem;

        public ContactItemView(Context context) {
            super(context);
            // Inflates with the fragment's activity rather than the context passed in.
            inflate(getActivity(), R.layout.layout_dial_contact_item, this);
            ViewUtils.inject(this);

            setOnClickListener(this);
        }

        public void setContactItem(ContactItem contactItem) {
            mContactItem = contactItem;
            // Rows without a name are a contact's extra numbers, so both the name and pinyin views
            // are hidden. TextUtils.isEmpty also treats a null name as empty.
            if (TextUtils.isEmpty(mContactItem.mName)) {
                tvName.setVisibility(GONE);
                tvPinyin.setVisibility(GONE);
            } else {
                tvName.setVisibility(VISIBLE);
                tvPinyin.setVisibility(VISIBLE);
                // The current search keyword is passed to each KeywordTextView along with the
                // text.
                tvName.setText(mContactItem.mName, mKeyword);
                tvPinyin.setText(mContactItem.mPinyin, mKeyword);
            }
            tvNumber.setText(mContactItem.mNumber, mKeyword);
            tvType.setText(mContactItem.mTypeName.concat(":"));
        }

        @Override
        public void onClick(View v) {
            setNumber(mContactItem.mNumber);
        }
    }

    public class ContactsAdapter extends BaseAdapter {
        public List<ContactItem> mContactList = new ArrayList<>();

        @Override
        public int getCount() {
            return mContactList.size();
        }

        @Override
        public Object getItem(int position) {
            return mContactList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContactItemView contactItemView = null;
            // Every view this adapter creates is a ContactItemView, so a recycled convertView can
            // be cast back and rebound.
            if (convertView == null) {
                contactItemView = new ContactItemView(getActivity());
                convertView = contactItemView;
            } else {
                contactItemView = (ContactItemView) convertView;
            }
            contactItemView.setContactItem(mContactList.get(position));
            return convertView;
        }

        /**
         * mKeyword is set before notifyDataSetChanged so the rows rebound afterwards use the new
         * keyword. An empty keyword clears the list instead of searching.
         */
        public void search(String keyword) {
            mKeyword = keyword;
            if (TextUtils.isEmpty(keyword)) {
                mContactList.clear();
            } else {
                mContactList = searchContactItem(mKeyword);
            }
            notifyDataSetChanged();
        }

    }

    String mKeyword;

    /**
     * Turns matching contacts into one row per number. For example, a matching contact with
     * numbers A and B yields {name, pinyin, A} and then {"", "", B}. A contact with no numbers
     * yields no row, and a null contact list gives an empty result.
     */
    List<ContactItem> searchContactItem(String keyword) {
        List<ContactItem> contactItems = new ArrayList<>();
        ContactItem contactItem = null;
        List<Contact> allContacts = ContentManager.get().getAllContacts();
        if (allContacts != null) {
            for (Contact contact : allContacts) {
                if (contact.containsKeyword(keyword)) {
                    List<ContactNumber> contactNumbers = contact.getContactNumbers();
                    contactItem = new ContactItem();
                    contactItem.mName = contact.getName();
                    contactItem.mPinyin = contact.getPinyinName();
                    // Only the first number of a contact carries the name and pinyin
                    for (ContactNumber contactNumber : contactNumbers) {
                        if (contactItem == null) {
                            contactItem = new ContactItem();
                        }
                        contactItem.mNumber = contactNumber.mNumber;
                        contactItem.mTypeName = contactNumber.getTypeName();

                        contactItems.add(contactItem);

                        // Resetting to null makes the next number of the same contact get a fresh
                        // item without name or pinyin.
                        contactItem = null;
                    }
                }
            }
        }
        return contactItems;
    }

    @Override
    public MainActivityAdapter getAdapter() {
        return mMainActivityAdapter;
    }

    /**
     * Moving the cursor to the end needs a non-null number. setText fires mNumberWatcher, so this
     * also drives the search.
     */
    public void setNumber(String number) {
        etNumber.setText(number);
        etNumber.setSelection(number.length());
    }

    private TextWatcher mNumberWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String newNumber = s.toString();
            // Text equal to mNumber is ignored, so putting back the current value causes no search
            // or refresh.
            if (!newNumber.equals(mNumber)) {
                String oldNumber = mNumber;
                mNumber = newNumber;

                onNumberChanged(oldNumber, newNumber);
            }
        }
    };

    /**
     * The search runs on every change, but the layout is refreshed only when the number moves
     * between empty and non-empty. For example, "" to "1" refreshes, "1" to "12" only searches,
     * and "12" to "" refreshes again.
     */
    public void onNumberChanged(String oldNumber, String newNumber) {
        mContactsAdapter.search(mNumber);

        if (TextUtils.isEmpty(oldNumber) && Utils.isNotNull(newNumber)) {
            mMainActivityAdapter.notifyUiChanged();
            updateUI();
        }
        if (Utils.isNotNull(oldNumber) && TextUtils.isEmpty(newNumber)) {
            mMainActivityAdapter.notifyUiChanged();
            updateUI();
        }
    }

    public void updateUI() {
        updateUI(true);
    }

    public void updateUI(boolean vibrate) {
        // llFooter is visible exactly when hideFooter() returns true, which MyMainActivityAdapter
        // does while mNumber is not empty.
        if (mMainActivityAdapter.hideFooter()) {
            llFooter.setVisibility(View.VISIBLE);
        } else {
            llFooter.setVisibility(View.GONE);
        }

        // A non-empty number shows the contact matches; an empty one shows the call logs.
        if (Utils.isNotNull(mNumber)) {
            llCallLogs.setVisibility(View.GONE);
            lvContacts.setVisibility(View.VISIBLE);
        } else {
            lvContacts.setVisibility(View.GONE);
            llCallLogs.setVisibility(View.VISIBLE);
        }

        mMainActivityAdapter.notifyUiChanged();

        int iconId = mMainActivityAdapter.getTitleIvResId();
        // A zero resource id leaves the current icon or text unchanged.
        if (iconId != 0) {
            ivLeftTitle.setImageResource(iconId);
        }

        int titleResId = mMainActivityAdapter.getTitleTvResId();
        if (titleResId != 0) {
            tvLeftTitle.setText(titleResId);
        }
    }

    /**
     * The fragment's answers to the host adapter. The title icon and text switch between their
     * down and up variants with mIsSoftInputShowing.
     */
    public class MyMainActivityAdapter extends MainActivityAdapter {
        @Override
        public boolean hideHeader() {
            return false;
        }

        @Override
        public boolean hideFooter() {
            return Utils.isNotNull(mNumber);
        }

        @Override
        public int getTitleIvResId() {
            return isSoftInputShowing() ? R.drawable.title_dial_down_focused : R.drawable.title_dial_up_focused;
        }

        @Override
        public int getTitleTvResId() {
            return isSoftInputShowing() ? R.string.dial_pad_down : R.string.dial_pad_up;
        }

        @Override
        public void onMyTitleClick(int index) {
            // Index 0 toggles the soft keyboard using the stored visibility; index 1 is forwarded
            // to mParent.onChildTitleClick.
            if (index == 0) {
                if (mIsSoftInputShowing) {
                    Utils.hideSoftInputFromWindow(getActivity(), etNumber);
                } else {
                    Utils.showSoftInputNow(etNumber);
                }
            } else if (index == 1) {
                mParent.onChildTitleClick(index);
            }
        }

        @Override
        public void onParentTitleClick(int index) {
            if (index == 0) {
                if (mIsSoftInputShowing) {
                    Utils.hideSoftInputFromWindow(getActivity(), etNumber);
                } else {
                    Utils.showSoftInputNow(etNumber);
                }
            }
        }

        @Override
        public void onSwitch() {
            Utils.hideSoftInputFromWindow(getActivity(), etNumber);
        }

        /**
         * The stored flag drives getTitleIvResId and getTitleTvResId, so it is set before
         * refreshing.
         */
        @Override
        public void onSoftInputVisibleChanged(boolean visible) {
            mIsSoftInputShowing = visible;

            notifyUiChanged();
            updateUI();
        }
    }

    /**
     * Resets the history view to the TOTAL type; this needs init to have created
     * fragCallLogHistory.
     */
    public void refreshCallLogs() {
        fragCallLogHistory.setType(CallLogHistoryFragment.Type.TOTAL);
    }

    /**
     * Changed only by onSoftInputVisibleChanged. It starts false even though init asks for the
     * keyboard.
     */
    boolean mIsSoftInputShowing = false;

    public boolean isSoftInputShowing() {
        return mIsSoftInputShowing;
    }

    /**
     * Text written into this field by callers goes through mNumberWatcher just like typed input.
     */
    public EditText getDialNumberEditText() {
        return etNumber;
    }
}

/*
 * Shows either the SMS conversation for one number or a compose screen that sends to several
 * recipients, choosing the mode from intent extras. In compose mode the recipients field holds one
 * image chip per Recver, each drawn over a "[id]" token in the text. A text watcher, a focus
 * listener, a contact picker and an autocomplete popup all feed a shared recipient list, and
 * parseRecversText and checkRecversText keep that list in step with the text. Sending asks for
 * local or remote delivery and runs one of two async tasks; each first appends a pending message
 * whose send time is -1. A broadcast receiver registered in init either stamps pending
 * compose-mode messages when the app's sent action arrives or reloads the conversation, and the
 * message list renders each message as a date row plus a bubble row.
 */
package com.jaltavel.contactcenter.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.contactcenter.Config;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.entity.Contact;
import com.jaltavel.contactcenter.entity.ContactNumber;
import com.jaltavel.contactcenter.entity.SmsMsg;
import com.jaltavel.contactcenter.entity.utils.ContactNumberUtils;
import com.jaltavel.contactcenter.entity.utils.ContactUtils;
import com.jaltavel.contactcenter.entity.utils.SmsMsgUtils;
import com.jaltavel.contactcenter.sip.utils.SipUtils;
import com.jaltavel.contactcenter.smsmsg.SmsMsgSet;
import com.jaltavel.contactcenter.task.AbsAsyncTask;
import com.jaltavel.contactcenter.ui.activity.base.AbsActivity;
import com.jaltavel.contactcenter.ui.component.CcHeader;
import com.jaltavel.contactcenter.ui.fragment.ContactFragment;
import com.jaltavel.contactcenter.utils.TimeUtils;
import com.jaltavel.contactcenter.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsMsgsConversationsActivity extends AbsActivity implements View.OnClickListener, View.OnFocusChangeListener {
    
    /**
     * Intent extra holding the conversation number, or the number to preselect as a recipient when
     * composing; it may be absent.
     */
    public static final String CONVERSATION_NUMBER_KEY = "CONVERSATION_NUMBER";
    /**
     * Boolean extra choosing compose mode; when it is missing, onCreate defaults it to true
     * exactly when the number extra is empty.
     */
    public static final String IS_CREATE_MSG_KEY = "IS_CREATE_MSG_KEY";
    
    /**
     * Endpoint that SendRemoteSmsTask posts its JSON "info" form field to.
     */
    public static final String SEND_REMOTE_SMS_URL = "https://sip.smsgateway.example/app/send_sms";
    
    /**
     * Row view types shared by MsgsAdapter and ItemView; they must stay within 0..2 because
     * getViewTypeCount returns 3 and ListView requires every type to be below that count.
     */
    public static final int TYPE_DATE = 0;
    /**
     * Also compared against SmsMsg.mType, so a message whose mType equals 1 renders as received
     * and any other value renders as sent.
     */
    public static final int TYPE_RECV = 1;
    public static final int TYPE_SENT = 2;
    
    /**
     * Bubble text width cap of 75% of Config.getWidth(); for example, a width of 1080 gives 810
     * px. It is static, so it is computed once when the class loads.
     */
    public static int MSG_MAX_WIDTH_PX = (int) (Config.getWidth() * 0.75);
    public static int COLOR_FONT_LIGHT_GRAY = Utils.getColor(R.color.font_light_gray);
    public static int COLOR_GRAY = Utils.getColor(R.color.gray);
    public static int COLOR_FONT_DARK_GRAY = Utils.getColor(R.color.font_dark_gray);
    /**
     * Stays -1 until the first chip is drawn, when Recver.createImageSpan sets it to 14sp in
     * pixels.
     */
    static int TEXT_SIZE = -1;
    
    @ViewInject(R.id.chHeader)
    CcHeader chHeader;
    @ViewInject(R.id.lvMsgs)
    ListView lvMsgs;
    @ViewInject(R.id.etBody)
    EditText etBody;
    @ViewInject(R.id.btnSend)
    Button btnSend;
    @ViewInject(R.id.llRecvers)
    LinearLayout llRecvers;
    @ViewInject(R.id.etRecvers)
    EditText etRecvers;
    @ViewInject(R.id.tvAddContacts)
    TextView tvAddContacts;
    @ViewInject(R.id.ivCall)
    ImageView ivCall;
    @ViewInject(R.id.rlMenu)
    RelativeLayout rlMenu;
    @ViewInject(R.id.tvName)
    TextView tvName;
    /**
     * Number of the conversation, or the preselected compose number; it is also the number ivCall
     * dials.
     */
    String mNumber;
    /**
     * Loaded only in conversation mode and left null in compose mode.
     */
    SmsMsgSet mConversation;
    /**
     * Backing list for MsgsAdapter; the send tasks append to it, and the receiver replaces it
     * wholesale on reload.
     */
    List<SmsMsg> mMsgs;
    MsgsAdapter mMsgsAdapter;
    HeaderAdapter mHeaderAdapter;
    /**
     * The constructor registers the receiver, so creating it in init is what starts listening;
     * onDestroy unregisters it only when it was created.
     */
    MyReceiver mReceiver;
    boolean mIsCreateSms = false;
    /**
     * Created only in compose mode, so every method that walks it assumes compose mode.
     */
    List<Recver> mMsgRecvers;
    /**
     * Built lazily on the first recipient text change, because it sizes itself from the laid-out
     * widths of etRecvers and lvMsgs.
     */
    AutoCompleteContactView mAutoCompleteContactView;
    RecversTextWatcher mRecversTextWatcher;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without app initialisation the screen closes before any view is injected or any receiver
        // is created; the null check in onDestroy covers this path.
        if(Config.mIsInited == null) {
            finish();
        } else {
            setContentView(R.layout.activity_sms_msgs_conversations);
            // Injection must run before init, which uses every injected view.
            ViewUtils.inject(this);
            mNumber = getIntent().getStringExtra(CONVERSATION_NUMBER_KEY);
            mIsCreateSms = getIntent().getBooleanExtra(IS_CREATE_MSG_KEY, TextUtils.isEmpty(mNumber));
            init();
        }
    }
    
    private void init() {
        mMsgsAdapter = new MsgsAdapter();
        mHeaderAdapter = new HeaderAdapter();
        chHeader.setAdapter(mHeaderAdapter);
        lvMsgs.setAdapter(mMsgsAdapter);
        btnSend.setOnClickListener(this);
        ivCall.setOnClickListener(this);
        mReceiver = new MyReceiver();
        // Posted so the scroll waits until the list has its adapter data and layout.
        lvMsgs.post(new Runnable() {
            
            @Override
            public void run() {
                // For example, 3 messages give a count of 6 rows and select row 5, the last
                // bubble; with no messages, row -1 is requested.
                lvMsgs.setSelection(mMsgsAdapter.getCount() - 1);
            }
        });
        // The mode is fixed for the life of the screen, and HeaderAdapter and the receiver read
        // the same flag.
        if(mIsCreateSms) {
            initCreateSms();
        } else {
            initConversation();
        }
        
    }
    
    /**
     * Shows the recipients field; a preselected number becomes the first chip, labelled with the
     * matching contact's name or with the number itself.
     */
    private void initCreateSms() {
        llRecvers.setVisibility(View.VISIBLE);
        tvAddContacts.setOnClickListener(this);
        mMsgRecvers = new ArrayList<SmsMsgsConversationsActivity.Recver>();
        // Lets the chips wrap onto further lines instead of scrolling sideways.
        etRecvers.setHorizontallyScrolling(false);
        mRecversTextWatcher = new RecversTextWatcher();
        etRecvers.addTextChangedListener(mRecversTextWatcher);
        etRecvers.setOnFocusChangeListener(this);
        mMsgs = new ArrayList<SmsMsg>();
        // With no preselected number the list starts empty and the field blank.
        if(!TextUtils.isEmpty(mNumber)) {
            Contact contact = ContactUtils.match(mNumber);
            addRecver(contact == null ? mNumber : contact.mName, mNumber);
            onRecversChanged();
        }
    }
    
    private void initConversation() {
        mConversation = SmsMsgUtils.getConversationByNumber(mNumber);
        // On failure mMsgs stays null, which MsgsAdapter.getCount treats as an empty list.
        if(mConversation == null) {
            Utils.toast(R.string.error_appears);
            finish();
        } else {
            tvName.setText(mConversation.getDisplayName());
            llRecvers.setVisibility(View.GONE);
            // The conversation is copied into a new list, so pending messages appended by the send
            // tasks do not touch the SmsMsgSet itself.
            mMsgs = new ArrayList<SmsMsg>(mConversation);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }
    
    /**
     * Builds and starts the intent; number may be null to open a blank compose screen.
     */
    public static void startActivity(Context context, boolean isCreateMsg, String number) {
        Intent intent = new Intent(context, SmsMsgsConversationsActivity.class);
        intent.putExtra(CONVERSATION_NUMBER_KEY, number);
        intent.putExtra(IS_CREATE_MSG_KEY, isCreateMsg);
        context.startActivity(intent);
    }
    
    public void onMenuClick() {
        // Only reachable in conversation mode, where the header shows the menu and mConversation has
        // been set.
        if(mConversation.mContact != null) {
            ContactDetailsActivity.startActivity(this, mConversation.mContact);
        } else {
            // When the number has no contact, tapping the menu toggles rlMenu, and the header
            // title is hidden while the menu is shown.
            if(rlMenu.getVisibility() == View.VISIBLE) {
                rlMenu.setVisibility(View.GONE);
                mHeaderAdapter.mShowTitle = true;
                mHeaderAdapter.notifyChanged();
            } else {
                rlMenu.setVisibility(View.VISIBLE);
                mHeaderAdapter.mShowTitle = false;
                mHeaderAdapter.notifyChanged();
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivCall:
                // In compose mode this dials the preselected number, which may be null.
                SipUtils.makeCall(mNumber);
                break;
                
            case R.id.tvAddContacts:
                // Typed numbers are turned into chips before leaving, so they are kept; the picked
                // numbers come back through onActivityResult.
                parseRecversText();
                SelectContactsActivity.startActivity(this, ContactFragment.Adapter.TYPE_SELECT_NUMBER);
                break;
                
            case R.id.btnSend:
                // An empty body is rejected in both modes before the delivery dialog appears.
                if(TextUtils.isEmpty(etBody.getText().toString())) {
                    Utils.toast(R.string.wraning_content_not_null);
                } else {
                    send();
                }
                break;
        }
    }
    
    void send() {
        // Compose mode commits the typed text to recipients first; sending stops when no recipient
        // passes the phone-number check.
        if(mIsCreateSms) {
            parseRecversText();
            if(mMsgRecvers.size() < 1) {
                Utils.toast(R.string.please_input_recvers);
                return;
            }
        }
        final String[] items = {
                Utils.getString(R.string.send_sms_method_local),
                Utils.getString(R.string.send_sms_method_remote)
        };
        new AlertDialog.Builder(this).setTitle(R.string.select_send_sms_method).setItems(items, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Item index 0 is the local method and 1 the remote one, matching the order of the
                // items array.
                if(which == 0) {
                    sendLocalSms();
                } else {
                    sendRemoteSms();
                }
                
            }
        }).show();
    }
    
    void sendRemoteSms() {
        SendRemoteSmsTask task = new SendRemoteSmsTask();
        task.execute();
    }
    
    void sendLocalSms() {
        SendLocalSmsTask task = new SendLocalSmsTask();
        task.execute();
    }
    
    /**
     * Runs from the receiver in compose mode. If the broadcast's number is a current recipient,
     * each pending message (send time -1) whose temp id matches gets the current time, and the
     * date row switches from the sending text to that time. A missing temp_id reads as 0. With
     * several recipients, the first matching broadcast stamps the message, and later ones find its
     * send time already set.
     */
    void onCreatedMsgSent(Intent itSent) {
        String number = itSent.getExtras().getString("number");
        int tempId = itSent.getIntExtra("temp_id", 0);
        if(!TextUtils.isEmpty(number) && containsRecver(number)) {
            if(mMsgs == null || mMsgs.size() < 1) {
                return;
            }
            for (SmsMsg msg : mMsgs) {
                if(msg.mTempId == tempId && msg.mSendTime == -1) {
                    msg.mSendTime = System.currentTimeMillis();
                }
            }
            mMsgsAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Uses an exact string comparison, so the same number written differently does not match.
     */
    boolean containsRecver(String number) {
        for (Recver recver : mMsgRecvers) {
            if(recver.mNumber.equals(number)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result map's keys are contact-number ids, and its values say whether each id was
        // checked.
        if(requestCode == SelectContactsActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            @SuppressWarnings("unchecked")
            HashMap<Integer, Boolean> results = (HashMap<Integer, Boolean>) data
                    .getSerializableExtra("RESULT");
            onContactNumbersSelected(results);
        }
    }
    
    /**
     * Each checked id is looked up; ids with no contact number are skipped, duplicates are dropped
     * by addRecver, and the text is rebuilt once after the loop.
     */
    private void onContactNumbersSelected(HashMap<Integer, Boolean> results) {
        for (Iterator<Map.Entry<Integer, Boolean>> iterator = results.entrySet().iterator(); iterator
                .hasNext();) {
            Map.Entry<Integer, Boolean> entry = iterator.next();
            if(entry.getValue()) {
                int id = entry.getKey();
                ContactNumber contactNumber = ContactNumberUtils.getByNumberId(id);
                if(contactNumber != null) {
                    addRecver(contactNumber.mContact.getName(), contactNumber.mNumber);
                }
            }
        }
        onRecversChanged();
    }
    
    /**
     * Deduplicates by number, so re-adding an existing number leaves its original name and chip.
     * The name becomes the chip label, and each new Recver takes the next id from the static
     * counter.
     */
    private void addRecver(String name, String number) {
        if(TextUtils.isEmpty(number)) {
            return;
        }
        for (Recver recver : mMsgRecvers) {
            if(number.equals(recver.mNumber)) {
                return;
            }
        }
        mMsgRecvers.add(new Recver(name, number, this));
    }
    
    /**
     * Rebuilds the whole field from the list. Each recipient becomes "[id] ; " with an image span
     * over just the "[id]" part, so the user sees a name chip. For example, ids 3 and 4 give "[3]
     * ; [4] ; " with spans over 0..3 and 6..9, a total length of 12, and the caret placed at 12.
     */
    private void onRecversChanged() {
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
        for (Recver recver : mMsgRecvers) {
            String id = recver.getId();// "[1]"
            int start = ssBuilder.length();
            int end = start + id.length();
            ssBuilder.append(id).append(" ").append(SPLITTER).append(" ");
            ssBuilder.setSpan(recver.createImageSpan(), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int len = ssBuilder.length();
        // Goes through setEtRecversText so the watcher treats this as a programmatic change and
        // does not re-parse it.
        setEtRecversText(ssBuilder);
        etRecvers.setSelection(len);
    }
    
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.etRecvers:
                // Leaving the field commits whatever numbers were typed.
                if(!hasFocus) {
                    parseRecversText();
                }
                break;
            
            default:
                break;
        }
    }
    
    /**
     * Removes the "[id]" tokens, splits on SPLITTER and adds each non-empty piece without an id as
     * a recipient named by its number. It then removes every recipient, picked contacts included,
     * whose number fails Utils.isPhoneNumber, and rebuilds the chips. For example, "[3] ; 12345"
     * becomes " ; 12345", whose pieces " " and " 12345" add only "12345".
     */
    private void parseRecversText() {
        String text = Recver.replaceRecverIds(etRecvers.getText().toString());
        if(TextUtils.isEmpty(text)) {
            return;
        }
        String[] numbers = text.split(SPLITTER);
        if(numbers == null) {
            return;
        } else {
            for (String string : numbers) {
                String number = string.trim();
                if(!TextUtils.isEmpty(number) && Recver.matchId(number) == -1) {
                    addRecver(number, number);
                }
            }
            // Walks backwards so removing an entry does not shift the indices still to be visited.
            for (int i = mMsgRecvers.size() - 1; i >= 0; i--) {
                Recver recver = mMsgRecvers.get(i);
                if(!Utils.isPhoneNumber(recver.mNumber)) {
                    mMsgRecvers.remove(i);
                }
            }
            onRecversChanged();
        }
    }
    
    /**
     * The flag is raised before setText so the watcher callbacks for this change skip parsing and
     * autocomplete; afterTextChanged lowers it again.
     */
    void setEtRecversText(CharSequence text) {
        mRecversTextWatcher.mIsSetText = true;
        etRecvers.setText(text);
    }
    
    /**
     * Runs after the user deletes text. It collects the ids still present in the text and drops
     * each recipient whose "[id]" token is gone, for example when the deletion cut into a chip.
     * Unlike parseRecversText, it leaves the text as it is.
     */
    void checkRecversText() {
        String[] numbers = etRecvers.getText().toString().split(SPLITTER);
        if(numbers == null) {
            return;
        } else {
            List<Integer> ids = new ArrayList<Integer>();
            for (String string : numbers) {
                String number = string.trim();
                int id = Recver.matchId(number);
                if(id >= 0) {
                    ids.add(id);
                }
            }
            for (int i = mMsgRecvers.size() - 1; i >= 0; i--) {
                Recver recver = mMsgRecvers.get(i);
                // The list holds Integer objects and mId is autoboxed, so contains compares by
                // value.
                if(!ids.contains(recver.mId)) {
                    mMsgRecvers.remove(i);
                }
            }
        }
    }
    
    /**
     * The keyword is the last segment after the final SPLITTER, with id tokens stripped; for
     * example, "[3] ; ali" searches for "ali". A null search result dismisses the popup; otherwise
     * the results replace the popup list and the popup is shown.
     */
    void onRecversTextChanged() {
        if(mAutoCompleteContactView == null) {
            // Sized to the recipients field's width and the message list's height as measured at
            // first use.
            mAutoCompleteContactView = new AutoCompleteContactView(this, etRecvers,
                    etRecvers.getWidth(), lvMsgs.getHeight());
        }
        String[] numbers = etRecvers.getText().toString().split(SPLITTER);
        String keyword = null;
        if(numbers != null && numbers.length > 0) {
            keyword = numbers[numbers.length - 1].replaceAll(Recver.ID_REG, "").trim();
        }
        List<ContactNumber> contactNumbers = ContactNumberUtils.searchContactNumbers(keyword);
        if(contactNumbers == null || contactNumbers.size() < 0) {
            mAutoCompleteContactView.dismiss();
        } else if(contactNumbers != null) {
            mAutoCompleteContactView.mContactNumbers = contactNumbers;
            mAutoCompleteContactView.notifyDataSetChanged();
            mAutoCompleteContactView.show();
        }
    }
    
    /**
     * Because onRecversChanged rebuilds the text only from the list, the partly typed keyword is
     * replaced by the new chip.
     */
    void onContactNumberItemClick(ContactNumber contactNumber) {
        addRecver(contactNumber.mContact.mName, contactNumber.mNumber);
        mAutoCompleteContactView.dismiss();
        onRecversChanged();
    }
    
    /**
     * Separator between recipients, both when the text is built and when it is split; ";" has no
     * special meaning to the regex that split uses.
     */
    static String SPLITTER = ";";
    
    /**
     * Adapter that also owns the suggestion popup, whose list is backed by this same adapter. The
     * activity assigns mContactNumbers directly and then calls notifyDataSetChanged.
     */
    static class AutoCompleteContactView extends BaseAdapter {
        
        PopupWindow mPopupWindow;
        ListView mListView;
        List<ContactNumber> mContactNumbers;
        EditText mEditText;
        
        SmsMsgsConversationsActivity mActivity;
        
        AutoCompleteContactView(SmsMsgsConversationsActivity activity, EditText et, int width,
                int height) {
            mActivity = activity;
            mEditText = et;
            View view = View.inflate(mActivity, R.layout.layout_popmenu, null);
            mListView = (ListView) view.findViewById(R.id.lvMenuItems);
            mListView.setAdapter(this);
            mPopupWindow = new PopupWindow(view, width, height);
        }
        
        @Override
        public int getCount() {
            // A null list, before the first search, means no rows.
            return mContactNumbers == null ? 0 : mContactNumbers.size();
        }
        
        @Override
        public Object getItem(int position) {
            return mContactNumbers.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContactNumberItem item;
            // Every row has the same type, so any recycled view is a ContactNumberItem.
            if(convertView == null) {
                item = new ContactNumberItem(mActivity);
                convertView = item;
            } else {
                item = (ContactNumberItem) convertView;
            }
            item.setContactNumber(mContactNumbers.get(position));
            return convertView;
        }
        
        public void show() {
            if(!mPopupWindow.isShowing()) {
                // Drops below the recipients field, offset 10 px right and 5 px up; the showing
                // check stops it being shown twice.
                mPopupWindow.showAsDropDown(mEditText, 10, -5);
            }
        }
        
        public void dismiss() {
            if(mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        }
        
        /**
         * Row showing a contact's name, number and number type; a click hands the number to the
         * activity, which adds it as a recipient.
         */
        static class ContactNumberItem extends RelativeLayout implements View.OnClickListener {
            
            @ViewInject(R.id.tvName)
            TextView tvName;
            
            @ViewInject(R.id.tvNumber)
            TextView tvNumber;
            
            @ViewInject(R.id.tvType)
            TextView tvType;
            
            SmsMsgsConversationsActivity mActivity;
            
            ContactNumber mContactNumber;
            
            public ContactNumberItem(SmsMsgsConversationsActivity activity) {
                super(activity);
                mActivity = activity;
                inflate(activity, R.layout.layout_contact_number_item, this);
                ViewUtils.inject(this);
                setBackgroundResource(R.drawable.selector_item_bg);
                setPadding(10, 5, 10, 5);
                setOnClickListener(this);
            }
            
            public void setContactNumber(ContactNumber contactNumber) {
                mContactNumber = contactNumber;
                tvName.setText(mContactNumber.mContact.mName);
                tvNumber.setText(mContactNumber.mNumber);
                tvType.setText(mContactNumber.getTypeName());
            }
            
            @Override
            public void onClick(View v) {
                mActivity.onContactNumberItemClick(mContactNumber);
            }
        }
    }
    
    /**
     * Tells programmatic edits from user edits with mIsSetText. Removing more than one character
     * schedules checkRecversText, and single-character deletions are left alone. Insertions
     * containing SPLITTER or a newline trigger a parse, and every user edit ends with the
     * autocomplete search in afterTextChanged.
     */
    class RecversTextWatcher implements TextWatcher {
        
        boolean mIsSetText = false;
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if(mIsSetText) {
            }
        }
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(!mIsSetText) {
                if(before > 0) {
                    if(before <= 1) {
                    } else { // user delete
                        // Posted, so the check runs after this edit and its watcher callbacks have
                        // finished.
                        etRecvers.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                checkRecversText();
                            }
                        });
                    }
                } else { // user input
                    // The inserted text; for example, pasting "123;456" contains the splitter and
                    // commits both numbers.
                    String added = s.subSequence(start, start + count).toString();
                    if(added.contains(SPLITTER) || added.contains("\n")) {
                        runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                parseRecversText();
                            }
                        });
                    }
                }
            }
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            // Consumes the flag set by setEtRecversText, so only that one programmatic change
            // skips autocomplete.
            if(mIsSetText) {
                mIsSetText = false;
            } else {
                onRecversTextChanged();
            }
        }
        
    }
    
    /**
     * One recipient. Its id comes from a process-wide counter and appears in the field as a "[id]"
     * token, drawn over by a bitmap of the name.
     */
    public static class Recver {
        public String mName;
        public String mNumber;
        int mId;
        ImageSpan mImageSpan;
        private Context mContext;
        
        public Recver(String name, String number, Context context) {
            mName = name;
            mNumber = number;
            mContext = context;
            // Post-increment, so the first Recver in the process gets id 0, and ids keep rising
            // across screens.
            mId = COUNT++;
        }
        
        /**
         * For example, id 7 gives "[7]", which is the exact text the chip span covers.
         */
        public String getId() {
            return "[" + Integer.toString(mId) + "]";
        }
        
        /**
         * The greedy group means "[1] ; [2]" matches from the first '[' to the last ']', so
         * matchId on such a string gets "1] ; [2", fails to parse and returns -1; callers split on
         * SPLITTER first so each piece holds one id.
         */
        static final String ID_REG = "\\[(.*)\\]";
        
        /**
         * Cached per recipient. The shared paint is created on first use, and the bitmap is the
         * text width plus 10 wide and 2 + descent - top high. For example, with top -20, bottom 5
         * and descent 4, h is 26 and the baseline is (26 - 5 - 20) / 2 + 20 = 20.5. The name is
         * drawn centred at w / 2 on a gray fill.
         */
        public ImageSpan createImageSpan() {
            if(mImageSpan != null) {
                return mImageSpan;
            }
            if(mTextPaint == null) {
                // The text size is set once together with the shared paint, using the first
                // recipient's context.
                TEXT_SIZE = Utils.sp2px(mContext, 14f);
                mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                mTextPaint.setColor(COLOR_FONT_DARK_GRAY);
                mTextPaint.setTextSize(TEXT_SIZE);
                mTextPaint.setTextAlign(Paint.Align.CENTER);
            }
            float w = mTextPaint.measureText(mName) + 10;
            float h = 2;
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            h += fm.descent - fm.top;
            float baseline = (h - fm.bottom + fm.top) / 2 - fm.top;
            Bitmap bitmap = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(COLOR_GRAY);
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.drawText(mName, w / 2, baseline, mTextPaint);
            canvas.restore();
            // The span replaces the "[id]" characters visually, while the text itself keeps the
            // token that parsing relies on.
            mImageSpan = new ImageSpan(mContext, bitmap);
            return mImageSpan;
        }
        
        /**
         * Shared by all recipients, so every chip uses the same size and colour.
         */
        static Paint mTextPaint = null;
        
        /**
         * Never reset, so ids stay unique within the process but do not restart for each screen.
         */
        static int COUNT = 0;
        
        static Pattern ID_PATTERN = Pattern.compile(ID_REG);
        
        /**
         * Parses the first bracketed group as an int. For example, "[12]" gives 12; text without
         * brackets, or a group that is not a number, gives -1.
         */
        public static int matchId(String text) {
            if(TextUtils.isEmpty(text)) {
                return -1;
            }
            Matcher matcher = ID_PATTERN.matcher(text);
            if(matcher.find()) {
                try {
                    return Integer.parseInt(matcher.group(1));
                } catch (Exception e) {
                    return -1;
                }
            } else {
                return -1;
            }
        }
        
        /**
         * Strips id tokens from each segment separately and rejoins the segments with SPLITTER, so
         * "[3] ; 12345" becomes " ; 12345". Empty input returns null, which callers check with
         * TextUtils.isEmpty.
         */
        public static String replaceRecverIds(String text) {
            if(TextUtils.isEmpty(text)) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            String[] numbers = text.split(SPLITTER);
            if(numbers == null) {
                return text.replaceAll(ID_REG, "");
            } else {
                int i = 0;
                for (String number : numbers) {
                    if(i == 0) {
                        sb.append(number.replaceAll(ID_REG, ""));
                    } else {
                        sb.append(SPLITTER).append(number.replaceAll(ID_REG, ""));
                    }
                    i++;
                }
                return sb.toString();
            }
        }
    }
    
    /**
     * Sets the inherited URL and POST method; onPreExecute fills the inherited params, and the
     * base task's status and info fields decide the outcome.
     */
    class SendRemoteSmsTask extends AbsAsyncTask {
        SmsMsg mSmsMsg;
        
        SendRemoteSmsTask() {
            mUrl = SEND_REMOTE_SMS_URL;
            mHttpMethod = HttpRequest.HttpMethod.POST;
        }
        
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Builds a payload of the form {"token", "body", "numbers": [{"number": ...}]}.
            JSONObject smsJson = new JSONObject();
            try {
                smsJson.put("token", Config.getToken());
                smsJson.put("body", etBody.getText().toString());
                JSONArray numberArray = new JSONArray();
                if(mIsCreateSms) {
                    for (Recver recver : mMsgRecvers) {
                        // Compose mode filters recipients here with Utils.isNumber, which is a
                        // separate check from the isPhoneNumber used while parsing.
                        if(Utils.isNumber(recver.mNumber)) {
                            JSONObject numberJson = new JSONObject();
                            numberJson.put("number", recver.mNumber);
                            numberArray.put(numberJson);
                        }
                    }
                } else { // to single
                    JSONObject numberJson = new JSONObject();
                    numberJson.put("number", mNumber);
                    numberArray.put(numberJson);
                }
                smsJson.put("numbers", numberArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mParams = new RequestParams();
            // The whole JSON travels as a single form field named "info".
            mParams.addBodyParameter("info", smsJson.toString());
            mSmsMsg = new SmsMsg();
            mSmsMsg.mBody = etBody.getText().toString();
            // A send time of -1 marks the message pending, so its date row shows the sending text.
            mSmsMsg.mSendTime = -1;
            mMsgs.add(mSmsMsg);
            mMsgsAdapter.notifyDataSetChanged();
            lvMsgs.post(new Runnable() {
                
                @Override
                public void run() {
                    lvMsgs.setSelection(mMsgsAdapter.getCount() - 1);
                }
            });
        }
        
        @Override
        public void onPostExecute() {
            super.onPostExecute();
            // A status of 0 stamps the message with the current time; any other status takes the
            // pending message back, keeps the body and shows the server's info message.
            if (mStatus == 0) {
                mSmsMsg.mSendTime = System.currentTimeMillis();
                etBody.setText("");
            } else {
                mMsgs.remove(mSmsMsg);
                Utils.toast(mInfo);
            }
            mMsgsAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Reads the body on the UI thread in onPreExecute, then sends one SMS per recipient in the
     * background, passing the pending message's temp id so the sent broadcast can be matched by
     * onCreatedMsgSent. The body is cleared afterwards whatever the outcome.
     */
    class SendLocalSmsTask extends AbsAsyncTask {
        String mBody;
        SmsMsg mSmsMsg;
        
        @Override
        public void onPreExecute() {
            mBody = etBody.getText().toString();
            mSmsMsg = new SmsMsg();
            mSmsMsg.mBody = mBody;
            mSmsMsg.mSendTime = -1;
            mMsgs.add(mSmsMsg);
            mMsgsAdapter.notifyDataSetChanged();
            lvMsgs.post(new Runnable() {
                
                @Override
                public void run() {
                    lvMsgs.setSelection(mMsgsAdapter.getCount() - 1);
                }
            });
        }
        
        @Override
        public void doInBackground() {
            // Compose mode sends to every recipient in the list; conversation mode sends only to
            // mNumber.
            if(mIsCreateSms) {
                for (Recver recver : mMsgRecvers) {
                    SmsMsgUtils.sendSms(recver.mNumber, mBody, SmsMsgsConversationsActivity.this,
                            mSmsMsg.mTempId);
                }
            } else {
                SmsMsgUtils.sendSms(mNumber, mBody, SmsMsgsConversationsActivity.this,
                        mSmsMsg.mTempId);
            }
        }
        
        @Override
        public void onPostExecute() {
            super.onPostExecute();
            etBody.setText("");
        }
    }
    
    /**
     * Listens for the system SMS-received action and the app's sent action. In compose mode only
     * the sent action matters; in conversation mode either action re-syncs local messages and
     * replaces mMsgs, which also drops pending entries that the store does not hold yet.
     */
    class MyReceiver extends BroadcastReceiver {
        MyReceiver() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
            intentFilter.addAction("com.jaltavel.contactcenter.action.ACTION_SMS_SENT");
            registerReceiver(this, intentFilter);
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if(mIsCreateSms) {
                if(intent.getAction().equals("com.jaltavel.contactcenter.action.ACTION_SMS_SENT")) {
                    onCreatedMsgSent(intent);
                }
            } else {
                SmsMsgUtils.syncLocalSmsMsgs(context);
                mConversation = SmsMsgUtils.getConversationByNumber(mNumber);
                // If the reload finds no conversation, the current list is kept as it is.
                if(mConversation != null) {
                    mMsgs = new ArrayList<SmsMsg>(mConversation);
                    mMsgsAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Compose mode shows the status area and a fixed title with no menu; conversation mode shows
     * the menu and the conversation's display name. onMenuClick toggles mShowTitle.
     */
    class HeaderAdapter extends CcHeader.Adapter {
        
        boolean mShowTitle = true;
        
        @Override
        public boolean showMenu() {
            return !mIsCreateSms;
        }
        
        @Override
        public boolean showStatus() {
            return mIsCreateSms;
        }
        
        @Override
        public View.OnClickListener getMenuClickListener() {
            return new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    onMenuClick();
                }
            };
        }
        
        @Override
        public int getMenuIconResId() {
            return R.drawable.contact_default_avatar;
        }
        
        @Override
        public String getTitle() {
            // mConversation is set whenever mIsCreateSms is false, because initConversation
            // finishes the screen otherwise.
            return mIsCreateSms ? Utils.getString(R.string.create_new_sms) : mConversation
                    .getDisplayName();
        }
        
        @Override
        public boolean showTitle() {
            return mShowTitle;
        }
    }
    
    /**
     * The type is fixed when the view is built, and the layout for that type is added once in the
     * constructor. Reuse works because ListView hands back only views created for the same type.
     */
    class ItemView extends RelativeLayout {
        
        TextView tvContent;
        SmsMsg mSmsMsg;
        int mType;
        
        public ItemView(Context context, int type) {
            super(context);
            mType = type;
            tvContent = new TextView(context);
            if(mType == TYPE_RECV) {
                addRecvMsgTv();
            } else if(mType == TYPE_SENT) {
                addSentMsgTv();
            } else {
                addDateTv();
            }
        }
        
        void addRecvMsgTv() {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(ALIGN_PARENT_LEFT);
            tvContent.setMaxWidth(MSG_MAX_WIDTH_PX);
            setPadding(0, 5, 0, 15);
            tvContent.setTextColor(COLOR_FONT_DARK_GRAY);
            tvContent.setBackgroundResource(R.drawable.recv_msg_bg);
            tvContent.setPadding(15, 15, 15, 15);
            addView(tvContent, params);
        }
        
        void addSentMsgTv() {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(ALIGN_PARENT_RIGHT);
            tvContent.setMaxWidth(MSG_MAX_WIDTH_PX);
            setPadding(0, 5, 0, 15);
            tvContent.setTextColor(COLOR_FONT_DARK_GRAY);
            tvContent.setBackgroundResource(R.drawable.sent_msg_bg);
            tvContent.setPadding(15, 15, 15, 15);
            addView(tvContent, params);
        }
        
        void addDateTv() {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(CENTER_IN_PARENT);
            setPadding(0, 15, 0, 0);
            tvContent.setTextColor(COLOR_FONT_LIGHT_GRAY);
            tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            addView(tvContent, params);
        }
        
        void setSmsMsg(SmsMsg msg) {
            mSmsMsg = msg;
            // The date row shows the sending text while the time is -1, and a formatted timestamp
            // once it is set.
            if(mType == TYPE_DATE) {
                if(mSmsMsg.mSendTime == -1) {
                    tvContent.setText(R.string.sending);
                } else {
                    tvContent.setText(TimeUtils.parseTimeStampToDateString(mSmsMsg.mSendTime));
                }
            } else {
                tvContent.setText(mSmsMsg.mBody);
            }
        }
    }
    
    // Each message takes two rows: a date row followed by the message row.
    class MsgsAdapter extends BaseAdapter {
        @Override
        public int getItemViewType(int position) {
            // Even rows are date rows and odd rows are bubbles for message position / 2; for
            // example, position 5 is the bubble of message 2, and position 4 is its date row.
            return position % 2 == 0 ? TYPE_DATE : (mMsgs.get(position / 2).mType == TYPE_RECV ? TYPE_RECV : TYPE_SENT);
        }
        
        @Override
        public int getViewTypeCount() {
            return 3;
        }
        
        @Override
        public int getCount() {
            // Two rows per message, so 4 messages give 8 rows.
            return mMsgs == null ? 0 : mMsgs.size() * 2;
        }
        
        @Override
        public Object getItem(int position) {
            return mMsgs.get(position / 2);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ItemView item;
            if(convertView == null) {
                item = new ItemView(SmsMsgsConversationsActivity.this, type);
                convertView = item;
            } else {
                item = (ItemView) convertView;
            }
            // The same message fills both of its rows; the view type decides whether the time or
            // the body is shown.
            item.setSmsMsg(mMsgs.get(position / 2));
            return convertView;
        }
    }
}

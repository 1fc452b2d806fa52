/*
 * Shows local contacts in a ListView grouped under first-letter headers, with a SideBar index for
 * jumping to a letter and a floating TextView overlay that shows the touched letter. Contacts come
 * from ContentManager; if they are not ready, GetLocalContactsTask waits for them in the
 * background while LockableLayout is locked and the side bar is hidden. Headers and section
 * lookups both come from converterToFirstSpell applied to contact names. Tapping a contact that
 * has numbers locks the layout over a prompt listing them, and tapping a number places a SIP call
 * and unlocks.
 */
package com.jaltavel.callcenter.ui.fragment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.contact.SideBar;
import com.jaltavel.callcenter.content.ContentManager;
import com.jaltavel.callcenter.entity.Contact;
import com.jaltavel.callcenter.sip.utils.SipUtils;
import com.jaltavel.callcenter.ui.fragment.base.AbsFragment;
import com.jaltavel.callcenter.ui.view.LockableLayout;
import com.jaltavel.callcenter.utils.Utils;
import com.jaltavel.callcenter.utils.Utils.IWaitFor;

import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class ContactFragment2 extends AbsFragment {
	@ViewInject(R.id.sideBar)
	private SideBar indexBar;
	@ViewInject(R.id.lvContact)
	private ListView lvContact;
	@ViewInject(R.id.lockLayout)
	private LockableLayout lockLayout;
	/**
	 * Overlay added to the window in init and removed in onDestroyView, once per view lifetime.
	 */
	private TextView mDialogText;
	private WindowManager mWindowManager;
	private ContactAdapter mContactAdapter;

	/**
	 * Source of every adapter row; null until contacts are loaded, which the adapter treats as
	 * empty.
	 */
	private List<Contact> mContactList;
	/**
	 * Prompt view inflated once and refilled on each showChooseNumberPrompt call.
	 */
	private View mChooseNumberPrompt;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragment = inflater.inflate(R.layout.fragment_contact2, container, false);
		ViewUtils.inject(this, fragment);
		init();
		return fragment;
	}

	private void init() {
		mWindowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		mContactAdapter = new ContactAdapter(this);
		lvContact.setAdapter(mContactAdapter);
		indexBar.setListView(lvContact);
		// Floating overlay showing the letter currently touched on the side bar
		mDialogText = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.layout_list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);
		// Not focusable and not touchable, so the overlay never takes touches or focus from the
		// list and side bar beneath it.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		mWindowManager.addView(mDialogText, lp);
		indexBar.setTextView(mDialogText);
		// When the contacts are already cached the list fills at once; otherwise the task loads
		// them.
		List<Contact> contactList = ContentManager.get().getLocalContacts();
		if (contactList == null) {
			new GetLocalContactsTask().execute();
		} else {
			mContactList = contactList;
			mContactAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The overlay is added again with the next view
		mWindowManager.removeView(mDialogText);
	}

	// Replaces each Chinese character with the upper-case first letter of its pinyin; a name
	// that gives no letter at all gives "#"
	public static String converterToFirstSpell(String chinese) {
		String pinyinName = "";
		char[] nameChar = chinese.toCharArray();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		for (int i = 0; i < nameChar.length; i++) {
			// Characters above 128 go through pinyin lookup; all others, digits and spaces
			// included, are kept unchanged and in their own case. For example, a name of two
			// Chinese characters read zhang and san gives ZS, and Bob stays Bob.
			if (nameChar[i] > 128) {
				try {
					// Only the first reading of the character is used. If the lookup throws, the
					// exception is printed and the character adds nothing, so an empty name, or
					// one made only of such characters, ends up as #.
					pinyinName += PinyinHelper.toHanyuPinyinStringArray(nameChar[i], defaultFormat)[0].charAt(0);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				pinyinName += nameChar[i];
			}
		}
		return pinyinName.length() > 0 ? pinyinName : "#";
	}

	/**
	 * Fills the prompt with a gray title, one tappable row per number of the contact at position,
	 * and a cancel row, then locks the layout over it. removeAllViews drops the rows left from the
	 * previous contact.
	 */
	private void showChooseNumberPrompt(int position) {
		if (mChooseNumberPrompt == null) {
			mChooseNumberPrompt = View.inflate(getActivity(), R.layout.layout_choose_number_prompt, null);
		}

		LinearLayout llContainer = (LinearLayout) mChooseNumberPrompt.findViewById(R.id.llContainer);
		llContainer.removeAllViews();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		TextView tv = new TextView(getActivity());
		tv.setTextSize(16);
		tv.setText(R.string.please_choose_number);
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundResource(R.drawable.lightgray_bottom_stroke_logout);
		tv.setPadding(20, 15, 20, 15);
		tv.setTextColor(Utils.getColor(R.color.gray));
		llContainer.addView(tv, params);
		List<String> numbers = mContactList.get(position).getNumbers();
		// Shared by every number row; it reads the number from the tapped row's text, so each
		// row's text must be the bare number.
		OnClickListener clickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v instanceof TextView) {
					TextView tv = (TextView) v;
					String number = tv.getText().toString();
					SipUtils.makeCall(number);
					lockLayout.unlock();
				}
			}
		};
		ColorStateList csl = getActivity().getResources().getColorStateList(
				R.drawable.selector_phone_number_textview);
		for (String number : numbers) {
			tv = new TextView(getActivity());
			tv.setTextSize(20);
			tv.setText(number);
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundResource(R.drawable.lightgray_bottom_stroke_logout);
			tv.setPadding(20, 15, 20, 15);
			tv.setOnClickListener(clickListener);
			tv.setTextColor(csl);
			llContainer.addView(tv, params);
		}

		csl = getActivity().getResources().getColorStateList(R.drawable.selector_cancel_textview);
		tv = new TextView(getActivity());
		tv.setPadding(20, 15, 20, 15);
		tv.setTextSize(20);
		tv.setText(R.string.cancel);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(csl);
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				lockLayout.unlock();
			}
		});
		llContainer.addView(tv, params);
		// The layout stays locked until a number or cancel is tapped.
		lockLayout.lock(mChooseNumberPrompt);
	}

	/**
	 * Static, with an explicit fragment reference; it reads mContactList from the fragment on
	 * every call, so notifyDataSetChanged after replacing the list is enough.
	 */
	private static class ContactAdapter extends BaseAdapter implements SectionIndexer, OnClickListener {
		private ContactFragment2 mFragment;

		public ContactAdapter(ContactFragment2 fragment) {
			mFragment = fragment;
		}

		@Override
		public int getCount() {
			return mFragment.mContactList == null ? 0 : mFragment.mContactList.size();
		}

		@Override
		public Object getItem(int position) {
			return mFragment.mContactList.get(position).getName();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			String nickName = mFragment.mContactList.get(position).getName();
			if (convertView == null) {
				convertView = LayoutInflater.from(mFragment.getActivity()).inflate(R.layout.layout_contact_item, null);
				viewHolder = new ViewHolder();
				viewHolder.tvCatalog = (TextView) convertView.findViewById(R.id.contactitem_catalog);
				viewHolder.ivAvatar = (ImageView) convertView.findViewById(R.id.contactitem_avatar_iv);
				viewHolder.tvNick = (TextView) convertView.findViewById(R.id.contactitem_nick);
				convertView.setTag(viewHolder);
				convertView.setOnClickListener(this);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The position is stored on every bind because rows are recycled, and onClick looks
			// the contact up by it.
			viewHolder.mPosition = position;

			// A header shows only when this row's first letter differs from the row above, so the
			// list must be sorted by that letter for each letter to head one group. Example: names
			// giving A, A, B show headers on rows 0 and 2.
			String catalog = converterToFirstSpell(nickName).substring(0, 1);
			if (position == 0) {
				viewHolder.tvCatalog.setVisibility(View.VISIBLE);
				viewHolder.tvCatalog.setText(catalog);
			} else {
				String lastCatalog = converterToFirstSpell(mFragment.mContactList.get(position - 1).getName())
						.substring(0, 1);
				if (catalog.equals(lastCatalog)) {
					viewHolder.tvCatalog.setVisibility(View.GONE);
				} else {
					viewHolder.tvCatalog.setVisibility(View.VISIBLE);
					viewHolder.tvCatalog.setText(catalog);
				}
			}

			viewHolder.ivAvatar.setImageResource(R.drawable.default_avatar);
			viewHolder.tvNick.setText(nickName);

			return convertView;
		}

		@Override
		public Object[] getSections() {
			return null;
		}

		/**
		 * Returns the first row whose uppercased first letter equals section read as a char code,
		 * e.g. 65 for A, or -1 when no row matches or the list is null.
		 */
		@Override
		public int getPositionForSection(int section) {
			for (int i = 0, s = mFragment.mContactList == null ? 0 : mFragment.mContactList.size(); i < s; i++) {
				String l = converterToFirstSpell(mFragment.mContactList.get(i).getName()).substring(0, 1);
				char firstChar = l.toUpperCase().charAt(0);
				if (firstChar == section) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		static class ViewHolder {
			TextView tvCatalog;
			ImageView ivAvatar;
			TextView tvNick;
			int mPosition;
		}

		@Override
		public void onClick(View v) {
			if (v.getTag() instanceof ViewHolder) {
				ViewHolder viewHolder = (ViewHolder) v.getTag();
				Contact item = mFragment.mContactList.get(viewHolder.mPosition);
				// Contacts without numbers get a toast instead of the prompt.
				if (item.getNumbers().size() < 1) {
					Utils.toast(R.string.warning_no_numbers_in_this_contact);
				} else {
					mFragment.showChooseNumberPrompt(viewHolder.mPosition);
				}
			}
		}
	}

	/**
	 * Loads contacts off the main thread when init found none cached; the list stays locked and
	 * the side bar hidden until it is done.
	 */
	private class GetLocalContactsTask extends AsyncTask<Void, Void, Void> {
		private List<Contact> mInContactList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockLayout.lock();
			indexBar.setVisibility(View.INVISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			List<Contact> contactList = ContentManager.get().getLocalContacts();
			if (contactList == null) {
				Utils.waitFor(new IWaitFor() {

					@Override
					public boolean isSuccess() {
						return ContentManager.get().getLocalContacts() != null;
					}
				}, 10 * 1000, 1000);
				// If the wait ends with the contacts still null, null is handed on and the adapter
				// shows no rows.
				contactList = ContentManager.get().getLocalContacts();
			}
			mInContactList = contactList;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the main thread, so the list is swapped there before the adapter is notified
			// and the UI unlocked.
			mContactList = mInContactList;
			mContactAdapter.notifyDataSetChanged();
			lockLayout.unlock();
			indexBar.setVisibility(View.VISIBLE);
		}
	}
}

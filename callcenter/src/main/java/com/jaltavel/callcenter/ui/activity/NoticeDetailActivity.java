/*
 * Shows one notice looked up by the integer id passed in the launching Intent. onCreate resolves
 * the id through NoticeUtils. Only when a notice is found does it inflate the layout, inject the
 * annotated views and fill them in init. startActivity is the matching launcher that stores the id
 * under ID_KEY.
 */
package com.jaltavel.callcenter.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.callcenter.Config;
import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.entity.Notice;
import com.jaltavel.callcenter.entity.utils.NoticeUtils;
import com.jaltavel.callcenter.ui.activity.base.AbsActivity;
import com.jaltavel.callcenter.ui.component.CcHeader;
import com.jaltavel.callcenter.ui.view.CcScrollView;
import com.jaltavel.callcenter.utils.TimeUtils;
import com.jaltavel.callcenter.utils.Utils;

public class NoticeDetailActivity extends AbsActivity {
	public static final String ID_KEY = "id";
	
	private Notice mNotice;
	
	@ViewInject(R.id.chHeader)
	private CcHeader chHeader;
	@ViewInject(R.id.svNotice)
	private CcScrollView svNotice;
	@ViewInject(R.id.tvTitle)
	private TextView tvTitle;
	@ViewInject(R.id.tvTime)
	private TextView tvTime;
	@ViewInject(R.id.tvContent)
	private TextView tvContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When Config has not been initialised, the screen closes before any lookup is tried.
		if(Config.mIsInited == null) {
			finish();
			return;
		}
		// A missing extra yields -1, which is passed to the lookup like any other id. A null
		// result closes the screen after a toast.
		int id = getIntent().getIntExtra(ID_KEY, -1);
		mNotice = NoticeUtils.getById(id);
		if(mNotice == null) {
			Utils.toast(R.string.error_appears);
			finish();
			return;
		}
		setContentView(R.layout.activity_notice);
		// Must come after setContentView, because injection finds the annotated views in the
		// inflated layout, and init relies on them being set.
		ViewUtils.inject(this);
		init();
	}
	
	private void init() {
		tvTitle.setText(mNotice.getTitle());
		
		String time = TimeUtils.parseTimeStampToDateString(mNotice.getCreatetime());
		tvTime.setText(time);
		
		tvContent.setText(mNotice.getContent());
		
		chHeader.setModule(R.string.module_notice);
		// Pull-to-refresh is turned off, so the scroll view only scrolls the static notice text.
		svNotice.setMode(PullToRefreshBase.Mode.DISABLED);
	}
	
	public static void startActivity(Context context, int id) {
		Intent intent = new Intent(context, NoticeDetailActivity.class);
		intent.putExtra(ID_KEY, id);
		context.startActivity(intent);
	}
}

/*
 * Receives the DbUtils upgrade callback for the database opened by the versioned CcDbUtils.init.
 * It keeps the database handle and both version numbers in fields so its private helpers can act
 * on them.
 */
package com.jaltavel.contactcenter.db;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.jaltavel.contactcenter.Config;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.entity.CallLog;
import com.jaltavel.contactcenter.entity.Contact;
import com.jaltavel.contactcenter.entity.ContactNumber;
import com.jaltavel.contactcenter.entity.Notice;
import com.jaltavel.contactcenter.sip.utils.SipUtils;
import com.jaltavel.contactcenter.ui.activity.LoginActivity;
import com.jaltavel.contactcenter.utils.DataCleanUtils;
import com.jaltavel.contactcenter.utils.Utils;

class UpgradeListener implements DbUtils.DbUpgradeListener {
	/**
	 * Created lazily by getInstance and shared by every versioned CcDbUtils.init call.
	 */
	private static UpgradeListener instance = null;
	private int mOldVersion;
	private int mNewVersion;
	private DbUtils mDbUtils;
	
	private UpgradeListener() {
	}

	@Override
	public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
		// Must be stored before upgrade runs, because dropTable reads mDbUtils instead of taking
		// the database as a parameter.
		mDbUtils = db;
		mOldVersion = oldVersion;
		mNewVersion = newVersion;
		upgrade(oldVersion);
	}

	private void upgrade(int oldVersion) {

	}
	
	public static UpgradeListener getInstance() {
		if (instance == null)
			instance = new UpgradeListener();
		return instance;
	}
	
	private void dropTable(Class<?> entityType) {
		try {
			if (mDbUtils.tableIsExist(entityType))
				mDbUtils.dropTable(entityType);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Drops the five entity tables, clears stored SIP accounts and shared preferences, and puts
	 * the relogin-after-upgrade string into LoginActivity.TOAST_TEXT.
	 */
	private void clearAllDatas() {
		dropTable(Contact.class);
		dropTable(CallLog.class);
		dropTable(Notice.class);
		dropTable(Agent.class);
		dropTable(ContactNumber.class);
		SipUtils.clearSipAccountsFromDb();
		DataCleanUtils.cleanSharedPreference(Config.getContext());
		LoginActivity.TOAST_TEXT = Utils.getString(R.string.please_relogin_because_upgrade);
	}
}

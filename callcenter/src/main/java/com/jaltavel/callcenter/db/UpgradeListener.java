/*
 * Runs schema migrations one version step at a time when DbUtils reports a version change. It
 * keeps the DbUtils it was handed, so each step can reach the database.
 */
package com.jaltavel.callcenter.db;

import com.lidroid.xutils.DbUtils;

class UpgradeListener implements DbUtils.DbUpgradeListener{
	
	private static UpgradeListener instance = null;
    private DbUtils mDbUtils;
    
    private UpgradeListener(){
    }

    @Override
    public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
        mDbUtils = db;
        // For old 2 and new 5 this calls upgrade(2), upgrade(3) and upgrade(4), in that order.
        for (int i = oldVersion; i < newVersion; i++) {
            upgrade(i);
        }
    }

    /**
     * Each call must move the schema from version to version + 1.
     */
    private void upgrade(int version) {
    }

    public static UpgradeListener getInstance() {
        if (instance == null) {
            instance = new UpgradeListener();
        }
        return instance;
    }
}

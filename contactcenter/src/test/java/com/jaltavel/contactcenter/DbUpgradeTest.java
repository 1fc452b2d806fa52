/*
 * Reopens the app's database at one version above the installed version code, then reads
 * db.UpgradeListener's private fields by reflection to see that the old version, the new version
 * and the database handle all reached it.
 */
package com.jaltavel.contactcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.jaltavel.contactcenter.db.CcDbUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbUpgradeTest {
	/** The app's database is opened at the app's version code; a newer version hands it to db.UpgradeListener. */
	@Test
	public void newVersionCallsTheAppsUpgradeListener() throws Exception {
		AppHost.launch();
		Application app = RuntimeEnvironment.getApplication();
		int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		Class<?> cls = Class.forName("com.jaltavel.contactcenter.db.UpgradeListener");
		Method getInstance = cls.getDeclaredMethod("getInstance");
		getInstance.setAccessible(true);
		// getInstance is static, so it is invoked with a null target.
		Object listener = getInstance.invoke(null);
		// Both versions are zeroed first, so the checks below can only pass if the upgrade writes
		// them again.
		field(cls, "mOldVersion").set(listener, 0);
		field(cls, "mNewVersion").set(listener, 0);

		// AppHost.launch opened the database at the installed version code, so one more makes this
		// an upgrade.
		CcDbUtils.init(app, "cc_db", version + 1);
		assertEquals(version, field(cls, "mOldVersion").get(listener));
		assertEquals(version + 1, field(cls, "mNewVersion").get(listener));
		assertNotNull(field(cls, "mDbUtils").get(listener));
	}

	private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}

/*
 * Launches the app twice under Robolectric through AppHost: the first launch must open
 * LoginActivity with the Config flag, the database helper and the content manager already set up;
 * after AppHost.login the next launch must open LeaderActivity.
 */
package com.jaltavel.contactcenter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jaltavel.contactcenter.content.ContentManager;
import com.jaltavel.contactcenter.db.CcDbUtils;
import com.jaltavel.contactcenter.ui.activity.LeaderActivity;
import com.jaltavel.contactcenter.ui.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startOpensLoginThenLeaderOnceAnAgentIsLogged() {
		assertTrue(AppHost.launch() instanceof LoginActivity);
		assertNotNull(Config.mIsInited);
		assertNotNull(CcDbUtils.getInstance());
		assertNotNull(ContentManager.get());
		AppHost.login();
		// a new process: the logged agent is found again in the database, with its SIP account
		assertTrue(AppHost.launch() instanceof LeaderActivity);
	}
}

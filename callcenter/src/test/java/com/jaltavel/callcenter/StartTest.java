package com.jaltavel.callcenter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jaltavel.callcenter.ui.activity.HomeActivity;
import com.jaltavel.callcenter.ui.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** Welcome runs Config.init, then opens Login with no logged agent and, in a new process after a login, Home. */
	@Test
	public void welcomeOpensLoginThenHomeOnceLogged() {
		Activity first = AppHost.launch();
		assertNotNull(Config.mIsInited);
		assertTrue(first instanceof LoginActivity);
		assertNotNull(AppHost.login());

		// Home is expected only because of the login above, and mIsInited must still be non-null
		// on this second launch.
		Activity again = AppHost.launch();
		assertNotNull(Config.mIsInited);
		assertTrue("" + again, again instanceof HomeActivity);
	}
}

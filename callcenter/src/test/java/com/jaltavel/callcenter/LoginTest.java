package com.jaltavel.callcenter;

import static org.junit.Assert.assertNotNull;

import com.jaltavel.callcenter.entity.Agent;
import com.jaltavel.callcenter.ui.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Test
	public void loginOpensHomeWithRegisteredAgent() {
		HomeActivity home = AppHost.login();
		assertNotNull(home);
		Agent agent = Agent.getLoggedAgent();
		assertNotNull(agent);
		assertNotNull(agent.getSipProfile());
	}
}

package com.jaltavel.contactcenter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.ui.activity.LeaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Test
	public void loginOpensLeaderWithRegisteredAgent() {
		LeaderActivity leader = AppHost.login();
		assertNotNull(leader);
		Agent agent = Agent.getLoggedAgent();
		assertNotNull(agent);
		assertTrue(agent.getSipProfile() != null);
	}
}

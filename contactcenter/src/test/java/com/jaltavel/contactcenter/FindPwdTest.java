/*
 * Drives the password-recovery screen, starting from the login screen. An agent id the server does
 * not know gets a server toast and leaves step 1 showing. The known id reveals step 2 with a
 * resend countdown, and the login button returns to LoginActivity. Every wait is a Host.runUntil
 * condition with a time limit, so the test follows the screen's server replies and timers instead
 * of sleeping.
 */
package com.jaltavel.contactcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jaltavel.contactcenter.ui.activity.FindPwdActivity;
import com.jaltavel.contactcenter.ui.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.host.Host;

@RunWith(RobolectricTestRunner.class)
public class FindPwdTest {
	@Test
	public void codeRequestedCountdownResendAndBackToLogin() {
		AppHost.click(AppHost.launch(), R.id.tvFindPwd);
		final Activity find = Host.top();
		assertTrue(find instanceof FindPwdActivity);
		final View step2 = find.findViewById(R.id.rlFindPwd2);
		final Button resend = (Button) find.findViewById(R.id.btnResend);
		final String resendText = find.getString(R.string.resend);

		// an agent the server does not know: it says so, step 1 stays
		((EditText) find.findViewById(R.id.etUserId)).setText("9999");
		AppHost.click(find, R.id.btnNext);
		// The message comes from the stub server's reply, so the test waits on that exact text;
		// the assertEquals after it reports a timeout as a plain mismatch.
		Host.runUntil(() -> "No agent 9999".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertEquals("No agent 9999", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, step2.getVisibility());

		((EditText) find.findViewById(R.id.etUserId)).setText(AppHost.AGENT_ID);
		AppHost.click(find, R.id.btnNext);
		assertTrue(Host.runUntil(() -> step2.getVisibility() == View.VISIBLE
				&& resend.getText().toString().startsWith(resendText + "("), 20000));
		// resend does nothing while the countdown runs; it sends again at zero
		assertTrue(Host.runUntil(() -> resend.getText().toString().equals(resendText + "(55)"), 20000));
		// This click lands while 55 seconds remain, so it must leave the countdown running; the
		// next wait then needs the full remaining count, hence its longer limit.
		AppHost.click(find, R.id.btnResend);
		assertTrue(Host.runUntil(() -> resend.getText().toString().equals(resendText), 70000));
		// At zero a click sends again and restarts the count, so the label once more shows a
		// number beginning with 6.
		AppHost.click(find, R.id.btnResend);
		assertTrue(Host.runUntil(() -> resend.getText().toString().startsWith(resendText + "(6"), 20000));

		AppHost.click(find, R.id.btnLogin);
		assertTrue(Host.top() instanceof LoginActivity);
		// isFinishing shows the recovery screen closed itself instead of only sitting under Login.
		assertTrue(find.isFinishing());
	}
}

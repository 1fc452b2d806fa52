package com.jaltavel.contactcenter;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltavel.contactcenter.content.ContentManager;
import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.ui.activity.LeaderActivity;
import com.normetix.api.SipProfile;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import stub.host.Host;

/** Test helper for the call jobs: the user's steps, and the stack switching the agent's SIP account. */
final class CallJobs {
	private CallJobs() {
	}

	/**
	 * Static, so it outlives each test; loginToDial clears it.
	 */
	private static final List<Activity> sCreated = new ArrayList<>();

	/** Logs in (AppHost.login) and waits for the Dial tab and the loaded contents; records the screens opened from then. */
	static LeaderActivity loginToDial() {
		LeaderActivity leader = AppHost.login();
		// Cleared after login, so the splash and login screens are not recorded. The callback is
		// registered on this test's application.
		sCreated.clear();
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				sCreated.add(activity);
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
		return dialTab();
	}

	/** Waits for the main screen with its Dial tab and the loaded contents. */
	static LeaderActivity dialTab() {
		LeaderActivity leader = Host.waitFor(LeaderActivity.class, 20000);
		// The wait's result is ignored: after 20 s the main screen is returned even if contents
		// never loaded.
		Host.runUntil(() -> ContentManager.get().mLoadDatasCompleted && leader.findViewById(R.id.etNumber) != null
				&& leader.findViewById(R.id.lvCallLogHistory) != null, 20000);
		return leader;
	}

	/** The latest screen of that class opened since loginToDial, or null. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T find(Class<T> cls) {
		// Searches newest first, so the latest screen of that class wins.
		for (int i = sCreated.size() - 1; i >= 0; i--) {
			if (cls.isInstance(sCreated.get(i))) {
				return (T) sCreated.get(i);
			}
		}
		return null;
	}

	/** The stack switches the logged agent's SIP account on or off. */
	static void sipAccountActive(boolean active) {
		// Needs a logged agent; the account row is found by its SIP profile id.
		ContentValues values = new ContentValues();
		values.put("active", active ? 1 : 0);
		RuntimeEnvironment.getApplication().getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_URI,
				Agent.getLoggedAgent().getSipProfileId()), values, null, null);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Lets a moment pass, as between a screen opening and the user's next tap (frames, bindings). */
	static void settle() {
		// The condition never holds, so this only runs 200 ms of app time.
		Host.runUntil(() -> false, 200);
	}

	/** Waits until the screen's header shows the string. */
	static boolean title(Activity activity, int resId) {
		// False if the header still differs after 20 s.
		return Host.runUntil(() -> activity.getString(resId).equals(text(activity, R.id.tvTitle)), 20000);
	}

	/** Types into an edit text as the user would and lets the app react. */
	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
		Host.follow();
	}

	/** Lets frames run until the texts under the view contain the text. */
	static boolean shows(View view, String text) {
		return Host.runUntil(() -> Host.texts(view).contains(text), 20000);
	}

	/** The shown row of the list whose texts contain the text, or null. */
	static View row(ListView list, String text) {
		// Only rows laid out on screen are children, so a row scrolled out of view is not found.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Host.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}
}

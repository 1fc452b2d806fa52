// Stands in for the Android system's part as host under Robolectric: starts the activities that the app starts, as
// their launch modes say, hands results back, binds the SIP stack's service and lets time pass on the main looper.
package stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetix.service.SipService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;

public final class Host {
	private static final List<Entry> sStack = new ArrayList<>();
	private static SipService sSipService;

	private Host() {
	}

	/** Forgets the activities of an earlier test and binds a new SIP service for this application. */
	public static SipService reset() {
		// an earlier test's windows go as they would when its process ends, and with them what their views keep running
		for (Entry entry : sStack) {
			detach(entry.controller.get().getWindow().getDecorView());
		}
		sStack.clear();
		// A display draws a frame each 16 ms: frames wait for the clock instead of following each other at once
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		Application app = RuntimeEnvironment.getApplication();
		sSipService = Robolectric.buildService(SipService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, SipService.class), sSipService.onBind(new Intent()));
		return sSipService;
	}

	public static SipService sipService() {
		return sSipService;
	}

	/** Starts the app as the launcher does and follows it until nothing more is pending. */
	public static Activity launch() {
		reset();
		Application app = RuntimeEnvironment.getApplication();
		start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName()), -1);
		return follow();
	}

	/** Runs what is due on the main looper, starts what the app started and closes what it finished. */
	public static Activity follow() {
		boolean moved = true;
		while (moved) {
			shadowOf(Looper.getMainLooper()).idle();
			moved = false;
			Application app = RuntimeEnvironment.getApplication();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				int requestCode = -1;
				Activity top = top();
				IntentForResult forResult = top != null ? shadowOf(top).getNextStartedActivityForResult()
						: null;
				if (forResult != null) {
					requestCode = forResult.requestCode;
				}
				start(next, requestCode);
				moved = true;
			}
			for (int i = sStack.size() - 1; i >= 0; i--) {
				Activity activity = sStack.get(i).controller.get();
				if (activity.isFinishing() || activity.isDestroyed()) {
					close(i);
					moved = true;
				}
			}
		}
		return top();
	}

	/** Lets real and looper time pass until the condition holds; false when it did not within the time. */
	public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			follow();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
			// On a device the main looper's clock runs by itself; here it moves only by this 20 ms
			// step, beside 20 ms of real sleep.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Runs until the top activity is of the given class; returns it, or null when it did not come. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T waitFor(final Class<T> cls, long timeoutMs) {
		runUntil(() -> cls.isInstance(top()), timeoutMs);
		Activity top = top();
		return cls.isInstance(top) ? (T) top : null;
	}

	public static Activity top() {
		return sStack.isEmpty() ? null : sStack.get(sStack.size() - 1).controller.get();
	}

	/** The texts of the visible TextViews (buttons included) under the view, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	/** Draws the activity's window at its size (480x800 when not laid out) into a PNG file. */
	public static void screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		int w = root.getWidth() > 0 ? root.getWidth() : 480;
		int h = root.getHeight() > 0 ? root.getHeight() : 800;
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, w, h);
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	private static void detach(View view) {
		try {
			Method dispatch = View.class.getDeclaredMethod("dispatchDetachedFromWindow");
			dispatch.setAccessible(true);
			dispatch.invoke(view);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static void start(Intent intent, int requestCode) {
		Application app = RuntimeEnvironment.getApplication();
		Class<? extends Activity> cls;
		try {
			String name;
			if (intent.getComponent() != null) {
				name = intent.getComponent().getClassName();
			} else {
				ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
				if (info == null) {
					return; // no activity of this app answers: another app's business
				}
				name = info.activityInfo.name;
			}
			cls = (Class<? extends Activity>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (bringToTop(cls, intent)) {
			return;
		}
		Entry below = sStack.isEmpty() ? null : sStack.get(sStack.size() - 1);
		if (below != null) {
			below.pause();
		}
		Entry entry = new Entry(Robolectric.buildActivity(cls, intent), requestCode);
		sStack.add(entry);
		entry.controller.setup();
		if (below != null && !below.controller.get().isFinishing()) {
			below.stop();
		}
	}

	/**
	 * As Android starts a singleTask activity that runs (or a singleTop one on top): the ones above it finish, and it
	 * comes to the top with onNewIntent. False when a new instance is to start.
	 */
	private static boolean bringToTop(Class<? extends Activity> cls, Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		int launchMode;
		try {
			launchMode = app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		if (launchMode != ActivityInfo.LAUNCH_SINGLE_TASK && launchMode != ActivityInfo.LAUNCH_SINGLE_TOP) {
			return false;
		}
		// Android looks for a singleTask activity in its task by affinity; here the whole stack
		// counts as one task.
		int index = -1;
		for (int i = sStack.size() - 1; i >= 0; i--) {
			Activity activity = sStack.get(i).controller.get();
			if (activity.getClass() == cls && !activity.isFinishing()) {
				index = i;
				break;
			}
			if (launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
				break; // singleTop looks at the top one only
			}
		}
		if (index < 0) {
			return false;
		}
		List<Entry> above = new ArrayList<>(sStack.subList(index + 1, sStack.size()));
		sStack.subList(index + 1, sStack.size()).clear();
		Entry target = sStack.get(index);
		for (Entry entry : above) {
			entry.controller.get().finish();
			entry.pause();
		}
		target.pause();
		target.resume(intent);
		for (Entry entry : above) {
			entry.stop();
			entry.controller.destroy();
		}
		return true;
	}

	private static void close(int index) {
		Entry entry = sStack.remove(index);
		Activity activity = entry.controller.get();
		boolean wasTop = index == sStack.size();
		if (!activity.isDestroyed()) {
			entry.pause();
			entry.stop();
			entry.controller.destroy();
		}
		if (wasTop && !sStack.isEmpty()) {
			Entry below = sStack.get(sStack.size() - 1);
			// Android hands the result to the activity that asked for it; here the one right below
			// gets it, and only when the closed one was on top.
			if (entry.requestCode >= 0) {
				shadowOf(below.controller.get()).receiveResult(activity.getIntent(),
						shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
			}
			if (below.controller.get().isFinishing()) {
				return; // as on Android, one that finished on the result is not resumed: follow() closes it
			}
			below.resume(null);
		}
	}

	private static final class Entry {
		final ActivityController<? extends Activity> controller;
		final int requestCode;
		boolean paused;
		boolean stopped;

		Entry(ActivityController<? extends Activity> controller, int requestCode) {
			this.controller = controller;
			this.requestCode = requestCode;
		}

		void pause() {
			if (!paused) {
				controller.pause();
				paused = true;
			}
		}

		void stop() {
			if (!stopped) {
				controller.stop();
				stopped = true;
			}
		}

		/** Brings it back to the foreground, handing it the new intent first when there is one. */
		void resume(Intent newIntent) {
			if (stopped) {
				controller.restart();
			}
			if (newIntent != null) {
				controller.newIntent(newIntent);
			}
			controller.resume();
			paused = false;
			stopped = false;
		}
	}
}

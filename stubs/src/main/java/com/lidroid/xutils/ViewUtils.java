// Stands in for xUtils 2 (com.lidroid.xutils.ViewUtils): fills @ViewInject fields with findViewById.
package com.lidroid.xutils;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;

/**
 * Sets each @ViewInject(id) field of a handler, of any visibility and in the handler's class and
 * its superclasses, to the view of that id found under a root. A view that is not found leaves
 * the field as it was.
 */
public class ViewUtils {
	private static final String TAG = "ViewUtils";

	private ViewUtils() {
	}

	/** Fields of the view itself, looked up among its own descendants. */
	public static void inject(View view) {
		injectObject(view, view, null);
	}

	/** Fields of the activity, looked up in its content. */
	public static void inject(Activity activity) {
		injectObject(activity, null, activity);
	}

	/** Fields of handler (a fragment, a popup, ...), looked up under view. */
	public static void inject(Object handler, View view) {
		injectObject(handler, view, null);
	}

	private static void injectObject(Object handler, View root, Activity activity) {
		for (Class<?> c = handler.getClass(); c != null && !isFrameworkClass(c); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject viewInject = field.getAnnotation(ViewInject.class);
				if (viewInject == null) {
					continue;
				}
				View view = activity != null ? activity.findViewById(viewInject.value())
						: root.findViewById(viewInject.value());
				if (view == null) {
					continue;
				}
				try {
					field.setAccessible(true);
					field.set(handler, view);
				} catch (Exception e) {
					Log.e(TAG, "cannot inject " + field, e);
				}
			}
		}
	}

	private static boolean isFrameworkClass(Class<?> c) {
		String name = c.getName();
		return name.startsWith("android.") || name.startsWith("androidx.") || name.startsWith("java.")
				|| name.startsWith("javax.") || name.startsWith("com.android.");
	}
}

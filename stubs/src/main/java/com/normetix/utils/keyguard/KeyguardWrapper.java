// Stands in for the SIP stack: its keyguard wrapper; lock and unlock leave the device's keyguard alone.
package com.normetix.utils.keyguard;

import android.content.Context;

public class KeyguardWrapper {

	private KeyguardWrapper() {
	}

	public static KeyguardWrapper getKeyguardManager(Context context) {
		return new KeyguardWrapper();
	}

	public void lock() {
	}

	public void unlock() {
	}
}

// Stands in for the SIP stack: its in-call media settings screen (empty here).
package com.normetix.ui.incall;

import android.app.Activity;

public class InCallMediaControl extends Activity {
}

// Stands in for the SIP stack: the base of its preference screens.
package com.normetix.ui.prefs;

import android.preference.PreferenceActivity;

public class GenericPrefs extends PreferenceActivity {
}

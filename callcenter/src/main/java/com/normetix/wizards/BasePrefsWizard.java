/*
 * Declares a subclass of GenericPrefs that adds no members of its own.
 */
package com.normetix.wizards;

import com.normetix.ui.prefs.GenericPrefs;

public class BasePrefsWizard extends GenericPrefs {
}

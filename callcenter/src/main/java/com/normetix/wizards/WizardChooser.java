/*
 * Declares an empty class with no fields or methods.
 */
package com.normetix.wizards;

public class WizardChooser {
}

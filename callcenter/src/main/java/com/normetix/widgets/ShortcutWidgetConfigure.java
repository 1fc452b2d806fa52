/*
 * Declares an empty class with no fields or methods.
 */
package com.normetix.widgets;

public class ShortcutWidgetConfigure {
}

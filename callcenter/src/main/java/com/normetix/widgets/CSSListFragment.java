/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.normetix.widgets;

public abstract class CSSListFragment {
}

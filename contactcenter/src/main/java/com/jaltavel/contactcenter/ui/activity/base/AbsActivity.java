package com.jaltavel.contactcenter.ui.activity.base;

/**
 * Base of the single screens. It is an AbsFragmentActivity, because views such as
 * CallControlView add fragments through their host activity.
 */
public abstract class AbsActivity extends AbsFragmentActivity {
}

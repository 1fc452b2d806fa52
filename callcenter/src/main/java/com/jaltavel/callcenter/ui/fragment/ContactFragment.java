/*
 * Empty fragment with no behaviour beyond what AbsFragment gives it.
 */
package com.jaltavel.callcenter.ui.fragment;

import com.jaltavel.callcenter.ui.fragment.base.AbsFragment;

public class ContactFragment extends AbsFragment {

}

/*
 * Reports each fragment to analytics as a page, started on resume and ended on pause, named by its
 * fully qualified class name unless a subclass overrides getFragmentName.
 */
package com.jaltavel.contactcenter.ui.fragment.base;

import android.support.v4.app.Fragment;

import com.umeng.analytics.MobclickAgent;

public abstract class AbsFragment extends Fragment
{
    @Override
    public void onResume()
    {
        super.onResume();
        MobclickAgent.onPageStart(getFragmentName());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd(getFragmentName());
    }

    public String getFragmentName()
    {
        return getClass().getName();
    }
}

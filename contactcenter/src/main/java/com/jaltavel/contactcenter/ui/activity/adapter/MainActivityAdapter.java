/*
 * Base class for content pieces hosted inside a parent container. The parent is attached through
 * setParent; subclasses call notifyUiChanged to ask it to refresh. Overridable hooks report title
 * clicks, switching and soft-input changes, and the header and footer stay shown by default.
 */
package com.jaltavel.contactcenter.ui.activity.adapter;

/**
 * 内层的切换
 */
public abstract class MainActivityAdapter {

	public IParent mParent;

	public boolean hideHeader() {
		return false;
	};
	
	public boolean hideFooter() {
		return false;
	}

	public void setParent(IParent pa) {
		mParent = pa;
	}

	/**
	 * Does nothing while no parent is attached, so calls made before setParent or after
	 * removeParent are dropped.
	 */
	public void notifyUiChanged() {
		if (mParent != null) {
			mParent.onUiChanged();
		}
	}

	/**
	 * 移除对父容器的引用
	 */
	public void removeParent() {
		mParent = null;
	}

	public abstract void onMyTitleClick(int who);

	public int getTitleIvResId() {
		return 0;
	}

	public int getTitleTvResId() {
		return 0;
	}
	
	public void onSwitch() {
		
	}
	
	public void onParentTitleClick(int who) {
		
	}

	public void onSoftInputVisibleChanged(boolean visible) {
		
	}

	/**
	 * @interface 对父容器的接口
	 */
	public static interface IParent {
		void onUiChanged();
		void onChildTitleClick(int which);
		void removeAdapter();
		void setAdapter(MainActivityAdapter adapter);
	}

	/**
	 * @interface 对子结点的回调接口
	 */
	public static interface IContainer {
		MainActivityAdapter getAdapter();
	}
}

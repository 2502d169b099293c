/*
 * Base for fragments that build their whole view in initViews. onCreate caches the host activity
 * in mActivity before the view is created, and onCreateView returns whatever the subclass builds.
 * The inflater, container and saved state are ignored.
 */
package net.it577.decorate.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

	protected Activity mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return initViews();
	}

	/** 初始化界面 */
	public abstract View initViews();
}

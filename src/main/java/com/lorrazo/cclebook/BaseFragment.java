package com.lorrazo.cclebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.cclebook.data.TaskListener;
import com.lorrazo.cclebook.data.TaskType;
import com.lorrazo.cclebook.utils.Utils;

/**
 * Base of the tab fragments. A subclass inflates mMainLayout in onCreate; the same view is shown
 * again each time the fragment is put back.
 */
public class BaseFragment extends Fragment implements TaskListener {

	protected ViewGroup mMainLayout;
	protected BaseActivity mBaseActivity;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof BaseActivity) {
			mBaseActivity = (BaseActivity) context;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mBaseActivity = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Utils.removeParent(mMainLayout);
		return mMainLayout;
	}

	public Intent getIntent() {
		return getActivity() == null ? null : getActivity().getIntent();
	}

	@Override
	public void taskStarted(TaskType taskType) {
	}

	@Override
	public void taskFinished(TaskType taskType, Object result) {
	}

	@Override
	public void taskIsCanceled(TaskType taskType) {
	}

	@Override
	public void taskProgress(TaskType taskType, int maxPages, int curPages) {
	}

	@Override
	public void taskShowCache(TaskType taskType, Object result) {
	}
}

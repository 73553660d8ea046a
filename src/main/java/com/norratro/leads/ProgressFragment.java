package com.norratro.leads;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A fragment that shows either a progress indicator or the content view its subclass creates.
 */
public abstract class ProgressFragment extends Fragment {

    private View mProgressView;
    private FrameLayout mContentHolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout root = new FrameLayout(getActivity());
        mProgressView = new ProgressBar(getActivity());
        root.addView(mProgressView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mContentHolder = new FrameLayout(getActivity());
        root.addView(mContentHolder);
        // The subclass may call showProgress while it builds its view, so both views exist first.
        mContentHolder.addView(onCreateContentView(inflater, mContentHolder, savedInstanceState));
        return root;
    }

    protected abstract View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Shows the progress indicator, or the content when show is false, fading when animate is true.
     */
    public void showProgress(boolean show, boolean animate) {
        setShown(mProgressView, show, animate);
        setShown(mContentHolder, !show, animate);
    }

    private static void setShown(View view, boolean shown, boolean animate) {
        final int visibility = shown ? View.VISIBLE : View.GONE;
        if (animate && view.getVisibility() != visibility) {
            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(),
                    shown ? android.R.anim.fade_in : android.R.anim.fade_out));
        }
        view.setVisibility(visibility);
    }
}

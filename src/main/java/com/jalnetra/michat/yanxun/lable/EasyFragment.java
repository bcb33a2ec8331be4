/*
 * Keeps the inflated root view across view re-creations and turns the framework's onViewCreated
 * into a two-argument hook that tells subclasses whether the view is new. findView searches that
 * root, so it works only after onCreateView.
 */
package com.jalnetra.michat.yanxun.lable;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment 基类：布局只创建一次，再次创建视图时复用并以 isFirstCreate=false 通知子类。
 */
public abstract class EasyFragment extends Fragment {
    private View rootView;
    private boolean firstCreate;

    protected abstract int getLayoutId();

    protected abstract void onViewCreated(Bundle savedInstanceState, boolean isFirstCreate);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read by onViewCreated, which the framework calls after this method.
        firstCreate = rootView == null;
        // A reused root is first detached from its old parent, since a view can have only one
        // parent and the framework adds the returned view to container again.
        if (firstCreate) {
            rootView = inflater.inflate(getLayoutId(), container, false);
        } else if (rootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewCreated(savedInstanceState, firstCreate);
    }

    protected View findView(int id) {
        return rootView.findViewById(id);
    }
}

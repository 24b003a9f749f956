package com.jaltemex.vietdaicand.lock.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class GuideFragment extends Fragment {

    private static String KEY_LAYOUT_ID = "layout";
    private ViewGroup mView;
    public static GuideFragment newInstance(int layoutId) {
        GuideFragment fragment = new GuideFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_LAYOUT_ID, layoutId);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int layoutId = getArguments().getInt(KEY_LAYOUT_ID);
        mView = (ViewGroup) inflater.inflate(layoutId, container, false);
        return mView;
    }

    private void close() {
        mView.removeAllViews();
        mView = null;
    }

    @Override
    public void onDestroy() {
        try {
            close();
        } catch (Exception ignored) {

        }
        super.onDestroy();
    }
}

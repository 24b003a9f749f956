package com.jaltemex.vietdaicand.lock.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.jaltemex.vietdaicand.lock.R;
import com.jaltemex.vietdaicand.lock.data.LockSharedData;

public class GuideActivity extends AppCompatActivity {
    private static final int PAGE_NUM = 4;
    private ViewPager mViewPager;
    private int mCurrentPage;
    Button btNext;
    Button btBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LockSharedData lockSharedData = LockSharedData.getInstance(getApplicationContext());
        boolean isFirstTime = Boolean.parseBoolean(lockSharedData.getValue("first_time", "true"));
        if(!isFirstTime) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
        lockSharedData.setValue("first_time", "false");
        setContentView(R.layout.activity_guide);

        initView();
    }

    private void initView() {
        mViewPager = findViewById(R.id.view_pager);
        mViewPager.setAdapter(new LockPagerAdapter(getSupportFragmentManager()));
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);

        btBack = findViewById(R.id.bt_back);
        btBack.setOnClickListener(mOnButtonClickListener);

        btNext = findViewById(R.id.bt_next);
        btNext.setOnClickListener(mOnButtonClickListener);
    }

    class LockPagerAdapter extends FragmentPagerAdapter {

        public LockPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return GuideFragment.newInstance(R.layout.fragment_0th);
                case 1:
                    return GuideFragment.newInstance(R.layout.fragment_1st);
                case 2:
                    return GuideFragment.newInstance(R.layout.fragment_2nd);
                case 3:
                    return GuideFragment.newInstance(R.layout.fragment_3rd);
                default:
                    return GuideFragment.newInstance(R.layout.fragment_0th);
            }
        }

        @Override
        public int getCount() {
            return PAGE_NUM;
        }
    }

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            setButtonState(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.equals(btNext)) {
                if(mCurrentPage == 3) {
                    startActivity(new Intent(GuideActivity.this, MainActivity.class));
                    GuideActivity.this.finish();
                } else {
                    mViewPager.setCurrentItem(++mCurrentPage, true);
                }
            } else if (v.equals(btBack)) {
                mViewPager.setCurrentItem(--mCurrentPage, true);
            }
        }
    };

    public void setButtonState(int page) {
        if(page == 0) {
            btBack.setVisibility(View.INVISIBLE);
        } else {
            btBack.setVisibility(View.VISIBLE);

            if(page == 3) {
                btNext.setBackground(getDrawable(R.drawable.ic_done));
            } else {
                btNext.setBackground(getDrawable(R.drawable.ic_next));
            }
        }

        mCurrentPage = page;
    }

    private void close() {
        mOnButtonClickListener = null;
        mViewPager.removeOnPageChangeListener(mOnPageChangeListener);
        mViewPager = null;
        mOnPageChangeListener = null;
        btBack = null;
        btNext = null;
    }

    @Override
    protected void onDestroy() {
        close();
        super.onDestroy();
    }
}

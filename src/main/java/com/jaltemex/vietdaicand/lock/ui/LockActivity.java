package com.jaltemex.vietdaicand.lock.ui;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.jaltemex.vietdaicand.lock.R;

public class LockActivity extends AppCompatActivity {
    View decorView;
    int flag_normal = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE;
    int flag_hide = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    int flag = flag_normal;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("abc"))
                finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_activity);

        decorView = getWindow().getDecorView();
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
    }

    @Override
    protected void onResume() {
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("abc"));
        Intent intent = getIntent();
        if(intent != null) {
            Log.d("vvv", "intent");
            if(intent.getIntExtra("hide", 0) == 1)  {
                Log.d("vvv", "hide = 1");
                flag = flag_hide;
            } else {
                flag = flag_normal;
            }
        }
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When the window gains focus, hide the system UI.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        if(decorView == null) {
            decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(mListener);
        }

        decorView.setSystemUiVisibility(flag);
    }

    @Override
    protected void onDestroy() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            decorView = null;
            mListener = null;
        } catch (Exception ignored) {

        }
        super.onDestroy();
    }

    View.OnSystemUiVisibilityChangeListener mListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            decorView.setSystemUiVisibility(flag);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Bring this task straight back to the front when it is left
        ActivityManager am = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        am.moveTaskToFront(getTaskId(), 0);
    }

    @Override
    public void onBackPressed() {

    }
}

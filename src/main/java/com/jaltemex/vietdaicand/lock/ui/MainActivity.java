/*
 * Shows and edits the settings of a floating lock overlay and starts or stops it. loadData reads
 * the saved string values from the shared LockSharedData store into fields. initView checks the
 * matching controls, and only then attaches listeners, so the initial setChecked calls write
 * nothing back. Each listener writes its change with setValue. The OnSharedDataChanged callback
 * registered in onCreate starts LockService with a "call_service" extra that names the changed
 * key. On Android M and later, the overlay permission gates the start button, and banner and
 * interstitial ads are loaded alongside.
 */
package com.jaltemex.vietdaicand.lock.ui;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaltemex.vietdaicand.lock.R;
import com.jaltemex.vietdaicand.lock.data.LockSharedData;
import com.jaltemex.vietdaicand.lock.service.LockService;
import com.jaltemex.vietdaicand.lock.ui.adapter.ListAppsAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult for the overlay settings screen, and matched
     * again in onActivityResult.
     */
    private static final int CODE_OVERLAY_PERMISSION = 10001;
    private Context mContext;
    /**
     * Gates the start branch of the control button; set to true up front before Android M,
     * otherwise only once Settings reports the overlay permission.
     */
    private boolean canDrawOverlays = false;
    private Button mBtControlFloating;  // bắt đầu hoặc dừng sử dụng khóa
    private ListView mListViewApps; // danh sách ứng dụng
    private ScrollView mScrollView;
    private RadioGroup mRadioActionUnlock;  // radio nhóm pp mở khóa
    private RadioGroup mRadioFloatingSize;  // Radio nhóm kích thước khóa nổi
    private RadioGroup mRadioTap;  // Radio nhóm số lần chạm
    private RadioButton mRadio2;
    private RadioButton mRadio3;
    private RadioButton mRadio4;
    private RadioButton mRadioBig;
    private RadioButton mRadioVer;
    private RadioButton mRadioHor;
    private RadioButton mRadioNor;
    private RadioButton mRadioSmall;
    private TextView mBtUserGuide;
    /**
     * Filled from the running-services check rather than a stored flag; it picks the initial
     * button text and whether the controls start enabled.
     */
    private boolean isLockRunning = false;
    private boolean isAlwaysRun = false;
    private SwitchCompat mSwAlwaysRun;
    private SwitchCompat mSwAutoVisible;
    /**
     * Starts as a default but is always overwritten in loadData before any control reads it.
     */
    private int mUnlockMethod = LockSharedData.UNLOCK_HORIZONTAL;
    private int mTap = LockSharedData.UNLOCK_TAP3;
    private int mFloatingSize = LockSharedData.SIZE_NORMAL;
    private LockSharedData mLockSharedData;
    private boolean isAutoVisible = false;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getSupportActionBar().setElevation(0);

        mContext = this;
        // The callback is registered before initView, so later writes made through the UI
        // listeners can reach LockService.
        mLockSharedData = LockSharedData.getInstance(getApplicationContext());
        mLockSharedData.setOnSharedDataChanged(mOnSharedDataChanged);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                canDrawOverlays = true;
            } else {
                // Opens the system settings screen; canDrawOverlays stays false until
                // onActivityResult sees the permission granted.
                requestPermission();
            }
        } else {
            canDrawOverlays = true;
        }
        // Must run after mLockSharedData is assigned, because loadData reads from it.
        initView();

        initAds();
    }

    private void initAds() {
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Loaded once here and shown from the control button; the listener below reloads it after
        // each close so a later click can show it again.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // preload the next interstitial
                if (mInterstitialAd != null) {
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The permission is re-read from Settings instead of trusting resultCode, so the flag
        // changes only if the user actually granted it.
        if (requestCode == CODE_OVERLAY_PERMISSION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    canDrawOverlays = true;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true when no request is needed (before Android M or already granted), and false
     * after launching the settings screen.
     */
    private boolean requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, CODE_OVERLAY_PERMISSION);
                return false;
            }
        }
        return true;
    }

    private void initView() {
        // Must come first: the checks below branch on the fields it fills.
        loadData();

        mScrollView = findViewById(R.id.scrollView);

        mBtControlFloating = findViewById(R.id.btControlFloating);
        // The button's text doubles as its state, because the click listener compares it with
        // string_bt_start, so the text and colour are swapped together here.
        if (isLockRunning) {
            mBtControlFloating.setText(R.string.string_bt_close);
            mBtControlFloating.setBackground(getDrawable(R.drawable.bg_button_red));
        }

        mSwAlwaysRun = findViewById(R.id.swAlwaysRun);
        if (isAlwaysRun) mSwAlwaysRun.setChecked(true);

        mSwAutoVisible = findViewById(R.id.swAutoVisible);
        // The app list is looked up and filled only when auto-visible is saved as on; otherwise
        // mOnAutoVisibleListener loads it lazily the first time the switch is turned on.
        if (isAutoVisible) {
            mListViewApps = findViewById(R.id.listApplication);
            mSwAutoVisible.setChecked(true);
            loadListApps();
        }

        mRadioActionUnlock = findViewById(R.id.radioActionUnlock);
        // Any saved value other than UNLOCK_HORIZONTAL checks the vertical button.
        if (mUnlockMethod == LockSharedData.UNLOCK_HORIZONTAL) {
            RadioButton radioHorizontal = findViewById(R.id.radioHorizontal);
            radioHorizontal.setChecked(true);
        } else {
            RadioButton radioVertical = findViewById(R.id.radioVertical);
            radioVertical.setChecked(true);
        }

        mRadioTap = findViewById(R.id.radioActionTapToUnlock);
        // A value that is neither UNLOCK_TAP2 nor UNLOCK_TAP3 falls through to the four-tap
        // button.
        if (mTap == LockSharedData.UNLOCK_TAP2) {
            RadioButton radio2 = findViewById(R.id.radio2);
            radio2.setChecked(true);
        } else if (mTap == LockSharedData.UNLOCK_TAP3) {
            RadioButton radio3 = findViewById(R.id.radio3);
            radio3.setChecked(true);
        } else {
            RadioButton radio4 = findViewById(R.id.radio4);
            radio4.setChecked(true);
        }

        mRadioFloatingSize = findViewById(R.id.radioFloatingSize);
        // A value that is neither SIZE_SMALL nor SIZE_NORMAL selects the big button.
        if (mFloatingSize == LockSharedData.SIZE_SMALL) {
            RadioButton radioSmall = findViewById(R.id.radioSmall);
            radioSmall.setChecked(true);
        } else if (mFloatingSize == LockSharedData.SIZE_NORMAL) {
            RadioButton radioNormal = findViewById(R.id.radioNormal);
            radioNormal.setChecked(true);
        } else {
            RadioButton radioBig = findViewById(R.id.radioBig);
            radioBig.setChecked(true);
        }

        mBtUserGuide = findViewById(R.id.btUserGuide);

        mRadioHor = findViewById(R.id.radioHorizontal);
        mRadioVer = findViewById(R.id.radioVertical);
        mRadioSmall = findViewById(R.id.radioSmall);
        mRadioNor = findViewById(R.id.radioNormal);
        mRadioBig = findViewById(R.id.radioBig);
        mRadio2 = findViewById(R.id.radio2);
        mRadio3 = findViewById(R.id.radio3);
        mRadio4 = findViewById(R.id.radio4);

        // Listeners are attached only after every initial setChecked, so restoring the saved state
        // does not trigger setValue calls or service starts.
        setListener();

        // Controls are editable only while the lock service is running.
        if (isLockRunning) setEnable(true);
        else setEnable(false);
    }

    /**
     * Values are stored as strings, so defaults are built with + "" and parsed back. For example,
     * a missing "unlock_method" yields the string form of UNLOCK_HORIZONTAL, which parses back to
     * the same int. A stored non-numeric value would make Integer.parseInt throw.
     */
    private void loadData() {
        // The running state comes from ActivityManager, not from the stored "floating_sate" value.
        isLockRunning = isMyServiceRunning(LockService.class);
        isAlwaysRun = Boolean.parseBoolean(mLockSharedData.getValue("always_state", "false"));
        mUnlockMethod = Integer.parseInt(mLockSharedData.getValue("unlock_method", LockSharedData.UNLOCK_HORIZONTAL + ""));
        mTap = Integer.parseInt(mLockSharedData.getValue("unlock_by_tap_method", LockSharedData.UNLOCK_TAP3 + ""));
        mFloatingSize = Integer.parseInt(mLockSharedData.getValue("floating_size", LockSharedData.SIZE_NORMAL + ""));
        isAutoVisible = Boolean.parseBoolean(mLockSharedData.getValue("auto_visible", "false"));
    }

    private void setListener() {
        mBtControlFloating.setOnClickListener(mBtControlFloatingListener);
        mSwAutoVisible.setOnCheckedChangeListener(mOnAutoVisibleListener);
        mRadioActionUnlock.setOnCheckedChangeListener(mOnActionUnlockChangeListener);
        mRadioTap.setOnCheckedChangeListener(mOnActionTapUnlockChangeListener);
        mRadioFloatingSize.setOnCheckedChangeListener(mOnFloatingSizeChangeListener);
        mSwAlwaysRun.setOnCheckedChangeListener(mOnAlwaysRunListener);
        mBtUserGuide.setOnClickListener(mOnButtonUserGuideListener);
    }

    /**
     * Each callback starts LockService with a "call_service" extra naming the changed key. Only
     * the two unlock-method callbacks also pass the new value as an extra; the other five send
     * only the key name.
     */
    private LockSharedData.OnSharedDataChanged mOnSharedDataChanged = new LockSharedData.OnSharedDataChanged() {
        @Override
        public void onFloatingStateChanged(boolean isFloatingRunning) {
            Intent intent = new Intent(mContext, LockService.class);
            // The key string "floating_sate" matches the one written by the control button.
            intent.putExtra("call_service", "floating_sate");
            startService(intent);
        }

        @Override
        public void onAlwaysStateChanged(boolean isAlwaysRunning) {
            Intent intent = new Intent(mContext, LockService.class);
            intent.putExtra("call_service", "always_state");
            startService(intent);
        }

        @Override
        public void onAutoVisibleChanged(boolean isAutoVisible) {
            Intent intent = new Intent(mContext, LockService.class);
            intent.putExtra("call_service", "auto_visible");
            startService(intent);
        }

        @Override
        public void onAppAutoVisibleChanged(String app) {
            Intent intent = new Intent(mContext, LockService.class);
            intent.putExtra("call_service", "app_auto_visible");
            startService(intent);
        }

        @Override
        public void onFloatingSizeChanged(int size) {
            Intent intent = new Intent(mContext, LockService.class);
            intent.putExtra("call_service", "floating_size");
            startService(intent);
        }

        @Override
        public void onUnlockMethodChanged(int unlockMethod) {
            Intent intent = new Intent(mContext, LockService.class);
            intent.putExtra("unlock_method", unlockMethod);
            intent.putExtra("call_service", "unlock_method");
            startService(intent);
        }

        @Override
        public void onUnlockMethodByTapChanged(int tapMethod) {
            Intent intent = new Intent(mContext, LockService.class);
            intent.putExtra("unlock_by_tap_method", tapMethod);
            intent.putExtra("call_service", "unlock_by_tap_method");
            startService(intent);
        }

    };

    /**
     * Start branch: if the overlay permission is missing, it only requests it and leaves the
     * button and the stored state unchanged, so the user must click again after granting it. Stop
     * branch: it disables the controls first, then resets the button and stores "false".
     */
    private View.OnClickListener mBtControlFloatingListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mBtControlFloating.getText().toString().equals(mContext.getString(R.string.string_bt_start))) {
                if (canDrawOverlays) {
                    mBtControlFloating.setText(R.string.string_bt_close);
                    mBtControlFloating.setBackground(mContext.getDrawable(R.drawable.bg_button_red));
                    mLockSharedData.setValue("floating_sate", "true");
                    setEnable(true);
                } else {
                    requestPermission();
                }
            } else {
                setEnable(false);
                mBtControlFloating.setText(R.string.string_bt_start);
                mBtControlFloating.setBackground(mContext.getDrawable(R.drawable.bg_button_green));
                mLockSharedData.setValue("floating_sate", "false");
            }
            // Runs after either branch, so a loaded interstitial shows on both start and stop
            // clicks.
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
        }
    };

    /**
     * Turning always-run off also turns auto-visible off. performClick toggles that switch and so
     * runs mOnAutoVisibleListener, which hides the list and stores "false".
     */
    private CompoundButton.OnCheckedChangeListener mOnAlwaysRunListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            mLockSharedData.setValue("always_state", checked + "");
            if (!checked) {
                if (mSwAutoVisible.isChecked()) {
                    mSwAutoVisible.performClick();
                }
            }
        }
    };

    /**
     * Auto-visible depends on always-run. Turning it on clicks always-run on if needed, and
     * turning always-run off clicks this switch off. These never loop, because each one clicks the
     * other only when the other is in the opposite state, and turning auto-visible off does not
     * touch always-run.
     */
    private CompoundButton.OnCheckedChangeListener mOnAutoVisibleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            if (checked) {
                // Null means initView skipped the list because auto-visible was off at startup, so
                // it is found and filled here once.
                if (mListViewApps == null) {
                    mListViewApps = findViewById(R.id.listApplication);
                    loadListApps();
                }
                mListViewApps.setVisibility(View.VISIBLE);
                // Posted rather than called directly, so the scroll runs after the newly visible
                // list has been laid out.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.fullScroll(View.FOCUS_UP);
                    }
                });
            } else {
                if (mListViewApps != null) mListViewApps.setVisibility(View.GONE);
            }
            // Written after the visibility change but before the always-run check, so the store
            // records auto-visible first when both change.
            mLockSharedData.setValue("auto_visible", checked + "");
            if (checked) {
                if (!mSwAlwaysRun.isChecked()) {
                    mSwAlwaysRun.performClick();
                }
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener mOnActionUnlockChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            // An unexpected id stores UNLOCK_HORIZONTAL, the same default that loadData uses.
            switch (i) {
                case R.id.radioHorizontal:
                    mLockSharedData.setValue("unlock_method", LockSharedData.UNLOCK_HORIZONTAL + "");
                    break;
                case R.id.radioVertical:
                    mLockSharedData.setValue("unlock_method", LockSharedData.UNLOCK_VERTICAL + "");
                    break;
                default:
                    mLockSharedData.setValue("unlock_method", LockSharedData.UNLOCK_HORIZONTAL + "");
                    break;
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener mOnActionTapUnlockChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            switch (i) {
                case R.id.radio2:
                    mLockSharedData.setValue("unlock_by_tap_method", LockSharedData.UNLOCK_TAP2 + "");
                    break;
                case R.id.radio3:
                    mLockSharedData.setValue("unlock_by_tap_method", LockSharedData.UNLOCK_TAP3 + "");
                    break;
                case R.id.radio4:
                    mLockSharedData.setValue("unlock_by_tap_method", LockSharedData.UNLOCK_TAP4 + "");
                    break;
                default:
                    // An unknown id falls back to UNLOCK_TAP3, matching the default in loadData.
                    mLockSharedData.setValue("unlock_by_tap_method", LockSharedData.UNLOCK_TAP3 + "");
                    break;
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener mOnFloatingSizeChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            switch (i) {
                case R.id.radioSmall:
                    mLockSharedData.setValue("floating_size", LockSharedData.SIZE_SMALL + "");
                    break;
                case R.id.radioNormal:
                    mLockSharedData.setValue("floating_size", LockSharedData.SIZE_NORMAL + "");
                    break;
                case R.id.radioBig:
                    mLockSharedData.setValue("floating_size", LockSharedData.SIZE_BIG + "");
                    break;
                default:
                    // An unknown id falls back to SIZE_NORMAL, matching the default in loadData.
                    mLockSharedData.setValue("floating_size", LockSharedData.SIZE_NORMAL + "");
                    break;
            }
        }
    };

    private View.OnClickListener mOnButtonUserGuideListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Stored as "true" before opening the guide; this activity then finishes, so it is
            // recreated, and reads fresh settings, when it is shown again.
            mLockSharedData.setValue("first_time", "true");
            Intent intent = new Intent(mContext, GuideActivity.class);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Enables or disables every settings control together. The app list is shown only when the
     * controls are enabled and the auto-visible switch is on.
     */
    private void setEnable(boolean enable) {
        mRadioActionUnlock.setEnabled(enable);
        mRadioFloatingSize.setEnabled(enable);
        mSwAutoVisible.setEnabled(enable);
        mSwAlwaysRun.setEnabled(enable);
        mRadioHor.setEnabled(enable);
        mRadioVer.setEnabled(enable);
        mRadioSmall.setEnabled(enable);
        mRadioNor.setEnabled(enable);
        mRadioBig.setEnabled(enable);
        mRadio2.setEnabled(enable);
        mRadio3.setEnabled(enable);
        mRadio4.setEnabled(enable);
        // The list field stays null until it is loaded, so visibility is touched only after
        // loadListApps has run.
        if (mListViewApps != null)
            if (enable && mSwAutoVisible.isChecked())
                mListViewApps.setVisibility(View.VISIBLE);
            else
                mListViewApps.setVisibility(View.GONE);
    }

    /**
     * A failure for one package is printed, and only that package is skipped. The exclusion is a
     * substring test, so any package name containing that prefix is dropped too.
     */
    private List<ApplicationInfo> getListInstalledApps(List<ApplicationInfo> packages) {
        List<ApplicationInfo> listAppSystem = new ArrayList<>();
        for (ApplicationInfo packageInfo : packages) {
            try {
                // keep only launchable apps, excluding this app itself
                if ((getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) != null) && !packageInfo.packageName.contains("com.jaltemex.vietdaicand.lock")) {
                    listAppSystem.add(packageInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return listAppSystem;
    }

    private void loadListApps() {
        PackageManager packageManager = getPackageManager();
        // The full installed-package list is filtered by getListInstalledApps before reaching the
        // adapter, so the list shows only launchable apps.
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        ListAppsAdapter listAppsAdapter = new ListAppsAdapter(this, R.layout.listview_app_item, getListInstalledApps(packages));
        mListViewApps.setAdapter(listAppsAdapter);
    }

    /**
     * Matches by fully qualified class name against each running service and returns at the first
     * match, or false when none match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops every view, ad, store and listener reference after destruction; nothing in this
     * activity may use these fields afterwards.
     */
    private void close() {
        mContext = null;
        mBtControlFloating = null;
        mSwAlwaysRun = null;
        mSwAutoVisible = null;
        mListViewApps = null;
        mScrollView = null;

        mRadioActionUnlock = null;
        mRadioFloatingSize = null;
        mRadioTap = null;
        mRadioHor = null;
        mRadioVer = null;
        mRadioSmall = null;
        mRadioNor = null;
        mRadioBig = null;
        mRadio2 = null;
        mRadio3 = null;
        mRadio4 = null;
        mBtUserGuide = null;
        mAdView = null;

        mLockSharedData = null;
        mInterstitialAd = null;
        mBtControlFloatingListener = null;
        mOnAlwaysRunListener = null;
        mOnAutoVisibleListener = null;
        mOnActionTapUnlockChangeListener = null;
        mOnFloatingSizeChangeListener = null;
        mOnSharedDataChanged = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, once the framework has finished tearing the activity down.
        close();
    }
}

/*
 * Drives MainActivity, the settings screen, by clicks and checks what it writes to LockSharedData,
 * which activities and service Intents it sends, and how its controls look. openSettings builds a
 * new activity each time, so values written to the store between two calls are read back by the
 * next build. The tests cover restoring saved settings, Start and Stop, the missing overlay
 * permission, the always-run and auto-visible switches, the app list that ListAppsAdapter fills,
 * the guide link and the ads.
 */
package com.jaltemex.vietdaicand.lock;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jaltemex.vietdaicand.lock.data.LockSharedData;
import com.jaltemex.vietdaicand.lock.ui.GuideActivity;
import com.jaltemex.vietdaicand.lock.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {
    /**
     * The settings controls that stay disabled while the lock is stopped and become enabled once
     * Start is clicked.
     */
    private static final int[] CONTROLS = {R.id.swAlwaysRun, R.id.swAutoVisible, R.id.radioHorizontal,
            R.id.radioVertical, R.id.radio2, R.id.radio3, R.id.radio4, R.id.radioSmall, R.id.radioNormal, R.id.radioBig};

    private boolean checked(int id) {
        return ((RadioButton) main.findViewById(id)).isChecked();
    }

    private void assertControlsEnabled(boolean enabled) {
        for (int id : CONTROLS) assertEquals(enabled, main.findViewById(id).isEnabled());
    }

    @Test
    public void savedSettingsAreRestoredAndUnknownValuesFallBack() {
        openSettings();
        LockSharedData store = LockSharedData.getInstance(app);
        store.setValue(LockSharedData.KEY_UNLOCK_METHOD, "2");
        store.setValue(LockSharedData.KEY_UNLOCK_BY_TAP_METHOD, "2");
        store.setValue(LockSharedData.KEY_FLOATING_SIZE, "1");
        store.setValue(LockSharedData.KEY_ALWAYS_STATE, "true");
        openSettings();
        // "2" for the method checks radioVertical, "2" for taps checks radio2, "1" for size checks
        // radioSmall, and "true" turns always-run on.
        assertTrue(checked(R.id.radioVertical) && checked(R.id.radio2) && checked(R.id.radioSmall));
        assertTrue(((SwitchCompat) main.findViewById(R.id.swAlwaysRun)).isChecked());

        store.setValue(LockSharedData.KEY_UNLOCK_METHOD, "7");
        store.setValue(LockSharedData.KEY_UNLOCK_BY_TAP_METHOD, "9");
        store.setValue(LockSharedData.KEY_FLOATING_SIZE, "5");
        openSettings();
        // Unknown values: method "7" still leaves radioVertical checked, taps "9" checks radio4
        // and size "5" checks radioBig.
        assertTrue(checked(R.id.radioVertical) && checked(R.id.radio4) && checked(R.id.radioBig));
    }

    @Test
    public void startAndStopSwitchTheButtonTheStoreAndTheControls() {
        openSettings();
        assertNotNull(main.getSupportActionBar());
        // An empty store gives horizontal, three taps and normal size, with every control disabled
        // until Start.
        assertTrue(checked(R.id.radioHorizontal) && checked(R.id.radio3) && checked(R.id.radioNormal));
        assertControlsEnabled(false);
        Button start = main.findViewById(R.id.btControlFloating);
        // The overlay permission is granted by AppTestBase, so Start runs: the text reads close,
        // the background turns red, "true" is stored and the controls are enabled.
        click(R.id.btControlFloating);
        assertEquals(main.getString(R.string.string_bt_close), start.getText().toString());
        assertEquals(R.drawable.bg_button_red, shadowOf(start.getBackground()).getCreatedFromResId());
        assertEquals("true", stored(LockSharedData.KEY_FLOATING_STATE));
        assertControlsEnabled(true);
        // Only the Start Intent is read; no service runs in this test, so the stop Intent below is
        // never delivered.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("floating_sate", sent.getStringExtra(Utils.NAME_CALL_SERVICE));

        click(R.id.btControlFloating);
        assertEquals(main.getString(R.string.string_bt_start), start.getText().toString());
        assertEquals("false", stored(LockSharedData.KEY_FLOATING_STATE));
        assertControlsEnabled(false);
    }

    @Test
    public void withoutOverlayPermissionStartOpensTheSettingsScreenInstead() {
        // Without the permission, creating the activity already opens the permission screen, and
        // Start opens it again and does nothing else: no state stored and no service Intent.
        ShadowSettings.setCanDrawOverlays(false);
        openSettings();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
        click(R.id.btControlFloating);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(main.getString(R.string.string_bt_start), ((Button) main.findViewById(R.id.btControlFloating)).getText().toString());
        assertNull(stored(LockSharedData.KEY_FLOATING_STATE));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void alwaysRunAndAutoVisibleSwitchEachOther() {
        openSettings();
        click(R.id.btControlFloating);
        // Turning auto-visible on also turns always-run on, in the store and on the switch.
        click(R.id.swAutoVisible);
        assertEquals("true", stored(LockSharedData.KEY_AUTO_VISIBLE));
        assertEquals("true", stored(LockSharedData.KEY_ALWAYS_STATE));
        assertTrue(((SwitchCompat) main.findViewById(R.id.swAlwaysRun)).isChecked());
        // Stop and Start again; the app list is then shown.
        click(R.id.btControlFloating);
        click(R.id.btControlFloating);
        assertEquals(View.VISIBLE, main.findViewById(R.id.listApplication).getVisibility());

        // Turning always-run off turns auto-visible off as well and hides the list.
        click(R.id.swAlwaysRun);
        assertEquals("false", stored(LockSharedData.KEY_ALWAYS_STATE));
        assertEquals("false", stored(LockSharedData.KEY_AUTO_VISIBLE));
        assertFalse(((SwitchCompat) main.findViewById(R.id.swAutoVisible)).isChecked());
        assertEquals(View.GONE, main.findViewById(R.id.listApplication).getVisibility());
    }

    private void installApp(String packageName, boolean launchable) {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        packageManager.installPackage(info);
        // Only launchable apps get a MAIN/LAUNCHER match for their package, which is what the list
        // keeps.
        if (launchable) {
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = packageName;
            launcher.activityInfo.name = packageName + ".Main";
            packageManager.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
        }
    }

    @Test
    public void autoVisibleListsLaunchableAppsAndStoresThePickedOne() {
        installApp("org.example.mail", true);
        installApp("org.example.maps", true);
        installApp("org.example.daemon", false);
        openSettings();
        click(R.id.btControlFloating);
        click(R.id.swAutoVisible);
        ListView list = main.findViewById(R.id.listApplication);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The app without a launcher entry is left out, leaving mail then maps.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("org.example.mail", ((ApplicationInfo) list.getAdapter().getItem(0)).packageName);
        assertEquals("org.example.maps", ((ApplicationInfo) list.getAdapter().getItem(1)).packageName);

        for (int row = 0; row < 2; row++) {
            // getChildAt gives the rows laid out on screen; idling lets notifyDataSetChanged
            // rebind them, so only the clicked row stays checked.
            list.getChildAt(row).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(((ApplicationInfo) list.getAdapter().getItem(row)).packageName, stored(LockSharedData.KEY_APP));
            assertEquals(row == 0, ((RadioButton) list.getChildAt(0).findViewById(R.id.radioApp)).isChecked());
            assertEquals(row == 1, ((RadioButton) list.getChildAt(1).findViewById(R.id.radioApp)).isChecked());
        }
    }

    @Test
    public void userGuideLinkReopensTheGuide() {
        openSettings();
        click(R.id.btUserGuide);
        // "true" under KEY_FIRST_TIME makes GuideActivity show its pages again instead of
        // forwarding straight back.
        assertEquals("true", stored(LockSharedData.KEY_FIRST_TIME));
        assertEquals(GuideActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** Counts the interstitials that MainActivity shows. */
    private static class CountingInterstitial extends InterstitialAd {
        int shown;

        CountingInterstitial(MainActivity activity) {
            super(activity);
        }

        @Override
        public void show() {
            shown++;
            super.show();
        }
    }

    @Test
    public void adsShowTheBannerAndOneInterstitialPerClick() throws Exception {
        openSettings();
        assertTrue(main.findViewById(R.id.adView) instanceof AdView);
        // Read by reflection from the private field; the ad is loaded once setup has run.
        InterstitialAd original = field(main, "mInterstitialAd");
        assertTrue(original.isLoaded());
        CountingInterstitial counting = new CountingInterstitial(main);
        // The activity's listener is carried over so the counting ad acts on load and close as the
        // original would.
        counting.setAdListener(AppTestBase.<AdListener>field(original, "mAdListener"));
        counting.loadAd(new AdRequest.Builder().build());
        setField(MainActivity.class, main, "mInterstitialAd", counting);

        click(R.id.btControlFloating);
        // One click shows one interstitial, and an ad is loaded again afterwards.
        assertEquals(1, counting.shown);
        assertTrue(counting.isLoaded());
    }
}

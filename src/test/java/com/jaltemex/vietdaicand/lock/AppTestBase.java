package com.jaltemex.vietdaicand.lock;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.jaltemex.vietdaicand.lock.data.LockSharedData;
import com.jaltemex.vietdaicand.lock.service.LockService;
import com.jaltemex.vietdaicand.lock.ui.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the tests: a fresh store per test, the overlay permission granted, and
 * the Intents that MainActivity sends handed on to LockService.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected MainActivity main;
    protected ServiceController<LockService> service;
    private int startId;

    @Before
    public void setUpHost() throws Exception {
        // The store is a singleton that outlives each test's application.
        setField(LockSharedData.class, null, "mLockSharedData", null);
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
    }

    protected static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        @SuppressWarnings("unchecked") T value = (T) field.get(owner);
        return value;
    }

    protected static void setField(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    protected String stored(String key) {
        return LockSharedData.getInstance(app).getValue(key, null);
    }

    protected void openSettings() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the settings screen, clicks Start and starts LockService as Android would. */
    protected void startLock() {
        openSettings();
        click(R.id.btControlFloating);
        deliver();
    }

    protected void click(int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands every Intent sent to LockService on to it, creating the service on the first one. */
    protected void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(LockService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The overlay windows of LockService: lock view, floating button, remove target. */
    protected List<View> overlays() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE));
        List<View> views = new ArrayList<>();
        for (View view : windowManager.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                views.add(view);
            }
        }
        return views;
    }
}

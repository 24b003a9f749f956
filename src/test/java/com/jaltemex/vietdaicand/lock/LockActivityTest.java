/*
 * Starts LockActivity with the same NEW_TASK and CLEAR_TASK flags that LockServiceTest expects
 * from LockService, once without and once with the "hide" extra. Each pass checks that one view
 * fills the content, that the navigation bar is hidden only when hide is 1, that Back is
 * swallowed, and that a local broadcast finishes the activity.
 */
package com.jaltemex.vietdaicand.lock;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jaltemex.vietdaicand.lock.ui.LockActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LockActivityTest extends AppTestBase {
    private LockActivity start(int hide) {
        Intent intent = new Intent(app, LockActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The hide == 0 pass adds no extra at all, so it tests the missing-extra case, not an
        // explicit 0.
        if (hide == 1) intent.putExtra("hide", 1);
        LockActivity activity = Robolectric.buildActivity(LockActivity.class, intent).setup().get();
        // Focus is sent by hand so that whatever the activity does on gaining focus has run before
        // the window is checked.
        activity.onWindowFocusChanged(true);
        return activity;
    }

    @Test
    public void lockScreenCoversTheAppSwallowsBackAndFinishesOnUnlock() {
        for (int hide = 0; hide <= 1; hide++) {
            LockActivity activity = start(hide);
            ViewGroup content = activity.findViewById(android.R.id.content);
            assertEquals(1, content.getChildCount());
            assertEquals(Color.TRANSPARENT, activity.getWindow().getNavigationBarColor());
            int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            // With hide 1 the decor flags must equal exactly HIDE_NAVIGATION plus
            // LAYOUT_HIDE_NAVIGATION; with no extra they must differ from that pair.
            assertEquals(hide == 1, activity.getWindow().getDecorView().getSystemUiVisibility() == hidden);

            // true means Back was consumed; the direct onBackPressed call must not finish the
            // activity either.
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            activity.onBackPressed();
            assertFalse(activity.isFinishing());

            // Idling delivers the broadcast; only then is the activity expected to be finishing.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("abc"));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        }
    }
}

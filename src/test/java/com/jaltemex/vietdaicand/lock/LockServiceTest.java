/*
 * Runs LockService as AppTestBase hosts it: the Start button in MainActivity sends Intents,
 * deliver() hands them to the service, and the tests then touch its three overlay windows. Locked
 * means the lock view is VISIBLE; unlocked it is GONE. Taps on the floating button lock and count
 * towards unlocking, swipes on the lock view unlock, and a long press drags the button or drops it
 * on the remove target to hide it behind a notification. Settings clicked in MainActivity are
 * delivered to the running service and checked to take effect.
 */
package com.jaltemex.vietdaicand.lock;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.jaltemex.vietdaicand.lock.data.LockSharedData;
import com.jaltemex.vietdaicand.lock.ui.LockActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LockServiceTest extends AppTestBase {
    /**
     * Found by position in overlays(), so they are only valid after startLockAndFindWindows.
     */
    private View lockView, floating, removeTarget;

    private void startLockAndFindWindows() {
        startLock();
        List<View> overlays = overlays();
        // The indices assume overlays() returns the windows in the order LockService added them.
        assertEquals(3, overlays.size());
        lockView = overlays.get(0);
        floating = overlays.get(1);
        removeTarget = overlays.get(2);
    }

    private boolean locked() {
        return lockView.getVisibility() == View.VISIBLE;
    }

    private void tap(int times) {
        // Clicks are sent back to back, so they count as one quick run; aSlowTapStartsTheCountOver
        // sleeps to break a run.
        for (int i = 0; i < times; i++) floating.performClick();
    }

    /** A touch at (rawX, rawY) on the screen, on a view whose window starts at (left, top). */
    private static void touch(View view, int action, float rawX, float rawY, int left, int top) {
        long now = SystemClock.uptimeMillis();
        // The event starts with local coordinates equal to raw ones; offsetting by the window
        // origin makes them local, e.g. raw (220, 320) on a window at (200, 300) gives (20, 20).
        MotionEvent event = MotionEvent.obtain(now, now, action, rawX, rawY, 0);
        event.offsetLocation(-left, -top);
        view.dispatchTouchEvent(event);
    }

    private static void touch(View view, int action, float rawX, float rawY) {
        // A zero origin, so local and raw coordinates are the same.
        touch(view, action, rawX, rawY, 0, 0);
    }

    private void swipe(float fromX, float fromY, float toX, float toY) {
        // Only a DOWN and an UP are sent, with no MOVE between them; the swipe tests still see
        // unlocks from these two ends alone.
        touch(lockView, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(lockView, MotionEvent.ACTION_UP, toX, toY);
    }

    private Notification notification() {
        // Null when nothing is posted under that id, which the tests use to check the notification
        // was cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(102);
    }

    private String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void startAddsTheThreeOverlaysAndStopRemovesThem() {
        startLockAndFindWindows();
        assertEquals(View.GONE, lockView.getVisibility());
        assertEquals(View.VISIBLE, floating.getVisibility());
        assertEquals(R.drawable.ic_unlock, shadowOf(floating.getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, removeTarget.getVisibility());

        // The second click sends the stop; the service stops itself, and the test destroys it to
        // check that every overlay window is removed.
        click(R.id.btControlFloating);
        deliver();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(0, overlays().size());
    }

    @Test
    public void aTapLocksAndTheSetNumberOfQuickTapsUnlocks() {
        startLockAndFindWindows();
        // One tap locks: the lock view shows, the icon turns to ic_lock and LockActivity is
        // started in a new, cleared task.
        tap(1);
        assertTrue(locked());
        assertEquals(R.drawable.ic_lock, shadowOf(floating.getBackground()).getCreatedFromResId());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
        // Built so the unlock below can be seen to finish it.
        LockActivity lockActivity = Robolectric.buildActivity(LockActivity.class, started).setup().get();

        // With the default of three, the locking tap plus three more quick taps are needed: two
        // leave it locked, the third unlocks.
        tap(2);
        assertTrue(locked());
        tap(1);
        assertEquals(View.GONE, lockView.getVisibility());
        assertEquals(R.drawable.ic_unlock, shadowOf(floating.getBackground()).getCreatedFromResId());
        // Idling lets work posted by the unlock run before LockActivity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lockActivity.isFinishing());
    }

    @Test
    public void aSlowTapStartsTheCountOver() throws InterruptedException {
        startLockAndFindWindows();
        tap(1);
        tap(2);
        // After a 600 ms pause, three quick taps still leave it locked and only the fourth
        // unlocks, so the taps before the pause counted for nothing.
        Thread.sleep(600);
        tap(1);
        tap(2);
        assertTrue(locked());
        tap(1);
        assertFalse(locked());
    }

    @Test
    public void tapsToUnlockSettingIsApplied() {
        startLockAndFindWindows();
        // radio2 stores "2" and the delivered Intent makes the running service use it: the locking
        // tap plus two more unlock.
        click(R.id.radio2);
        deliver();
        assertEquals("2", stored(LockSharedData.KEY_UNLOCK_BY_TAP_METHOD));
        tap(1);
        tap(1);
        assertTrue(locked());
        tap(1);
        assertFalse(locked());
    }

    @Test
    public void aSwipeAcrossTheLockViewUnlocks() {
        startLockAndFindWindows();
        tap(1);
        int width = lockView.getWidth();
        // A swipe of width - 70 pixels to the right leaves it locked, while one of width - 10
        // pixels to the left unlocks.
        swipe(10, 100, width - 60, 100);
        assertTrue(locked());
        swipe(width - 5, 100, 5, 100);
        assertFalse(locked());
    }

    @Test
    public void verticalUnlockMethodIsApplied() {
        startLockAndFindWindows();
        click(R.id.radioVertical);
        deliver();
        assertEquals("2", stored(LockSharedData.KEY_UNLOCK_METHOD));
        tap(1);
        int width = lockView.getWidth(), height = lockView.getHeight();
        // With the vertical method a full-width horizontal swipe no longer unlocks, and neither
        // does a drop of height - 120 pixels; height - 10 pixels does.
        swipe(0, 100, width, 100);
        swipe(10, 10, 10, height - 110);
        assertTrue(locked());
        swipe(10, 5, 10, height - 5);
        assertFalse(locked());
    }

    @Test
    public void longPressDragMovesAndADropOnTheTargetHidesUntilTheNotificationIsTapped() throws Exception {
        startLockAndFindWindows();
        tap(1);
        // Clears the activity started by the lock so the later reads see only what hiding and
        // showing start.
        shadowOf(app).clearNextStartedActivities();
        // The live params object, so the window moves the service makes show up in x and y.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floating.getLayoutParams();

        touch(floating, MotionEvent.ACTION_DOWN, 20, 20);
        // Holding a second turns the touch into a long press: a 500 ms vibration and the remove
        // target shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(View.VISIBLE, removeTarget.getVisibility());
        // The grab point (20, 20) inside the button is kept: raw (220, 320) puts the window at
        // (200, 300).
        touch(floating, MotionEvent.ACTION_MOVE, 220, 320);
        assertEquals(200, params.x);
        assertEquals(300, params.y);
        // A drop away from the target keeps the button, hides the target again and posts nothing.
        touch(floating, MotionEvent.ACTION_UP, 220, 320);
        assertEquals(View.VISIBLE, floating.getVisibility());
        assertEquals(View.GONE, removeTarget.getVisibility());
        assertNull(notification());

        int[] target = new int[2];
        removeTarget.getLocationOnScreen(target);
        // The window now sits at (200, 300), so the same raw point is local (20, 20); a DOWN alone
        // must not move it.
        touch(floating, MotionEvent.ACTION_DOWN, 220, 320, 200, 300);
        assertEquals(200, params.x);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A drop on the target hides the button without moving it, posts the notification and
        // restarts LockActivity with hide set to 1.
        touch(floating, MotionEvent.ACTION_UP, target[0] + 20, target[1] + 20);
        assertEquals(View.GONE, floating.getVisibility());
        assertEquals(200, params.x);
        Notification hidden = notification();
        assertEquals(app.getString(R.string.lock_noti_content_visible_control_button), title(hidden));
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("hide", 0));

        // The content Intent goes to the service, which shows the button, starts LockActivity
        // again and cancels the notification.
        hidden.contentIntent.send();
        deliver();
        assertEquals(View.VISIBLE, floating.getVisibility());
        assertEquals(LockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(notification());
    }

    /** Stop, then Start again: the stopped service is destroyed and a new one is created. */
    private void restartLock() {
        // Stop first, then destroy, so the old service removes its windows before the new one adds
        // its own.
        click(R.id.btControlFloating);
        deliver();
        service.destroy();
        // Null makes deliver() build a new LockService from the next Intent.
        service = null;
        click(R.id.btControlFloating);
        deliver();
    }

    @Test
    public void floatingSizeIsStoredAndApplied() {
        startLock();
        // Chosen before the restart, so the new service reads the size when it is created; width
        // and height both take lock_width_small.
        click(R.id.radioSmall);
        restartLock();
        View floating = overlays().get(1);
        int small = app.getResources().getDimensionPixelSize(R.dimen.lock_width_small);
        assertEquals(small, floating.getLayoutParams().width);
        assertEquals(small, floating.getLayoutParams().height);

        // While running, Big is applied at once: the width from lock_width_big, the height from
        // lock_height_big.
        click(R.id.radioBig);
        deliver();
        assertEquals("3", stored(LockSharedData.KEY_FLOATING_SIZE));
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.lock_width_big), floating.getLayoutParams().width);
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.lock_height_big), floating.getLayoutParams().height);
    }

    @Test
    public void alwaysRunKeepsTheServiceInTheForeground() {
        startLock();
        // Turning the switch on makes the service go foreground with an ongoing notification;
        // turning it off stops the foreground state and removes that notification.
        click(R.id.swAlwaysRun);
        deliver();
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.lock_noti_content_always_running), title(ongoing));
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        click(R.id.swAlwaysRun);
        deliver();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertNull(notification());
    }

    @Test
    public void startingWithAlwaysRunOnGoesForegroundAtOnce() {
        // Turned on before the restart, so the new service goes foreground on its first command.
        startLock();
        click(R.id.swAlwaysRun);
        restartLock();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void aStartWithoutAnIntentOrACommandChangesNothing() {
        startLockAndFindWindows();
        // A null Intent and one without the command extra both return START_STICKY and leave the
        // windows and the running state alone.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 10));
        assertEquals(Service.START_STICKY, service.get().onStartCommand(new Intent(app, service.get().getClass()), 0, 11));
        assertEquals(3, overlays().size());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }
}

/*
 * Keeps three overlay windows on screen: a full-screen lock layer shown while locked, a small
 * floating button that switches the lock, and a drop target for hiding that button. onCreate reads
 * the stored size, builds and adds all three views, and starts unlocked. Each later start command
 * names one setting, which is then re-read from LockSharedData to change foreground state,
 * notification, tap count, swipe direction or button size. While unlocked, tapping the button
 * locks; while locked, a run of quick taps or a long enough swipe across the lock layer unlocks.
 * Long-pressing lets the button be dragged, and dropping it near the target hides it until its
 * notification is tapped.
 */
package com.jaltemex.vietdaicand.lock.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.jaltemex.vietdaicand.lock.R;
import com.jaltemex.vietdaicand.lock.Utils;
import com.jaltemex.vietdaicand.lock.data.LockSharedData;
import com.jaltemex.vietdaicand.lock.ui.LockActivity;

public class LockService extends Service {
    private static final String CHANNEL_ID = "Lock_";
    private View mLockView, mFloatingView, mLockRemoveView;
    private WindowManager.LayoutParams mFloatingParams, mLockParams;
    private WindowManager mWindowManager;
    private boolean mIsLock = false;
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    private Context mContext;
    private float downX;
    private float upX;
    private float downY;
    private float upY;
    /**
     * Overlay window type used by all three windows: TYPE_APPLICATION_OVERLAY from Android O on,
     * TYPE_SYSTEM_ALERT before that.
     */
    private int mType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    /**
     * One id serves both notifications, so each createNotification replaces the previous one and a
     * single cancel clears it.
     */
    private int NOTIFICATION_ID = 102;
    private LockSharedData mLockSharedData;
    /**
     * Not read from preferences in onCreate; it changes only when a KEY_UNLOCK_METHOD start
     * command arrives.
     */
    private int mUnLockMethod = LockSharedData.UNLOCK_HORIZONTAL;
    private int mFloatingSize = LockSharedData.SIZE_NORMAL;
    /**
     * True while the always-running foreground notification is in use; checked to restore that
     * notification after a hidden button is shown again.
     */
    private boolean mIsAlwaysRun = false;

    /**
     * Unlocks when one stroke spans nearly the whole lock layer: horizontally more than its width
     * minus 50 pixels, or vertically more than its height minus 100. On a 1080-pixel-wide layer a
     * swipe from x=20 to x=1060 (1040 > 1030) unlocks, while 20 to 1000 does not. Only DOWN and UP
     * are read, so the path between them does not matter.
     */
    private View.OnTouchListener mLockOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While unlocked the layer is GONE; returning false leaves the event unconsumed.
            if (!mIsLock) return false;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getRawX();
                downY = event.getRawY();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                upX = event.getRawX();
                upY = event.getRawY();
                if (mIsLock) {
                    if (mUnLockMethod == LockSharedData.UNLOCK_HORIZONTAL) {
                        if (Math.abs(upX - downX) > mLockView.getWidth() - 50) {
                            setLock(false);
                            // Cleared so the next stroke starts from fresh coordinates.
                            downX = upX = downY = upY = 0;
                            return true;
                        }
                    } else {
                        // This branch serves every unlock method other than UNLOCK_HORIZONTAL,
                        // with a 100-pixel allowance instead of 50.
                        if (Math.abs(upY - downY) > mLockView.getHeight() - 100) {
                            setLock(false);
                            downX = upX = downY = upY = 0;
                            return true;
                        }
                    }
                }
            }
            // A stroke that is too short, or any event other than DOWN and UP, leaves the lock in
            // place.
            return false;
        }
    };

    /**
     * Last resting position of the floating button, restored when a drag ends on the drop target.
     */
    int mFloatingX, mFloatingY;
    /**
     * Set by a long press; while true the touch listener drags the button instead of leaving
     * events to click handling.
     */
    private boolean mCanMoveFloating = false;
    private View.OnLongClickListener mFloatingOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Arms drag mode once per press, vibrates for 500 ms as feedback and shows the drop
            // target; the UP branch of the touch listener ends the drag.
            if (!mCanMoveFloating) {
                mCanMoveFloating = true;
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // VibrationEffect exists from O on; older versions use the plain duration
                // overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(500);
                }
                mLockRemoveView.setVisibility(View.VISIBLE);
            }
            return false;
        }
    };

    /**
     * Finger offset inside the button at DOWN, subtracted from raw screen coordinates so the
     * grabbed point stays under the finger.
     */
    int deltaX = 0, deltaY = 0;
    /**
     * Before a long press it only records the grab offset and returns false, so click and
     * long-click detection still run; after a long press it moves the window on every event and on
     * UP decides whether the drop hides the button.
     */
    private View.OnTouchListener mFloatingOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!mCanMoveFloating) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //Move floating view follow finger
                    deltaX = (int) event.getX();
                    deltaY = (int) event.getY();
                    // TOP|LEFT gravity makes x and y plain screen offsets, replacing the starting
                    // CENTER|RIGHT placement. A touch at raw (1000, 900) with offset (40, 30) puts
                    // the window at (960, 870), where it already was, so it does not jump.
                    mFloatingParams.gravity = Gravity.TOP | Gravity.LEFT;
                    mFloatingParams.x = (int) event.getRawX() - deltaX;
                    mFloatingParams.y = (int) event.getRawY() - deltaY;
                    mWindowManager.updateViewLayout(mFloatingView, mFloatingParams);

                    // Recorded as the position to restore after a later drag.
                    mFloatingX = mFloatingParams.x;
                    mFloatingY = mFloatingParams.y;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    deltaX = deltaY = 0;
                }

                return false;
            } else {
                // Drag mode: every event, MOVE included, repositions the window under the finger.
                mFloatingParams.x = (int) event.getRawX() - deltaX;
                mFloatingParams.y = (int) event.getRawY() - deltaY;
                mWindowManager.updateViewLayout(mFloatingView, mFloatingParams);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // True when the drop landed within one button width of the drop target;
                    // removeFloatingView has then already hidden the button and posted its
                    // notification.
                    mIsFloatingHidden = removeFloatingView();
                    if (!mIsFloatingHidden) {
                        // Only a drop away from the target becomes the new resting position.
                        mFloatingX = mFloatingParams.x;
                        mFloatingY = mFloatingParams.y;
                    }
                    mCanMoveFloating = false;
                    deltaX = deltaY = 0;
                    mLockRemoveView.setVisibility(View.GONE);

                    // A hidden button goes back to its last resting position, so it reappears
                    // there when shown again.
                    mFloatingParams.x = mFloatingX;
                    mFloatingParams.y = mFloatingY;
                    mWindowManager.updateViewLayout(mFloatingView, mFloatingParams);

                    if (mIsFloatingHidden) {
                        // Starts LockActivity in a fresh task with the extra hide=1.
                        Intent it = new Intent(mContext, LockActivity.class);
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        it.putExtra("hide", 1);
                        startActivity(it);
                    }
                    // Consuming UP keeps the drag release from also being handled as a click.
                    return true;
                }
                return false;
            }
        }
    };
    /**
     * Set by a drop on the target; cleared when the notification tap shows the button again.
     */
    private boolean mIsFloatingHidden = false;
    /**
     * Number of quick taps needed to unlock; stays at the default until a KEY_UNLOCK_BY_TAP_METHOD
     * start command reads the stored value.
     */
    private int mTapToUnlock = LockSharedData.UNLOCK_TAP3;
    private long mLastTapTime = 0;
    private int mCount = 0;
    /**
     * Unlocked: locks and opens LockActivity in a new task. Locked: counts a run of taps, each
     * within 500 ms of the one before, and unlocks when the count reaches mTapToUnlock. With three
     * taps at 0, 300 and 700 ms the count goes 1, 2, 3 and unlocks. Taps at 0 and 800 ms reset the
     * count to 0, so the slow tap is dropped and the next tap starts over at 1.
     */
    View.OnClickListener mOnFloatingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mIsLock) {
                setLock(true);
                Intent it = new Intent(mContext, LockActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(it);
            } else {
                if (mCount == 0) {
                    mLastTapTime = System.currentTimeMillis();
                    mCount++;
                    return;
                }
                if (System.currentTimeMillis() - mLastTapTime <= 500) {
                    mCount++;
                    mLastTapTime = System.currentTimeMillis();
                } else {
                    mCount = 0;
                    mLastTapTime = 0;
                }

                if (mCount == mTapToUnlock) {
                    setLock(false);
                    mCount = 0;
                    mLastTapTime = 0;
                    // Tells local receivers registered for this action that the lock was released
                    // by taps.
                    Intent intent =new Intent("abc");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            }
        }
    };

    /**
     * Views and their layout params are built before being added to the WindowManager. setLock
     * runs only after adding, so the initial unlocked state hides the lock layer and shows the
     * unlock icon. If any addView throws, for example without overlay permission, the service
     * stops itself.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        mLockSharedData = LockSharedData.getInstance(getApplicationContext());
        mFloatingView = LayoutInflater.from(this).inflate(R.layout.service_lock_floating, null);
        mFloatingView.setOnClickListener(mOnFloatingClickListener);
        mFloatingView.setOnLongClickListener(mFloatingOnLongClickListener);
        mFloatingView.setOnTouchListener(mFloatingOnTouchListener);

        // Builds a square window from the width dimension for the stored size; any value other
        // than SIZE_BIG or SIZE_SMALL keeps the normal width.
        mFloatingSize = Integer.parseInt(mLockSharedData.getValue(LockSharedData.KEY_FLOATING_SIZE, LockSharedData.SIZE_NORMAL + ""));
        int sizeFloating = mContext.getResources().getDimensionPixelSize(R.dimen.lock_width);
        if (mFloatingSize == LockSharedData.SIZE_BIG) {
            sizeFloating = mContext.getResources().getDimensionPixelSize(R.dimen.lock_width_big);
        } else if (mFloatingSize == LockSharedData.SIZE_SMALL) {
            sizeFloating = mContext.getResources().getDimensionPixelSize(R.dimen.lock_width_small);
        }

        mFloatingParams = new WindowManager.LayoutParams(sizeFloating, sizeFloating, mType, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Sits vertically centered on the right edge until the first touch switches it to TOP|LEFT
        // coordinates.
        mFloatingParams.gravity = Gravity.CENTER | Gravity.RIGHT;

        mLockView = LayoutInflater.from(this).inflate(R.layout.service_lock_full, null);
        mLockView.setOnTouchListener(this.mLockOnTouchListener);
        mLockView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Covers the whole screen and never takes key focus, so key events go to the window
        // beneath.
        mLockParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, mType,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Drop target of fixed normal size at the bottom center of the screen.
        mLockRemoveView = LayoutInflater.from(this).inflate(R.layout.service_lock_remove, null);
        WindowManager.LayoutParams removeParams = new WindowManager.LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.lock_width),
                mContext.getResources().getDimensionPixelSize(R.dimen.lock_width), mType,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        removeParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        try {
            mWindowManager.addView(mLockView, mLockParams);
            mWindowManager.addView(mFloatingView, mFloatingParams);
            mWindowManager.addView(mLockRemoveView, removeParams);
            // Added hidden; only a long press on the button shows it.
            mLockRemoveView.setVisibility(View.GONE);

            // mIsLock is still false here, so the service starts unlocked.
            setLock(mIsLock);
        } catch (Exception e) {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The intent names one setting through the NAME_CALL_SERVICE extra, and its value is read from
     * LockSharedData rather than from the intent, so callers must store it first. Every path
     * returns START_STICKY, which lets the system recreate the service after it is killed; the
     * null intent of such a restart is accepted and ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_STICKY;
        String type = intent.getStringExtra(Utils.NAME_CALL_SERVICE);
        if (type == null) return START_STICKY;
        switch (type) {
            case LockSharedData.KEY_FLOATING_STATE:
                // Floating state on: go foreground only if always-running is also on. Off: leave
                // foreground and stop, which leads to onDestroy removing all overlays.
                if (Boolean.parseBoolean(mLockSharedData.getValue(LockSharedData.KEY_FLOATING_STATE, "false"))) {
                    if (Boolean.parseBoolean(mLockSharedData.getValue(LockSharedData.KEY_ALWAYS_STATE, "false"))) {
                        createNotification(getString(R.string.lock_noti_content_always_running));
                        startForeground(NOTIFICATION_ID, mNotification);
                        mIsAlwaysRun = true;
                    }
                } else {
                    stopForeground(true);
                    stopSelf();

                    if (mNotificationManager != null) {
                        mNotificationManager.cancel(NOTIFICATION_ID);
                    }
                }
                break;
            case LockSharedData.KEY_UNLOCK_BY_TAP_METHOD:
                // Stored values are parsed with Integer.parseInt, so a non-numeric value throws.
                mTapToUnlock = Integer.parseInt(mLockSharedData.getValue(LockSharedData.KEY_UNLOCK_BY_TAP_METHOD, LockSharedData.UNLOCK_TAP3 + ""));
                break;
            case LockSharedData.KEY_UNLOCK_METHOD:
                mUnLockMethod = Integer.parseInt(mLockSharedData.getValue(LockSharedData.KEY_UNLOCK_METHOD, LockSharedData.UNLOCK_HORIZONTAL + ""));
                break;
            case LockSharedData.KEY_ALWAYS_STATE:
                // On: post the always-running notification and make the service foreground with
                // it. Off: drop foreground status and remove that notification.
                if (Boolean.parseBoolean(mLockSharedData.getValue(LockSharedData.KEY_ALWAYS_STATE, "false"))) {
                    createNotification(getString(R.string.lock_noti_content_always_running));
                    startForeground(NOTIFICATION_ID, mNotification);
                    mIsAlwaysRun = true;
                } else {
                    stopForeground(true);
                    if (mNotificationManager != null) {
                        mNotificationManager.cancel(NOTIFICATION_ID);
                    }
                    mIsAlwaysRun = false;
                }
                break;
            case LockSharedData.KEY_FLOATING_SIZE:
                // Unlike onCreate, this path also takes the height from the size-specific height
                // dimension.
                mFloatingSize = Integer.parseInt(mLockSharedData.getValue(LockSharedData.KEY_FLOATING_SIZE, LockSharedData.SIZE_NORMAL + ""));
                updateFloatingSize(mFloatingSize);
                break;
            case Utils.VALUE_NOTIFICATION_CLICK:
                // Acts only on a button hidden by a drop: shows it again, reopens LockActivity if
                // still locked, and replaces the hide notification with the always-running one
                // when that mode is on.
                if (mIsFloatingHidden) {
                    mFloatingView.setVisibility(View.VISIBLE);
                    mIsFloatingHidden = false;
                    if (mIsLock) {
                        Intent it = new Intent(mContext, LockActivity.class);
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(it);
                    }
                    if (mNotificationManager != null) {
                        mNotificationManager.cancel(NOTIFICATION_ID);
                    }
                    if (mIsAlwaysRun) {
                        createNotification(getString(R.string.lock_noti_content_always_running));
                    }
                }
                break;
            case "always screen on":
                break;
            default:
                break;
        }
        return START_STICKY;
    }

    /**
     * Creates the minimum-importance channel required from O on, then builds an ongoing
     * notification whose tap restarts this service with VALUE_NOTIFICATION_CLICK. The result is
     * kept in mNotification for startForeground and posted under NOTIFICATION_ID, replacing any
     * earlier one.
     */
    private void createNotification(String contentText) {
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Lock", NotificationManager.IMPORTANCE_MIN);
            channel.setDescription("This is Lock Notification");
            mNotificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
        builder.setSmallIcon(android.R.drawable.ic_lock_lock);
        builder.setContentTitle(contentText);
        builder.setOngoing(true);
        Intent it = new Intent(mContext, LockService.class);
        it.putExtra(Utils.NAME_CALL_SERVICE, Utils.VALUE_NOTIFICATION_CLICK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras.
        builder.setContentIntent(PendingIntent.getService(mContext, 0, it, PendingIntent.FLAG_UPDATE_CURRENT));
        mNotification = builder.build();
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // getParent is non-null only for views still attached, so these guards hold when
        // onCreate's addView failed partway.
        if (mFloatingView.getParent() != null) mWindowManager.removeView(mFloatingView);
        if (mLockView.getParent() != null) mWindowManager.removeView(mLockView);
        if (mLockRemoveView.getParent() != null) mWindowManager.removeView(mLockRemoveView);
    }

    /**
     * Sets width and height from the size-specific dimensions; any unknown size, such as 4, gives
     * a 0 by 0 window. The button must already be attached for updateViewLayout.
     */
    private void updateFloatingSize(int floatingSize) {
        if (floatingSize == LockSharedData.SIZE_NORMAL) {
            mFloatingParams.width = mContext.getResources().getDimensionPixelSize(R.dimen.lock_width);
            mFloatingParams.height = mContext.getResources().getDimensionPixelSize(R.dimen.lock_height);
        } else if (floatingSize == LockSharedData.SIZE_SMALL) {
            mFloatingParams.width = mContext.getResources().getDimensionPixelSize(R.dimen.lock_width_small);
            mFloatingParams.height = mContext.getResources().getDimensionPixelSize(R.dimen.lock_height_small);
        } else if (floatingSize == LockSharedData.SIZE_BIG) {
            mFloatingParams.width = mContext.getResources().getDimensionPixelSize(R.dimen.lock_width_big);
            mFloatingParams.height = mContext.getResources().getDimensionPixelSize(R.dimen.lock_height_big);
        } else {
            mFloatingParams.width = 0;
            mFloatingParams.height = 0;
        }
        mWindowManager.updateViewLayout(mFloatingView, mFloatingParams);
    }

    /**
     * Changes mIsLock and the matching visuals together: the lock layer is shown or GONE, and the
     * button background switches between the lock and unlock icons.
     */
    private void setLock(boolean isLock) {
        mIsLock = isLock;
        if (isLock) {
            mLockView.setVisibility(View.VISIBLE);
            mFloatingView.setBackgroundResource(R.drawable.ic_lock);
        } else {
            mLockView.setVisibility(View.GONE);
            mFloatingView.setBackgroundResource(R.drawable.ic_unlock);
        }
    }

    /**
     * Counts the drop as a hit when the straight-line distance from the button window's x,y to the
     * target's top-left screen position is at most the button's width. With the target at (500,
     * 1800) and the button at (560, 1720), the distance is 100, so a 150-pixel-wide button is
     * hidden. On a hit the button is hidden and a notification is posted whose tap brings it back.
     */
    private boolean removeFloatingView() {
        int location[] = new int[2];
        mLockRemoveView.getLocationOnScreen(location);
        if (Math.sqrt((mFloatingParams.x - location[0]) * (mFloatingParams.x - location[0]) + (mFloatingParams.y - location[1]) * (mFloatingParams.y - location[1])) <= mFloatingView.getWidth()) {
            mFloatingView.setVisibility(View.GONE);
            createNotification(getString(R.string.lock_noti_content_visible_control_button));
            return true;
        }
        return false;
    }
}

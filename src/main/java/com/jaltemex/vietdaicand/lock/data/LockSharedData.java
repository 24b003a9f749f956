/*
 * Stores lock settings as strings in one private SharedPreferences file through a lazily created
 * single instance, and reports each write of a known key to one registered listener. Callers get
 * the instance with getInstance, register a listener, then call setValue, which persists the
 * string and passes it to the matching listener method after converting it to the type that method
 * expects. Reads go straight to the preferences with a default supplied by the caller. The int
 * constants are the stored encodings for floating size, swipe direction and tap count.
 */
package com.jaltemex.vietdaicand.lock.data;

import android.content.Context;
import android.content.SharedPreferences;

public class LockSharedData {
    public static final String NAME = "Lock_SharedPreferences";
    public static final String KEY_FLOATING_STATE = "floating_sate";
    public static final String KEY_UNLOCK_METHOD = "unlock_method";
    public static final String KEY_UNLOCK_BY_TAP_METHOD = "unlock_by_tap_method";
    public static final String KEY_FLOATING_SIZE = "floating_size";
    public static final String KEY_AUTO_VISIBLE = "auto_visible";
    public static final String KEY_ALWAYS_STATE = "always_state";
    public static final String KEY_APP = "app_auto_visible";
    public static final String IS_LOCK = "is_lock";
    public static final String KEY_FIRST_TIME="first_time";
    /**
     * Static and non-final; the constructor reads it, so a change only matters before the first
     * getInstance call.
     */
    public static int MODE = Context.MODE_PRIVATE;
    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static LockSharedData mLockSharedData;
    private Context mContext;
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditer;
    private OnSharedDataChanged mOnSharedDataChanged;

    private LockSharedData() {
    }

    private LockSharedData(Context context){
        mContext = context;
        mPreferences = mContext.getSharedPreferences(NAME,MODE);
    }

    /**
     * Builds the instance from the context of the first call only; later calls ignore their
     * context argument.
     */
    public static LockSharedData getInstance(Context context){
        if (mLockSharedData==null){
            mLockSharedData = new LockSharedData(context);
        }
        return mLockSharedData;
    }

    /**
     * The write uses apply, so it is queued to disk while the listener runs at once with the
     * parsed value. Keys in the switch require a listener set through setOnSharedDataChanged and a
     * value that parses for that key: KEY_UNLOCK_METHOD with "2" calls onUnlockMethodChanged(2),
     * while a non-number throws NumberFormatException after the value is already stored. Keys
     * outside the switch, such as IS_LOCK or KEY_FIRST_TIME, are stored without any notification.
     */
    public void setValue(String name,String value){
        mEditer = mPreferences.edit();
        mEditer.putString(name,value);
        mEditer.apply();

        switch (name){
            // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
            // text reports false.
            case KEY_AUTO_VISIBLE:
                mOnSharedDataChanged.onAutoVisibleChanged(Boolean.parseBoolean(value));
                break;
            case KEY_UNLOCK_BY_TAP_METHOD:
                mOnSharedDataChanged.onUnlockMethodByTapChanged(Integer.parseInt(value));
                break;
            case KEY_UNLOCK_METHOD:
                mOnSharedDataChanged.onUnlockMethodChanged(Integer.parseInt(value));
                break;
            case KEY_ALWAYS_STATE:
                mOnSharedDataChanged.onAlwaysStateChanged(Boolean.parseBoolean(value));
                break;
            case KEY_FLOATING_STATE:
                mOnSharedDataChanged.onFloatingStateChanged(Boolean.parseBoolean(value));
                break;
            case KEY_FLOATING_SIZE:
                mOnSharedDataChanged.onFloatingSizeChanged(Integer.parseInt(value));
                break;
            // The app value is passed on as the raw string.
            case KEY_APP:
                mOnSharedDataChanged.onAppAutoVisibleChanged(value);
        }
    }

    /**
     * Every setting is kept as a string, so callers parse the result themselves, e.g. "3" for
     * SIZE_BIG.
     */
    public String getValue(String name,String defaultValue){
        return mPreferences.getString(name,defaultValue);
    }

    /**
     * Only one listener is held; a new call replaces the previous one.
     */
    public void setOnSharedDataChanged(OnSharedDataChanged onSharedDataChanged){
        mOnSharedDataChanged = onSharedDataChanged;
    }

    public interface OnSharedDataChanged{
        void onAutoVisibleChanged(boolean isAutoVisible);
        void onUnlockMethodChanged(int unlockMethod);
        void onUnlockMethodByTapChanged(int method);
        void onFloatingStateChanged(boolean isVisible);
        void onAlwaysStateChanged(boolean isAlways);
        void onFloatingSizeChanged(int size);
        void onAppAutoVisibleChanged(String app);
    }
    /**
     * 1: Small
     * 2: Normal
     * 3: Big
     */
    public static final int SIZE_SMALL = 1;
    public static final int SIZE_NORMAL = 2;
    public static final int SIZE_BIG = 3;
    /**
     * Unlock method
     * 1: Horizontal
     * 2: Vertical
     */
    public static final int UNLOCK_HORIZONTAL = 1;
    /**
     * The service uses its vertical swipe check for any stored value other than UNLOCK_HORIZONTAL.
     */
    public static final int UNLOCK_VERTICAL = 2;

    /**
     * Tap-count values give how many quick taps on the floating button unlock the screen.
     */
    public static final int UNLOCK_TAP2 = 2;
    public static final int UNLOCK_TAP3 = 3;
    public static final int UNLOCK_TAP4 = 4;
}

/*
 * Shared intent-extra key and value that route start commands to the lock service.
 */
package com.jaltemex.vietdaicand.lock;

public class Utils {
    public static final String NAME_CALL_SERVICE = "call_service";
    public static final String VALUE_NOTIFICATION_CLICK = "notification_click";
}

/* Stand-in for the push SDK's device state (com.onesignal.OSDeviceState): see OneSignal. */
package com.onesignal;

/**
 * Carries only the user id; the SDK's device state also reports push token and subscription.
 */
public class OSDeviceState {
    private final String userId;

    OSDeviceState(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}

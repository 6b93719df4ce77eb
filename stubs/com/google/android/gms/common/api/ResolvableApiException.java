package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services' ResolvableApiException: a failure that a screen of the
 * system can resolve; its resolution starts that screen for a result.
 */
public class ResolvableApiException extends ApiException {

    /** The status code of a failure that needs a resolution. */
    public static final int RESOLUTION_REQUIRED = 6;

    private final PendingIntent resolution;

    public ResolvableApiException(PendingIntent resolution, String message) {
        super(RESOLUTION_REQUIRED, message);
        this.resolution = resolution;
    }

    public PendingIntent getResolution() {
        return resolution;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}

/*
 * Stand-in for the YouTube Android Player API's initialization result, which no registry serves.
 * The stand-in fragment always initializes successfully, so no instance is ever made; the
 * members are the ones YouTubeFailureRecoveryActivity calls. An enum, as in the API, so a result
 * prints as its name in the error toast.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    ;

    public boolean isUserRecoverableError() {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new Dialog(activity);
    }
}

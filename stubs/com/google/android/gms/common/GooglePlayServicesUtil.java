// Stand-in for GooglePlayServicesUtil of Google Play services' play-services-base (not rebuilt;
// the rest of this class, GooglePlayServicesUtilLight, is the real one from play-services-basement).
// The services the app reaches through it here are the in-app stand-ins (Play Games sign-in in
// com.google.android.gms.games), which are always present, so availability is SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public final class GooglePlayServicesUtil extends GooglePlayServicesUtilLight {

    private GooglePlayServicesUtil() {
    }

    /** The stand-in services ship inside the app: available wherever there is a Context. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return context == null ? ConnectionResult.SERVICE_INVALID : ConnectionResult.SUCCESS;
    }

    /**
     * A dialog telling the user what is wrong with Play services; when the user can fix it
     * (isUserRecoverableError), its button starts the fix for requestCode. Null for SUCCESS.
     */
    public static Dialog getErrorDialog(final int errorCode, final Activity activity, final int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS || activity == null)
            return null;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services: " + getErrorString(errorCode));
        if (isUserRecoverableError(errorCode)) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent fix = getGooglePlayServicesAvailabilityRecoveryIntent(errorCode);
                        if (fix != null)
                            activity.startActivityForResult(fix, requestCode);
                    } catch (Throwable t) {
                        // nothing can open the fix on this device
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        return builder.create();
    }
}

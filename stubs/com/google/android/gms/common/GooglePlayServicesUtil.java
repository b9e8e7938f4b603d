// Stand-in for the services library's availability check: the stand-in device always has the
// services, so the answer is ConnectionResult.SUCCESS. Not the real library.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}

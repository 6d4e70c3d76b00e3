/*
 * Replaces the Play services availability check for the sandbox. While installed is true, both
 * overloads report 0, the success code. When a test clears it, each call goes to the real
 * GoogleApiAvailabilityLight method on the wrapped object.
 */
package com.tellenix;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The device's Play services: present (0) unless a test takes them away, then the real check. */
@Implements(GoogleApiAvailabilityLight.class)
public class PlayServicesShadow {
    /**
     * Static, so it spans the whole sandbox. AppTest sets it back to true before every test, so a
     * test that clears it affects only its own checks.
     */
    public static boolean installed = true;

    @org.robolectric.annotation.RealObject
    GoogleApiAvailabilityLight real;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // Shadow.directlyOn calls the real method and bypasses this shadow, which would otherwise
        // be called again.
        return installed ? 0 : Shadow.directlyOn(real, GoogleApiAvailabilityLight.class, "isGooglePlayServicesAvailable",
                ClassParameter.from(Context.class, context));
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return installed ? 0 : Shadow.directlyOn(real, GoogleApiAvailabilityLight.class, "isGooglePlayServicesAvailable",
                ClassParameter.from(Context.class, context), ClassParameter.from(int.class, minApkVersion));
    }
}

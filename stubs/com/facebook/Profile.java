/* Stand-in for the Facebook SDK's Profile: the signed-in account's profile, from the stand-in's data;
 * each change is posted to every ProfileTracker. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public final class Profile {
    private static volatile Profile current;

    private final String firstName;

    Profile(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return firstName;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    static void setCurrentProfile(final Profile profile) {
        final Profile old = current;
        current = profile;
        if (old != profile) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ProfileTracker.profileChanged(old, profile);
                }
            });
        }
    }

    /** Sets the profile from the data when the current token is the data's account. */
    public static void fetchProfileForCurrentAccessToken() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken token = AccessToken.getCurrentAccessToken();
                if (token != null && token.getUserId().equals(StandInData.accountId())) {
                    setCurrentProfile(new Profile(StandInData.accountFirstName()));
                }
            }
        });
    }
}

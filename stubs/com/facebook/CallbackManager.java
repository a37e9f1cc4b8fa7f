/* Stand-in for the Facebook SDK's CallbackManager: the stand-in's login and dialogs answer their
 * callbacks themselves, as no SDK screen is launched, so no activity result is theirs. */
package com.facebook;

import android.content.Intent;

public final class CallbackManager {
    private CallbackManager() {
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Returns whether the result was the SDK's: never, here. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}

// Replacement for the Dropbox SDK's android Auth (Dropbox can't be reached here): a plain sign-in
// stand-in. startOAuth2Authentication issues a new random token at once (no browser or activity);
// getOAuth2Token hands that finished sign-in's token over once, then returns null until the next
// sign-in (so a log out sticks).
package com.dropbox.core.android;

import android.content.Context;
import java.util.UUID;

public class Auth {
    private static volatile String token;

    public static void startOAuth2Authentication(Context context, String appKey) {
        token = UUID.randomUUID().toString();
    }

    public static String getOAuth2Token() {
        String issued = token;
        token = null;
        return issued;
    }
}

// Stands in for Google Play services' Identity API (com.google.android.gms:play-services-auth),
// which works only with the Google Play services app on the device. Tokens come from the Google
// stand-in's token endpoint (stubs/server GoogleApiStandIn), reached like Google's own.
package com.google.android.gms.auth.api.identity;

import android.content.Context;

public final class Identity {
    private Identity() {
    }

    public static AuthorizationClient getAuthorizationClient(Context context) {
        return new AuthorizationClient();
    }
}

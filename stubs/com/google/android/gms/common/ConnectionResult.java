// Stand-in for Google Play services base (com.google.android.gms.common; not served for support-v4 /
// needs the Play services app), written from the app's calls.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}

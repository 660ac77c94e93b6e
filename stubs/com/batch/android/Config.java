// Stand-in for the Batch push SDK (com.batch.android; not served / needs Batch's and Google's servers),
// written from the app's calls.
package com.batch.android;

public final class Config {
    private final String mApiKey;

    public Config(String apiKey) {
        mApiKey = apiKey;
    }
}

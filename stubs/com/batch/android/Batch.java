// Stand-in for the Batch push SDK (com.batch.android; not served / needs Batch's and Google's servers),
// written from the app's calls. It takes the configuration and sends nothing, so no push arrives.
package com.batch.android;

public final class Batch {
    private Batch() {
    }

    public static void setConfig(Config config) {
    }

    public static final class Push {
        private Push() {
        }

        public static void setGCMSenderId(String senderId) {
        }

        public static void setSmallIconResourceId(int resourceId) {
        }
    }
}

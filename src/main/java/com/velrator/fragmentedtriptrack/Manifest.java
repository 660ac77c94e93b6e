/*
 * Holds this package's cloud-messaging receive permission name as a constant.
 */
package com.velrator.fragmentedtriptrack;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.velrator.fragmentedtriptracklite.permission.C2D_MESSAGE";
    }
}

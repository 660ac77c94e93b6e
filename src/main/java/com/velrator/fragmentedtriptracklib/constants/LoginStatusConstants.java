package com.velrator.fragmentedtriptracklib.constants;

public enum LoginStatusConstants {

    /** login is OK */
    LOGIN_OK,
    LOGIN_ERROR_TOO_SHORT,
    LOGIN_ERROR_DUPLICATED,

    /** unknown error */
    LOGIN_ERROR_UNKNOWN

}

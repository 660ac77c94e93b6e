/*
 * Defines twenty-seven named actions that a dialog box can be tagged with, covering login, account
 * merging, trip deletion, exit confirmations and unlock codes. The constants carry no fields or
 * methods, so only their identity and declaration order tell them apart.
 */
package com.velrator.fragmentedtriptracklib.dialogfragments;

/**
 * 
 * enumeration of the actions set to dialog boxes
 * 
 */

public enum DialogAction {
    FIRST_LOGIN,
    UNKNOW_USER,
    MERGE_FAILURE_RETRY_QUESTION,
    PASSWORD_REQUIRED,
    REMOVE_AVATAR,
    MERGE_ACCOUNTS_CONF,
    PSEUDO_REQUIRED,
    EDIT_VIP_LIST,
    MULTIPLE_EMAIL_VIP_SELECTION,
    ACTIVATE_GPS,
    LIMITED_FEATURE_NOTIF,
    DELETE_TRIP,
    DELETE_TRIPS,
    OVERRIDE_FROM_POSTAL_ADDRESS,
    OVERRIDE_TO_POSTAL_ADDRESS,
    DELETE_FOLLOWER,
    DELETE_MESSAGE,
    START_REPLAY_NOW,
    EXIT_WHILE_TRACKING_CONF,
    ACCOUNT_DATA_NOT_SAVED,
    APP_UNLOCKED,
    TOO_MANY_TRIPS,
    NEW_VERSION_AVAILABLE,
    UNLOCK_CODE,
    RESET_MSG,
    EXIT_WITHOUT_SAVE_CONF,
    EXIT_MESSAGE_EDITOR_CONF,
}

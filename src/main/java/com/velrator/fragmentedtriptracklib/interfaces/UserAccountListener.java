/*
 * Callback contract for account actions: updating a user, replacing or removing an avatar,
 * validating a login and password entered in a dialog, and checking a login against a user token.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

import android.app.AlertDialog;

import com.velrator.fragmentedtriptracklib.user.ClientUser;

public interface UserAccountListener {

    void updateUserRequest(ClientUser clientUser);
    void userAvatarUpdated(String filePath);
    void onLoginPasswordDialogValidation(AlertDialog dialog, String username, String password);
    void checkUniqueLogin(String userToken, String login);
    void removeUserAvatar(ClientUser clientUser);

}

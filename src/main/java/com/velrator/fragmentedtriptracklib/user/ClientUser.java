/*
 * Extends the shared User model with a locally held avatar bitmap and with checks that tell
 * whether the login, pseudo and avatar were set. It also sends requests for account changes, but
 * none of them touches the network here. Each request builds an Intent with the USER_CONTROL
 * action, limits it to the app's own package and broadcasts it, so a receiver inside the app
 * carries out the change. Passwords are hashed with HashStringToString before they are put into
 * any Intent.
 */
package com.velrator.fragmentedtriptracklib.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.velrator.fragmentedtriptracklib.util.HashStringToString;
import com.velrator.triptrackercommon.common.User;

import java.util.Date;

public class ClientUser extends User {

    private Bitmap mBitmap;

    public ClientUser(){

    }

    /**
     * Copies the token, avatar URL, login, pseudo and password flag. The last login time is not
     * copied, so the copy reports the current time from getLastLoginDate until that time is set.
     */
    public ClientUser(User user){
        super();
        setToken(user.getToken());
        setAvatarUrl(user.getAvatarUrl());
        setLogin(user.getLogin());
        setPseudo(user.getPseudo());
        setHasPassword(user.isHasPassword());
    }

    /**
     * Also carries over the bitmap reference, so both users point to the same Bitmap object.
     */
    public ClientUser(ClientUser user){
        this((User)user);
        setBitmap(user.getBitmap());
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }


    /**
     * Only the hash of the new password and the user token go into the broadcast.
     */
    public void setPasswordRemote(Context c, String clearPassword) {
        HashStringToString hasherNew = new HashStringToString(clearPassword);
        String hashedNew = hasherNew.getString();

        Intent i = new Intent();
        i.setAction("com.velrator.triptracker.USER_CONTROL");
        i.setPackage(c.getPackageName());
        i.putExtra("action", "setpass");
        i.putExtra("userToken", getToken());
        i.putExtra("newpass", hashedNew);

        c.sendBroadcast(i);
    }
    /**
     * Hashes the old and new passwords separately and sends both, with the token, under the
     * changepass action.
     */
    public void changePasswordRemote(Context c, String clearOldPassword, String clearNewPassword) {
        Intent i = new Intent();
        i.setAction("com.velrator.triptracker.USER_CONTROL");
        i.setPackage(c.getPackageName());
        HashStringToString hasherOld = new HashStringToString(clearOldPassword);
        String hashedOld = hasherOld.getString();

        HashStringToString hasherNew = new HashStringToString(clearNewPassword);
        String hashedNew = hasherNew.getString();

        i.putExtra("action", "changepass");
        i.putExtra("userToken", getToken());
        i.putExtra("oldpass", hashedOld);
        i.putExtra("newpass", hashedNew);
        c.sendBroadcast(i);
    }


    /**
     * Unlike the password requests, this broadcast carries only the login and no token.
     */
    public void setLoginRemote(Context c, String login) {
        Log.d("triptrack", "Sending user accouny update");
        Intent i = new Intent();
        i.setAction("com.velrator.triptracker.USER_CONTROL");
        i.setPackage(c.getPackageName());
        i.putExtra("action", "updateuser");
        i.putExtra("login", login);
        c.sendBroadcast(i);
    }

    public boolean isAvatarSet(){
        // True only when the avatar URL exists, is not the unknownuser.jpg placeholder, a token
        // exists, and the URL contains that token. For example, token abc with URL .../abc.png
        // gives true.
        return getAvatarUrl() != null && !getAvatarUrl().contains("unknownuser.jpg") && getToken() !=null  ?  getAvatarUrl().contains(getToken()) : false;
    }

    public void setLastLoginDate(Date d) {
       // d must not be null, since its time is read directly.
       setLastTime(d.getTime());
    }

    public Date getLastLoginDate(){
        Long l = super.getLastTime();
        // If no time is stored, the current time is returned instead of null.
        return l != null ? new Date(super.getLastTime()) : new Date();
    }

    public boolean hasPseudo(){
        boolean res = false;
        try {
            // A pseudo that appears inside the token counts as unset. Any exception, such as one
            // from a null token, also gives false.
            if (getPseudo() != null  && getPseudo().trim().length()>0 && !getToken().contains(getPseudo()))
            {
                res = true;
            }
        } catch (Exception e) {
            res = false;
        }
        return res;
    }

    public boolean isLoginSet(){
        // The login counts as set when it is non-blank, a token exists, and that token does not
        // start with the login.
        return getLogin() !=null && getLogin().trim().length()>0 && getToken() != null && !getToken().startsWith(getLogin()) ? true : false;
    }
}

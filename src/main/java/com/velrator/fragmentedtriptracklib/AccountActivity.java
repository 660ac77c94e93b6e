/*
 * Hosts the account form fragment and relays its requests to other components. Each request is a
 * user-control broadcast limited to this package, with an "action" extra that names it. Answers
 * arrive on the receiver registered in onCreate and unregistered in onDestroy, and are passed on
 * to the fragment. Saving can also upload a new avatar image, update the user object the
 * application keeps in memory and send a user-ready broadcast before closing. Dialog answers for
 * unsaved data and for a required nickname are handled here; any other dialog action goes to the
 * base class.
 */
package com.velrator.fragmentedtriptracklib;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.bitmapuploader.FileUploadListener;
import com.velrator.fragmentedtriptracklib.bitmapuploader.ImageUploadTask;
import com.velrator.fragmentedtriptracklib.bitmapuploader.ImageUploaderReq;
import com.velrator.fragmentedtriptracklib.constants.IntentActions;
import com.velrator.fragmentedtriptracklib.dialogfragments.DialogAction;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialogListener;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleTextInputDialog;
import com.velrator.fragmentedtriptracklib.fragments.AccountFragment;
import com.velrator.fragmentedtriptracklib.interfaces.UserAccountListener;
import com.velrator.fragmentedtriptracklib.trip.ClientImageUploadResponse;
import com.velrator.fragmentedtriptracklib.user.ClientUser;

public class AccountActivity extends TriptrackActivity implements UserAccountListener, SimpleDialogListener {

    private AccountFragment mAccountFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        // Registration here pairs with the unregister call in onDestroy; unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        registerReceivers();

        FragmentManager fm = getSupportFragmentManager();
        mAccountFragment = (AccountFragment) fm.findFragmentById(R.id.fragment_account);
        // The fragment is looked up right after setContentView and starts from the user object the
        // application currently holds.
        mAccountFragment.setUser(mApp.getUser_2());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
    }

    @Override
    public void onBackPressed() {
        // Back leaves directly only when the form has no unsaved change; otherwise a yes/no dialog
        // decides, and its answer is handled in onPositive and onNegative.
        if (mAccountFragment != null && mAccountFragment.hasDataChanged()) {
            SimpleDialog.doOpenSimpleDialog(this, DialogAction.ACCOUNT_DATA_NOT_SAVED, R.string.triptrack_account_data_not_saved_title,
                    R.string.triptrack_account_data_not_saved_content,
                    R.string.triptrack_yes,
                    R.string.triptrack_no);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void checkUniqueLogin(String userToken, String login) {
        Log.d("triptrack", "Looking for unique login");
        // The availability answer does not come back from this call; it arrives later as a
        // login-availability broadcast and reaches the fragment through the receiver below.
        Intent i = new Intent();
        i.setAction("com.velrator.triptracker.USER_CONTROL");
        i.putExtra("action", "checklogin");
        i.putExtra("login", login);
        i.putExtra("userToken", userToken);
        // setPackage limits delivery to receivers inside this application's own package.
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    @Override
    public void updateUserRequest(ClientUser user) {
        Log.d("triptrack", "Sending user accouny update");
        Intent i = new Intent();
        i.setAction("com.velrator.triptracker.USER_CONTROL");
        i.putExtra("action", "updateuser");
        // Login, token, nickname and email are sent as separate extras; the avatar bitmap is not
        // part of the broadcast and is uploaded separately below.
        i.putExtra("login", user.getLogin());
        i.putExtra("userToken", user.getToken());
        i.putExtra("pseudo", user.getPseudo());
        i.putExtra("email", user.getEmail());
        i.setPackage(getPackageName());
        sendBroadcast(i);

        // With an avatar, the activity stays open until the upload callback runs. On success it
        // finishes; on failure only a toast is shown and the screen stays open. Without an avatar,
        // it finishes at once.
        if (user.isAvatarSet()) {
            // Update user in App state.
            mApp.getUser_2().setBitmap(user.getBitmap());

            // Now source bitmap has changed, it has to be uploaded.

            new ImageUploadTask().execute(new ImageUploaderReq(this, null, user.getBitmap(), user.getToken(),
                    "avatar", user.getToken() + ".jpg", new FileUploadListener() {

                @Override
                public void onSuccess(ClientImageUploadResponse imageUploadResponse) {
                    // The upload response supplies both the stored URL and a bitmap, which
                    // replaces the bitmap set on the application's user before the upload started.
                    String avatarUrl = imageUploadResponse.getUrl();
                    mApp.getUser_2().setBitmap(imageUploadResponse.getBitmap());
                    mApp.getUser_2().setAvatarUrl(avatarUrl);

                    // Once avatar image has been uploaded, notify the avatar update.
                    userAvatarUpdated(avatarUrl);

                    finish();
                }

                @Override
                public void onFailure() {
                    Toast.makeText(AccountActivity.this, "---Failed uploading avatar image", Toast.LENGTH_LONG).show();
                }
            }));
        } else {
            // No avatar set: clear it.
            mApp.getUser_2().setAvatarUrl(null);
            // Clearing both the URL and the bitmap keeps the in-memory user consistent;
            // userAvatarUpdated(null) then stores the null URL again and broadcasts the change.
            mApp.getUser_2().setBitmap(null);
            userAvatarUpdated(null);

            finish();
        }
    }

    @Override
    public void removeUserAvatar(ClientUser user) {
        Log.d("triptrack", "Sending remove user avatar request");
        Intent i = new Intent();
        i.setAction("com.velrator.triptracker.USER_CONTROL");
        i.putExtra("userToken", user.getToken());
        i.putExtra("action", "removeavatar");
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    @Override
    public void userAvatarUpdated(String userAvatarUrl) {
        // The URL is stored before the broadcast. This activity's receiver also listens for the
        // user-ready action, so when it arrives the form is refreshed from the application's user.
        Log.d("triptrack", "Sending IA_USER_READY because avatar has changed (either removed, modified or rotated)");
        mApp.getUser_2().setAvatarUrl(userAvatarUrl);
        Intent i = new Intent();
        i.setAction("com.velrator.triptracker.USER_READY");
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Extras can be null. Only the merge-status branch checks for that before reading
            // them.
            Bundle b = intent.getExtras();

            if (intent.getAction().equals("com.velrator.triptracker.USER_LOGIN_AVAILABILITY")) {
                if (mAccountFragment != null) {
                    String login = b.getString("login");
                    // Bundle.getBoolean returns false for a missing key, so a reply without
                    // "availability" reads as the login being taken.
                    Boolean availability = b.getBoolean("availability");
                    mAccountFragment.checkUniqueLoginResponse(availability, login);
                }
            } else if (intent.getAction().equals("com.velrator.triptracker.USER_READY")) {
                // Any user-ready broadcast, including the one this activity sends itself, reloads
                // the form from the application's current user.
                mAccountFragment.setMergedUser(mApp.getUser_2());
            } else if (intent.getAction().equals("com.velrator.triptracker.IA_MERGE_ACCOUNT_STATUS")) {
                if (b != null) {
                    boolean success = b.getBoolean("success");
                    // A missing "success" key also reads as false and opens the retry question.
                    // That dialog action is not handled in onPositive here, so its answer goes to
                    // the base class.
                    if (success == true) {
                        Toast.makeText(mApp, R.string.triptrack_merge_accounts_success, Toast.LENGTH_SHORT).show();
                    } else {
                        SimpleDialog.doOpenSimpleDialog(AccountActivity.this, DialogAction.MERGE_FAILURE_RETRY_QUESTION, R.string.triptrack_merge_accounts,
                                R.string.triptrack_merge_accounts_failure,
                                R.string.triptrack_merge_accounts_yes,
                                R.string.triptrack_merge_accounts_no);
                    }
                }
            }
        }
    };

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velrator.triptracker.USER_LOGIN_AVAILABILITY");
        filter.addAction("com.velrator.triptracker.USER_READY");
        filter.addAction("com.velrator.triptracker.IA_MERGE_ACCOUNT_STATUS");
        // Only broadcasters holding IA_PERMISSION can reach this receiver. The null handler means
        // onReceive runs on the main thread.
        registerReceiver(receiver, filter, IntentActions.IA_PERMISSION, null);
    }

    private void unregisterReceivers() {
        unregisterReceiver(receiver);
    }

    @Override
    public void onPositive(DialogFragment dialog, DialogAction dialogAction) {
        if (dialogAction.equals(DialogAction.REMOVE_AVATAR)) {
            // Removal is only requested by broadcast; the local user and the form are not changed
            // here.
            removeUserAvatar(mApp.getUser_2());
        } else if (dialogAction.equals(DialogAction.ACCOUNT_DATA_NOT_SAVED)) {
            // Yes on the unsaved-data dialog saves through the same path as the form's own save,
            // then closes this screen.
            updateUserRequest(mAccountFragment.getUser());
            finish();
        } else if (dialogAction.equals(DialogAction.PSEUDO_REQUIRED) && mAccountFragment != null) {
            // The answer becomes the form's nickname, and the save that Done started goes on.
            String pseudo = ((SimpleTextInputDialog) dialog).getText().trim();
            // An empty or all-space answer does nothing and leaves the dialog open; an answer such
            // as "  Bob " is trimmed to "Bob" before it fills the field.
            if (pseudo.length() > 0) {
                ((EditText) mAccountFragment.getView().findViewById(R.id.pseudo_editor)).setText(pseudo);
                dialog.dismiss();
                // checkAndSave runs the form's save again now that the nickname field is filled.
                mAccountFragment.checkAndSave();
            }
        } else {
            super.onPositive(dialog, dialogAction);
        }
    }

    @Override
    public void onNegative(DialogFragment dialog, DialogAction dialogAction) {
        if (dialogAction.equals(DialogAction.ACCOUNT_DATA_NOT_SAVED)) {
            finish();
        } else {
            super.onNegative(dialog, dialogAction);
        }
    }

    @Override
    public void onLoginPasswordDialogValidation(AlertDialog d, String login, String clearPassword) {
        // nothing.
    }

}

/*
 * Drives the account screen under Robolectric: each test starts the app, opens the account screen
 * from the home avatar, types into fields or dialogs, and checks both the text on screen and the
 * user the app holds. The private helpers at the end share one pattern: act on a view, then call
 * TripTrackRun.idle() before the next check. For anything that goes to the server, a broadcast
 * watch is registered before the action and awaited after it, so an answer that arrives during the
 * action is still seen. Some tests first build a second account by calling the server directly
 * over HTTP, as another phone would, then check what the app picks up from it.
 */
package com.velrator.fragmentedtriptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.AccountActivity;
import com.velrator.fragmentedtriptracklib.ModuleSelectorActivity;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.db.dao.DbFollowerDAO;
import com.velrator.fragmentedtriptracklib.dialogfragments.CustomLoginPasswordSetDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleTextInputDialog;
import com.velrator.fragmentedtriptracklib.helper.JsonHelper;
import com.velrator.fragmentedtriptracklib.util.HashStringToString;
import com.velrator.triptrackercommon.common.TripData;
import com.velrator.triptrackercommon.common.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * The account screen, opened from the home screen's avatar, and the prompts about the
 * account.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

    /**
     * Fills a new profile and sets the avatar twice, first from a picked image and then from a
     * camera capture turned a quarter. It then saves, checks the upload and the home screen, and
     * removes the avatar.
     */
    @Test
    public void profileWithARotatedAvatarIsSavedShownOnTheHomeScreenAndTheAvatarRemoved() throws Exception {
        ModuleSelectorActivity home = TripTrackRun.start();
        TripTrackApp app = (TripTrackApp) home.getApplication();
        AccountActivity profile = openAccount(home);
        // The nanoTime suffix keeps the login unique on a server that keeps the accounts of
        // earlier tests, so the availability check can answer "available".
        String login = "walker" + System.nanoTime();
        typeLogin(profile, login);
        assertEquals(app.getString(R.string.triptrack_account_login_available, login), text(profile, R.id.login_validity));
        type(profile, R.id.pseudo_editor, "Walker");
        type(profile, R.id.email_editor, "walker@example.org");
        // Answers the home screen's last permission request as granted before the avatar chooser
        // is used.
        grantWhatTheHomeScreenAsked(home);
        // a picked image, then a photo taken instead, turned a quarter
        Intent chooser = clickForResult(profile, R.id.account_image);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        final byte[] jpeg = jpeg(60, 40);
        // Registers the JPEG as the content behind the picked URI, so reading that URI yields a
        // 60x40 image; a width of 60 below shows the picked image is displayed.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg));
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(60, shownBitmap(profile, R.id.account_image).getWidth());
        chooser = clickForResult(profile, R.id.account_image);
        // The chooser's first initial intent is the camera capture. Its EXTRA_OUTPUT URI names the
        // file the camera would fill, so writing a 300x200 JPEG there plays the part of the photo.
        Intent capture = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]);
        FileOutputStream camera = new FileOutputStream(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        camera.write(jpeg(300, 200));
        camera.close();
        // A result with no data is how this test makes the capture come back, as opposed to the
        // pick above, which returned its URI in the data.
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, null);
        profile.findViewById(R.id.rotaterightbutton).performClick();
        // One right rotation turns 300x200 into 200x300, so a width of 200 shows both that the
        // capture replaced the pick and that it was turned.
        assertEquals(200, shownBitmap(profile, R.id.account_image).getWidth());

        menu(profile, R.id.action_done);
        // The save is done only when the screen is finishing and the app's user already carries
        // the new login.
        TripTrackRun.waitFor(() -> profile.isFinishing() && login.equals(app.getUser_2().getLogin()));
        String token = app.getUserToken();
        assertEquals("Walker", app.getUser_2().getPseudo());
        assertEquals("walker@example.org", app.getUser_2().getEmail());
        // The avatar file on the server is named after the user's token.
        assertTrue(app.getUser_2().getAvatarUrl().endsWith("/images/" + token + ".jpg"));
        // Downloads the uploaded avatar. A width of 200 means the rotated image was sent, not the
        // 300-wide original.
        Bitmap uploaded = BitmapFactory.decodeStream(new URL(app.getUser_2().getAvatarUrl()).openStream());
        assertEquals(200, uploaded.getWidth());
        assertTrue(TripTrackRun.shownTexts(home).startsWith(login + "\n"));
        // The home avatar is drawn round. Its corner pixel (0,0) must be fully transparent, while
        // (100,150), inside the circle, keeps the JPEG's red. The threshold is above 200 rather
        // than 255 because JPEG compression shifts colours.
        Bitmap round = shownBitmap(home, R.id.item_image);
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertTrue(Color.red(round.getPixel(100, 150)) > 200);

        AccountActivity account = openAccount(home);
        // The delete icon shows only while the user has an avatar. Confirming the removal hides
        // it, and the user's avatar URL falls back to unknownuser.jpg.
        assertEquals(View.VISIBLE, account.findViewById(R.id.deleteAvatarIcon).getVisibility());
        account.findViewById(R.id.deleteAvatarIcon).performClick();
        answer(account, SimpleDialog.TAG, DialogInterface.BUTTON_POSITIVE);
        TripTrackRun.waitFor(() -> account.findViewById(R.id.deleteAvatarIcon).getVisibility() != View.VISIBLE);
        assertTrue(app.getUser_2().getAvatarUrl().endsWith("unknownuser.jpg"));
    }

    /**
     * Sets a first password, then tries to change it with a wrong old one, the right one, and the
     * now stale one.
     */
    @Test
    public void passwordIsSetThenChangedOnlyWithTheRightOldOne() throws Exception {
        ModuleSelectorActivity home = TripTrackRun.start();
        TripTrackApp app = (TripTrackApp) home.getApplication();
        AccountActivity account = openAccount(home);
        // The change button stays hidden until a password exists; the set button opens the dialog
        // tagged CustomPasswordSetDialog.
        assertEquals(View.GONE, account.findViewById(R.id.changepassword_button).getVisibility());
        account.findViewById(R.id.setpassword_button).performClick();
        AlertDialog set = dialog(account, "CustomPasswordSetDialog");
        type(set, R.id.newpassword_edit, "first");
        type(set, R.id.repeatpassword_edit, "first");
        set.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The change button appearing is what marks the set as answered.
        TripTrackRun.waitFor(() -> account.findViewById(R.id.changepassword_button).getVisibility() == View.VISIBLE);
        assertTrue(app.getUser_2().isHasPassword());
        assertEquals(app.getString(R.string.triptrack_passwordchanged_ok), ShadowToast.getTextOfLatestToast());

        // "wrong" fails and "first" succeeds, changing the password to "second". So "first" then
        // fails again, because it is no longer the current password.
        changePassword(account, "wrong", "second");
        assertEquals(app.getString(R.string.triptrack_passwordchanged_ko), ShadowToast.getTextOfLatestToast());
        changePassword(account, "first", "second");
        assertEquals(app.getString(R.string.triptrack_passwordchanged_ok), ShadowToast.getTextOfLatestToast());
        changePassword(account, "first", "third");
        assertEquals(app.getString(R.string.triptrack_passwordchanged_ko), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Merges this phone's fresh account into one made elsewhere: a wrong password is refused with
     * nothing imported, and the right one brings over its token, login, follower and trip.
     */
    @Test
    public void mergeWithAnotherAccountRefusesAWrongPasswordThenTakesItsTokenFollowersAndTrips() throws Exception {
        // another phone's account, with a password and a trip shared with a friend
        TripTrackRun.server();
        String master = "keeper" + System.nanoTime();
        // Another account is made on the server, given a login and a password, and owns one trip
        // shared with a friend's email.
        String other = JsonHelper.fromJson(call("createUser?action=loguser"), User.class).getToken();
        call("createUser?action=updateuser&userToken=" + other + "&login=" + master + "&pseudo=Keeper");
        // The password is stored in its HashStringToString form; the merge dialog later receives
        // the plain "secret", and the test expects that to match.
        call("createUser?action=setpass&userToken=" + other + "&newpass=" + new HashStringToString("secret").getString());
        int trip = JsonHelper.fromJson(call("createTrip?userToken=" + other), TripData.class).getId();
        String friend = "friend" + System.nanoTime() + "@example.org";
        call("assignFollowers?userToken=" + other + "&tripId=" + trip + "&emails=" + friend);

        ModuleSelectorActivity home = TripTrackRun.start();
        TripTrackApp app = (TripTrackApp) home.getApplication();
        // This phone starts with no trips, so the count of 1 after the merge can only come from
        // the other account.
        assertEquals(0, app.getNbTrips());
        AccountActivity account = openAccount(home);
        menu(account, R.id.action_merge_accounts);
        merge(account, master, "guess");
        // A wrong password shows the failure text in a SimpleDialog, and the friend is not written
        // to the local follower table.
        assertEquals(app.getString(R.string.triptrack_merge_accounts_failure),
                ((TextView) dialog(account, SimpleDialog.TAG).findViewById(android.R.id.message)).getText().toString());
        assertNull(DbFollowerDAO.getByEmail(friend));

        // The failure dialog is dismissed before retrying, so the next dialog lookup finds the
        // merge dialog.
        answer(account, SimpleDialog.TAG, DialogInterface.BUTTON_POSITIVE);
        // Watched before the merge so the trips-loaded broadcast the merge triggers is caught.
        Callable<Boolean> tripsLoaded = TripTrackRun.watch("com.velrator.triptracker.ALL_TRIPS_LOADED");
        merge(account, master, "secret");
        TripTrackRun.waitFor(tripsLoaded);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.triptrack_merge_accounts_success)));
        // After the merge the app uses the other account's token and login, and the login editor
        // shows that login.
        assertEquals(other, app.getUserToken());
        assertEquals(master, app.getUser_2().getLogin());
        assertNotNull(DbFollowerDAO.getByEmail(friend));
        assertEquals(1, app.getNbTrips());
        assertNotNull(app.getTripDataFromId(trip));
        assertEquals(master, text(account, R.id.login_editor));
        // the check of that login ends here, not in the next test's start
        TripTrackRun.waitFor(() -> !account.findViewById(R.id.lookingup_unique_login).isShown());
    }

    /**
     * Saving without a nickname brings up the nickname prompt; leaving with unsaved edits asks
     * whether to keep them.
     */
    @Test
    public void aMissingNicknameIsAskedForAndUnsavedEditsAreAskedAboutOnLeaving() throws Exception {
        ModuleSelectorActivity home = TripTrackRun.start();
        TripTrackApp app = (TripTrackApp) home.getApplication();
        AccountActivity account = openAccount(home);
        String login = "roamer" + System.nanoTime();
        typeLogin(account, login);
        type(account, R.id.email_editor, "roamer@example.org");
        // With no pseudo typed, saving opens the text input dialog tagged TAG_PSEUDO_REQUIRED
        // instead of finishing the screen.
        menu(account, R.id.action_done);
        AlertDialog nickname = dialog(account, SimpleTextInputDialog.TAG_PSEUDO_REQUIRED);
        // The prompt's field is found by searching its view tree for the first EditText, not by
        // id.
        editorIn(nickname.getWindow().getDecorView()).setText("Roamer");
        nickname.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TripTrackRun.waitFor(() -> account.isFinishing() && login.equals(app.getUser_2().getLogin()));
        assertEquals("Roamer", app.getUser_2().getPseudo());
        assertEquals("roamer@example.org", app.getUser_2().getEmail());

        AccountActivity again = openAccount(home);
        type(again, R.id.email_editor, "roamer@example.net");
        // Leaving with an edited email brings up a SimpleDialog. Its positive button both finishes
        // the screen and saves the new email.
        again.onBackPressed();
        answer(again, SimpleDialog.TAG, DialogInterface.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
        TripTrackRun.waitFor(() -> "roamer@example.net".equals(app.getUser_2().getEmail()));
    }

    /**
     * An account whose token was saved earlier but which has no password is met at start by the
     * dialog that sets both a login and a password.
     */
    @Test
    public void anAccountWithoutPasswordGetsTheLoginAndPasswordDialogAtLogin() throws Exception {
        // the token this phone saved on an earlier run, for an account without a password
        TripTrackRun.server();
        String token = JsonHelper.fromJson(call("createUser?action=loguser"), User.class).getToken();
        // Stores the token under "userToken" in the default shared preferences, as an earlier run
        // on this phone would have left it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("userToken", token).commit();
        ModuleSelectorActivity home = TripTrackRun.start();
        TripTrackApp app = (TripTrackApp) home.getApplication();
        AlertDialog d = dialog(home, CustomLoginPasswordSetDialog.TAG);
        String login = "hiker" + System.nanoTime();
        // Watched before typing so the login check's answer is waited for before the passwords are
        // typed.
        Callable<Boolean> checked = TripTrackRun.watch("com.velrator.triptracker.USER_LOGIN_AVAILABILITY");
        type(d, R.id.login_editor, login);
        TripTrackRun.waitFor(checked);
        type(d, R.id.newpassword_edit, "trail");
        // With only the first password typed, the confirm button stays disabled.
        assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        type(d, R.id.repeatpassword_edit, "trail");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TripTrackRun.waitFor(() -> login.equals(app.getUser_2().getLogin()) && app.getUser_2().isHasPassword());
        assertFalse(d.isShowing());
        // The same token means the existing account received the login and password, rather than a
        // new account being made.
        assertEquals(token, app.getUserToken());
        assertTrue(TripTrackRun.shownTexts(home).startsWith(login + "\n"));
    }

    /**
     * Logins that are too short, malformed, or already taken are refused on save, and so is an
     * email without a domain; nothing is saved.
     */
    @Test
    public void shortInvalidOrTakenLoginsAndABadEmailAreRefusedOnSave() throws Exception {
        TripTrackRun.server();
        String taken = "taken" + System.nanoTime();
        String other = JsonHelper.fromJson(call("createUser?action=loguser"), User.class).getToken();
        // Another account holds the login "taken…" so this phone's availability check finds it in
        // use.
        call("createUser?action=updateuser&userToken=" + other + "&login=" + taken);
        ModuleSelectorActivity home = TripTrackRun.start();
        TripTrackApp app = (TripTrackApp) home.getApplication();
        AccountActivity account = openAccount(home);
        type(account, R.id.pseudo_editor, "Rambler");

        type(account, R.id.login_editor, "short");
        // "short" has 5 characters, one under the minimum of 6. It is refused without a server
        // lookup, since the lookup spinner is never shown.
        assertEquals(app.getString(R.string.triptrack_account_login_too_short, 6), text(account, R.id.login_validity));
        assertFalse(account.findViewById(R.id.lookingup_unique_login).isShown());
        type(account, R.id.login_editor, "no spaces");
        assertEquals(app.getString(R.string.triptrack_account_login_not_valid), text(account, R.id.login_validity));
        // The upper-case form of the taken login is still reported as taken, so the availability
        // check ignores case.
        typeLogin(account, taken.toUpperCase());
        assertEquals(app.getString(R.string.triptrack_account_login_not_available), text(account, R.id.login_validity));
        menu(account, R.id.action_done);
        // Saving with a refused login shows the same text as a toast.
        assertEquals(text(account, R.id.login_validity), ShadowToast.getTextOfLatestToast());

        typeLogin(account, "free" + System.nanoTime());
        // "rambler@" lacks a domain. The save is refused, the screen stays open, and the pseudo
        // typed earlier never reaches the user, which is still null.
        type(account, R.id.email_editor, "rambler@");
        menu(account, R.id.action_done);
        assertEquals(app.getString(R.string.triptrack_account_email_not_valid), ShadowToast.getTextOfLatestToast());
        assertFalse(account.isFinishing());
        assertNull(app.getUser_2().getPseudo());
    }

    // ----------------------------------------------------------------------------------------

    private static EditText editorIn(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editorIn(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    /** Fills the merge dialog and confirms it. */
    private static void merge(AccountActivity account, String login, String password) throws Exception {
        AlertDialog merge = dialog(account, "CustomMergeAccountsDialog");
        type(merge, R.id.masterlogin_edit, login);
        type(merge, R.id.masterpassword_edit, password);
        Callable<Boolean> answered = TripTrackRun.watch("com.velrator.triptracker.IA_MERGE_ACCOUNT_STATUS");
        merge.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TripTrackRun.waitFor(answered);
    }

    /** A request to the backend stand-in, as another phone sends it; returns the answer. */
    private static String call(String command) throws Exception {
        InputStream in = new URL(System.getProperty("triptrack.server") + "/TriptrackerServer/" + command).openStream();
        try {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    /**
     * Resetting the toasts first matters: otherwise the toast of the previous change would satisfy
     * the wait at once, and the caller would read a stale result.
     */
    private static void changePassword(AccountActivity account, String old, String now) throws Exception {
        ShadowToast.reset();
        account.findViewById(R.id.changepassword_button).performClick();
        AlertDialog change = dialog(account, "CustomPasswordChangeDialog");
        type(change, R.id.oldpassword_edit, old);
        type(change, R.id.newpassword_edit, now);
        type(change, R.id.repeatpassword_edit, now);
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TripTrackRun.waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    private static void grantWhatTheHomeScreenAsked(ModuleSelectorActivity home) {
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        shadowOf(home.getApplication()).grantPermissions(asked.requestedPermissions);
        // new int[n] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every requested
        // permission is reported as granted.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
    }

    /**
     * A solid red image of the given size, JPEG-compressed at quality 90.
     */
    private static byte[] jpeg(int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Clicks the view and returns the intent it started for a result. */
    private static Intent clickForResult(Activity activity, int view) {
        activity.findViewById(view).performClick();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Throws ClassCastException if the view is not an ImageView or its drawable is not a
     * BitmapDrawable.
     */
    private static Bitmap shownBitmap(Activity activity, int view) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(view)).getDrawable()).getBitmap();
    }

    /**
     * The account screen is reached only through the avatar on the home screen, the same way a
     * user reaches it.
     */
    private static AccountActivity openAccount(ModuleSelectorActivity home) throws Exception {
        home.findViewById(R.id.avatarImage).performClick();
        AccountActivity account = TripTrackRun.next(home, AccountActivity.class);
        TripTrackRun.idle();
        return account;
    }

    /**
     * Idles after typing so the screen has reacted to the new text before the next check.
     */
    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
        TripTrackRun.idle();
    }

    /** Types a login the app looks up, and waits for the answer of its availability check. */
    private static void typeLogin(Activity activity, String login) throws Exception {
        Callable<Boolean> checked = TripTrackRun.watch("com.velrator.triptracker.USER_LOGIN_AVAILABILITY");
        type(activity, R.id.login_editor, login);
        TripTrackRun.waitFor(checked);
    }

    /**
     * Unlike the activity version this does not idle; dialog callers go on typing and confirm
     * before anything is checked.
     */
    private static void type(AlertDialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    private static String text(Activity activity, int view) {
        return ((TextView) activity.findViewById(view)).getText().toString();
    }

    /**
     * Fails the test if the options menu does not handle the item.
     */
    private static void menu(Activity activity, int item) {
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(item, 0));
        TripTrackRun.idle();
    }

    /**
     * Idles first so a dialog fragment just committed by the last action is attached before the
     * lookup. If none carries the tag, the assertion names it.
     */
    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        TripTrackRun.idle();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " not shown", f);
        return (AlertDialog) f.getDialog();
    }

    /**
     * Clicks one of the dialog's buttons, given as a DialogInterface.BUTTON_* value, then idles so
     * the screen can react to the answer.
     */
    private static void answer(FragmentActivity activity, String tag, int which) {
        dialog(activity, tag).getButton(which).performClick();
        TripTrackRun.idle();
    }
}

/*
 * Robolectric tests for the predefined-message editor, the VIP group editor fed by the phone's
 * contacts, and, from a live trip, posting texts and images, sharing, and receiving follower
 * messages. Before each test, the Phonebook provider is registered under the contacts authority
 * with the needed permissions granted; after each, TripTrackRun.endProcess runs. Helpers start a
 * trip and give it GPS fixes, then talk to the backend over HTTP at the address in the system
 * property triptrack.server, and poll with TripTrackRun.waitFor until the app or server reaches
 * the expected state. NATIVE graphics mode makes Bitmap encoding and decoding real, so JPEG sizes
 * can be checked after upload. Two statics are shared by every test in the class: the fix counter
 * and the list of created media players.
 */
package com.velrator.fragmentedtriptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.mobeta.android.dslv.DragSortListView;
import com.velrator.fragmentedtriptracklib.GroupEditorActivity;
import com.velrator.fragmentedtriptracklib.MainActivity;
import com.velrator.fragmentedtriptracklib.ModuleSelectorActivity;
import com.velrator.fragmentedtriptracklib.MsgEditorActivity;
import com.velrator.fragmentedtriptracklib.PostMessageActivity;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.db.dao.DbFollowerDAO;
import com.velrator.fragmentedtriptracklib.db.dao.DbImageDAO;
import com.velrator.fragmentedtriptracklib.db.dao.DbMessageDAO;
import com.velrator.fragmentedtriptracklib.dialogfragments.InboxMessageViewerDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleMultiSelectDialog;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleTextInputDialog;
import com.velrator.fragmentedtriptracklib.follower.DbFollower;
import com.velrator.fragmentedtriptracklib.follower.Follower;
import com.velrator.fragmentedtriptracklib.fragments.ShowMapFragment;
import com.velrator.fragmentedtriptracklib.helper.FollowerPicker;
import com.velrator.fragmentedtriptracklib.helper.JsonHelper;
import com.velrator.fragmentedtriptracklib.msg.DbMessage;
import com.velrator.fragmentedtriptracklib.triplog.TripLogEvent;
import com.velrator.triptrackercommon.common.FetchTripsResponse;
import com.velrator.triptrackercommon.common.InboxMessage;
import com.velrator.triptrackercommon.common.PostTripImage;
import com.velrator.triptrackercommon.common.TripData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Messages, images and followers, from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesFollowersTest {

    /** The phone: its contacts, and the permissions the home screen asks for, granted. */
    @Before
    public void phone() {
        // Runs before each test so every test starts with the same three contacts and the
        // contacts, camera and storage permissions granted.
        Phonebook.install();
    }

    @After
    public void endProcess() {
        TripTrackRun.endProcess();
    }

    @Test
    public void predefinedMessagesAddReorderDeleteSaveAndReset() throws Exception {
        ModuleSelectorActivity home = TripTrackRun.start();
        MsgEditorActivity editor = openTile(home, R.id.module_selector_07, MsgEditorActivity.class);
        ListView list = (ListView) editor.findViewById(android.R.id.list);
        // The count before adding; one message added and one removed should bring the list back to
        // it.
        int nb = list.getCount();
        ((EditText) editor.findViewById(R.id.msgEditor)).setText("On my way");
        editor.findViewById(R.id.msg_add).performClick();
        // A newly added message goes to the top of the list.
        assertEquals("On my way", texts(editor).get(0));
        // drag the new message below the next one
        ReflectionHelpers.<DragSortListView.DropListener>getField(list, "mDropListener").drop(0, 1);
        assertEquals("On my way", texts(editor).get(1));
        // remove the third row, as its delete button does, and confirm
        String third = texts(editor).get(2);
        // rowOf lays the list out first, so the third row exists as a child view and its delete
        // button can be clicked.
        rowOf(list, 2).findViewById(R.id.removeMsg).performClick();
        answer(editor, DialogInterface.BUTTON_POSITIVE);
        assertEquals(nb, list.getCount());
        assertTrue(!texts(editor).contains(third));
        ArrayList<String> shown = texts(editor);
        // Done saves the list and finishes; the stored order must be exactly the order shown.
        menu(editor, R.id.action_done);
        assertTrue(editor.isFinishing());
        assertEquals(shown, stored());

        editor = openTile(home, R.id.module_selector_07, MsgEditorActivity.class);
        // Reset, once confirmed, brings back the default messages: the same count as at the start,
        // without the added one.
        menu(editor, R.id.action_reset);
        answer(editor, DialogInterface.BUTTON_POSITIVE);
        assertEquals(nb, stored().size());
        assertTrue(!stored().contains("On my way"));
    }

    @Test
    public void vipGroupFromContactsReorderDeleteAndSaveOnLeaving() throws Exception {
        ModuleSelectorActivity home = TripTrackRun.start();
        GroupEditorActivity group = openTile(home, R.id.module_selector_06, GroupEditorActivity.class);
        // typing the start of a name: the phone's contacts complete it
        AutoCompleteTextView address = (AutoCompleteTextView) group.findViewById(R.id.followerAddressEditor);
        // Typing "ali" makes the adapter query the contacts; once the popup shows, its first item
        // is clicked through the hidden mPopup field, filling in the full address.
        address.setText("ali");
        TripTrackRun.waitFor(popupShown(address));
        ReflectionHelpers.<ListPopupWindow>getField(address, "mPopup").performItemClick(0);
        assertEquals("alice@example.com", address.getText().toString());
        // Adds the typed, completed address to the group.
        group.findViewById(R.id.follower_add_contact).performClick();
        // picking a contact with two addresses: both are chosen in the dialog
        AlertDialog choice = pickContact(group, 2);
        choice.getListView().performItemClick(null, 0, 0);
        choice.getListView().performItemClick(null, 1, 0);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView list = (ListView) group.findViewById(android.R.id.list);
        // The expected order has the contact's two addresses above the address typed first.
        assertEquals(Arrays.asList("bob@home.example", "bob@work.example", "alice@example.com"), emails(list));
        // the contact's photo was found for alice
        TripTrackRun.waitFor(photoOf(group, "alice@example.com"));
        // drop(2, 0) moves the third row to the top, giving [typed, home, work]; removing row 1
        // then leaves [typed, work].
        ReflectionHelpers.<DragSortListView.DropListener>getField(list, "mDropListener").drop(2, 0);
        rowOf(list, 1).findViewById(R.id.removeFollower).performClick();
        answer(group, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("alice@example.com", "bob@work.example"), emails(list));
        // The row's name is the display name the contacts provider returned for that address.
        assertEquals("Alice Martin", ((TextView) rowOf(list, 0).findViewById(R.id.name)).getText().toString());
        // leaving asks whether to save
        Callable<Boolean> changed = TripTrackRun.watch("com.velrator.triptracker.VIP_LIST_CHANGED");
        // Back with unsaved changes asks whether to save; yes saves, finishes and updates the home
        // screen's followers count to 2.
        group.onBackPressed();
        answer(group, DialogInterface.BUTTON_POSITIVE);
        assertTrue(group.isFinishing());
        TripTrackRun.waitFor(changed);
        ArrayList<String> stored = new ArrayList<String>();
        for (DbFollower f : DbFollowerDAO.getAll()) {
            stored.add(f.getEmail());
        }
        assertEquals(emails(list), stored);
        assertTrue(TripTrackRun.shownTexts(home).contains("Followers\n2\n"));
    }

    @Test
    public void postFreeSuggestedAndPredefinedTextFromLiveTrip() throws Exception {
        MainActivity main = liveTrip();
        // A nickname is set first, because posting and sharing use it as the sender.
        nickname(main, "Ann");
        PostMessageActivity post = openPost(main);
        AutoCompleteTextView text = (AutoCompleteTextView) post.findViewById(R.id.freetext);
        // a text of one's own, kept with the predefined messages
        text.setText("Parked near the Lyon station");
        // The free text is kept with the predefined messages, which makes it available as a
        // suggestion.
        post.findViewById(R.id.add_to_predefined).performClick();
        // typing one of its words suggests it
        text.setText("lyon");
        TripTrackRun.waitFor(popupShown(text));
        ReflectionHelpers.<ListPopupWindow>getField(text, "mPopup").performItemClick(0);
        assertEquals("Parked near the Lyon station", text.getText().toString());
        // a predefined message goes in at the cursor
        text.append(". ");
        text.setSelection(text.length());
        post.findViewById(R.id.open_prefed_msg).performClick();
        TripTrackRun.idle();
        AlertDialog selector = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = selector.getListView();
        // Ticks the entry whose text is "Coffee break"; if there were none, nothing would be
        // inserted and the check below would fail.
        for (int i = 0; i < choices.getCount(); i++) {
            if ("Coffee break".equals(choices.getItemAtPosition(i))) {
                choices.performItemClick(null, i, i);
            }
        }
        selector.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Parked near the Lyon station. Coffee break", text.getText().toString());
        post.findViewById(R.id.postbutton).performClick();
        assertTrue(post.isFinishing());
        // The posted text reaches the server with the nickname as its sender.
        InboxMessage sent = serverMessage(main, InboxMessage.Type.MSG_MOBILE_TO_FOLLOWERS);
        assertEquals("Parked near the Lyon station. Coffee break", sent.getMessage());
        assertEquals("Ann", sent.getSender());
    }

    @Test
    public void postImagesPickedOrTakenRotatedUploadedWithinTheLiteLimit() throws Exception {
        MainActivity main = liveTrip();
        nickname(main, "Ann");
        // a photo in the gallery, picked and turned upright
        final Uri picked = Uri.parse("content://media/external/images/media/7");
        final byte[] photo = jpeg(640, 480);
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(picked, new Supplier<InputStream>() {
            @Override
            public InputStream get() {
                return new ByteArrayInputStream(photo);
            }
        });
        PostMessageActivity post = pickImage(main, new Intent().setData(picked));
        // Rotating right turns the 640×480 photo into 480×640; the 240×320 upload checked below is
        // that size halved.
        post.findViewById(R.id.rotaterightbutton).performClick();
        ((EditText) post.findViewById(R.id.freetext)).setText("The view");
        post.findViewById(R.id.postbutton).performClick();
        TripTrackRun.waitFor(finishing(post));
        // The lite limit counts images per trip; after the first one, the toast says four are
        // left.
        assertTrue(ShadowToast.showedToast("4 images left for this trip (lite version)"));
        PostTripImage posted = JsonHelper.fromJson(serverMessage(main, InboxMessage.Type.MSG_TRIP_IMAGE).getMessage(),
                PostTripImage.class);
        assertEquals("The view", posted.getMessage());
        Bitmap uploaded = BitmapFactory.decodeStream(new URL(posted.getImageUrl()).openStream());
        assertEquals(240, uploaded.getWidth());
        assertEquals(320, uploaded.getHeight());
        // The upload URL is also the key of a local image record whose file must exist.
        assertTrue(new File(DbImageDAO.getByKey(posted.getImageUrl()).getPath()).exists());
        // four photos taken with the camera reach the lite limit
        for (int i = 3; i >= 0; i--) {
            post = pickImage(main, null);
            post.findViewById(R.id.postbutton).performClick();
            TripTrackRun.waitFor(finishing(post));
            assertTrue(ShadowToast.showedToast(i + " images left for this trip (lite version)"));
        }
        // Once the limit is reached, tapping the image starts no chooser and shows a SimpleDialog
        // instead.
        post = openPost(main);
        ((CheckBox) post.findViewById(R.id.addImage)).setChecked(true);
        post.findViewById(R.id.preview_image).performClick();
        TripTrackRun.idle();
        // Drains every intent started since, and checks that none of them is a chooser.
        for (Intent i; (i = shadowOf(post).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_CHOOSER, i.getAction());
        }
        assertNotNull(post.getSupportFragmentManager().findFragmentByTag(SimpleDialog.TAG));
    }

    @Test
    public void shareTripWithFollowersAfterTheNicknameOrAsALink() throws Exception {
        MainActivity main = liveTrip();
        // sharing first asks for a nickname
        nickname(main, "Ann");
        // no followers yet: the app offers to make the group
        shareBy(main, 0);
        answer(main, DialogInterface.BUTTON_POSITIVE);
        GroupEditorActivity group = TripTrackRun.next(main, GroupEditorActivity.class);
        ((EditText) group.findViewById(R.id.followerAddressEditor)).setText("dan@example.com");
        menu(group, R.id.action_done);
        // the followers picked are contacted, and the trip's log says so
        shareBy(main, 0);
        FollowerPicker picker = (FollowerPicker) ShadowDialog.getLatestDialog();
        ((ListView) picker.findViewById(R.id.myListView)).performItemClick(null, 0, 0);
        picker.findViewById(R.id.select).performClick();
        final TripTrackApp app = (TripTrackApp) main.getApplication();
        TripTrackRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Index 0 holds the newest log event; the poll ends when it records that this
                // follower was contacted.
                TripLogEvent last = app.getTripData().getTripLogEvents().get(0);
                return last.getType() == TripLogEvent.Type.LOG_FOLLOWER_CONTACTED_OK
                        && "dan@example.com".equals(last.getData().get(TripLogEvent.EMAIL));
            }
        });
        // or as a link, through the apps of the phone
        shareBy(main, 1);
        // The link way starts a chooser wrapping an ACTION_SEND whose text carries the trip's
        // share code.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("sharecode=" + app.getTripData().getShareCode()));
    }

    @Test
    public void incomingMessagesRingPopUpAreSpokenMarkedAndReplied() throws Exception {
        MainActivity main = liveTrip();
        nickname(main, "Ann");
        // a follower starts following the trip: its notice pops up with its own sound, read aloud
        // once the phone's speech engine is up
        followerPosts(main, InboxMessage.Type.FOLLOWER_NOW_FOLLOWING, "carol@example.com", null);
        DialogFragment popup = arrives(main, TripLogEvent.Type.LOG_INBOX_FOLLOWER_FOLLOWING);
        // The last media player created played the follow notice's own sound resource.
        assertEquals(R.raw.log_inbox_follower_following, sPlayers.get(sPlayers.size() - 1).getSourceResId());
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Speech is enabled by hand with onInit(SUCCESS); only after it does the spoken list hold
        // the notice.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("carol@example.com now follows your trip"), tts.getSpokenTextList());
        ((AlertDialog) popup.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // another writes from the trip's page: a marker at the trip's first point, its sound, the
        // popup read aloud and again on request, and a reply
        followerPosts(main, InboxMessage.Type.MSG_FOLLOWER_TO_MOBILE, "bob@home.example", "Drive safely");
        popup = arrives(main, TripLogEvent.Type.LOG_INBOX_MESSAGE_RECEIVED);
        assertEquals(R.raw.log_inbox_message_received, sPlayers.get(sPlayers.size() - 1).getSourceResId());
        // The map's markers are scanned for the message's snippet; the last match is kept, and
        // with no match marker stays null and getTitle throws.
        ShowMapFragment map = (ShowMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_show_map);
        Marker marker = null;
        for (Marker m : ReflectionHelpers.<GoogleMap>getField(map, "mMap").getMarkers()) {
            marker = "Drive safely".equals(m.getSnippet()) ? m : marker;
        }
        assertEquals("Msg from bob@home.example", marker.getTitle());
        // The message refers to trip point 0, so the marker sits at the first fix's latitude,
        // 48.85, even though arrives has moved the phone north since.
        assertEquals(48.85, marker.getPosition().latitude, 1e-6);
        assertEquals("Drive safely", tts.getLastSpokenText());
        // The TTS button reads the message again, so "Drive safely" appears twice after the follow
        // notice.
        popup.getDialog().findViewById(R.id.buttonTtsEnabled).performClick();
        assertEquals(Arrays.asList("carol@example.com now follows your trip", "Drive safely", "Drive safely"),
                tts.getSpokenTextList());
        // Empties the queue of started activities, so the next one found is the reply screen.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the screens the trip opened before (its tips) are passed over
        }
        ((AlertDialog) popup.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TripTrackRun.next(main, PostMessageActivity.class);
    }

    @Test
    public void editsAfterAResetOfTheMessagesAreShownAndSaved() throws Exception {
        ModuleSelectorActivity home = TripTrackRun.start();
        MsgEditorActivity editor = openTile(home, R.id.module_selector_07, MsgEditorActivity.class);
        menu(editor, R.id.action_reset);
        answer(editor, DialogInterface.BUTTON_POSITIVE);
        ListView list = (ListView) editor.findViewById(android.R.id.list);
        String first = texts(editor).get(0);
        // Editing a row moves its text into the editor and takes it out of the list.
        rowOf(list, 0).findViewById(R.id.editMsg).performClick();
        assertEquals(first, ((EditText) editor.findViewById(R.id.msgEditor)).getText().toString());
        assertTrue(!texts(editor).contains(first));
        // another message edited from its context menu: the one in the editor goes back to the list first
        String second = texts(editor).get(0);
        // The long-click context dialog is searched for the edit label; choosing it first puts the
        // message being edited back at the top, then loads the pressed one.
        assertTrue(rowOf(list, 0).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (editor.getString(R.string.triptrack_msg_editor_edit_msg).equals(items.getItemAtPosition(i).toString())) {
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
            }
        }
        TripTrackRun.idle();
        assertEquals(second, ((EditText) editor.findViewById(R.id.msgEditor)).getText().toString());
        assertEquals(first, texts(editor).get(0));
        ((EditText) editor.findViewById(R.id.msgEditor)).setText("Back at six");
        // Added after a reset, the new message shows at the top and is stored in the same order as
        // shown.
        editor.findViewById(R.id.msg_add).performClick();
        ArrayList<String> shown = texts(editor);
        assertEquals("Back at six", shown.get(0));
        menu(editor, R.id.action_done);
        assertEquals(shown, stored());
    }

    @Test
    public void vipGroupKeepsEachAddressOnceAndLeavingWithoutSavingKeepsTheStoredOne() throws Exception {
        ModuleSelectorActivity home = TripTrackRun.start();
        GroupEditorActivity group = openTile(home, R.id.module_selector_06, GroupEditorActivity.class);
        ListView list = (ListView) group.findViewById(android.R.id.list);
        // the suggestions, narrowed as the typing goes on, each show their own address
        AutoCompleteTextView address = (AutoCompleteTextView) group.findViewById(R.id.followerAddressEditor);
        // "bob" brings up the popup, then the filter is narrowed to "bob@h" until exactly one
        // suggestion is left.
        address.setText("bob");
        TripTrackRun.waitFor(popupShown(address));
        final ListAdapter suggestions = address.getAdapter();
        ((Filterable) suggestions).getFilter().filter("bob@h");
        TripTrackRun.waitFor(() -> suggestions.getCount() == 1);
        // The suggestion row is built through the adapter itself, to check that it shows the
        // address that matched.
        View row = suggestions.getView(0, null, (ViewGroup) group.findViewById(android.R.id.content));
        assertEquals("bob@home.example", ((TextView) row.findViewById(R.id.contactEmail)).getText().toString());
        // typed in capitals, then picked from the contacts: one entry, in small letters
        address.setText("Carol@Example.com");
        group.findViewById(R.id.follower_add_contact).performClick();
        pickContact(group, 3);
        assertEquals(Arrays.asList("carol@example.com"), emails(list));
        menu(group, R.id.action_done);
        // a contact with two addresses: the one chosen is checked the next time, unchecking removes it
        group = openTile(home, R.id.module_selector_06, GroupEditorActivity.class);
        list = (ListView) group.findViewById(android.R.id.list);
        AlertDialog choice = pickContact(group, 2);
        choice.getListView().performItemClick(null, 0, 0);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("bob@work.example", "carol@example.com"), emails(list));
        // Picking the same contact again shows the chosen address ticked; unticking it and
        // confirming removes it from the list.
        choice = pickContact(group, 2);
        assertTrue(choice.getListView().isItemChecked(0));
        assertTrue(!choice.getListView().isItemChecked(1));
        choice.getListView().performItemClick(null, 0, 0);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("carol@example.com"), emails(list));
        // leaving without saving keeps the stored group
        group.onBackPressed();
        answer(group, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(group.isFinishing());
        assertEquals("carol@example.com", DbFollowerDAO.getAll().get(0).getEmail());
        assertEquals(1, DbFollowerDAO.getAll().size());
    }

    // ----------------------------------------------------------------------------------------

    private static int sMoves;
    /**
     * Holds every ShadowMediaPlayer made after liveTrip installs its create listener. It is only
     * ever appended to and static, so it keeps growing across the class's tests; the checks read
     * only its last entry.
     */
    private static final ArrayList<ShadowMediaPlayer> sPlayers = new ArrayList<ShadowMediaPlayer>();

    /** Opens the Start tile, starts a trip and gives it a first fix. */
    private static MainActivity liveTrip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permission and GPS provider are set before the trip starts, as tracking needs a location
        // source.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the phone plays the app's sounds: the players made are kept to tell which one
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(100, 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                sPlayers.add(shadow);
            }
        });
        ModuleSelectorActivity home = TripTrackRun.start();
        MainActivity main = openTile(home, R.id.module_selector_00, MainActivity.class);
        main.findViewById(R.id.launcher_start_tracking).performClick();
        final TripTrackApp tta = (TripTrackApp) app;
        // Polls until the app has a trip id, then gives a first fix at 48.85, 2.35, which becomes
        // the trip's point 0.
        TripTrackRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tta.getTripId() != null;
            }
        });
        fix(main, 48.85, 2.35);
        return main;
    }

    /** The phone's GPS gives a position. */
    private static void fix(Activity activity, double lat, double lng) {
        // Every fix here reports speed 0.
        TripTrackRun.gpsFix(lat, lng, 0f);
    }

    /** Gives the user a nickname, as the prompt of the live trip's share button asks. */
    private static void nickname(MainActivity main, String name) throws Exception {
        final TripTrackApp app = (TripTrackApp) main.getApplication();
        // Without a nickname, the share button shows a text prompt tagged TAG_PSEUDO_REQUIRED
        // instead of the share choices.
        main.findViewById(R.id.launcher_share_with).performClick();
        TripTrackRun.idle();
        SimpleTextInputDialog prompt = (SimpleTextInputDialog) main.getSupportFragmentManager()
                .findFragmentByTag(SimpleTextInputDialog.TAG_PSEUDO_REQUIRED);
        ((EditText) shadowOf((AlertDialog) prompt.getDialog()).getView()).setText(name);
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TripTrackRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The nickname is stored asynchronously, so the test polls until the user has it.
                return app.getUser_2().hasPseudo();
            }
        });
    }

    /** Waits for the stand-in to hold a message of that type for the live trip, and returns it. */
    private static InboxMessage serverMessage(Activity activity, final InboxMessage.Type type) throws Exception {
        final TripTrackApp app = (TripTrackApp) activity.getApplication();
        final InboxMessage[] found = new InboxMessage[1];
        TripTrackRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Fetches the live trip from the backend using the app's user token and trip id,
                // and reads the first trip of the response.
                URL url = new URL(System.getProperty("triptrack.server") + "/TriptrackerServer/fetchTrips?userToken="
                        + app.getUserToken() + "&tripId=" + app.getTripId());
                InputStreamReader in = new InputStreamReader(url.openStream(), "UTF-8");
                TripData trip = JsonHelper.fromJson(in, FetchTripsResponse.class).getTrips().get(0);
                in.close();
                for (int i = 0; trip.getInboxMessages() != null && i < trip.getInboxMessages().size(); i++) {
                    // Keeps the last message of the wanted type in the inbox list; a null list
                    // just means another poll.
                    found[0] = trip.getInboxMessages().get(i).getType() == type ? trip.getInboxMessages().get(i) : found[0];
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static PostMessageActivity openPost(MainActivity main) {
        main.findViewById(R.id.launcher_post_message).performClick();
        return TripTrackRun.next(main, PostMessageActivity.class);
    }

    /**
     * Opens the post screen, ticks the image box and taps the image; the system's chooser answers
     * with the picked image, or with none after the camera wrote its photo into the given file.
     */
    private static PostMessageActivity pickImage(MainActivity main, Intent picked) throws Exception {
        PostMessageActivity post = openPost(main);
        ((CheckBox) post.findViewById(R.id.addImage)).setChecked(true);
        post.findViewById(R.id.preview_image).performClick();
        // Tapping the preview must start a chooser, as the assertion requires.
        Intent chooser = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        if (picked == null) {
            // For the camera route, the chooser's first initial intent is the capture intent; a
            // 480×640 JPEG is written to the file at its EXTRA_OUTPUT path, as a camera would.
            Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
            FileOutputStream out = new FileOutputStream(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
            out.write(jpeg(480, 640));
            out.close();
        }
        // The chooser's result carries the picked URI, or null data for the camera, and is
        // delivered as RESULT_OK.
        shadowOf(post).receiveResult(chooser, Activity.RESULT_OK, picked);
        TripTrackRun.idle();
        return post;
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB bitmap at JPEG quality 90; only its width and height matter to the checks.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static Callable<Boolean> finishing(final Activity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    /** Taps the live trip's share button and picks a way in its dialog. */
    private static void shareBy(MainActivity main, int way) {
        main.findViewById(R.id.launcher_share_with).performClick();
        TripTrackRun.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // performItemClick selects row way, 0 for followers or 1 for the link, before the positive
        // button confirms.
        dialog.getListView().performItemClick(null, way, way);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TripTrackRun.idle();
    }

    /** Picks a contact in the phone's contact list; returns the choice of addresses when it asks. */
    private static AlertDialog pickContact(GroupEditorActivity group, int contactId) {
        group.findViewById(R.id.follower_pick_contact).performClick();
        Intent pick = shadowOf(group).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker must have asked with ACTION_PICK; the result is a contacts URI ending in the
        // contact's id, which the app then queries in Phonebook.
        shadowOf(group).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + contactId)));
        TripTrackRun.idle();
        DialogFragment choice = (DialogFragment) group.getSupportFragmentManager().findFragmentByTag(SimpleMultiSelectDialog.TAG);
        // Returns null when no multi-select dialog is showing, as for contact 3, which has a
        // single address.
        return choice != null && choice.getDialog().isShowing() ? (AlertDialog) choice.getDialog() : null;
    }

    /** A follower posts to the trip, as the trip's web page does. */
    private static void followerPosts(Activity activity, InboxMessage.Type type, String sender, String text) throws Exception {
        TripTrackApp app = (TripTrackApp) activity.getApplication();
        InboxMessage im = new InboxMessage();
        im.setType(type.toString());
        im.setMessage(text);
        im.setSender(sender);
        // Point index 0 places the follower's message at the trip's first fix, and the share code
        // ties it to this trip.
        im.setTripPointIdx(0);
        im.setShareCode(app.getTripData().getShareCode());
        HttpURLConnection post = (HttpURLConnection) new URL(System.getProperty("triptrack.server")
                + "/TriptrackerServer/postFollowerMessage").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(JsonHelper.toJson(im).getBytes("UTF-8"));
        // The backend must accept the post with HTTP 200, or the test fails here rather than
        // waiting later.
        assertEquals(200, post.getResponseCode());
    }

    /**
     * Time goes on and the phone moves until the backend hands over a follower's message, which
     * the trip logs with that type; returns the popup showing it.
     */
    private static DialogFragment arrives(final MainActivity main, final TripLogEvent.Type type) throws Exception {
        final TripTrackApp app = (TripTrackApp) main.getApplication();
        TripTrackRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll advances the looper ten seconds and sends a fix 0.01° further north.
                // sMoves is static and never reset, so latitude keeps growing across calls: 48.86,
                // then 48.87, and so on.
                shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
                fix(main, 48.85 + ++sMoves / 100.0, 2.35);
                // Done when the newest trip log event has the expected type; the popup is then
                // looked up by the viewer dialog's tag.
                return app.getTripData().getTripLogEvents().get(0).getType() == type;
            }
        });
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(InboxMessageViewerDialog.TAG);
    }

    private static <T extends Activity> T openTile(ModuleSelectorActivity home, int tile, Class<T> cls) {
        home.findViewById(tile).performClick();
        // Two seconds of looper time let the tile's delayed work finish before the next screen is
        // taken.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        return TripTrackRun.next(home, cls);
    }

    private static void menu(Activity activity, int item) {
        // performIdentifierAction returns true only if the options menu has that item and it
        // handled the action.
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(item, 0));
        TripTrackRun.idle();
    }

    /** Clicks a button of the SimpleDialog the activity shows. */
    private static void answer(FragmentActivity activity, int which) {
        // Idling before the lookup lets the dialog fragment's commit finish; idling after lets the
        // button's action run.
        TripTrackRun.idle();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SimpleDialog.TAG);
        ((AlertDialog) f.getDialog()).getButton(which).performClick();
        TripTrackRun.idle();
    }

    private static View rowOf(ListView list, int pos) {
        // A list that is never laid out has no child views; measuring and a 480×4000 layout create
        // rows, and the child index is pos minus the first visible position.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    private static ArrayList<String> texts(MsgEditorActivity editor) {
        ListView list = (ListView) editor.findViewById(android.R.id.list);
        ArrayList<String> r = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each item's text is read with the editor as context, the same way the stored
            // messages are read in stored().
            r.add(((DbMessage) list.getItemAtPosition(i)).getMessage(editor));
        }
        return r;
    }

    private static ArrayList<String> stored() {
        ArrayList<String> r = new ArrayList<String>();
        for (DbMessage m : DbMessageDAO.getAll()) {
            r.add(m.getMessage(RuntimeEnvironment.getApplication()));
        }
        return r;
    }

    private static ArrayList<String> emails(ListView list) {
        ArrayList<String> r = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            r.add(((Follower) list.getItemAtPosition(i)).getEmailAddress());
        }
        return r;
    }

    private static Callable<Boolean> popupShown(final AutoCompleteTextView view) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.isPopupShowing();
            }
        };
    }

    private static Callable<Boolean> photoOf(final Activity activity, final String email) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls the app's follower bitmaps, keyed by address, until an entry for this
                // address is non-null.
                return ((TripTrackApp) activity.getApplication()).getFollowers().getBitmaps().get(email) != null;
            }
        };
    }

    /**
     * The phone's contacts, as the contacts provider answers the app's queries: Alice Martin
     * (with a photo), Bob Stone (two addresses) and Carol Ray.
     */
    public static class Phonebook extends ContentProvider {
        /**
         * Each row has the id, display name, given name and family name, then one or more
         * addresses starting at index 4.
         */
        private static final String[][] PEOPLE = {
                {"1", "Alice Martin", "Alice", "Martin", "alice@example.com"},
                {"2", "Bob Stone", "Bob", "Stone", "bob@work.example", "bob@home.example"},
                {"3", "Carol Ray", "Carol", "Ray", "carol@example.com"}};
        private static byte[] sPhoto;
        /**
         * The columns a query gets when it passes no projection; the values array in query follows
         * this order.
         */
        private static final String[] COLUMNS = {"_id", "lookup", "display_name", "contact_id", "mimetype",
                "data1", "data2", "data3", "data15"};

        static void install() {
            // Also makes the 8×8 PNG that serves as the first contact's photo, then registers the
            // provider under the contacts authority.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                    Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            sPhoto = out.toByteArray();
            Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> path = uri.getPathSegments();
            // Lowercased with Locale.US, so matches do not depend on the default locale, which
            // other tests change.
            String last = path.get(path.size() - 1).toLowerCase(Locale.US);
            // The id comes from the first selection argument when args is given, which then needs
            // at least one entry; otherwise from the digits of the selection, so "contact_id=2"
            // gives "2"; otherwise from the second path segment.
            String id = args != null ? args[0] : selection != null ? selection.replaceAll("\\D", "") : path.get(1);
            // Queries on a data path of more than one segment return one row per address; all
            // others return only the first address.
            boolean byEmail = path.get(0).equals("data") && path.size() > 1;
            String[] columns = projection != null ? projection : COLUMNS;
            MatrixCursor c = new MatrixCursor(columns);
            for (String[] p : PEOPLE) {
                for (int e = 4; e < (byEmail ? p.length : 5); e++) {
                    // Contact filter queries match the display name plus first address against the
                    // last segment. Four-segment paths match an address equal to the last segment,
                    // and anything else matches by id; for example, id "2" on a data path gives
                    // two rows.
                    boolean hit = path.contains("filter") && path.get(0).equals("contacts")
                            ? (p[1] + " " + p[4]).toLowerCase(Locale.US).contains(last)
                            : path.size() == 4 ? p[e].equals(last) : p[0].equals(id);
                    // The mimetype is always the structured-name type, and data15 holds photo
                    // bytes only on photo queries for contact 1.
                    Object[] values = {p[0], p[0], p[1], p[0], StructuredName.CONTENT_ITEM_TYPE, p[e], p[2], p[3],
                            path.contains("photo") && p[0].equals("1") ? sPhoto : null};
                    MatrixCursor.RowBuilder row = hit ? c.newRow() : null;
                    for (int i = 0; hit && i < columns.length; i++) {
                        // Each requested column is filled from values by its position in COLUMNS;
                        // a column not found there gets null.
                        int k = Arrays.asList(COLUMNS).indexOf(columns[i]);
                        row.add(k >= 0 ? values[k] : null);
                    }
                }
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            // Read-only: no state to set up, so creation always succeeds, and the write methods
            // below change nothing.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

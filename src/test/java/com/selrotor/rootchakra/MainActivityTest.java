/*
 * Drives MainActivity under Robolectric against a local RootChakraServer that is started before
 * each test and stopped after it. Helpers seed shared preferences so no registration dialog
 * appears, click a view and then idle the main looper so the work it posted runs, and poll with
 * await while downloads or posts finish on other threads. The tests cover the main screen's quote,
 * picture and duration spinner, browsing audios with wrap-around, registration checks and storage,
 * and downloading, failing or cancelling an audio before the timer opens.
 */
package com.selrotor.rootchakra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.RootChakraServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private RootChakraServer server;

    @Before
    public void startServer() throws Exception {
        server = new RootChakraServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper while background work goes on, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms give the 10 s limit. Idling the main looper in each round lets
        // results posted back from background threads reach the UI.
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        fail("still waiting after 10 s");
    }

    private File audioFile(String slug) {
        return new File(app.getExternalFilesDir(null), slug + ".mp3");
    }

    private MainActivity launchRegistered() {
        // A stored e-mail marks the user as registered, so launching shows no registration dialog.
        // commit writes synchronously, before the activity reads it.
        app.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                .putString("name", "").putString("email", "ana@example.org").commit();
        // setup() runs create, start and resume, so the views exist before any click.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void press(MainActivity activity, int id) {
        // Idling after the click lets anything the click posted run before the test asserts.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int picture(MainActivity activity) {
        // The drawable resource the picture was created from identifies which audio is selected.
        return shadowOf(((ImageView) activity.findViewById(R.id.audioArea)).getDrawable()).getCreatedFromResId();
    }

    private void timerStarted(MainActivity activity, String audio, int minutes) throws InterruptedException {
        // A one-slot array lets the lambda hand out the intent it found, because a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Intent started = next[0];
        assertEquals(TimerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(audio, started.getStringExtra("audio"));
        // The -1 default makes a missing "time" extra fail the comparison.
        assertEquals(minutes, started.getIntExtra("time", -1));
    }

    @Test
    public void mainScreenShowsQuotePictureAndDurations() {
        MainActivity activity = launchRegistered();
        TextView quote = activity.findViewById(R.id.quoteTextView);
        assertEquals(activity.getString(R.string.maintext), quote.getText().toString());
        assertNotEquals(Typeface.DEFAULT, quote.getTypeface());
        assertEquals(R.drawable.meditation, picture(activity));
        Spinner spinner = activity.findViewById(R.id.spinnerchoose);
        // 59 entries, 1 to 59 minutes, with index 9 (10 minutes) selected by default.
        assertEquals(59, spinner.getCount());
        assertEquals("1 Minute", spinner.getItemAtPosition(0));
        assertEquals("59 Minutes", spinner.getItemAtPosition(58));
        assertEquals("10 Minutes", spinner.getSelectedItem());
    }

    @Test
    public void arrowsBrowseWrappingAroundAndCheckTheDownloadAgain() throws Exception {
        // Only frequency is on disk, so starting after browsing to it must open the timer without
        // a download.
        audioFile("frequency").createNewFile();
        MainActivity activity = launchRegistered();
        // With two audios, left from the first wraps to the last (frequency), and right from the
        // last wraps back to the first.
        press(activity, R.id.leftArrow);
        assertEquals(R.drawable.frequency, picture(activity));
        press(activity, R.id.rightArrow);
        assertEquals(R.drawable.meditation, picture(activity));
        press(activity, R.id.rightArrow);
        assertEquals(R.drawable.frequency, picture(activity));
        press(activity, R.id.startAudioButton);
        timerStarted(activity, "frequency", 10);
    }

    @Test
    public void startWithAudioOnDiskOpensTheTimerWithTheChosenMinutes() throws Exception {
        audioFile("meditation").createNewFile();
        MainActivity activity = launchRegistered();
        press(activity, R.id.startAudioButton);
        timerStarted(activity, "meditation", 10);
        ((Spinner) activity.findViewById(R.id.spinnerchoose)).setSelection(4);
        press(activity, R.id.startAudioButton);
        timerStarted(activity, "meditation", 5);
    }

    @Test
    public void startWithoutNetworkWarnsAndDownloadsNothing() {
        MainActivity activity = launchRegistered();
        // A null active network makes the app treat the device as offline before it contacts the
        // server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        press(activity, R.id.startAudioButton);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet Connection", shadowOf(alert).getTitle().toString());
        assertFalse(audioFile("meditation").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void submitRegistration(String email) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quick Registration", shadowOf(dialog).getTitle().toString());
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void validRegistrationIsPostedAndStoredSoTheNextLaunchAsksNoMore() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The spaces around the address check that the posted and stored e-mail is trimmed.
        submitRegistration(" ana@example.org ");
        // The POST runs on PostEmail's background task, so the server's list is polled.
        await(() -> server.registrations.size() == 1);
        Map<String, String> posted = server.registrations.get(0);
        assertEquals("ana@example.org", posted.get("email"));
        assertEquals("", posted.get("name"));
        assertEquals("ana@example.org", app.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getString("email", ""));
        // With the e-mail now stored, a second launch must open no new dialog, so the latest
        // dialog stays the same object.
        Dialog registration = ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(registration, ShadowDialog.getLatestDialog());
    }

    @Test
    public void emptyOrMalformedAddressReopensTheDialogAndPostsNothing() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // An empty address and a malformed one must both be rejected.
        for (String email : new String[] {"", "ana@"}) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            submitRegistration(email);
            AlertDialog reopened = ShadowAlertDialog.getLatestAlertDialog();
            // Each rejected submission must open a fresh dialog instead of leaving the old one.
            assertNotEquals(before, reopened);
            assertTrue(reopened.isShowing());
            assertEquals("Please Enter a Valid E-mail Address to Continue.", shadowOf(reopened).getMessage().toString());
        }
        // The sleep gives any POST time to reach the server before the test asserts that none
        // arrived.
        Thread.sleep(200);
        assertTrue(server.registrations.isEmpty());
        assertEquals("", app.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getString("email", ""));
    }

    @Test
    public void startDownloadsTheMissingAudioOnceThenOpensTheTimer() throws Exception {
        MainActivity activity = launchRegistered();
        press(activity, R.id.startAudioButton);
        // After Start, the latest dialog is the download progress dialog.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(progress).getMessage().toString();
        assertTrue(message.startsWith("Downloading MP3 file."));
        // The message ends with one of the R.array.randomquotes entries, and any of them passes.
        assertTrue(Arrays.stream(app.getResources().getStringArray(R.array.randomquotes)).anyMatch(message::endsWith));
        timerStarted(activity, "meditation", 10);
        // The saved bytes must equal the server's RootChakraMeditation.mp3, so slug "meditation"
        // maps to that remote file.
        assertArrayEquals(server.file("RootChakraMeditation.mp3"), Files.readAllBytes(audioFile("meditation").toPath()));

        press(activity, R.id.startAudioButton);
        // The second Start finds the file on disk, so no new progress dialog opens.
        assertSame(progress, ShadowDialog.getLatestDialog());
        timerStarted(activity, "meditation", 10);

        // Browsing to frequency, which is still missing, starts a separate download of its own
        // file.
        press(activity, R.id.rightArrow);
        press(activity, R.id.startAudioButton);
        timerStarted(activity, "frequency", 10);
        assertArrayEquals(server.file("RootChakraFrequency.mp3"), Files.readAllBytes(audioFile("frequency").toPath()));
    }

    @Test
    public void failedDownloadClosesTheDialogAndOpensNoTimer() throws Exception {
        MainActivity activity = launchRegistered();
        // With the server stopped, the download's connection fails.
        server.stop();
        press(activity, R.id.startAudioButton);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(audioFile("meditation").exists());
    }

    @Test
    public void cancelStopsTheDownloadDeletesThePartialFileAndOpensNoTimer() throws Exception {
        // A 100 ms pause after each KB keeps the download running long enough to cancel it
        // partway.
        server.pauseMillisPerKilobyte = 100;
        MainActivity activity = launchRegistered();
        press(activity, R.id.startAudioButton);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Progress above zero means a partial file exists before cancel is pressed.
        await(() -> progress.getProgress() > 0);
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The partial file is deleted off the main thread, so its removal is polled.
        await(() -> !audioFile("meditation").exists());
        // The extra wait and idle let any late result of the cancelled task reach the UI, so a
        // timer started late would still be caught.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        assertFalse(audioFile("meditation").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

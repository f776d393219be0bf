package com.selrotor.rootchakra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private File audioFile(String slug) {
        return new File(app.getExternalFilesDir(null), slug + ".mp3");
    }

    private MainActivity launchRegistered() {
        app.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                .putString("name", "").putString("email", "ana@example.org").commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void press(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int picture(MainActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.audioArea)).getDrawable()).getCreatedFromResId();
    }

    private Intent timerStarted(MainActivity activity, String audio, int minutes) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(audio, started.getStringExtra("audio"));
        assertEquals(minutes, started.getIntExtra("time", -1));
        return started;
    }

    @Test
    public void mainScreenShowsQuotePictureAndDurations() {
        MainActivity activity = launchRegistered();
        TextView quote = activity.findViewById(R.id.quoteTextView);
        assertEquals(activity.getString(R.string.maintext), quote.getText().toString());
        assertNotEquals(Typeface.DEFAULT, quote.getTypeface());
        assertEquals(R.drawable.meditation, picture(activity));
        Spinner spinner = activity.findViewById(R.id.spinnerchoose);
        assertEquals(59, spinner.getCount());
        assertEquals("1 Minute", spinner.getItemAtPosition(0));
        assertEquals("59 Minutes", spinner.getItemAtPosition(58));
        assertEquals("10 Minutes", spinner.getSelectedItem());
    }

    @Test
    public void arrowsBrowseWrappingAroundAndCheckTheDownloadAgain() throws Exception {
        audioFile("frequency").createNewFile();
        MainActivity activity = launchRegistered();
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
    public void chosenMinutesReachTheTimer() throws Exception {
        audioFile("meditation").createNewFile();
        MainActivity activity = launchRegistered();
        ((Spinner) activity.findViewById(R.id.spinnerchoose)).setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        press(activity, R.id.startAudioButton);
        timerStarted(activity, "meditation", 5);
    }

    @Test
    public void startWithAudioOnDiskOpensTheTimer() throws Exception {
        audioFile("meditation").createNewFile();
        MainActivity activity = launchRegistered();
        press(activity, R.id.startAudioButton);
        timerStarted(activity, "meditation", 10);
    }

    @Test
    public void startWithoutNetworkWarnsAndDownloadsNothing() {
        MainActivity activity = launchRegistered();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        press(activity, R.id.startAudioButton);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet Connection", shadowOf(alert).getTitle().toString());
        assertFalse(audioFile("meditation").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

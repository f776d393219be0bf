/*
 * Checks TimerActivity under Robolectric, opened with the intent MainActivity sends when Start is
 * pressed while the meditation audio is already on disk. The shadow MediaPlayer is given the
 * file's duration, and a create listener captures the player the activity makes, so tests can
 * inspect playback and looping. The countdown is driven by idling the main looper in whole
 * seconds. The tests cover counting down, pausing and resuming, stopping, and opening the finished
 * screen.
 */
package com.selrotor.rootchakra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TimerActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final String path = app.getExternalFilesDir(null) + "/meditation.mp3";
    private MediaPlayer player;
    private ActivityController<TimerActivity> controller;
    private TimerActivity timer;

    /** Opens the timer with the intent that MainActivity's Start sends for an audio on disk. */
    @Before
    public void openTimerFromMainActivity() throws Exception {
        // Registers the file with the shadow player as 579000 ms long with no preparation delay,
        // so the activity can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(579000, 0));
        // The player belongs to the activity, so this listener captures whichever one it creates.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        new File(path).createNewFile();
        // A stored e-mail skips registration, so Start goes straight to the timer.
        app.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putString("email", "ana@example.org").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.startAudioButton).performClick();
        // The file already exists, so Start sends the timer intent without a download and without
        // idling first.
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(TimerActivity.class, intent).setup();
        timer = controller.get();
    }

    private void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String countdown() {
        return ((TextView) timer.findViewById(R.id.fullscreen_content)).getText().toString();
    }

    private int pauseButtonPicture() {
        return shadowOf(((ImageButton) timer.findViewById(R.id.buttonpause)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void countsDownWhilePlayingTheAudioLoopingUnderAWakeLock() {
        // The default 10 minutes shows as 09:59 right after setup, and each idled second takes one
        // more second off.
        assertEquals("09:59", countdown());
        advance(3);
        assertEquals("09:56", countdown());
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void pauseStopsAudioAndCountdownAndResumeGoesOnFromTheTimeLeft() {
        advance(3);
        timer.findViewById(R.id.buttonpause).performClick();
        String paused = countdown();
        advance(5);
        assertEquals(paused, countdown());
        assertFalse(player.isPlaying());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(R.drawable.resumebutton, pauseButtonPicture());

        timer.findViewById(R.id.buttonpause).performClick();
        advance(2);
        // Comparing strings works because both are zero-padded mm:ss. From about 09:56, 2 s of
        // running must land below the paused value yet above 09:49, so the 5 paused seconds were
        // not counted.
        assertTrue(countdown().compareTo(paused) < 0 && countdown().compareTo("09:49") > 0);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.pausebutton, pauseButtonPicture());

        // Leaving the screen pauses playback as well.
        controller.pause();
        assertFalse(player.isPlaying());
    }

    @Test
    public void stopEndsTheAudioAndClosesTheScreen() {
        timer.findViewById(R.id.buttonstop).performClick();
        assertEquals(State.END, shadowOf(player).getState());
        assertTrue(timer.isFinishing());
    }

    @Test
    public void finishedCountdownOpensFinishedTimerAndClosesTheScreen() {
        // One second past the ten-minute default lets the countdown reach zero.
        advance(10 * 60 + 1);
        Intent finished = shadowOf(timer).getNextStartedActivity();
        assertEquals(FinishedTimer.class.getName(), finished.getComponent().getClassName());
        assertTrue(timer.isFinishing());
        FinishedTimer screen = Robolectric.buildActivity(FinishedTimer.class, finished).setup().get();
        // The finished layout's root view is a TextView showing R.string.finished.
        assertTrue(shadowOf(screen).getContentView() instanceof TextView);
        assertEquals(screen.getString(R.string.finished), ((TextView) shadowOf(screen).getContentView()).getText().toString());
    }
}

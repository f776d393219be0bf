/*
 * Checks MediaHandler against a shadow MediaPlayer that knows meditation.mp3, with the audio
 * loaded fresh before each test. Fades run off the main thread and are polled with
 * MainActivityTest.await, while pause and resume are checked by idling the main looper. The tests
 * cover fade-in and fade-out volumes, release on stop, reloading during a fade-out, stopping mid
 * fade-in, keeping the position across a pause, and the completion callback.
 */
package handler;

import static com.selrotor.rootchakra.MainActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaHandlerTest {

    private MediaPlayer player;
    private MediaHandler handler;

    @Before
    public void loadTheAudio() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context.getExternalFilesDir(null) + "/meditation.mp3"),
                new ShadowMediaPlayer.MediaInfo(579000, 0));
        // Each load creates a new player, and this field holds the most recently created one.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        handler = new MediaHandler(context);
        handler.load("meditation");
    }

    @Test
    public void playFadesInAndStopFadesOutThenReleases() throws Exception {
        handler.play(200);
        // A fade-in starts from silence, volume 0.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        await(() -> shadowOf(player).getLeftVolume() == 1f);
        handler.stop(200);
        // Stop fades down from full volume, and the player reaches END once released at volume 0.
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        await(() -> shadowOf(player).getState() == State.END);
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
    }

    @Test
    public void loadingDuringAFadeOutReleasesOnlyTheFadedPlayer() throws Exception {
        // The fading player is kept here before load replaces the field with a new one.
        MediaPlayer faded = player;
        handler.stop(200);
        handler.load("meditation");
        MediaPlayer loaded = player;
        await(() -> shadowOf(faded).getState() == State.END);
        // Releasing the faded player must leave the newly loaded one playing.
        assertTrue(loaded.isPlaying());
    }

    @Test
    public void stopDuringAFadeInEndsTheFadeIn() throws Exception {
        handler.play(2000);
        // Waits until the 2 s fade-in has started raising the volume.
        await(() -> shadowOf(player).getLeftVolume() > 0f);
        handler.stop(0);
        float volume = shadowOf(player).getLeftVolume();
        Thread.sleep(200);
        // An unchanged volume 200 ms later shows that the fade-in stopped stepping.
        assertEquals(volume, shadowOf(player).getLeftVolume(), 0f);
    }

    @Test
    public void pauseAndResumeKeepThePositionAndStopAtOnceReleases() {
        // Loading starts playback, so 3 s on the looper move the position to at least 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        handler.pause();
        int position = player.getCurrentPosition();
        assertTrue(position >= 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        handler.resume();
        assertTrue(player.isPlaying());
        // The 2 paused seconds must not move the position.
        assertEquals(position, player.getCurrentPosition());
        // A zero-length fade stops and releases at once.
        handler.stop(0);
        assertEquals(State.END, shadowOf(player).getState());
    }

    @Test
    public void completionTellsTheStopTrackListener() {
        boolean[] told = {false};
        handler.setOnStopTrackEventListener(() -> told[0] = true);
        // Simulates the track reaching its end.
        shadowOf(player).invokeCompletionListener();
        assertTrue(told[0]);
    }
}

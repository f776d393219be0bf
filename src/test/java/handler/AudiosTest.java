/*
 * Checks handler.Audios with only frequency.mp3 on disk. The list starts at meditation and
 * alternates between meditation and frequency in both directions, and it reports each audio's
 * length in milliseconds and whether its file exists.
 */
package handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudiosTest {

    @Test
    public void audiosInOrderWrapAroundWithLengthsAndDownloadCheck() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Creating only frequency.mp3 makes isDownloaded differ between the two audios.
        new File(context.getExternalFilesDir(null), "frequency.mp3").createNewFile();
        Audios audios = new Audios(context);
        assertEquals("meditation", audios.getCurrentAudio().getAudioSlug());
        assertEquals(579000, audios.getCurrentAudio().getAudioLength());
        assertFalse(audios.isDownloaded());
        assertEquals("frequency", audios.nextAudio().getAudioSlug());
        assertEquals(600000, audios.getCurrentAudio().getAudioLength());
        assertTrue(audios.isDownloaded());
        assertEquals("meditation", audios.nextAudio().getAudioSlug());
        assertFalse(audios.isDownloaded());
        // previousAudio from meditation wraps to frequency and then back, so the two audios cycle
        // in either direction.
        assertEquals("frequency", audios.previousAudio().getAudioSlug());
        assertEquals("meditation", audios.previousAudio().getAudioSlug());
    }
}

/*
 * Plays one looping local .mp3 through a MediaPlayer and fades its volume in or out on daemon
 * Timer threads. load opens and starts a file named by a slug from the app's external files
 * directory, and play sets the start volume and can ramp it up. pause and resume save and restore
 * the position, and stop either releases the player at once or fades it down first and then
 * releases it. The fade-in tick, stop and updateVolume share the object's monitor, and fadeInTimer
 * tells a running fade-in tick whether it is still current.
 */
package handler;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class MediaHandler {

    private static final int INT_VOLUME_MAX = 100;
    private static final int INT_VOLUME_MIN = 0;
    private static final float FLOAT_VOLUME_MAX = 1;
    private static final float FLOAT_VOLUME_MIN = 0;
    private MediaPlayer mediaPlayer;
    private Context context;
    private int iVolume;
    private OnStopTrackEventListener mOnStopTrackEventListener;
    /**
     * Playback position in ms saved by pause and used by resume; zero until the first pause.
     */
    private int position = 0;
    /**
     * Timer of the one fade-in still allowed to change the volume; stop clears it and each play
     * with a positive duration replaces it.
     */
    private Timer fadeInTimer;
    boolean loaded = false;

    public interface OnStopTrackEventListener {
        public void onStopTrack();
    }

    public MediaHandler(Context context) {
        this.context = context;
    }

    public void setOnStopTrackEventListener(OnStopTrackEventListener mOnStopTrackEventListener) {
        this.mOnStopTrackEventListener = mOnStopTrackEventListener;
    }

    public void load(String currentAudio) {
        try {
            mediaPlayer = new MediaPlayer();
            // The slug comes without an extension, so .mp3 is appended here.
            mediaPlayer.setDataSource(context.getExternalFilesDir(null) + "/" + currentAudio + ".mp3");
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setLooping(true);
        } catch (Exception e) {
            Log.i("info", e.toString());
        }
        afterLoad();
    }

    private void afterLoad() {
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mOnStopTrackEventListener != null) {
                    mOnStopTrackEventListener.onStopTrack();
                }
            }
        });
    }

    public void play(int iDuration) {
        // A positive duration starts silent and fades in, while zero or a negative value goes
        // straight to full volume.
        iVolume = (iDuration > 0 ? INT_VOLUME_MIN : INT_VOLUME_MAX);
        updateVolume(mediaPlayer, 0);

        if (iDuration > 0) {
            // Set timer
            final Timer timer = new Timer(true);
            fadeInTimer = timer;

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    synchronized (MediaHandler.this) {
                        // stop ends the fade-in, so the tick after it leaves the player alone.
                        if (fadeInTimer != timer) {
                            timer.cancel();
                            return;
                        }
                        updateVolume(mediaPlayer, 1);

                        if (iVolume == INT_VOLUME_MAX) {
                            timer.cancel();
                            timer.purge();
                        }
                    }
                }
            };

            // Calculate delay, cannot be zero, set to one if so
            int iDelay = iDuration / INT_VOLUME_MAX;
            if (iDelay == 0) {
                iDelay = 1;
            }

            // Start timer
            timer.schedule(timerTask, iDelay, iDelay);
        }
    }

    public void resume() {
        try {
            // If the seek or start throws IllegalStateException, start is tried once more without
            // the seek.
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
        } catch (IllegalStateException e) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        try {
            mediaPlayer.pause();
            position = mediaPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends a fade-in. Zero stops at once and releases the player. A positive value fades out
     * over iDuration ms.
     */
    public synchronized void stop(int iDuration) {
        fadeInTimer = null;
        // A negative duration only sets the volume to silent, with no timer and no release.
        if (iDuration == 0) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer.release();
        } else {
            final MediaPlayer player = mediaPlayer;
            iVolume = (iDuration > 0 ? INT_VOLUME_MAX : INT_VOLUME_MIN);
            updateVolume(player, 0);

            if (iDuration > 0) {
                // Fade out
                // Set timer
                final Timer timer = new Timer(true);

                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {

                        // Lowers the volume one step per tick: at 5000 ms the delay is 50 ms, so
                        // the player reaches zero and is released after 100 ticks.
                        updateVolume(player, -1);

                        // Runs on the timer thread. The player that was stopped is released once
                        // the volume reaches zero, even if load has set up another one since.
                        if (iVolume == INT_VOLUME_MIN) {
                            if (player.isPlaying()) {
                                player.pause();
                            }
                            player.release();
                            timer.cancel();
                            timer.purge();
                        }
                    }
                };

                // Calculate delay, cannot be zero, set to one if so
                int iDelay = iDuration / INT_VOLUME_MAX;
                if (iDelay == 0) {
                    iDelay = 1;
                }

                // Start timer
                timer.schedule(timerTask, iDelay, iDelay);
            }
        }
    }

    private synchronized void updateVolume(MediaPlayer player, int change) {
        // Increment volume by change
        iVolume = iVolume + change;

        // Ensure iVolume within boundaries
        if (iVolume < INT_VOLUME_MIN) {
            iVolume = INT_VOLUME_MIN;
        } else if (iVolume > INT_VOLUME_MAX) {
            iVolume = INT_VOLUME_MAX;
        }

        // Convert to float value
        float fVolume = 1 - ((float) Math.log(INT_VOLUME_MAX - iVolume) / (float) Math.log(INT_VOLUME_MAX));

        // Ensure fVolume within boundaries
        if (fVolume < FLOAT_VOLUME_MIN) {
            fVolume = FLOAT_VOLUME_MIN;
        } else if (fVolume > FLOAT_VOLUME_MAX) {
            fVolume = FLOAT_VOLUME_MAX;
        }

        player.setVolume(fVolume, fVolume);
    }
}

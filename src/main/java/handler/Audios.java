/*
 * Keeps a fixed playlist of Audio entries with a cursor that wraps around at both ends. After each
 * move it checks whether the current entry's .mp3 file is in the app's external files directory.
 * The constructor builds the list, records its size and sets the downloaded flag for the first
 * entry. nextAudio and previousAudio move the cursor and refresh that flag, which isDownloaded
 * reports.
 */
package handler;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import objects.Audio;

public class Audios {

    private Context context;
    private int currentAudio = 0;
    private int totalAudios;
    private ArrayList<Audio> audios = new ArrayList<>();
    private boolean downloaded;

    public Audios(Context context) {
        this.context = context;
        // The list must exist before totalAudios is read and before the check that looks up the
        // entry at index 0.
        this.audios = prepareAudios();
        this.totalAudios = audios.size();
        audioExists(getCurrentAudio().getAudioSlugWithMp3());
    }

    /**
     * Sets downloaded from whether the file exists in the app's external files directory. The file name
     * passed in must already include the .mp3 extension.
     */
    public void audioExists(String audioFileName) {
        String audioPath = context.getExternalFilesDir(null)+"/"+audioFileName;
        File file = new File(audioPath);
        if (file.exists()) {
            downloaded = true;
        } else {
            downloaded = false;
        }
    }

    public Audio nextAudio() {
        // Wraps from the last entry to the first: with the two entries below, index 1 moves to 0.
        if (currentAudio == totalAudios - 1) {
            currentAudio = 0;
        } else {
            currentAudio += 1;
        }
        audioExists(getCurrentAudio().getAudioSlugWithMp3());
        return audios.get(currentAudio);
    }

    public Audio previousAudio() {
        // Wraps from the first entry to the last: with two entries, index 0 moves to 1.
        if (currentAudio == 0) {
            currentAudio = totalAudios - 1;
        } else {
            currentAudio -= 1;
        }
        audioExists(getCurrentAudio().getAudioSlugWithMp3());
        return audios.get(currentAudio);
    }

    public ArrayList<Audio> prepareAudios() {
        //prepare audios
        ArrayList<Audio> tempAudio = new ArrayList<>();
        tempAudio.add(new Audio("https://audio.example/rootchakra/RootChakraMeditation.mp3", "meditation", 9, 39));
        tempAudio.add(new Audio("https://audio.example/rootchakra/RootChakraFrequency.mp3", "frequency", 10, 0));
        return tempAudio;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public Audio getCurrentAudio() {
        return audios.get(currentAudio);
    }
}

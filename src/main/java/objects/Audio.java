package objects;

public class Audio {

    private String filename;
    private String audioSlug;
    private int audioLength;

    /**
     * audioLength is stored as given, while the other constructor stores milliseconds.
     */
    public Audio(String filename, String audioSlug, int audioLength) {
        this.filename = filename;
        this.audioSlug = audioSlug;
        this.audioLength = audioLength;
    }

    public Audio(String filename, String audioSlug, int minutes, int seconds) {
        this.filename = filename;
        this.audioSlug = audioSlug;
        // Milliseconds: 9 minutes 39 seconds gives 9*60000 + 39000 = 579000.
        this.audioLength = minutes * 60 * 1000 + seconds * 1000;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getAudioSlug() {
        return audioSlug;
    }

    /**
     * This is the file name that Audios checks for on disk.
     */
    public String getAudioSlugWithMp3() {
        return audioSlug + ".mp3";
    }

    public void setAudioSlug(String audioSlug) {
        this.audioSlug = audioSlug;
    }

    public int getAudioLength() {
        return audioLength;
    }

    public void setAudioLength(int audioLength) {
        this.audioLength = audioLength;
    }

}

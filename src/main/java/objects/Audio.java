/*
 * Holds one playlist entry: a source URL, a slug that also serves as the local file name, and a
 * length in milliseconds.
 */
package objects;

public class Audio {

    private String url;
    private String audioSlug;
    private int audioLength;

    /**
     * The length is stored as given, with no conversion, unlike the minutes-and-seconds
     * constructor.
     */
    public Audio(String url, String audioSlug, int audioLength) {
        this.url = url;
        this.audioSlug = audioSlug;
        this.audioLength = audioLength;
    }

    public Audio(String url, String audioSlug, int minutes, int seconds) {
        this.url = url;
        this.audioSlug = audioSlug;
        // Converts to milliseconds: 9 minutes 39 seconds gives 540000 + 39000 = 579000.
        this.audioLength = minutes * 60 * 1000 + seconds * 1000;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAudioSlug() {
        return audioSlug;
    }

    public String getAudioSlugWithMp3() {
        // Audios checks for this name on disk, while MediaHandler.load takes the bare slug and
        // adds .mp3 itself.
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

/** Sound set-up: the number of sound ids and the master volume of MapRenderer's channels. */
final class SoundManager {
    static void init(int soundCount) {
        MapRenderer.sounds = new byte[soundCount][];
    }

    static void setVolume(int volume) {
        MapRenderer.masterVolume = volume;
    }
}

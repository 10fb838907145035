/**
 * Holds mutable static tuning values, with stateOffset fixed 120 past Settings.stateBase at class
 * load.
 */
public final class GameConfig implements Settings {
    public static int bufferSize = 5120;
    public static int stateOffset = Settings.stateBase + 120;
}

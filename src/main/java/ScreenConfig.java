/**
 * Holds mutable static screen width, height and cell size, defaulting to 320, 240 and 15.
 */
final class ScreenConfig {
    public static int screenWidth = 320;
    public static int screenHeight = 240;
    public static int cellSize = 15;
}

public class GameState {

    /**
     * The cursor: its screen position and the index of the cell under it. Static, so every
     * class reads and writes the same values.
     */
    public static int cursorX = 0;
    public static int cursorY = 0;
    public static int cellIndex = 0;
    
}

public class GameState {

    /**
     * Shared static counters, so every class reads and writes the same values.
     */
    public static int counterC = 0;
    public static int counterB = 0;
    public static int counterA = 0;
    
}

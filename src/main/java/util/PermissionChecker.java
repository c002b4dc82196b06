package util;

public final class PermissionChecker {
    /**
     * Maps a 1-based permission step or tooltip position to its 0-based ordinal: step 2 gives
     * request code 1, position 5 (below the anchor) gives case 4.
     */
    public static int ordinal(int value) {
        return value - 1;
    }
}

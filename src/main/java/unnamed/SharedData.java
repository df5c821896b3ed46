package unnamed;

/** The script variables shared by every script instance. */
public final class SharedData {
    public static int[] table = new int[64];
}

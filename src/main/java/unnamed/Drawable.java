package unnamed;

/** The platform host: the display size and the game's resource bytes. */
public interface Drawable {
    int getSizeForMode(int mode);

    byte[] getResourceBytes(int id);
}

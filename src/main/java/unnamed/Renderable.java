package unnamed;

/** The script host: Screen hands each game opcode to it. */
public interface Renderable {
    void executeOpcode(int opcode, Screen screen);
}

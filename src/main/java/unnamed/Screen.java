package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The script interpreter. A bank is u16 entry count, per entry {s16 entry id, u16 code offset in
 * the bank}, then the code. An instruction is a u8 opcode and its operands; the host's opcodes
 * read theirs through readArg, readByteArg and readCondition. An argument is a u8 source (0 the
 * value itself, 1 the call argument of that index, 2 the shared variable of that index) and an
 * s16 value. The interpreter's own opcodes are END, WAIT (ticks), JUMP (offset), JUMP_IF_NOT
 * (condition, offset) and SET (variable, value).
 */
public final class Screen {
    static final int END = 0;
    static final int WAIT = 7;
    static final int JUMP = 14;
    static final int JUMP_IF_NOT = 20;
    static final int SET = 22;

    Renderable host;
    private int[] variables;
    private Hashtable entries = new Hashtable();
    private Vector running = new Vector();
    private Vector queued = new Vector();
    private Script current;

    /** One running script: its code, position, arguments and the ticks it still waits. */
    private static final class Script {
        byte[] code;
        int pc;
        int[] args;
        int wait;
    }

    public void init(int[] table) {
        variables = table;
    }

    /** Adds a bank's entries; an entry loaded again replaces the old one. */
    public void load(byte[] bank) {
        int count = bank[0] & 255 | (bank[1] & 255) << 8;
        for (int i = 0; i < count; i++) {
            int at = 2 + i * 4;
            short id = (short) (bank[at] & 255 | bank[at + 1] << 8);
            int offset = bank[at + 2] & 255 | (bank[at + 3] & 255) << 8;
            entries.put(new Integer(id), new Object[]{bank, new Integer(offset)});
        }
    }

    public void loadResource(int id) {
        load(ResourceStream.loadBytes(id));
    }

    private Script start(int entry, int[] args, int n) {
        Object[] found = (Object[]) entries.get(new Integer(entry));
        if (found == null) {
            return null;
        }
        Script script = new Script();
        script.code = (byte[]) found[0];
        script.pc = ((Integer) found[1]).intValue();
        script.args = new int[n];
        if (n > 0) {
            System.arraycopy(args, 0, script.args, 0, n);
        }
        return script;
    }

    /** Starts script entry with n arguments; run() runs it. */
    public void call(int entry, int[] args, int n) {
        Script script = start(entry, args, n);
        if (script != null) {
            running.addElement(script);
        }
    }

    /** Queues script entry; the next refresh() starts it. */
    public void addEntry(int entry, int[] args, int n) {
        Script script = start(entry, args, n);
        if (script != null) {
            queued.addElement(script);
        }
    }

    /** Runs every script until it ends or waits. */
    public void run() {
        for (int i = 0; i < running.size(); i++) {
            current = (Script) running.elementAt(i);
            if (current.wait > 0) {
                current.wait--;
                continue;
            }
            if (!step()) {
                running.removeElement(current);
                i--;
            }
        }
        current = null;
    }

    /** One tick: starts the queued scripts and resumes the waiting ones. */
    public void refresh() {
        for (int i = 0; i < queued.size(); i++) {
            running.addElement(queued.elementAt(i));
        }
        queued.removeAllElements();
        run();
    }

    /** Runs the current script until it waits (true) or ends (false). */
    private boolean step() {
        while (running.contains(current)) {
            int opcode = current.code[current.pc++] & 255;
            switch (opcode) {
                case END:
                    return false;
                case WAIT:
                    current.wait = readArg() - 1;
                    return true;
                case JUMP:
                    current.pc = readArg();
                    break;
                case JUMP_IF_NOT: {
                    int condition = readCondition();
                    int target = readArg();
                    if (condition <= 0) {
                        current.pc = target;
                    }
                    break;
                }
                case SET: {
                    int variable = readArg();
                    variables[variable] = readArg();
                    break;
                }
                default:
                    host.executeOpcode(opcode, this);
            }
        }
        return false;
    }

    public int readArg() {
        int source = readByteArg();
        int value = (short) (readByteArg() | readByteArg() << 8);
        if (source == 1) {
            return current.args[value];
        }
        return source == 2 ? variables[value] : value;
    }

    public int readByteArg() {
        return current.code[current.pc++] & 255;
    }

    public int readCondition() {
        return readArg();
    }

    public void stop() {
        running.removeAllElements();
    }

    public void stopAll() {
        running.removeAllElements();
        queued.removeAllElements();
    }

    public void clear() {
        queued.removeAllElements();
    }

    public void reset() {
        stopAll();
        for (int i = 0; i < variables.length; i++) {
            variables[i] = 0;
        }
    }

    public void release() {
        stopAll();
        entries.clear();
    }
}

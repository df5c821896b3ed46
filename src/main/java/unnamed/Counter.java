package unnamed;

public final class Counter {
    int type;
    int dataB;
    int flags;
    int posX;
    int posY;
    int delay;
    int state;
    private int animTimer;
    byte[] byteStats;
    short[] shortStats;
    int[] intData;
    private int[] history;
    private short cachedFrame = -1;
    private short cachedSpriteId = -1;
    private int counter = 0;
    Counter target;
    private boolean active;
    private short angle;
    short speed;
    int animIndex;
    int spriteId;
    int animFrame;
    private int count;
    private static int[] startValues = new int[]{20, 1, 19, 23};
    private static int[] DIRECTION_DELTAS = new int[]{-1, 0, -1, -1};
    private static int[] colorLookupAlt = new int[]{-1, -1, -1};
    // bit flags
    private static int[] dirMasks = new int[]{0x201, 0x2008, 0x8002, 0x804};
    public static final int[] ANIM_STEPS = new int[]{0, 1, 0, -1, 0};
    public static final int[] SPRITE_STEPS = new int[]{-1, 0, 1, 0, 0};
    private static int[][] animTable = new int[][]{
            {6, 100, 30, 6, 8, 20, 0},
            {6, 100, 27, 5, 15, 25, 0},
            {9, 30, 22, 5, 7, 10, 19}
    };
    private static byte[][][] animFrames = new byte[][][]{
            {{1}, {1, 1}, {0}, {2}, {1, 1}, {1, 1, 1}, {1, 2}, {2}, {2}, {0}},
            {{0, 0}, {1, 1, 1}, {0}, {2}, {0, 0, 0}, {1, 1}, {1}, {2}, {2}, {0}},
            {{1, 1}, {1, 1}, {0, 0}, {1, 1}, {0, 0}, {0, 1}, {1, 1}, {3}, {3}, {0}}
    };
    private static byte[] animData = new byte[]{-10, 31, 0, -31};
    private static byte[] extraBytes = new byte[]{-62, -37, -13, -37};
    private static int[] indexTable = new int[]{1, 2, 7, 4, 5};
    private static byte[] durationTable = new byte[]{10, 15, 25, 30, 40, 30};
    private static byte[] lengthTable = new byte[]{6, 11, 11, 6, 6};
    private static byte[] flagBytes = new byte[]{25, 32, 42, 25, 25};
    private static byte[] detectRadius = new byte[]{39, 56, 56, 39, 39};
    private static byte[][] frameData = new byte[][]{{-3, 24, -2, -24}, {3, 21, -1, -21}};
    private static byte[][] offsetY = new byte[][]{{-30, -16, -5, -15}, {-36, -17, 3, -26}};
    private static byte[][] animTable2 = new byte[][]{{8, 0, 8, 8, 8, 1, 8, 8, 8, 2, 8, 8, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 8, 3, 8, 8}};
    private static byte[] heightTable = new byte[]{0, 1, 2, 3, 4, 5, 5, 5, 5, 6, 7, 8};

    /**
     * Each type code gets its own sizes for byteStats, shortStats and intData, so an index valid
     * for one type can throw for another. Integer.MIN_VALUE returns before anything is set: the
     * arrays stay null and type, state, animIndex and delay stay 0.
     */
    Counter(int typeCode) {
        this.intData = null;
        this.shortStats = null;
        this.byteStats = null;
        if (typeCode == Integer.MIN_VALUE) {
            return;
        }
        this.type = typeCode;
        // Every other code starts with state and animIndex at Integer.MIN_VALUE and delay at 1;
        // the cases below override these only where they differ.
        this.state = Integer.MIN_VALUE;
        this.animIndex = Integer.MIN_VALUE;
        this.delay = 1;
        switch (typeCode) {
            // Codes without a case keep all three arrays null.
            default:
                return;
            case 0:
                this.byteStats = new byte[6];
                this.intData = new int[14];
                this.animIndex = 1;
                this.byteStats[2] = 125;
                this.intData[8] = 42;
                // This copies the value GameLogic.currentLevel2 has at construction; later changes
                // to it do not reach this entry.
                this.intData[10] = GameLogic.currentLevel2;
                // 65536 is bit 16. The other cases set bit 17 (131072), bit 13 (8192), bit 14
                // (16384) or bit 19 (524288), and OR keeps any bits already set.
                this.flags |= 65536;
                this.intData[9] = -1;
                return;
            case 2:
                this.byteStats = new byte[6];
                this.shortStats = new short[3];
                this.intData = new int[1];
                return;
            case 7:
                this.shortStats = new short[7];
                this.delay = 0;
                this.animTimer = 0;
                return;
            case 9:
                this.byteStats = new byte[11];
                this.shortStats = new short[21];
                this.shortStats[4] = 0;
                this.shortStats[18] = -1;
                this.shortStats[12] = -1;
                this.shortStats[13] = -1;
                this.shortStats[7] = -1;
                this.shortStats[8] = -1;
                this.shortStats[14] = -1;
                this.shortStats[17] = -1;
                this.flags |= 131072;
                return;
            case 10:
                this.byteStats = new byte[1];
                this.shortStats = new short[3];
                // This is an empty array rather than null, so a null check passes but any index
                // throws. shortStats for type 33 is the same.
                this.intData = new int[0];
                this.animTimer = 0;
                this.shortStats[1] = -1;
                this.shortStats[2] = -1;
                this.delay = 0;
                return;
            case 11:
                this.intData = new int[12];
                return;
            case 12:
                this.flags |= 8192;
                this.byteStats = new byte[24];
                this.shortStats = new short[9];
                this.intData = new int[1];
                this.byteStats[12] = 0;
                this.byteStats[0] = -1;
                this.byteStats[1] = -1;
                this.byteStats[5] = -1;
                this.byteStats[6] = -1;
                this.shortStats[6] = -1;
                return;
            case 13:
                this.shortStats = new short[7];
                this.delay = 2;
                return;
            case 19:
                this.byteStats = new byte[4];
                this.shortStats = new short[1];
                this.intData = new int[1];
                return;
            case 31:
                this.flags |= 16384;
                this.byteStats = new byte[5];
                this.shortStats = new short[2];
                this.animTimer = 0;
                // These replace the Integer.MIN_VALUE defaults set before the switch.
                this.state = 2;
                this.animIndex = 27;
                this.shortStats[0] = -1;
                this.shortStats[1] = -1;
                this.byteStats[4] = 0;
                this.byteStats[0] = 0;
                this.byteStats[1] = 120;
                // Java's % keeps the sign of the left operand, so the remainder is -9..9 for any
                // int. byteStats[2] therefore lands in 21..39 and byteStats[3] in 1..19, and both
                // always fit in a byte.
                this.byteStats[2] = (byte) (30 + (GameLogic.random.nextInt() % 10));
                this.byteStats[3] = (byte) (10 + (GameLogic.random.nextInt() % 10));
                this.delay = 1;
                this.target = null;
                return;
            case 32:
                init();
                return;
            case 33:
                this.byteStats = new byte[4];
                this.shortStats = new short[0];
                this.intData = new int[17];
                this.flags |= 16384;
                return;
            case 40:
                this.flags |= 524288;
                this.byteStats = new byte[8];
                this.byteStats[5] = -1;
                this.byteStats[6] = -1;
                this.byteStats[7] = -1;
                this.shortStats = new short[2];
                this.shortStats[0] = -1;
                this.shortStats[1] = -1;
                return;
            case 53:
                this.byteStats = new byte[1];
                this.delay = 0;
                return;
            case 201:
                this.byteStats = new byte[3];
                this.delay = 0;
                // Types 201, 202 and 204 start with both coordinates at Integer.MIN_VALUE instead
                // of 0.
                this.posX = Integer.MIN_VALUE;
                this.posY = Integer.MIN_VALUE;
                return;
            case 202:
                this.shortStats = new short[2];
                this.animIndex = 7;
                this.delay = 2;
                this.posX = Integer.MIN_VALUE;
                this.posY = Integer.MIN_VALUE;
                return;
            case 204:
                this.animIndex = 12;
                this.delay = 0;
                this.posX = Integer.MIN_VALUE;
                this.posY = Integer.MIN_VALUE;
                return;
        }
    }

}

/*
 * Plays one new game of chapter 1 through the Phone driver and checks the results in GameLogic's
 * static fields: item counts in buffer8, entities in sprites2, and the offered target in
 * enemySprite. newGame runs once. The tests then run in name order on that same game, so later
 * ones depend on earlier ones: b expects the ally to have been talked to in a, and e expects the
 * item-3 pickup at x 72 to still be there. A typical step moves the player with place, waits with
 * waitTarget until the bottom bar offers the action, presses a key and asserts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Covers context actions on targets (break, pull, talk, heal, revive), the inventory (objective
 * page, item page, item use) and pickups, in chapter 1's first area (a new game): player at
 * (60,120), ally (96,72), crate (168,120), item-3 pickups at (72,192) and (168,192).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest {

    @BeforeClass
    public static void newGame() throws Exception {
        // From the main menu, FIRE opens Play, and DOWN then FIRE picks New Game; state 10 comes
        // first, then state 13 once the intro is skipped.
        Phone.toMainMenu();
        Phone.press(Phone.FIRE); // Play
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // New Game
        Phone.waitState(10, 5000);
        Phone.press(Phone.RIGHT_SOFT); // past the intro
        Phone.waitState(13, 15000);
        // the first-visit hint comes after 15 ticks
        for (int quiet = 0; quiet < 10; ) {
            Phone.idle(150);
            quiet = Phone.stat("brickCount") == 2 ? quiet + 1 : 0;
            if ((Phone.stat("brickCount") & 1) != 0) {
                Phone.press(Phone.RIGHT_SOFT);
            }
        }
    }

    @Test
    public void a_barNamesTheActionAndFireBreaksPullsAndTalks() throws Exception {
        // break: the crate drops a potion toward the player, which lies there for its lifetime
        Counter crate = sprite(2);
        place(125, 120, 1);
        // The action text ids are 171 plus an offset: 9 for break here, 8 for pull, 10 for talk,
        // 11 for heal and 12 for revive below.
        waitTarget(2, 196, 171 + 9);
        // Recorded so the final assertion can show that the dropped potion was never picked up.
        byte potions = items()[0];
        Phone.press(Phone.FIRE);
        waitFor("the crate breaks", () -> crate.state != 0);
        // find compares byteStats[0] for type 19, so this is the pickup of item 0 dropped by the
        // crate; it fails if there is none.
        Counter drop = sprite(19, 0);
        assertTrue("a potion pickup between crate and player", drop.posX > 125 && drop.posX < 168);

        // pull: the pickup flies in, the label reads "Pull <name> + 1"
        place(150, 160, 2);
        waitTarget(19, 198 + 3, 171 + 8);
        Phone.press(Phone.FIRE);
        Counter label = null;
        // Polls every 10 ms for up to 2 s for a type-13 label with text 179, because the label
        // appears only briefly.
        for (long end = System.currentTimeMillis() + 2000; label == null && System.currentTimeMillis() < end; ) {
            label = find(13, 179);
            Thread.sleep(10);
        }
        assertTrue("a pull label", label != null);
        assertEquals("Pull Sweets", text(label.shortStats[2]) + text(label.shortStats[3])); // 179 + 201
        // Expects exactly 1 because a new game starts with no item 3.
        waitFor("pulled in", () -> items()[3] == 1);

        // talk: the ally's script opens a dialog, once
        Counter ally = sprite(9);
        // Places the player 32 pixels below the ally.
        place(ally.posX, ally.posY + 32, 0);
        waitTarget(9, 100, 171 + 10);
        Phone.press(Phone.FIRE);
        waitFor("a dialog", () -> (Phone.stat("brickCount") & 1) != 0);
        // Bit 0 of brickCount marks an open dialog; RIGHT_SOFT is pressed until every page has
        // been closed.
        while ((Phone.stat("brickCount") & 1) != 0) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        Phone.waitState(13, 3000);
        // Test b depends on this mark: a talked-to ally offers nothing while unhurt.
        assertEquals("talked", -1, ally.shortStats[15]);

        // find returns the last type-19 entity, so the wait ends once the drop is no longer last,
        // either removed or replaced. It fails after 6 s.
        waitFor("the dropped potion vanishes", () -> find(19, -1) != drop);
        assertEquals("not collected", potions, items()[0]);
    }

    @Test
    public void b_healAndReviveAreOfferedOnlyWhenNeededAndPossible() throws Exception {
        Counter ally = sprite(9);
        place(ally.posX, ally.posY + 32, 0);
        // Gives the game 700 ms to pick a target; a null enemySprite means no action is offered.
        Phone.idle(700);
        assertNull("talked already, unhurt: nothing to do", GameLogic.enemySprite);

        ally.shortStats[6] = 30; // below half of 100
        setItem(0, 0);
        Phone.idle(700);
        assertNull("no potion, no heal", GameLogic.enemySprite);
        setItem(0, 2);
        waitTarget(9, 100, 171 + 11);
        Phone.press(Phone.FIRE);
        // Healing fills the ally to 100 and uses one potion: 2 becomes 1.
        assertEquals(100, ally.shortStats[6]);
        assertEquals(1, items()[0]);

        setItem(2, 1); // fewer revive potions than allies down would end the game
        // Holds the same GameLogic.class lock as place while the ally's state is changed.
        synchronized (GameLogic.class) {
            ally.setState2(5); // down
        }
        waitTarget(9, 100, 171 + 12);
        Phone.press(Phone.FIRE);
        // A revived ally moves to state 12, and the one revive potion is used: 1 becomes 0.
        assertEquals("standing up", 12, ally.state);
        assertEquals(0, items()[2]);
    }

    @Test
    public void c_inventoryShowsTheObjectiveAndUsesAPotion() throws Exception {
        Counter player = Phone.player();
        // byteStats[2] is the player's health; the assertions below show that 125 is full.
        player.byteStats[2] = 50;
        setItem(0, 2);
        Phone.press(Phone.RIGHT_SOFT);
        // brickCount 8 means the inventory is open, and 2 means play.
        assertEquals("inventory open", 8, Phone.stat("brickCount"));
        Phone.screen();
        short objective = ((short[]) Phone.get("cursorBuffer"))[1]; // set by the chapter's script
        assertEquals("page 0: the objective", text(objective), Phone.get("cacheA").toString());
        Phone.press(Phone.RIGHT);
        assertEquals("page 1: items", 1, Phone.stat("focusRow"));
        // bossParts lists the item ids on the page in row order; item 0 (the potion) is held, so
        // it comes first.
        assertEquals("potion first", 0, ((int[]) Phone.get("bossParts"))[0]);
        Phone.press(Phone.FIRE);
        // Potion use: 50 rises to the full 125, the count goes from 2 to 1, and the menu closes.
        assertEquals("full health", 125, player.byteStats[2]);
        assertEquals(1, items()[0]);
        assertEquals("back to play", 2, Phone.stat("brickCount"));

        Phone.press(Phone.RIGHT_SOFT);
        // Reopens, goes to the item page and tries the potion at full health; the count stays 1
        // and the menu stays open until LEFT_SOFT.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("refused at full health", 1, items()[0]);
        assertEquals(8, Phone.stat("brickCount"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, Phone.stat("brickCount"));
    }

    @Test
    public void d_itemRulesAndDescriptions() throws Exception {
        Counter player = Phone.player();
        player.byteStats[2] = 100;
        // With no potion, the item page rows are shield (1), revive (2), sweets (3) and letter
        // (5); the DOWN presses below follow that order.
        byte[] held = {0, 1, 1, 3, 0, 1, 0, 0};
        for (int item = 0; item < 8; item++) {
            setItem(item, held[item]);
        }
        Phone.press(Phone.RIGHT_SOFT);
        // The inventory opens on page 0, and LEFT wraps to page 1, the last one.
        Phone.press(Phone.LEFT); // pages wrap both ways
        assertEquals(1, Phone.stat("focusRow"));
        // RIGHT_SOFT on a row opens its description (bossActive 1), and LEFT_SOFT closes only the
        // description.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("shield potion described", 1, Phone.stat("bossActive"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("description closed", 0, Phone.stat("bossActive"));
        assertEquals("inventory open", 8, Phone.stat("brickCount"));
        Phone.press(Phone.FIRE);
        // The shield timer starts near 300; the delta of 20 allows for ticks that pass before the
        // read.
        assertEquals("shield timer", 300, player.intData[11], 20);
        assertEquals(0, items()[1]);
        assertEquals("closed", 2, Phone.stat("brickCount"));

        setItem(1, 1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("no second shield while one runs", 1, items()[1]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("the revive potion is not drunk", 1, items()[2]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // Each sweet adds 10: 100, then 110, then 120, and the menu stays open.
        assertEquals("sweets: +10 twice, menu stays", 120, player.byteStats[2]);
        assertEquals(8, Phone.stat("brickCount"));
        Phone.press(Phone.FIRE);
        // The third sweet would give 130; health is capped at 125, the last sweet is used, and the
        // menu closes.
        assertEquals("capped at 125, menu closes", 125, player.byteStats[2]);
        assertEquals(0, items()[3]);
        assertEquals(2, Phone.stat("brickCount"));

        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // cameraX is the cursor row on the item page; after the sweets are used up the rows are
        // shield, revive and letter, so two DOWN presses reach the letter at row 2.
        assertEquals("the letter", 5, ((int[]) Phone.get("bossParts"))[Phone.stat("cameraX")]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        assertEquals("no description, not usable", 0, Phone.stat("bossActive"));
        assertEquals(1, items()[5]);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, Phone.stat("brickCount"));

        // the last entry used up: the cursor goes back to the top of the shorter list
        setItem(5, 0);
        setItem(3, 1);
        player.byteStats[2] = 100;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("sweets used up, menu stays", 8, Phone.stat("brickCount"));
        assertEquals(0, items()[3]);
        assertEquals(0, Phone.stat("cameraX"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, Phone.stat("brickCount"));
    }

    @Test
    public void e_walkingOverAPickupTakesItWithARisingLabel() throws Exception {
        Counter pickup = find(19, 3);
        // find returns the last item-3 pickup, which is expected to be the one at x 72 rather than
        // the one at x 168.
        assertEquals(72, pickup.posX);
        byte before = items()[3];
        // Places the player 22 pixels above the pickup at (72,192); holding DOWN walks the player
        // onto it.
        place(72, 170, 2);
        int down = GameMIDlet.GameCanvas.keyBits(Phone.DOWN);
        GameLogic.pressKeys(down); // held, as the canvas does, while the label is looked for
        Counter label = null;
        for (long end = System.currentTimeMillis() + 2000; label == null && System.currentTimeMillis() < end; ) {
            // 201 is the same text id as the sweets name in the pull label.
            label = find(13, 201);
            Thread.sleep(10);
        }
        GameLogic.releaseKeys(down);
        assertTrue("a label", label != null);
        assertEquals(before + 1, items()[3]);
        assertTrue("gone", find(19, 3) == null);
        // For the pickup label, shortStats[2] is the name id, shortStats[5] is 1 when the plus
        // sign is shown, and shortStats[4] is the amount; any other sign value shows "?" so the
        // comparison fails.
        assertEquals("Sweets + 1", text(label.shortStats[2]) + (label.shortStats[5] == 1 ? " + " : "?") + label.shortStats[4]);
        int y = label.posY;
        Phone.idle(200);
        // The label rises for the first 200 ms and is gone 600 ms later.
        assertTrue("rising", label.posY < y);
        Phone.idle(600);
        assertTrue("then gone", find(13, 201) == null);
    }

    // ------------------------------------------------------------------ helpers

    private static void waitFor(String what, BooleanSupplier check) throws Exception {
        // Polls every 20 ms and fails with the given message once 6 s have passed; a condition
        // that is already true returns at once.
        long end = System.currentTimeMillis() + 6000;
        while (!check.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static byte[] items() {
        // Returns the game's own array indexed by item id, not a copy, so writes through setItem
        // change the running game.
        return GameLogic.buffer8;
    }

    private static void setItem(int item, int count) {
        // The count is cast to byte, so values above 127 wrap to negative.
        items()[item] = (byte) count;
    }

    private static String text(int id) {
        return FontRenderer.getText(id, null).toString();
    }

    private static void place(int x, int y, int facing) {
        // Holds the GameLogic.class lock that is also taken when the ally's state is changed, so
        // the move happens as one step.
        synchronized (GameLogic.class) {
            Phone.player().setPosition(x, y, facing);
        }
    }

    /** The last entity of that type (and, for pickups and labels, that item or text; -1 any). */
    private static Counter find(int type, int kind) {
        // Searches from the last slot down, so the most recently added match wins; empty slots are
        // skipped, and null is returned if there is no match.
        Counter[] all = GameLogic.sprites2;
        for (int n = GameLogic.spriteCount - 1; n >= 0; n--) {
            Counter c = all[n];
            if (c != null && c.type == type && (kind == -1 || (type == 19 ? c.byteStats[0] : c.shortStats[2]) == kind)) {
                return c;
            }
        }
        return null;
    }

    private static Counter sprite(int type) {
        return find(type, -1);
    }

    private static Counter sprite(int type, int kind) {
        Counter c = find(type, kind);
        // Unlike sprite(type), fails at once when nothing matches instead of returning null.
        assertTrue("a type " + type, c != null);
        return c;
    }

    /** Waits until the bottom bar names a target of that type and offers the action (text ids). */
    private static void waitTarget(int type, int name, int action) throws Exception {
        // Waits until the target is of the right type and the bar's text is set, then checks the
        // name and the action once, comparing text ids resolved through text.
        waitFor("target " + type, () -> {
            Counter target = GameLogic.enemySprite;
            return target != null && target.type == type && Phone.get("hintText") != null;
        });
        assertEquals(text(name), Phone.get("hintText").toString());
        assertEquals(text(action), Phone.get("choiceBuffer").toString());
    }
}

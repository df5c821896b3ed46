package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job: start-up through the splash screens, the loading bar and the title to the sound prompt. */
public class StartUpTest {
    @Test
    public void startUpReachesTheSoundPromptAndTheMenu() throws Exception {
        Phone.start();
        Phone.waitState(1, 10000);
        Phone.waitState(2, 5000);
        Phone.waitState(3, 15000);
        Phone.press(Phone.FIRE);
        Phone.waitState(6, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(7, 10000);
        assertEquals("sound on", 1, ((Byte) Phone.get("difficulty")).byteValue() & 1);
    }
}

/*
 * Checks that 退出 on the title menu stops the MIDlet and that its frame counter no longer moves.
 */
package renvabex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuitTest {
    @Test
    public void quitEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.choose("退出");
        Phone.waitFor("the MIDlet's end", () -> !MainCanvas.running);
        int tick = MainCanvas.tickCount;
        Thread.sleep(300);
        assertEquals("the game loop has stopped", tick, MainCanvas.tickCount);
    }
}

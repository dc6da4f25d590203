/*
 * Tests the title menu's help, about and settings entries. infoForm opens an entry and expects a
 * Form titled like the entry, whose first item holds the given Common.loadText text, then cancels
 * back to the game loop's canvas. The settings test toggles sound and vibration, then replays a
 * restart by resetting both flags and reloading them from the record store.
 */
package renvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class TitleTest {
    private static void infoForm(String entry, int text) throws Exception {
        Phone.choose(entry);
        Phone.waitFor(entry, () -> Phone.screen() instanceof Form);
        Form form = (Form) Phone.screen();
        assertEquals(entry, form.getTitle());
        assertEquals(Common.loadText((byte) text), ((StringItem) form.get(0)).getText());
        Phone.command(Command.CANCEL);
        Phone.waitFor("the title screen", () -> Phone.screen() == GameMidlet.gameLoop);
    }

    @Test
    public void helpAndAbout() throws Exception {
        Phone.start();
        infoForm("游戏说明", 51);
        assertTrue(Common.loadText((byte) 51).startsWith("方向键"));
        infoForm("关于", 50);
    }

    @Test
    public void settingsKeptAcrossARestart() throws Exception {
        Phone.start();
        assertTrue(Common.soundEnabled);
        assertFalse(Common.vibrationEnabled);
        Phone.choose("设置");
        // The settings menu offers the opposite of the current value, so with sound on its first
        // entry reads 关闭声音.
        assertEquals("关闭声音", Phone.labels(ChoiceMenu.currentMenu)[0]);
        Phone.choose("关闭声音");
        Phone.choose("设置");
        Phone.choose("允许振动");
        assertFalse(Common.soundEnabled);
        assertTrue(Common.vibrationEnabled);
        // what GameMidlet's constructor does when the MIDlet starts again
        Common.soundEnabled = true;
        Common.vibrationEnabled = false;
        Common.initRecordStore();
        Common.loadSettings();
        assertFalse(Common.soundEnabled);
        assertTrue(Common.vibrationEnabled);
    }
}

/*
 * Starts the MIDlet from scratch, without InWorld, and checks the splash, the six-entry title menu
 * of type 19, the version text built from Common.operatorCode, a loaded title image and the start
 * caption.
 */
package renvabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenTitleMenu() throws Exception {
        Phone.start();
        assertTrue(Phone.splashShown);
        assertArrayEquals(new String[] {"登入", "注册", "游戏说明", "设置", "关于", "退出"}, Phone.labels(ChoiceMenu.currentMenu));
        assertEquals(19, ChoiceMenu.currentMenu.type);
        assertEquals("v1.0.0-" + Common.operatorCode, Phone.field(GameMidlet.gameLoop, "versionText"));
        assertNotNull(Phone.field(GameMidlet.gameLoop, "imgTitle"));
        assertEquals("按确认键开始", Phone.field(GameMidlet.gameLoop, "caption"));
    }
}

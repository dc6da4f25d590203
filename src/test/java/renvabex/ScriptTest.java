/*
 * Drives scripted events in the world: an NPC conversation with a choice that ends in a purchase,
 * and a walk-on event that gives items only the first time. Each test enters through
 * InWorld.enter, moves with Phone.walk and answers message boxes with FIRE. It then waits for the
 * world and checks money and items on both the client and the server's record.
 */
package renvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import renvabex.lib.Item2;
import renvabex.lib.PartyMember;

public class ScriptTest extends InWorld {
    @Test
    public void npcScriptWithAChoice() throws Exception {
        enter("买药");
        // The player starts at (4, 6) facing down, so the first UP only turns and the next two
        // steps reach (4, 4), facing 老李 at (4, 3).
        Phone.walk(Phone.UP, Phone.UP, Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForMessage("五十两一瓶");
        assertTrue(Phone.text(ChoiceMenu.currentMenu).startsWith("老李:"));
        Phone.press(Phone.FIRE);
        Phone.waitForMessage("要买吗");
        assertEquals("[买一瓶, 不用了, 打一架]", java.util.Arrays.toString(Phone.labels(ChoiceMenu.currentMenu)));
        Phone.choose("买一瓶");
        Phone.waitForMessage("拿好了");
        Phone.press(Phone.FIRE);
        Phone.waitForWorld();
        // Money starts at 500 and one bottle costs 50 (五十两), so 450 is left; the potion count goes
        // from 3 to 4, and Phone.self() must show the same money.
        assertEquals(450, PartyMember.money);
        assertEquals(4, Item2.countItems(101));
        assertEquals(450, Phone.self().money);
    }

    @Test
    public void walkOnEventOnlyOnce() throws Exception {
        enter("拾遗");
        // One turn and three steps take the player from (4, 6) onto the walk-on event at (7, 6).
        Phone.walk(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        Phone.waitForMessage("发现了一个包裹");
        Phone.press(Phone.FIRE);
        Phone.waitForWorld();
        assertEquals(3, Item2.countItems(102));
        assertEquals(1, PartyMember.version);
        // Turn and step left, then turn and step right, back onto the same event tile; this time
        // the event only shows its empty message and the count must stay 3.
        Phone.walk(Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT);
        Phone.waitForMessage("什么也没有了");
        Phone.press(Phone.FIRE);
        Phone.waitForWorld();
        assertEquals(3, Item2.countItems(102));
        int[] potion = Phone.self().items[1];
        assertEquals(102, potion[0]);
        assertEquals(3, potion[1]);
    }
}

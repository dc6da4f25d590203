/*
 * Exercises the item menu, the status sheet with its stat points, and the emote picker through key
 * presses, then checks the client's state and the server's player record. itemAction walks the
 * menus from LEFT_SOFT down to one action and waits until the map is back. Server-side changes are
 * read after the action returns or after one poll.
 */
package renvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.Test;

import renvabex.lib.Item2;
import renvabex.lib.PartyMember;

public class InventoryTest extends InWorld {
    /** 物品, then a category, then an item and an action on it. */
    private static void itemAction(String category, String item, String action) throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose("物品");
        Phone.choose(category);
        Phone.choose(item);
        Phone.choose(action);
        Phone.waitForWorld();
    }

    @Test
    public void useEquipAndDropItems() throws Exception {
        enter("包袱");
        // Setting the server's hp to 50 first makes the healing visible as 100 on the client.
        Phone.self().hp = 50;
        // an item of no category: the summary counts it in the total only
        Item2 other = new Item2();
        other.itemId = 601;
        other.slotId = 19;
        // Only the client's itemsBySlot gets this item; the server's record does not.
        Item2.itemsBySlot.put(new Integer(19), other);
        itemAction("消耗品", "金创药", "使用");
        assertEquals(2, Item2.countItems(101));
        assertEquals(2, Phone.self().items[0][1]);
        assertEquals(100, PartyMember.player.hp);
        itemAction("卷轴装备", "铁剑", "装备");
        assertEquals(4, PartyMember.player.accessorySlot);
        assertEquals(4, Phone.self().accessory);
        // Equipping a scroll that is already equipped takes it off, and both sides show -1.
        itemAction("卷轴装备", "刀法秘籍(已装备)", "装备");
        assertEquals(-1, PartyMember.scrollIds[0]);
        assertEquals(-1, Phone.self().scrolls[0]);
        itemAction("任务物品", "信物", "丢弃");
        // Dropping removes item 1001 on the client and clears the server's seventh item entry.
        assertNull(Item2.findItem(1001));
        assertNull(Phone.self().items[6]);
    }

    @Test
    public void statusSheetAndStatPoints() throws Exception {
        enter("包袱");
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose("状态");
        Phone.waitFor("the status sheet", () -> Phone.screen() instanceof Form);
        assertTrue(((javax.microedition.lcdui.StringItem) ((Form) Phone.screen()).get(0)).getText().contains("剩余点数: 5"));
        Phone.command(Command.OK);
        Phone.waitFor("the point form", () -> ((Form) Phone.screen()).size() == 3);
        ((Gauge) ((Form) Phone.screen()).get(0)).setValue(2);
        ((Gauge) ((Form) Phone.screen()).get(2)).setValue(1);
        Phone.command(Command.OK);
        Phone.waitFor("the sheet again", () -> ((Form) Phone.screen()).size() == 1);
        assertEquals(12, PartyMember.statA);
        assertEquals(2, PartyMember.freePoints);
        Phone.command(Command.CANCEL);
        Phone.press(Phone.RIGHT_SOFT);
        // The server's record shows the new stats only after the next poll has come back.
        Phone.poll();
        assertEquals(12, Phone.self().strength);
        assertEquals(7, Phone.self().wisdom);
        assertEquals(2, Phone.self().points);
    }

    @Test
    public void emote() throws Exception {
        enter("包袱");
        Phone.press('0');
        Phone.waitForState(8);
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        Phone.waitForState(3);
        // After two RIGHT presses and FIRE, the player's spare is 2 and extra is set.
        assertEquals(2, PartyMember.player.spare);
        assertTrue(PartyMember.player.extra > 0);
        Phone.poll();
        // Once a poll has come back, no command is left in the queue.
        assertTrue(renvabex.lib.ScriptCommand.queuedCommands.isEmpty());
    }
}

/*
 * Trades from the world menu: opening one's own stall, buying at another player's stall and
 * selling to the NPC shop. The pick helper fills whichever input the chosen item opens and
 * confirms with OK: a plain count box for buying or selling, or the stall form with count, price
 * and note. Tests then wait until the client settles (stall flag, loaded flag, item counts) before
 * comparing it with the server's records from Phone.self() or Phone.server.
 */
package renvabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import renvabex.lib.Item2;
import renvabex.lib.PartyMember;

public class ShopTest extends InWorld {
    /** Fire on an item of a list with counts, the count (and for the own stall price and note), OK. */
    private static void pick(String item, String count, String price) throws Exception {
        Phone.choose(item);
        // A null price means a buy or sell list, whose count goes into ChoiceMenu.textBox; a price
        // means the own-stall form, where the note is always 便宜卖.
        if (price == null) {
            Phone.waitFor("the count", () -> Phone.screen() == ChoiceMenu.textBox);
            ChoiceMenu.textBox.setString(count);
        } else {
            Phone.waitFor("the stall form", () -> Phone.screen() == ChoiceMenu.editForm);
            Phone.type(ChoiceMenu.class, "countField", count);
            Phone.type(ChoiceMenu.class, "valueField", price);
            Phone.type(ChoiceMenu.class, "nameField", "便宜卖");
        }
        Phone.command(Command.OK);
    }

    @Test
    public void ownStallOpenViewClose() throws Exception {
        enter("商人");
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose("销售");
        pick("金创药", "2", "40");
        Phone.press(Phone.LEFT_SOFT);
        // Bit 0x40 of the player's flags is what the test takes as the stall being open, and
        // pendingRequest 0 makes sure the server's answer has also arrived before the checks.
        Phone.waitFor("the stall", () -> (PartyMember.player.flags & 0x40) != 0 && GameMidlet.gameLoop.pendingRequest == 0);
        assertEquals("便宜卖", Phone.self().note);
        // The stall row is 0, then the count 2 and the price 40 typed in through pick.
        assertArrayEquals(new int[] {0, 2, 40}, Phone.self().stall[0]);
        Phone.press(Phone.LEFT_SOFT);
        // With the stall open, the world menu begins with 查看商店 and 关闭商店.
        assertArrayEquals(new String[] {"查看商店", "关闭商店", "表情(0)", "聊天(#)", "状态", "设定", "退出"}, Phone.labels(ChoiceMenu.currentMenu));
        Phone.choose("查看商店");
        // Menu type 5 is the stall's item list, the same type buyAtAnotherStall waits for.
        Phone.waitFor("the stall's list", () -> ChoiceMenu.currentMenu != null && ChoiceMenu.currentMenu.type == 5);
        assertArrayEquals(new String[] {"金创药"}, Phone.labels(ChoiceMenu.currentMenu));
        assertEquals(40, ChoiceMenu.amounts[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose("关闭商店");
        Phone.waitFor("the stall closed", () -> (PartyMember.player.flags & 0x40) == 0 && PartyMember.loaded);
        assertNull(Phone.self().stall);
    }

    @Test
    public void buyAtAnotherStall() throws Exception {
        enter("商人");
        Phone.walk(Phone.UP, Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the stall's list", () -> ChoiceMenu.currentMenu != null && ChoiceMenu.currentMenu.type == 5);
        java.util.List<String> labels = java.util.Arrays.asList(Phone.labels(ChoiceMenu.currentMenu));
        assertEquals(2, labels.size());
        int potion = labels.indexOf("金创药");
        // The order of the two items is not fixed, so the potion's index is looked up; with two
        // entries the sword must be at the other index, 1 - potion.
        assertEquals(1 - potion, labels.indexOf("铁剑"));
        // The stall holds 5 potions (3 remain after this purchase of 2), so asking for 9 is
        // refused, the count stays 0 and the count box stays open for the retry.
        pick("金创药", "9", null);
        assertEquals("more than the stall holds is refused", 0, ChoiceMenu.counts[potion]);
        ChoiceMenu.textBox.setString("2");
        Phone.command(Command.OK);
        assertEquals(2, ChoiceMenu.counts[potion]);
        Phone.press(Phone.LEFT_SOFT);
        // The potion count goes from 3 to 5; 500 less 440 is 60, so each potion costs 30, and
        // seller 2004 gains the same 60 over its 500.
        Phone.waitFor("the purchase", () -> PartyMember.loaded && Item2.countItems(101) == 5);
        assertEquals(440, PartyMember.money);
        assertEquals(3, Phone.server.players.get(2004).stall[0][1]);
        assertEquals(60, Phone.server.players.get(2004).money - 500);
    }

    @Test
    public void sellAtTheNpcShop() throws Exception {
        enter("商人");
        Phone.walk(Phone.UP, Phone.UP, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.UP, Phone.UP);
        Phone.press(Phone.FIRE);
        // Menu type 6 is the NPC shop's sell list.
        Phone.waitFor("the sell list", () -> ChoiceMenu.currentMenu != null && ChoiceMenu.currentMenu.type == 6);
        pick("金创药", "3", null);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the sale", () -> PartyMember.loaded && Item2.countItems(101) == 0);
        // Selling all 3 potions takes the money from 500 to 575, that is 25 each, and the server's
        // record must agree.
        assertEquals(575, PartyMember.money);
        assertEquals(575, Phone.self().money);
    }
}

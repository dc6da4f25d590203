/*
 * Plays battles end to end through key presses: a random encounter in tall grass, a scripted fight
 * started by an NPC, an escape, and a battle the server resumes after a new login. The helpers
 * wait on the game loop's state: 3 on the map, 53 while a turn is being ordered, and 57 at the
 * report. A turn takes two orders before it is sent, and endTurn then waits for the playback to
 * finish. Results are checked on the client and in the server's player record.
 */
package renvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import renvabex.lib.Item2;
import renvabex.lib.PartyMember;

public class BattleTest extends InWorld {
    /** Into the town's tall grass, then up and down in it until an encounter starts a battle. */
    private static void encounter() throws Exception {
        Phone.walk(Phone.DOWN, Phone.DOWN, Phone.RIGHT);
        for (int i = 0; i < 8; i++) Phone.step(Phone.RIGHT);
        int[] keys = {Phone.DOWN, Phone.DOWN, Phone.UP, Phone.UP};
        // Stepping stops as soon as the state leaves 3, that is, when the encounter begins. After
        // 200 steps with no battle, waitForTurn fails on its time-out.
        for (int i = 0; GameMidlet.gameLoop.state == 3 && i < 200; i++) Phone.step(keys[i % 4]);
        waitForTurn();
    }

    private static void waitForTurn() throws Exception {
        // A turn is ready when state 53 has no menu open, or when the battle has ended at state
        // 57.
        Phone.waitFor("a turn", () -> GameMidlet.gameLoop.state == 53 && ChoiceMenu.currentMenu == null || GameMidlet.gameLoop.state == 57);
    }

    /** One command on the cursor's slot, from the action menu and, for 技能 and 物品, a list. */
    private static void order(String action, String item) throws Exception {
        Phone.press(Phone.FIRE);
        Phone.choose(action);
        if (item != null) Phone.choose(item);
    }

    /** The second command of a turn sends both; then the playback, up to the next turn or the report. */
    private static void endTurn() throws Exception {
        // Waiting for the state to leave 53 first matters: otherwise waitForTurn would return at
        // once, on the turn just ordered.
        Phone.waitFor("the turn sent", () -> GameMidlet.gameLoop.state != 53);
        waitForTurn();
    }

    /** Attacks the enemies' side until the battle ends, then skips the report back to the world. */
    private static String[] fightToTheEnd() throws Exception {
        while (GameMidlet.gameLoop.state != 57) {
            // The cursor opens at facing 3 and the enemies sit at slots 10 and 12, so while facing
            // is under 8, one RIGHT press comes before the orders.
            if (GameMidlet.gameLoop.facing < 8) Phone.press(Phone.RIGHT);
            order("攻击", null);
            order("攻击", null);
            endTurn();
        }
        // The report is a type 16 menu. Its labels are read before FIRE closes it.
        Phone.waitFor("the report", () -> ChoiceMenu.currentMenu != null && ChoiceMenu.currentMenu.type == 16);
        String[] report = Phone.labels(ChoiceMenu.currentMenu);
        Phone.press(Phone.FIRE);
        Phone.waitForWorld();
        return report;
    }

    @Test
    public void encounterFoughtToAWin() throws Exception {
        enter("侠客");
        encounter();
        // The cursor opens on slot 3, and the two wolves fill slots 10 and 12.
        assertEquals(3, GameMidlet.gameLoop.facing);
        assertEquals("野狼", PartyMember.findBySlot((byte) 10).name);
        assertEquals("野狼", PartyMember.findBySlot((byte) 12).name);
        String[] report = fightToTheEnd();
        assertEquals("[经验, 银两]", java.util.Arrays.toString(report));
        // The win raises money on both sides: 520 on the client and in the server's record.
        assertEquals(520, PartyMember.money);
        assertEquals(40, PartyMember.baseMaxHp);
        assertEquals(520, Phone.self().money);
        assertEquals("青石镇", renvabex.lib.Pattern.lastPattern.label);
    }

    @Test
    public void escapeWithASkillAndAnItem() throws Exception {
        enter("侠客");
        encounter();
        Phone.press(Phone.RIGHT);
        order("技能", "刀法秘籍");
        order("物品", "金创药");
        endTurn();
        // After the item is used, item 101's count is 2 on the client and in the server's first
        // item entry.
        assertEquals(2, Item2.countItems(101));
        assertEquals(2, Phone.self().items[0][1]);
        assertEquals(30, PartyMember.player.mp);
        while (GameMidlet.gameLoop.facing != PartyMember.player.slotIndex) Phone.press(Phone.LEFT);
        order("逃跑", null);
        order("防御", null);
        Phone.waitFor("the report", () -> GameMidlet.gameLoop.state == 57);
        Phone.press(Phone.FIRE);
        Phone.waitForWorld();
        // Escaping brings no silver, so money stays at 500.
        assertEquals(500, Phone.self().money);
    }

    @Test
    public void scriptedBattleFromTheNpc() throws Exception {
        enter("侠客");
        Phone.walk(Phone.UP, Phone.UP, Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the NPC", () -> ChoiceMenu.currentMenu != null && ChoiceMenu.currentMenu.type == 12);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the choice", () -> ChoiceMenu.currentMenu != null && Phone.labels(ChoiceMenu.currentMenu) != null);
        Phone.choose("打一架");
        Phone.waitForMessage("看招");
        Phone.press(Phone.FIRE);
        waitForTurn();
        assertEquals("黑风寨主", PartyMember.findBySlot((byte) 10).name);
        fightToTheEnd();
        assertEquals("lost: half the 体力 back", 60, Phone.self().hp);
        // the script went on past its opcode 11 and ended, with no second fight
        Thread.sleep(1000);
        // Once the script is over, the client is on the map and the server holds no battle.
        assertEquals(3, GameMidlet.gameLoop.state);
        assertTrue(Phone.server.battles.isEmpty());
    }

    @Test
    public void serverStartsAnOpenBattleAgain() throws Exception {
        enter("侠客");
        String name = PartyMember.player.name;
        encounter();
        Phone.toTitle();
        Phone.login(name, "1234");
        // After the new login, the server puts the player straight back into the open battle, with
        // the same wolf at slot 10.
        Phone.waitFor("the battle again", () -> GameMidlet.gameLoop.state == 53 && ChoiceMenu.currentMenu == null);
        assertEquals("野狼", PartyMember.findBySlot((byte) 10).name);
        fightToTheEnd();
    }
}

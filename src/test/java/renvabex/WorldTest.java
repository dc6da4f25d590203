/*
 * Covers life in the world after InWorld.enter: walking into walls, map changes, other players'
 * moves arriving through polls, chat, teams, the overlay and debug keys, and leaving, being kicked
 * or being asked by the server to reload. Most tests press keys through Phone, then check or wait
 * for the client's PartyMember state. Phone.poll is called where the server's copy from
 * Phone.self() must catch up. otherPhone acts as a second client by sending raw HTTP requests to
 * the host the phone uses.
 */
package renvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import renvabex.lib.PartyMember;
import renvabex.lib.Pattern;

public class WorldTest extends InWorld {
    @Test
    public void walkTurnAndWall() throws Exception {
        enter("行者");
        PartyMember me = PartyMember.player;
        // The player starts at (4, 6) facing down, so this first LEFT only turns: tileX stays 4.
        Phone.step(Phone.LEFT);
        assertEquals(3, me.tier);
        assertEquals(4, me.tileX);
        Phone.step(Phone.LEFT);
        Phone.step(Phone.LEFT);
        Phone.step(Phone.LEFT);
        assertEquals(1, me.tileX);
        // Column 0 is the map's wall border, so this step is refused and the player stays at (1,
        // 6).
        Phone.step(Phone.LEFT);
        assertEquals(1, me.tileX);
        assertEquals(6, me.tileY);
        // The server's record shows the new column and the left facing, 3, only after a poll.
        Phone.poll();
        assertEquals(1, Phone.self().x);
        assertEquals(3, Phone.self().facing);
    }

    @Test
    public void teleportToTheWildAndBack() throws Exception {
        enter("行者");
        // Three steps down from (4, 6) reach the town's way-out entry at (4, 9), which leads to
        // (3, 2) on map 2.
        Phone.step(Phone.DOWN);
        Phone.step(Phone.DOWN);
        Phone.step(Phone.DOWN);
        // the step ends before the map change starts, so the new map's name is waited for
        Phone.waitFor("the wild", () -> "野外".equals(Pattern.lastPattern.label));
        Phone.waitForWorld();
        assertEquals(3, PartyMember.player.tileX);
        assertEquals(2, PartyMember.player.tileY);
        assertEquals(2, Phone.self().map);
        // From (3, 2), one turn and one step reach the wild's way back at (2, 2), which returns
        // the player to row 8 of the town.
        Phone.step(Phone.LEFT);
        Phone.step(Phone.LEFT);
        Phone.waitFor("the town", () -> "青石镇".equals(Pattern.lastPattern.label));
        Phone.waitForWorld();
        assertEquals(8, PartyMember.player.tileY);
    }

    @Test
    public void pollAppliesOthersMoves() throws Exception {
        enter("行者");
        PartyMember walker = PartyMember.findById(2003);
        int x = walker.tileX;
        // Player 2003 walks on its own; like anotherPhoneSeenWhereItStands, the test takes an
        // empty inventory list as the end of a walk.
        Phone.waitFor("the walker's step", () -> walker.tileX != x && walker.inventory.isEmpty());
        Phone.poll();
        Phone.waitFor("the walker's step", () -> walker.inventory.isEmpty());
        // After the poll, the client's column for that player must equal the server's.
        assertEquals(Phone.server.players.get(2003).x, walker.tileX);
    }

    /** A second phone's request to the stand-in, through the same proxy setting: the int after skip bytes of its reply. */
    private static int otherPhone(String query, int skip) throws Exception {
        // The URL is built from the first entry of Common.serverHosts, and the reply is read as
        // big-endian data through DataInputStream.
        try (java.io.DataInputStream in = new java.io.DataInputStream(new java.net.URL("http://" + Common.serverHosts[0] + "/onmeworld/HttpConnector?" + query).openStream())) {
            in.skipBytes(skip);
            return in.readInt();
        }
    }

    @Test
    public void anotherPhoneSeenWhereItStands() throws Exception {
        enter("行者");
        // Request 11 registers 旅人, sending the name as hex of its UTF-8 bytes; the reply's first
        // int is the new player's id.
        int id = otherPhone("request=11&username=" + Common.toHexString(Common.toUtf8Bytes("旅人")) + "&password=1&icon=2&msisdn=1", 0);
        String me = "request=12&playerID=" + id + "&timestamp=";
        // Each reply carries the timestamp that the next request 12 must send, after 1 byte for
        // request 13 and after 3 bytes for request 12, so ts is carried forward every time.
        int ts = otherPhone("request=13&first=2&playerID=" + id, 1);
        ts = otherPhone(me + ts + "&data=" + String.format("%08XE1", id), 3);
        // The first message from the new id lands in PartyMember.missingIds before the phone knows
        // that player.
        Phone.waitFor("the unknown id", () -> PartyMember.missingIds.contains(id));
        // steps taken before the phone asks for the player
        for (int dir : new int[] {2, 2, 1}) ts = otherPhone(me + ts + "&data=" + String.format("%08X%02X", id, 0xE0 | dir), 3);
        Phone.waitFor("the other player", () -> PartyMember.findById(id) != null);
        Phone.poll();
        Phone.waitFor("its walk", () -> PartyMember.findById(id).inventory.isEmpty());
        // After the three queued steps, the other player stands at (6, 8).
        assertEquals(6, PartyMember.findById(id).tileX);
        assertEquals(8, PartyMember.findById(id).tileY);
        // to the wild and back: the arrival shows without a step
        otherPhone("request=13&playerID=" + id + "&data=" + String.format("%08X0400020302000000", id), 1);
        // Leaving this map removes the player from the phone's list, so findById gives null until
        // it comes back.
        Phone.waitFor("the player gone", () -> PartyMember.findById(id) == null);
        otherPhone("request=13&playerID=" + id + "&data=" + String.format("%08X0400010408000000", id), 1);
        Phone.waitFor("the player back", () -> PartyMember.findById(id) != null && PartyMember.findById(id).tileY == 8);
        assertEquals(4, PartyMember.findById(id).tileX);
        Phone.server.players.get(id).online = false;
    }

    @Test
    public void chatOutAndBack() throws Exception {
        enter("行者");
        // '#' opens the chat form, whose text goes into the game loop's nameField.
        Phone.press('#');
        Phone.waitFor("the chat form", () -> Phone.screen() == Phone.field(GameMidlet.gameLoop, "currentForm"));
        Phone.type(GameMidlet.gameLoop, "nameField", "大家好");
        Phone.command(javax.microedition.lcdui.Command.OK);
        Phone.waitFor("the line back", () -> MainCanvas.noticeList.contains(PartyMember.player.name + ": 大家好"));
        // A line starting with # sets the player's description, and the echoed line shows 摊位:
        // followed by the rest.
        Phone.type(GameMidlet.gameLoop, "nameField", "#好货");
        Phone.command(javax.microedition.lcdui.Command.OK);
        Phone.waitFor("the #id line back", () -> MainCanvas.noticeList.contains(PartyMember.player.name + ": 摊位: 好货"));
        assertEquals("好货", PartyMember.player.description);
        Phone.command(javax.microedition.lcdui.Command.CANCEL);
        // Cancel closes the form and the game returns to state 3, the state overlayKeyAndDebugCode
        // expects while walking.
        Phone.waitForState(3);
    }

    @Test
    public void createDisbandJoinAndLeaveTeams() throws Exception {
        enter("行者");
        PartyMember me = PartyMember.player;
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose("建立队伍");
        // Creating a team makes the player its own leader, with groupId equal to memberId; the
        // server sees it after the next poll, and disbanding sets -1 on both sides.
        assertEquals(me.memberId, me.groupId);
        Phone.poll();
        assertEquals(me.memberId, Phone.self().groupId);
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose("解散队伍");
        assertEquals(-1, me.groupId);
        Phone.poll();
        assertEquals(-1, Phone.self().groupId);
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose("加入队伍");
        Phone.choose("阿强");
        // Joining 阿强 (2001) grows that team to 3 members, and leaving brings it back to 2.
        Phone.waitFor("the join", () -> me.groupId == 2001);
        assertEquals(3, PartyMember.findById(2001).group.members.size());
        assertEquals(2001, Phone.self().groupId);
        Phone.step(Phone.DOWN);
        assertEquals("a follower does not walk", 6, me.tileX);
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose("离开队伍");
        Phone.waitFor("the leave", () -> me.groupId == -1);
        Phone.poll();
        assertEquals(-1, Phone.self().groupId);
        assertEquals(2, PartyMember.findById(2001).group.members.size());
    }

    @Test
    public void overlayKeyAndDebugCode() throws Exception {
        enter("行者");
        // '*' toggles MainCanvas.showOverlay, and the key sequence 6 6 2 2 8 switches debugMode on
        // and off.
        Phone.press('*');
        assertTrue((Boolean) Phone.field(MainCanvas.class, "showOverlay"));
        Phone.press('*');
        assertFalse((Boolean) Phone.field(MainCanvas.class, "showOverlay"));
        Phone.press('6', '6', '2', '2', '8');
        assertTrue(MainCanvas.debugMode);
        // no encounter in the tall grass while debug mode is on
        Phone.step(Phone.DOWN);
        for (int i = 0; i < 8; i++) Phone.step(Phone.RIGHT);
        for (int i = 0; i < 12; i++) Phone.step(i % 4 < 2 ? Phone.DOWN : Phone.UP);
        assertEquals(3, GameMidlet.gameLoop.state);
        Phone.press('6', '6', '2', '2', '8');
        assertFalse(MainCanvas.debugMode);
    }

    @Test
    public void leaveTheWorld() throws Exception {
        enter("行者");
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose("退出");
        // Choosing 退出 in the world ends in state 24 and marks the player offline on the server.
        Phone.waitForState(24);
        assertFalse(Phone.self().online);
    }

    @Test
    public void kickedByTheServer() throws Exception {
        enter("行者");
        // Once the server marks the player offline, the client shows text 36 as its caption in
        // state 10, then moves on to state 24 as after 退出.
        Phone.self().online = false;
        Phone.waitForState(10);
        assertEquals(Common.loadText((byte) 36), Phone.field(GameMidlet.gameLoop, "caption"));
        Phone.waitForState(24);
    }

    @Test
    public void reloadAskedByTheServer() throws Exception {
        enter("行者");
        Phone.walk(Phone.UP, Phone.UP);
        // A timestamp the server never sent makes it ask for a reload: the client goes to state 2,
        // loads the world again and takes the server's lastTs.
        GameMidlet.gameLoop.timestamp = 999999;
        Phone.waitForState(2);
        Phone.waitForWorld();
        assertEquals(Phone.self().lastTs, GameMidlet.gameLoop.timestamp);
        assertTrue("the moves of the refused poll count", Phone.self().y < 6);
        assertEquals(Phone.self().y, PartyMember.player.tileY);
    }
}

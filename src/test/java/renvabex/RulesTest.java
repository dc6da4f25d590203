/*
 * Unit checks on the game's own rule code, run inside the started MIDlet. They cover command
 * records and their compact encoding, conditions, item categories, text helpers, equipment
 * swapping, battle code tables and party size. Tests build their objects directly and write into
 * shared static state such as Item2.itemsBySlot, PartyMember.allMembers and PartyMember.scrollIds.
 * item registers a one-unit item under its slot, and that slot is the number swapEquip stores.
 */
package renvabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import renvabex.lib.Item2;
import renvabex.lib.Party;
import renvabex.lib.PartyMember;
import renvabex.lib.Pattern;
import renvabex.lib.ScriptCommand;

/** The rules the jobs rest on, through the classes' own code (the device must be up for Common's fonts). */
public class RulesTest {
    @BeforeClass
    public static void device() throws Exception {
        Phone.start();
    }

    private static Item2 item(int id, int slot) {
        Item2 item = new Item2();
        item.itemId = id;
        item.slotId = (byte) slot;
        item.quantity = 1;
        Item2.itemsBySlot.put(new Integer(slot), item);
        return item;
    }

    @Test
    public void compactBytesShrinksMovesTurnsAndGroups() {
        PartyMember unit = new PartyMember();
        unit.memberId = 1234;
        // Unit 1234 is added to allMembers before serializing, since every command names that id.
        PartyMember.allMembers.addElement(unit);
        Vector commands = new Vector();
        commands.addElement(new ScriptCommand((byte) 2, 1234, (byte) 1));
        commands.addElement(new ScriptCommand((byte) 3, 1234, (byte) 3));
        commands.addElement(new ScriptCommand((byte) 5, 1234, (byte) 0));
        commands.addElement(new ScriptCommand((byte) 6, 1234, (byte) 0));
        commands.addElement(new ScriptCommand((byte) 7, 1234, 2001));
        byte[] data = ScriptCommand.serializeAll(commands.elements(), true);
        // The exact bytes of the compact stream for these five commands are fixed here, so any
        // change to the encoding fails this check.
        assertArrayEquals(new byte[] {0, 0, 4, (byte) 0xD2, (byte) 0xE1, (byte) 0xF3, (byte) 0xD0, (byte) 0xD1, 7, 0, 0, 7, (byte) 0xD1, 0, 0, 0}, data);
        // An empty input gives an empty result.
        assertEquals(0, ScriptCommand.compactBytes(new byte[0], (byte) 12).length);
    }

    @Test
    public void recordsReadBackAsWritten() {
        ScriptCommand answer = new ScriptCommand((byte) 15, 1234, (byte) 6, (short) 3, -2);
        ScriptCommand read = new ScriptCommand(ScriptCommand.serialize(answer));
        assertEquals(1234, read.getUnitId());
        assertEquals(6, read.arg1);
        assertEquals(3, read.value);
        assertEquals(-2, read.intValue);
        // A record with both a short value and an int value serializes to 12 bytes and reads back
        // field by field.
        assertEquals(12, ScriptCommand.serialize(answer).length);
        ScriptCommand emote = new ScriptCommand(ScriptCommand.serialize(new ScriptCommand((byte) 19, 1234, (byte) 4, (byte) 30, (byte) 0)));
        assertEquals(4, emote.arg1);
        assertEquals(30, emote.arg2);
        // A command built from null still executes, returning 0.
        assertEquals(0, new ScriptCommand((byte[]) null).execute());
    }

    @Test
    public void conditionsAndCategories() {
        // The middle argument picks the comparison. These checks fix its result for codes 0 to 6
        // and for 8.
        assertTrue(Common.evaluateCondition(3, 0, 3));
        assertTrue(Common.evaluateCondition(3, 1, 4));
        assertTrue(Common.evaluateCondition(4, 2, 4));
        assertFalse(Common.evaluateCondition(5, 3, 4));
        assertTrue(Common.evaluateCondition(5, 4, 4));
        assertFalse(Common.evaluateCondition(4, 5, 4));
        assertTrue(Common.evaluateCondition(2, 6, 2));
        assertFalse(Common.evaluateCondition(2, 8, 2));
        int[] ids = {100, 101, 200, 201, 300, 301, 500, 501, 999, 1000, 1999, 2000};
        int[] categories = {-1, 0, 0, 1, 1, 2, 2, -1, -1, 3, 3, -1};
        // The ids sit on both sides of each boundary: 100 has no category but 101 is 0, 200 is 0
        // but 201 is 1, 500 is 2 but 501 has none, and 2000 falls outside category 3.
        for (int i = 0; i < ids.length; i++) assertEquals("item " + ids[i], categories[i], Item2.categoryOf(ids[i]));
    }

    @Test
    public void textsAndBytes() {
        assertEquals("FF0A", Common.toHexString(new byte[] {-1, 10}));
        // A blank string gives null rather than bytes.
        assertNull(Common.toUtf8Bytes("  "));
        // The result starts with a 2-byte length, 3, followed by the three UTF-8 bytes of the
        // character.
        assertEquals("0003E4BDA0", Common.toHexString(Common.toUtf8Bytes("\u4f60")));
        assertEquals("取消", Common.loadText((byte) 0));
        assertEquals("出售", Common.loadText((byte) 84));
        assertEquals("", Common.loadText((byte) 1));
        // The missing third part is padded with null.
        assertArrayEquals(new String[] {"a", "b", null}, Common.splitFixed("a;b", ';', 3));
        assertEquals(0, Common.parseIntSafe("x"));
    }

    @Test
    public void equipmentSwapsAndTogglesOnThePlayerOnly() {
        Item2.itemsBySlot.clear();
        PartyMember me = PartyMember.player;
        // scrollIds is reset first, so no scroll from an earlier test is still equipped.
        PartyMember.scrollIds = new byte[] {-1, -1, -1, -1, -1};
        Item2 blade = item(201, 2), sameBlade = item(201, 3), sword = item(301, 4), staff = item(302, 5);
        me.accessorySlot = -1;
        // swapEquip returns the item that was on before, or the new item itself when nothing was
        // replaced or when the item is taken off.
        assertSame(blade, me.swapEquip(blade));
        assertEquals(2, PartyMember.scrollIds[0]);
        assertSame("a scroll of the same id is replaced", blade, me.swapEquip(sameBlade));
        assertEquals(3, PartyMember.scrollIds[0]);
        assertSame(sameBlade, me.swapEquip(sameBlade));
        // Equipping the same item a second time takes it off.
        assertEquals(-1, PartyMember.scrollIds[0]);
        assertSame(sword, me.swapEquip(sword));
        assertSame("the sword comes off for the staff", sword, me.swapEquip(staff));
        assertEquals(5, me.accessorySlot);
        assertTrue(me.isEquipped(staff));
        PartyMember other = new PartyMember();
        other.memberId = 9999;
        other.accessorySlot = 5;
        assertFalse(other.isEquipped(staff));
        // For this non-player member the swap does nothing and returns null, even with a matching
        // accessorySlot.
        assertNull(other.swapEquip(staff));
    }

    @Test
    public void battleSlotsFollowTheLatestCentre() {
        Pattern.buildCodeTable(6, 4);
        Pattern.buildCodeTable(5, 4);
        // Only the later table, built with 5 and 4, decides the codes: slot 0 gives 770 and slot 9
        // gives 775.
        assertEquals(770, Pattern.findCode((byte) 0));
        assertEquals(775, Pattern.findCode((byte) 9));
    }

    @Test
    public void aPartyHoldsFourAndNewMembersStartOnTheLastOnesTile() {
        PartyMember leader = new PartyMember();
        leader.memberId = 5000;
        leader.setTile((byte) 3, (byte) 5);
        leader.tier = 1;
        Party party = new Party(leader);
        for (int i = 1; i < 4; i++) assertTrue(party.addMember(new PartyMember()));
        PartyMember fifth = new PartyMember();
        // The fifth member is refused and keeps groupId -1.
        assertFalse(party.addMember(fifth));
        PartyMember last = (PartyMember) party.members.lastElement();
        // The last member took its position from the leader's tile (3,5), with x 3 becoming pixelX
        // 48, along with the leader's tier and group id.
        assertEquals(48, last.pixelX);
        assertEquals(1, last.tier);
        assertEquals(5000, last.groupId);
        assertEquals(-1, fifth.groupId);
    }
}

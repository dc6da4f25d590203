/*
 * Keeps a table of records read from a stream, each keyed by a 16-bit identifier split into idLow
 * and idHigh, plus a string table and an index table. readEntries builds the records;
 * removeExpired drops those whose minLevel threshold is reached and removes the matching party
 * member from PartyMember's collections. reset needs entries set: it clears entryList, sets
 * currentIndex, sizes indexTable to match and clears the "buff" store.
 */
package renvabex;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import renvabex.lib.PartyMember;
import renvabex.lib.Pattern;

public final class ObjectDef {
    public byte type;
    public byte idLow;
    public byte idHigh;
    public byte targetId;
    public byte defenseBonus;
    public byte minLevel;

    public static Hashtable stringTable = new Hashtable();
    public static int indexTable[];
    public static ObjectDef cachedEntry = null;
    public static short currentIndex = -1;
    public static ObjectDef selectedEntry = null;
    public static Vector entryList = new Vector();
    public static ObjectDef entries[];

    /**
     * Layout: a short count, then per record a short key and four bytes: type, targetId,
     * defenseBonus, minLevel. Key 0x0203 gives idLow 3 and idHigh 2.
     */
    public static final ObjectDef[] readEntries(DataInputStream stream) throws Exception {
        ObjectDef result[] = null;
        short count = 0;

        result = new ObjectDef[count = stream.readShort()];
        for (int i = 0; i < count; i++) {
            short idLow = stream.readShort();
            result[i] = readEntry(stream);
            result[i].idLow = (byte) (idLow & 0xFF);
            result[i].idHigh = (byte) (idLow >> 8 & 0xFF);
        }

        return result;
    }

    private static ObjectDef readEntry(DataInputStream stream) throws Exception {
        ObjectDef entry = null;
        entry = new ObjectDef();
        entry.type = stream.readByte();
        entry.targetId = stream.readByte();
        entry.defenseBonus = stream.readByte();
        entry.minLevel = stream.readByte();
        return entry;
    }

    public static final void removeExpired(int stateFlags) {
        if (entries == null) return;

        int len = entries.length;
        PartyMember member;
        for (int i = 0; i < len; i++) {
            if (entries[i] == null) continue;

            int condition = 0 | entries[i].minLevel;
            // A minLevel of 0 never fires; otherwise the record fires once stateFlags reaches it,
            // e.g. minLevel 5 with stateFlags 5 or more.
            if (stateFlags < condition || condition == 0) continue;

            short tileKey = (short) (entries[i].idLow | entries[i].idHigh << 8);
            // Only members with memberId below 100 are removed; otherwise the record stays and is
            // checked again next call.
            if ((member = (PartyMember) PartyMember.membersByTile.get(new Short(tileKey))) != null && member.memberId < 100) {
                PartyMember.allMembers.removeElement(member);
                PartyMember.membersByTile.remove(new Short(tileKey));
                entries[i] = null;
            }
        }
    }

    /**
     * Linear search: first non-null record matching both bytes, or null.
     */
    public static final ObjectDef findEntry(byte idLow, byte idHigh) {
        if (entries == null) return null;

        int len = entries.length;
        for (int i = 0; i < len; i++) {
            if (entries[i] != null && entries[i].idLow == idLow && entries[i].idHigh == idHigh) return entries[i];
        }
        return null;
    }

    /**
     * Replaces the table with count pairs of short id and writeUTF string; a repeated id keeps its
     * last value.
     */
    public static final void loadStringTable(DataInputStream stream) throws Exception {
        stringTable.clear();
        short count = stream.readShort();
        for (int i = 0; i < count; i++) {
            short id = stream.readShort();
            String value = stream.readUTF();
            stringTable.put(new Integer(id), value);
        }
    }

    /**
     * Returns the 1-based position of the first match, so never 0; -1 means no match or no table.
     */
    public static final int indexOf(int value) {
        if (indexTable == null) return -1;

        int result = -1;
        for (int i = 0; i < indexTable.length; i++) {
            if (value == indexTable[i]) {
                result = i + 1;
                break;
            }
        }

        return result;
    }

    public static final void reset() {
        entryList.removeAllElements();

        if (Pattern.lastPattern == null) currentIndex = -1;
        else currentIndex = Pattern.lastPattern.code;

        // Every slot starts at -1, one per entry.
        indexTable = new int[entries.length];

        for (int i = 0; i < indexTable.length; i++) {
            indexTable[i] = -1;
        }

        Common.clearBuffer();
    }
}

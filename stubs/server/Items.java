/*
 * Looks each item's row up in a fixed table by linear scan and throws for an unknown id. write
 * builds one item record from that row, with a sell price of half the list price.
 */
package server;

import java.io.DataOutputStream;

/** Part of the game server stand-in: its item catalogue, written in Item2.readItem's layout. */
final class Items {
    /** id, price, power (healing, skill damage or equipment bonus), icon, 内力 cost, name, description. */
    static final Object[][] CATALOGUE = {
        {101, 50, 50, 0, 0, "金创药", "恢复体力<EXP>点"},
        {102, 60, 30, 0, 0, "回气丹", "恢复内力<EXP>点"},
        {201, 300, 20, 0, 10, "刀法秘籍", "伤害+<EXP>, 耗内力<SP>"},
        {202, 400, 30, 0, 15, "剑法秘籍", "伤害+<EXP>, 耗内力<SP>"},
        {301, 200, 5, 0, 0, "铁剑", "攻击+<EXP>"},
        {401, 150, 3, 1, 0, "护身符", "防御+<EXP>"},
        {1001, 0, 0, 0, 0, "信物", "老李托付的信物"},
    };

    private Items() {
    }

    static Object[] find(int id) {
        for (Object[] row : CATALOGUE) if ((Integer) row[0] == id) return row;
        throw new IllegalArgumentException("no item " + id);
    }

    static boolean stacks(int id) {
        return id >= 101 && id < 201;
    }

    static int price(int id) {
        return (Integer) find(id)[1];
    }

    static int power(int id) {
        return (Integer) find(id)[2];
    }

    static int icon(int id) {
        return (Integer) find(id)[3];
    }

    static int cost(int id) {
        return (Integer) find(id)[4];
    }

    static void write(DataOutputStream out, int slot, int id, int count) throws Exception {
        Object[] row = find(id);
        out.writeShort(id);
        out.writeByte(slot);
        out.writeByte(1);
        out.writeByte(count);
        out.writeShort(power(id));
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeInt(price(id) / 2);
        out.writeByte(icon(id));
        out.writeByte(0);
        out.writeShort(0);
        out.writeShort(cost(id));
        out.writeByte(-1);
        out.writeShort(0);
        out.writeUTF((String) row[5]);
        out.writeUTF((String) row[6]);
    }
}

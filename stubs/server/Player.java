/*
 * Keeps one character's stats, a 20-slot inventory and the scroll, accessory and charm indices
 * that point into it. take is the only place a slot is emptied, and it clears any of those indices
 * that named the slot, so they never point at an empty slot. give first merges into matching
 * slots, or removes from them for a negative count, then fills free slots, and drops whatever does
 * not fit. writeMember and writeConstants write this state into GameServer's replies.
 */
package server;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Part of the game server stand-in: an account's character, or one of the stand-in's own players. */
public final class Player {
    public final int id;
    public final String name, password;
    public String msisdn = "", note = "";
    public int icon, map = 1, x = 4, y = 6, facing = 2, groupId = -1, flags;
    public boolean online, bot;
    public int level = 1, rank, hp = 120, maxHp = 120, mp = 40, maxMp = 40, exp, money = 500, points = 5;
    public int strength = 10, agility = 8, wisdom = 6, fame, questBits;
    /** Slot to {item id, count}. */
    public int[][] items = new int[20][];
    public int[] scrolls = {-1, -1, -1, -1, -1};
    public int accessory = -1, charm = -1;
    /** The open stall: {slot, count, price} each, or null. */
    public int[][] stall;
    public int lastTs = -1;
    final List<byte[]> outbox = new ArrayList<>();
    final List<String[]> chat = new ArrayList<>();

    Player(int id, String name, String password, int icon) {
        this.id = id;
        this.name = name;
        this.password = password;
        this.icon = icon;
        int[] start = {101, 3, 102, 2, 201, 1, 202, 1, 301, 1, 401, 1, 1001, 1};
        for (int i = 0; i < start.length; i += 2) give(start[i], start[i + 1]);
        scrolls[0] = 2;
    }

    /** Adds (or, with a negative count, takes) items; consumables stack in one slot. */
    void give(int itemId, int count) {
        for (int slot = 0; slot < items.length && count != 0; slot++) {
            if (items[slot] != null && items[slot][0] == itemId && (count < 0 || Items.stacks(itemId))) {
                int moved = count < 0 ? Math.max(count, -items[slot][1]) : count;
                take(slot, -moved);
                count -= moved;
            }
        }
        for (int slot = 0; slot < items.length && count > 0; slot++) {
            if (items[slot] == null) {
                items[slot] = new int[] {itemId, Items.stacks(itemId) ? count : 1};
                count -= items[slot][1];
            }
        }
    }

    void take(int slot, int count) {
        if (items[slot] == null) return;
        items[slot][1] -= count;
        if (items[slot][1] > 0) return;
        items[slot] = null;
        for (int i = 0; i < scrolls.length; i++) if (scrolls[i] == slot) scrolls[i] = -1;
        if (accessory == slot) accessory = -1;
        if (charm == slot) charm = -1;
    }

    /** Opcode 15 from ChoiceMenu.applyItemAction: 4 use, 5 drop (amount is minus the count), 6 equip or take off. */
    void useSlot(int kind, int slot, int amount) {
        int[] item = items[slot];
        if (item == null) return;
        if (kind == 4) {
            heal(item[0]);
            take(slot, 1);
        } else if (kind == 5) {
            take(slot, -amount);
        } else if (kind == 6) {
            int id = item[0];
            if (id >= 201 && id < 301) {
                int free = -1;
                for (int i = scrolls.length - 1; i >= 0; i--) {
                    if (scrolls[i] == slot) {
                        scrolls[i] = -1;
                        return;
                    }
                    if (scrolls[i] == -1) free = i;
                }
                if (free >= 0) scrolls[free] = slot;
            } else if (id >= 301 && id < 401) {
                accessory = accessory == slot ? -1 : slot;
            } else if (id >= 401 && id < 501) {
                charm = charm == slot ? -1 : slot;
            }
        }
    }

    void heal(int itemId) {
        if (itemId == 101) hp = Math.min(maxHp, hp + Items.power(itemId));
        if (itemId == 102) mp = Math.min(maxMp, mp + Items.power(itemId));
    }

    /** One half of a script's opcode 16: type 0 is money, otherwise amount is an item id and type the count. */
    void pay(int amount, int type) {
        if (type == 0) money += amount;
        else give(amount, type);
    }

    int attack() {
        int[] sword = accessory < 0 ? null : items[accessory];
        return strength + 2 * level + (sword == null ? 0 : Items.power(sword[0]));
    }

    int defence() {
        int[] charmItem = charm < 0 ? null : items[charm];
        return agility + level + (charmItem == null ? 0 : Items.power(charmItem[0]));
    }

    /**
     * PartyMember.readMember's layout. The owner reads accessorySlot as an item slot, everyone else
     * as the equipment icon.
     */
    void writeMember(DataOutputStream out, boolean full, boolean own) throws Exception {
        out.writeInt(id);
        out.writeByte(icon);
        if (full) {
            out.writeByte(x);
            out.writeByte(y);
        }
        out.writeUTF(name);
        out.writeByte(0);
        out.writeInt(flags);
        out.writeShort(hp);
        out.writeShort(maxHp);
        out.writeShort(mp);
        out.writeShort(maxMp);
        int[] sword = accessory < 0 ? null : items[accessory];
        out.writeByte(own ? accessory : sword == null ? -1 : Items.icon(sword[0]));
        if (!full) return;
        out.writeByte(level);
        out.writeByte(facing);
        out.writeInt(groupId);
        out.writeByte(rank);
        out.writeUTF(note);
    }

    /** PartyMember.loadConstants's layout: experience, quest bits, stats, money, equipment, items. */
    void writeConstants(DataOutputStream out) throws Exception {
        out.writeShort(exp);
        out.writeShort(level * 100);
        out.writeInt(questBits);
        out.writeShort(strength);
        out.writeShort(agility);
        out.writeShort(wisdom);
        out.writeShort(points);
        out.writeShort(fame);
        out.writeInt(money);
        out.writeByte(charm);
        for (int scroll : scrolls) out.writeByte(scroll);
        int count = 0;
        for (int[] item : items) if (item != null) count++;
        out.writeByte(count);
        for (int slot = 0; slot < items.length; slot++) if (items[slot] != null) Items.write(out, slot, items[slot][0], items[slot][1]);
    }
}

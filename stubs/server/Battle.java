package server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the game server stand-in: one turn-based battle, in the layouts of
 * MainCanvas.readBattleState, readMemberUpdates and readBattleReport. The player's side takes slots
 * 0-7, the enemies (ids 100-999) slots 8-15; damage is the actor's attack less half the target's
 * defence, halved again while the target defends.
 */
public final class Battle {
    static final int[] OWN_SLOTS = {3, 5, 1, 7}, FOE_SLOTS = {10, 12, 8};
    /** Enemy kinds: sprite type, 体力, attack, defence, level, money, experience, sprite colour. */
    static final int[][] KINDS = {{7, 40, 16, 4, 1, 20, 30, 0x8B4513}, {9, 30, 12, 2, 1, 10, 20, 0x909090}, {12, 150, 30, 10, 5, 100, 80, 0x202020}};
    static final String[] NAMES = {"山贼", "野狼", "黑风寨主"};

    final int id;
    final Player player;
    final List<Fighter> fighters = new ArrayList<>();
    int ts = 1, level = -1;
    boolean joined;
    byte[][] results;

    static final class Fighter {
        int id, portrait, slot, hp, maxHp, mp, maxMp, attack, defence, level, kind = -1;
        String name;
        Player player;
        boolean defending;

        boolean foe() {
            return slot >= 8;
        }
    }

    private Battle(int id, Player player) {
        this.id = id;
        this.player = player;
    }

    /** set -1 is an encounter on the player's map, any other a scripted fight with 黑风寨主. */
    static Battle start(GameServer server, Player p, int set) {
        Battle b = new Battle(server.nextBattle++, p);
        server.battles.put(b.id, b);
        for (Player m : server.players.values()) {
            if (m == p || m.online && p.groupId != -1 && m.groupId == p.groupId && m.map == p.map && b.fighters.size() < OWN_SLOTS.length) {
                Fighter f = new Fighter();
                f.id = m.id;
                f.player = m;
                f.name = m.name;
                f.portrait = m.icon;
                f.slot = OWN_SLOTS[b.fighters.size()];
                f.hp = m.hp;
                f.maxHp = m.maxHp;
                f.mp = m.mp;
                f.maxMp = m.maxMp;
                f.attack = m.attack();
                f.defence = m.defence();
                f.level = m.level;
                if (m == p) b.fighters.add(0, f);
                else b.fighters.add(f);
            }
        }
        int[] kinds = set != -1 ? new int[] {2, 0} : p.map == 1 ? new int[] {1, 1} : new int[] {0, 1, 0};
        for (int i = 0; i < kinds.length; i++) {
            int[] kind = KINDS[kinds[i]];
            Fighter f = new Fighter();
            f.id = 101 + i;
            f.kind = kinds[i];
            f.name = NAMES[kinds[i]];
            f.portrait = kind[0];
            f.slot = FOE_SLOTS[i];
            f.hp = f.maxHp = kind[1];
            f.attack = kind[2];
            f.defence = kind[3];
            f.level = kind[4];
            b.fighters.add(f);
        }
        return b;
    }

    static byte[] reply(GameServer server, Player p, int request, GameServer.Request r, GameServer.Out out) throws Exception {
        if (request == 37) {
            server.apply(p, r.bytes("data"));
            Battle b = null;
            for (Battle each : server.battles.values()) if (each.player == p && each.level < 0) b = each;
            if (b == null) b = start(server, p, -1);
            b.joined = true;
            b.writeState(out, 37, r.number("first", 0) == 2);
            return out.toByteArray();
        }
        Battle b = server.battles.get(r.number("battleID", -1));
        if (b == null || b.player != p) {
            out.writeByte(34);
            out.writeInt(-1);
        } else if (request == 31) {
            b.turn(r.bytes("data"));
            out.writeByte(31);
            out.writeInt(b.ts);
        } else if (request == 36) {
            b.end(server, out);
        } else if (r.number("timestamp", -1) == -1) {
            b.joined = true;
            b.writeState(out, 32, r.number("first", 0) == 2);
        } else if (b.results != null) {
            out.writeByte(33);
            out.writeInt(b.ts);
            out.writeInt(35000);
            out.writeByte(0);
            for (byte[] record : b.results) out.write(record);
            out.writeByte(b.level);
            b.results = null;
        } else {
            out.writeByte(34);
            out.writeInt(b.ts);
        }
        return out.toByteArray();
    }

    void writeState(GameServer.Out out, int type, boolean first) throws Exception {
        out.writeByte(type);
        out.writeInt(ts);
        out.writeInt(35000);
        out.writeInt(id);
        out.writeByte(fighters.size());
        for (Fighter f : fighters) {
            out.writeInt(f.id);
            out.writeByte(f.portrait);
            out.writeUTF(f.name);
            out.writeByte(f.slot);
            out.writeInt(f.hp > 0 ? 0 : 4);
            out.writeShort(f.hp);
            out.writeShort(f.maxHp);
            out.writeShort(f.mp);
            out.writeShort(f.maxMp);
            out.writeByte(f.player == null ? -1 : f.player == player ? f.player.accessory : -1);
        }
        GameMap field = new GameMap(100, "战场", 11, 9, new int[0], 0, new int[0][], new Object[0][]).fill(1, 4, 9, 4, 1);
        field.writePattern(out);
        out.writeShort(0);
        if (first) {
            out.writeByte(KINDS.length);
            for (int[] kind : KINDS) {
                out.writeByte(kind[0]);
                out.writeImage(GameServer.strip(24, 24, new int[] {kind[7], kind[7], kind[7]}));
            }
        }
        out.writeByte(level);
    }

    Fighter at(int slot) {
        for (Fighter f : fighters) if (f.slot == slot && f.hp > 0) return f;
        return null;
    }

    Fighter firstAlive(boolean foe) {
        for (Fighter f : fighters) if (f.foe() == foe && f.hp > 0) return f;
        return null;
    }

    /** Request 31: the player's opcode 25 records (action, target slot, actor, item or scroll id), then everyone else acts. */
    void turn(byte[] data) throws Exception {
        List<byte[]> out = new ArrayList<>();
        Fighter me = fighters.get(0);
        for (int i = 0; i + 12 <= data.length && level < 0 && me.hp > 0; i += 12) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, i, 12));
            if (in.readByte() != 25) continue;
            int action = in.readByte(), slot = in.readByte();
            in.readInt(); // the actor, who is always the player here
            int value = in.readShort();
            Fighter target = at(slot);
            if (action == 1 || action == 2) {
                if (target == null || !target.foe()) target = firstAlive(true);
                int cost = action == 2 && equipped(value) ? Items.cost(value) : -1;
                if (cost < 0 || me.mp < cost) {
                    hit(out, me, target, 1, -1, 0);
                } else {
                    me.mp -= cost;
                    hit(out, me, target, 2, value, Items.power(value));
                    out.add(result(me, 0, -cost));
                }
            } else if (action == 3) {
                me.defending = true;
                out.add(action(3, me.slot, me.id, -1));
            } else if (action == 5) {
                int old = me.slot;
                if (at(old ^ 1) == null) me.slot ^= 1;
                if (me.slot != old) out.add(action(5, old, me.id, -1));
            } else if (action == 6) {
                boolean away = true;
                for (Fighter f : fighters) if (f.foe() && f.hp > 0 && f.level > me.level) away = false;
                out.add(action(6, me.slot, me.id, away ? 1 : 0));
                if (away) level = 2;
            } else if (action == 7 && count(value) > 0) {
                if (target == null || target.foe()) target = me;
                player.give(value, -1);
                int hp = value == 101 ? Math.min(Items.power(value), target.maxHp - target.hp) : 0;
                int mp = value == 102 ? Math.min(Items.power(value), target.maxMp - target.mp) : 0;
                target.hp += hp;
                target.mp += mp;
                out.add(action(7, target.slot, me.id, value));
                out.add(result(target, hp, mp));
            }
        }
        for (Fighter f : new ArrayList<>(fighters)) {
            if (level >= 0 || f == me || f.hp <= 0 || firstAlive(true) == null) continue;
            Fighter target = f.foe() ? (me.hp > 0 ? me : firstAlive(false)) : firstAlive(true);
            if (target != null) hit(out, f, target, 1, -1, 0);
        }
        if (level < 0 && firstAlive(true) == null) level = 0;
        else if (level < 0 && me.hp <= 0) level = 1;
        for (Fighter f : fighters) f.defending = false;
        ts++;
        results = out.toArray(new byte[0][]);
    }

    boolean equipped(int itemId) {
        for (int slot : player.scrolls) if (slot >= 0 && player.items[slot] != null && player.items[slot][0] == itemId) return true;
        return false;
    }

    int count(int itemId) {
        int n = 0;
        for (int[] item : player.items) if (item != null && item[0] == itemId) n += item[1];
        return n;
    }

    void hit(List<byte[]> out, Fighter actor, Fighter target, int action, int value, int bonus) {
        int damage = Math.max(1, actor.attack + bonus - target.defence / 2);
        if (target.defending) damage = Math.max(1, damage / 2);
        damage = Math.min(damage, target.hp);
        target.hp -= damage;
        out.add(action(action, target.slot, actor.id, value));
        out.add(result(target, -damage, 0));
    }

    /** Opcode 25, 14 bytes: arg1 the action, arg2 the target slot, the actor, value. */
    static byte[] action(int action, int slot, int actor, int value) {
        return Cmd.of(25).b(action).b(slot).i(actor).s(value).bytes(14);
    }

    /** Opcode 26 with arg1 8: changes of 体力 and 内力, and the new flags (4 when fallen). */
    static byte[] result(Fighter target, int hp, int mp) {
        return Cmd.of(26).b(8).i(target.id).s(hp).s(mp).i(target.hp > 0 ? 0 : 4).bytes(14);
    }

    /** Request 36: the report, and the winnings go to the player. */
    void end(GameServer server, DataOutputStream out) throws Exception {
        server.battles.remove(id);
        Fighter me = fighters.get(0);
        int money = 0, exp = 0, loot = 0;
        if (level == 0) {
            for (Fighter f : fighters) {
                if (!f.foe()) continue;
                money += KINDS[f.kind][5];
                exp += KINDS[f.kind][6];
                if (f.kind == 0) loot++;
            }
        }
        player.hp = level == 1 ? player.maxHp / 2 : Math.max(1, me.hp);
        player.mp = me.mp;
        player.money += money;
        player.exp += exp;
        if (loot > 0) player.give(101, loot);
        while (player.exp >= player.level * 100) {
            player.exp -= player.level * 100;
            player.level++;
            player.points += 3;
            player.maxHp += 10;
        }
        out.writeByte(36);
        out.writeInt(money);
        out.writeInt(exp);
        out.writeByte(player.level);
        out.writeByte(loot > 0 ? 1 : 0);
        if (loot > 0) {
            out.writeUTF("金创药");
            out.writeByte(loot);
        }
    }
}

package server;

import java.io.DataOutputStream;

/**
 * Part of the game server stand-in: the event scripts of reply 16, written after its type byte as
 * MainCanvas.readBattleTurn reads them: a short count of 12-byte records, then the string table.
 */
final class Scripts {
    private Scripts() {
    }

    static void event(int event, Player p, DataOutputStream out) throws Exception {
        byte[][] records;
        String[] strings;
        if (event == 1) {
            // 老李 sells a potion for 50 (opcode 16 checks and records it), or fights.
            strings = new String[] {"年轻人, 我这里有上好的金创药, 五十两一瓶.", "要买吗?\n买一瓶\n不用了\n打一架", "银两不够, 下次再来吧.",
                "拿好了, 欢迎再来.", "慢走.", "好大的胆子, 看招!"};
            records = new byte[][] {
                Cmd.of(21).b(0).i(0).i(0).record(),
                message(1, 1, 0),
                Cmd.of(13).i(p.id).b(1).s(1).s(1).b(0).b(0).record(),
                jumpIf(0, 0, 2, 10),
                jumpIf(0, 0, 3, 12),
                Cmd.of(16).b(0).i(-50).b(1).i(101).b(8).record(),
                message(1, 1, 2),
                jump(14),
                message(1, 1, 3),
                jump(14),
                message(1, 1, 4),
                jump(14),
                message(1, 1, 5),
                Cmd.of(11).i(p.id).b(-1).i(1).b(0).record(),
            };
        } else if (event == 2) {
            // The walk-on event: a parcel found once (quest bit 1, kept by opcode 28).
            strings = new String[] {"", "你在地上发现了一个包裹, 里面有一颗回气丹.", "这里什么也没有了."};
            records = new byte[][] {
                Cmd.of(22).b(3).s(0).b(0).i(1).b(5).record(),
                message(3, 0, 1),
                Cmd.of(15).i(p.id).b(1).s(102).i(1).record(),
                Cmd.of(28).i(p.id).b(0).i(1).b(0).record(),
                jump(6),
                message(3, 0, 2),
            };
        } else {
            records = new byte[0][];
            strings = new String[0];
        }
        out.writeShort(records.length);
        for (byte[] record : records) out.write(record);
        out.writeShort(strings.length);
        for (int i = 0; i < strings.length; i++) {
            out.writeShort(i);
            out.writeUTF(strings[i]);
        }
    }

    /** Opcode 12: a message titled by arg1 (1 the member with id value, 3 the player). */
    static byte[] message(int titleBy, int member, int text) {
        return Cmd.of(12).b(titleBy).s(member).s(text).s(0).s(0).record();
    }

    /** Opcode 22 comparing register value with operator ==, jumping to target when it holds. */
    static byte[] jumpIf(int register, int operator, int value, int target) {
        return Cmd.of(22).b(0).s(register).b(operator).i(value).b(target).record();
    }

    static byte[] jump(int target) {
        return Cmd.of(22).b(4).s(0).b(0).i(0).b(target).record();
    }
}

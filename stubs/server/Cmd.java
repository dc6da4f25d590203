package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Part of the game server stand-in: command records in the layout of ScriptCommand's byte
 * constructor, each zero-padded to its record size (12 bytes in the world, 14 in battle).
 */
final class Cmd {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    private Cmd(int opcode) throws Exception {
        out.writeByte(opcode);
    }

    static Cmd of(int opcode) {
        try {
            return new Cmd(opcode);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Cmd b(int value) {
        return put(1, value);
    }

    Cmd s(int value) {
        return put(2, value);
    }

    Cmd i(int value) {
        return put(4, value);
    }

    private Cmd put(int size, int value) {
        try {
            if (size == 1) out.writeByte(value);
            else if (size == 2) out.writeShort(value);
            else out.writeInt(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    byte[] bytes(int size) {
        byte[] record = new byte[size];
        System.arraycopy(bytes.toByteArray(), 0, record, 0, bytes.size());
        return record;
    }

    byte[] record() {
        return bytes(12);
    }

    /** Move (2), turn (3), group (5), disband (6): unit, then one byte. */
    static byte[] record(int opcode, int unit, int arg) {
        return of(opcode).i(unit).b(arg).record();
    }

    /** Opcode 4, a unit on map value at (x, y); a map code no client holds takes the unit off the map. */
    static byte[] record4(int unit, int value, int x, int y) {
        return of(4).i(unit).s(value).b(x).b(y).record();
    }

    static byte[] record7(int unit, int leader) {
        return of(7).i(unit).i(leader).record();
    }

    static byte[] record8(int unit, int value, int x, int y) {
        return of(8).i(unit).s(value).b(x).b(y).record();
    }

    static byte[] record11(int unit, int battle) {
        return of(11).i(unit).b(-1).i(battle).b(0).record();
    }

    static byte[] record19(int unit, int icon, int ticks) {
        return of(19).i(unit).b(icon).b(ticks).record();
    }
}

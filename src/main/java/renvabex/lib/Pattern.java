package renvabex.lib;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class Pattern {
  public static Hashtable codeTable = new Hashtable();
  public static Pattern lastPattern;
  public short code;
  public String label;
  public byte[][] grid;
  public byte[] data;

  public Pattern() {
    this.data = null;
  }

  static {
    lastPattern = null;
  }

  /**
   * The grid is stored [row][col], so grid.length is the height, which layoutMembers relies on.
   */
  public static final Pattern readPattern(DataInputStream stream) throws Exception {
    Pattern pattern = new Pattern();
    pattern.code = stream.readShort();
    byte width = stream.readByte();
    byte height = stream.readByte();
    byte[][] cells = new byte[height][width];

    for(int row = 0; row < height; ++row) {
      for(int col = 0; col < width; ++col) {
	cells[row][col] = stream.readByte();
      }
    }

    pattern.label = stream.readUTF();
    pattern.grid = cells;
    return pattern;
  }

  public static final short findCode(byte index) {
    // Reverse lookup over the table. Returns -1 when no code maps to index.
    Enumeration keys = codeTable.keys();

    while(keys.hasMoreElements()) {
      Object key = keys.nextElement();
      byte value;
      if ((value = ((Byte)codeTable.get(key)).byteValue()) == index) {
	return ((Short)key).shortValue();
      }
    }

    return -1;
  }

  /**
   * Maps the tile codes (y << 8 | x) of sixteen positions around the center,
   * two columns on each side and four rows each, to indices 0-15.
   */
  public static final void buildCodeTable(int centerX, int centerY) {
    byte lo_bit;
    int mid;
    int hi_bit;
    lo_bit = 0; mid = 0; hi_bit = 0;
    codeTable.clear();

    // Bit 0 picks the inner or outer column, bits 1–2 the row (center - 1 to + 2), bit 3 the side.
    // Center (5, 4): i = 0 → (2, 3), code 770; i = 9 → (7, 3), code 775.
    for(int i = 0; i < 16; ++i) {
      lo_bit = (byte)(i & 1);
      mid = i >> 1 & 3;
      hi_bit = i >> 3 & 1;
      int sign = -1;
      if (hi_bit == 1) {
	sign = 1;
      }
      short x = (byte)(centerX + sign * (2 - hi_bit + (1 ^ hi_bit ^ lo_bit) * 1));
      short y = (byte)(centerY - 2 + 1 + mid * 1);
      // The table holds this center's codes only. A column left of 0 keeps to the low byte.
      codeTable.put(new Short((short)(y << 8 | x & 0xFF)), new Byte((byte)i));
    }

  }
}

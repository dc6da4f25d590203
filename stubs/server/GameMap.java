package server;

import java.io.DataOutputStream;

/**
 * Part of the game server stand-in: its two maps. Tile codes 0-3 are the base strip (grass, road,
 * wall, water), 4 and 5 the map's own strip; the terrain table gives each code its encounter
 * rate in percent, or, when negative, a mask of blocked edges (-15 blocks all four).
 */
final class GameMap {
    static final int[] BASE_COLOURS = {0x4CAF50, 0xC8B070, 0x606060, 0x3070D0};
    final int code;
    final String name;
    final byte[][] grid;
    final byte[] terrain;
    final int[] colours;
    /** x, y, type, first payload byte (event, map or 99 for the shop), then two more bytes. */
    final int[][] entries;
    /** Members with ids under 100: id, portrait, x, y, name. */
    final Object[][] npcs;

    GameMap(int code, String name, int width, int height, int[] colours, int grassRate, int[][] entries, Object[][] npcs) {
        this.code = code;
        this.name = name;
        this.colours = colours;
        this.terrain = new byte[] {0, 0, -15, -15, 0, (byte) grassRate};
        this.entries = entries;
        this.npcs = npcs;
        grid = new byte[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) grid[y][x] = (byte) (x == 0 || y == 0 || x == width - 1 || y == height - 1 ? 2 : 0);
        }
    }

    GameMap fill(int x0, int y0, int x1, int y1, int tile) {
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) grid[y][x] = (byte) tile;
        return this;
    }

    /** The town: start at (4, 6), 老李 (event 1) at (4, 3), the shop at (2, 3), a walk-on event at (7, 6), the way out at (4, 9). */
    static GameMap town() {
        return new GameMap(1, "青石镇", 16, 12, new int[] {0xE070A0, 0x2E7D32}, 25,
            new int[][] {{4, 9, 2, 2, 3, 2}, {4, 3, 3, 1, 0, 0}, {2, 3, 3, 99, 0, 0}, {7, 6, 4, 2, 0, 0}},
            new Object[][] {{1, 0, 4, 3, "老李"}, {2, 1, 2, 3, "杂货商"}})
            .fill(1, 6, 14, 6, 1).fill(4, 7, 4, 9, 1).fill(11, 2, 12, 3, 3).fill(12, 8, 14, 10, 5).fill(8, 2, 9, 2, 4);
    }

    /** The wild: tall grass all round a road, the way back at (2, 2). */
    static GameMap wild() {
        return new GameMap(2, "野外", 12, 10, new int[] {0xA08050, 0x2E7D32}, 20,
            new int[][] {{2, 2, 2, 1, 4, 8}}, new Object[0][])
            .fill(1, 3, 10, 8, 5).fill(1, 2, 10, 2, 4);
    }

    /** Pattern.readPattern's layout. */
    void writePattern(DataOutputStream out) throws Exception {
        out.writeShort(code);
        out.writeByte(grid[0].length);
        out.writeByte(grid.length);
        for (byte[] row : grid) out.write(row);
        out.writeUTF(name);
    }
}

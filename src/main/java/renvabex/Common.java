/*
 * Holds program-wide state and helpers as statics: menu and label texts, login settings, fonts,
 * screen layout values, and routines for text, the record store and bundled resources. Until
 * setViewSize runs, the layout values describe a 176 by 144 screen. initRecordStore must run
 * before loadSettings or saveSettings, since those read and overwrite record 1 of the settings
 * store but never create it. loadText and loadImage share one offset-table layout in their
 * resource files.
 */
package renvabex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Common {
    public static final String[] teamActions = {"建立队伍", "解散队伍", "加入队伍", "离开队伍", "状态", "设定", "退出", "物品", "表情(0)", "调查(5)", "技能", "聊天(#)", "销售", "查看商店", "关闭商店"};
    public static final String[] unitActions = {"移动", "攻击", "防御", "装备", "技能", "物品", "逃跑", "设定", "离开", "返回"};
    public static final String[] itemCategories = {"消耗品", "技能", "卷轴装备", "任务物品"};
    public static final String[] itemActions = {"使用", "装备", "丢弃"};
    public static final String[] mainMenuItems = {"登入", "游戏说明", "设置", "退出", "注册", "关于"};
    public static final String[] regionNames = {"中国内地", "测试服务器"};
    /**
     * Indexed by regionIndex, in step with regionNames; loadSettings resets any stored index
     * outside this array to 0.
     */
    public static final String[] serverHosts = {"203.0.113.1", "203.0.113.2"};
    public static final String[] audioOptions = {"打开声音", "关闭声音", "允许振动", "禁止振动"};
    public static final String[] profileLabels = {"姓名： ", "性别： ", "外观： "};
    public static final String[] genderNames = {" 女 ", " 男 "};
    public static final String[] rankNames = {"小兵", "布衣", "奉常", "少府", "廷尉", "御史", "国尉", "少将", "大将", "将军", "少尉", "中尉", "大尉", "曹长", "军长", "统领", "元帅"};
    public static int startLevel = 14;
    /**
     * The operator code the client reports, in the version text and as &op=.
     */
    public static final String operatorCode = "cmcc";
    /**
     * The number of base tiles at the head of MainCanvas.mapList.
     */
    public static byte baseTileCount = 0;
    public static String accountName = "";
    public static String password = "";
    public static String phoneNumber = "";
    public static boolean rememberPassword = true;
    public static boolean useProxy = false;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = false;
    public static int pollInterval = 3000;
    /**
     * In MIDP, size 8 is SIZE_SMALL, 16 is SIZE_LARGE and 0 is SIZE_MEDIUM, all with the system
     * face and plain style.
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final Font mediumFont = Font.getFont(0, 0, 16);
    public static final Font defaultFont = Font.getFont(0, 0, 0);
    /**
     * Row pitch for text lines: small-font height plus 2 pixels of spacing.
     */
    public static final int lineHeight = smallFont.getHeight() + 2;
    public static byte regionIndex = 0;
    public static byte gridPadding = 0;
    public static byte tileSize = 30;
    public static short viewWidth;
    public static short viewHeight;
    public static short screenWidth = 176;
    public static short screenHeight = 144;
    public static short centerX = (short) (screenWidth >> 1);
    public static short centerY = (short) (screenHeight >> 1);
    public static byte tileCols = (byte) (screenWidth / 16 + 2);
    public static byte tileRows = (byte) (screenHeight / 16 + 2);
    public static byte halfTileCols = (byte) (tileCols >> 1);
    public static byte halfTileRows = (byte) (tileRows >> 1);
    public static int listHeight = screenHeight >> 2;
    public static int rightEdge;
    public static int midY;
    public static int quarterY;
    public static byte visibleRows = 5;
    private static Random random = new Random();
    /**
     * The record count the settings store must hold; initRecordStore rebuilds the store on any
     * other count.
     */
    private static byte recordCount = 1;

    static {
        gridPadding = 3;
    }

    /**
     * Keeps the full size in screenWidth and screenHeight but caps the grid size at 176 by 208, so
     * centres and edges follow the whole screen while tileCols and tileRows stay at most 13 and
     * 15. For 240 by 320: centerX 120, centerY 160, tileCols 13, tileRows 15, halves 6 and 7,
     * rightEdge 230, quarterY 80.
     */
    public static final void setViewSize(short width, short height) {
        int screenY = 0;
        int screenX = 0;
        viewWidth = width;
        viewHeight = height;
        screenWidth = width;
        screenHeight = height;
        if (viewWidth > 176) viewWidth = 176;
        if (viewHeight > 208) viewHeight = 208;
        centerX = (short) (screenWidth >> 1);
        centerY = (short) (screenHeight >> 1);
        tileCols = (byte) (viewWidth / 16 + 2);
        tileRows = (byte) (viewHeight / 16 + 2);
        halfTileCols = (byte) (tileCols >> 1);
        halfTileRows = (byte) (tileRows >> 1);
        rightEdge = screenWidth - 10;
        midY = centerY;
        quarterY = centerY >> 1;
        // The list area is a quarter of the screen plus one line; visibleRows counts whole lines
        // left after one more line. With height 320 and lineHeight 14: listHeight 94, visibleRows
        // (320-94-14)/14 = 15, and at least 1.
        listHeight = (screenHeight >> 2) + lineHeight;
        visibleRows = (byte) ((screenHeight - listHeight - lineHeight) / lineHeight);
        if (visibleRows <= 0) visibleRows = 1;
    }

    /**
     * Java's % keeps the dividend's sign, so results run from -(upperBound-1) to upperBound-1; an
     * upperBound of 0 throws ArithmeticException.
     */
    public static final int nextRandom(int upperBound) {
        return random.nextInt() % upperBound;
    }

    public static final int nextPositiveRandom(int upperBound) {
        return Math.abs(nextRandom(upperBound));
    }

    /**
     * Operator codes: 0 equal, 1 not equal, 2 at least, 3 at most, 4 greater, 5 less; 6 and 7 act
     * as 0 and 1, and any other code gives false. evaluateCondition(3, 2, 3) is true.
     */
    public static final boolean evaluateCondition(int a, int operator, int b) {
        switch (operator) {
        case 0:
            if (a == b) return true;
            return false;

        case 1:
            if (a != b) return true;
            return false;

        case 2:
            if (a >= b) return true;
            return false;

        case 3:
            if (a <= b) return true;
            return false;

        case 4:
            if (a > b) return true;
            return false;

        case 5:
            if (a < b) return true;
            return false;

        case 6:
            if (a == b) return true;
            return false;

        case 7:
            if (a != b) return true;
            return false;
        }
        return false;
    }

    /**
     * Returns a new {col, row} one step from (x, y): direction 0 is row - 1, 1 is col + 1, 2 is
     * row + 1, 3 is col - 1; any other value returns the same cell.
     */
    public static final byte[] neighborCell(byte x, byte y, byte direction) {
        byte col = x;
        byte row = y;
        switch (direction) {
        case 0:
            row--;
            break;

        case 1:
            col++;
            break;

        case 2:
            row++;
            break;

        case 3:
            col--;
            break;
        }
        return new byte[] {
            col, row
        };
    }

    /**
     * Each pass rebuilds the text with the first match replaced, then searches again from the
     * start: ("a-b-c", "-", "+") gives "a+b-c", then "a+b+c". Null text returns null.
     */
    public static final String replaceAll(String text, String from, String to) {
        if (text == null) return text;

        for (int idx = text.indexOf(from); idx != -1; idx = text.indexOf(from)) {
            text = new StringBuffer()
                .append(text.substring(0, idx))
                .append(to)
                .append(text.substring(idx + from.length()))
                .toString();
        }

        return text;
    }

    /**
     * Returns writeUTF output, a two-byte length then modified UTF-8, so "ab" gives 00 02 61 62.
     * Null or all-whitespace text returns null, as does a failed write such as text encoding to
     * over 65535 bytes.
     */
    public static final byte[] toUtf8Bytes(String text) {
        if (text != null && !"".equals(text.trim())) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            byte[] result = null;
            try {
                dataStream.writeUTF(text);
                result = byteStream.toByteArray();
            } catch (Exception e) {
                Exception ex = e;
                e.printStackTrace();
            }

            try {
                dataStream.close();
                byteStream.close();
            } catch (Exception ex) {
            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * Two upper-case hex digits per byte, no separator: -1 is shifted to 255 and gives "FF", 10
     * gives "A" padded to "0A". Null gives "".
     */
    public static final String toHexString(byte[] data) {
        if (data == null) return "";

        String result = "";
        for (int i = 0; i < data.length; i++) {
            int value = data[i];
            if (value < 0) value += 256;
            String hex = Integer.toHexString(value).toUpperCase();
            if (hex.length() < 2) hex = new StringBuffer().append("0").append(hex).toString();
            result = new StringBuffer().append(result).append(hex).toString();
        }

        return result;
    }

    /**
     * Each character counts its font width plus one pixel. When a character pushes the line past
     * maxWidth, a newline goes into the buffer before it and it starts the next line; inserted
     * shifts buffer positions past those newlines. Existing newlines reset the width. Null text or
     * font returns null.
     */
    public static final String[] wrapText(String text, Font font, int maxWidth) {
        if (text == null || font == null) return null;

        StringBuffer buffer = new StringBuffer(text);
        char[] chars = text.toCharArray();
        int length = chars.length;
        int lineWidth = 0;
        int lineCount = 0;
        int inserted = 0;
        for (int i = 0; i < length; i++) {
            if (chars[i] == '\n') {
                lineCount++;
                lineWidth = 0;
            } else if ((lineWidth += font.charWidth(chars[i]) + 1) > maxWidth) {
                buffer.insert(i + inserted, '\n');
                lineCount++;
                inserted++;
                lineWidth = font.charWidth(chars[i]) + 1;
            }
        }

        // Counts the last line and ends the text with a newline so splitFixed finds a delimiter
        // after every line.
        lineCount++;
        buffer.append('\n');
        return splitFixed(buffer.toString(), '\n', lineCount);
    }

    /**
     * Always returns count slots. If delimiters run out, the remaining text fills the next slot
     * and later ones stay null; text past the count-th piece is dropped. ("a;b", ';', 3) gives
     * {"a", "b", null}.
     */
    public static final String[] splitFixed(String text, char delimiter, int count) {
        String[] parts = new String[count];
        for (int i = 0; i < count; i++) {
            int index = text.indexOf(delimiter);
            if (index == -1) {
                parts[i] = text;
                break;
            }

            parts[i] = text.substring(0, index);
            text = text.substring(index + 1);
        }

        return parts;
    }

    /**
     * Inner empty pieces are kept, an empty tail is not: "a,,b," gives "a", "", "b".
     */
    public static final Vector splitToVector(String text, char delimiter) {
        Vector result = new Vector();
        int index = 0;
        while ((index = text.indexOf(delimiter)) != -1) {
            result.addElement(text.substring(0, index));
            text = text.substring(index + 1);
        }

        if (text != null && text.length() > 0) result.addElement(text);
        return result;
    }

    /**
     * Stops early at end of stream without reporting how many bytes arrived; unreached bytes keep
     * their previous values.
     */
    public static final void readBytes(DataInputStream input, byte[] buffer, int offset, int length) throws Exception {
        int i = 0;
        int b = 0;
        while ((i < length) && ((b = input.read()) != -1)) {
            buffer[offset + i] = (byte) b;
            i++;
        }
    }

    /**
     * Trims before parsing; null, empty or non-numeric text gives 0.
     */
    public static final int parseIntSafe(String text) {
        int value = 0;
        if (text == null || text.length() < 1) return 0;

        try {
            value = Integer.parseInt(text.trim());
        } catch (Exception ex) {
        }
        return value;
    }

    /**
     * On a wrong record count, deletes and recreates the store, adds one-byte placeholder records
     * (a new store numbers them from 1), then saveSettings fills record 1. Errors are ignored.
     */
    public static final void initRecordStore() {
        RecordStore store = null;
        int count;
        byte[] buffer = new byte[1];
        try {
            store = RecordStore.openRecordStore("renvabex", true);
            count = store.getNumRecords();
            if (count != recordCount) {
                store.closeRecordStore();
                RecordStore.deleteRecordStore("renvabex");

                store = RecordStore.openRecordStore("renvabex", true);
                int i = 1;
                for (i = 1; i <= recordCount; i++) {
                    store.addRecord(buffer, 0, 1);
                }
                saveSettings();
            }
        } catch (Exception ex) {
        }
        closeStore(store);
    }

    /**
     * Null data reads the record; otherwise the record is overwritten and null returned. The store
     * is not created here, so a missing store, like any error, returns null; it is closed in every
     * case.
     */
    public static final byte[] accessRecord(int recordId, byte[] data, String storeName) {
        RecordStore store = null;
        byte[] buffer = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            if (data == null) {
                buffer = new byte[store.getRecordSize(recordId)];
                store.getRecord(recordId, buffer, 0);
            } else {
                store.setRecord(recordId, data, 0, data.length);
            }
        } catch (Exception ex) {
        }
        closeStore(store);
        return buffer;
    }

    /**
     * Must read in saveSettings' write order. On a read error, fields already read keep their new
     * values and the rest stay as they were; a missing record changes nothing.
     */
    public static final void loadSettings() {
        byte[] data = accessRecord(1, null, "renvabex");
        if (data == null) return;

        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        try {
            rememberPassword = dataStream.readBoolean();
            accountName = dataStream.readUTF();
            password = dataStream.readUTF();
            regionIndex = dataStream.readByte();
            if (regionIndex < 0 || regionIndex >= serverHosts.length) regionIndex = 0;
            soundEnabled = dataStream.readBoolean();
            vibrationEnabled = dataStream.readBoolean();
            useProxy = dataStream.readBoolean();
        } catch (Exception ex) {
        }

        try {
            dataStream.close();
            byteStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Record 1 layout: remember flag, trimmed account name, trimmed password or an empty string
     * when rememberPassword is false, region byte, then sound, vibration and proxy flags.
     */
    public static final void saveSettings() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            dataStream.writeBoolean(rememberPassword);
            if (rememberPassword) {
                dataStream.writeUTF(accountName.trim());
                dataStream.writeUTF(password.trim());
            } else {
                dataStream.writeUTF(accountName.trim());
                dataStream.writeUTF("");
            }

            dataStream.writeByte(regionIndex);
            dataStream.writeBoolean(soundEnabled);
            dataStream.writeBoolean(vibrationEnabled);
            dataStream.writeBoolean(useProxy);

            byte[] data = byteStream.toByteArray();
            accessRecord(1, data, "renvabex");
        } catch (Exception ex) {
        }

        try {
            dataStream.close();
            byteStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Creates the "buff" store if needed and returns the new record ID, or -1 on failure.
     */
    public static final int appendBuffer(byte[] data) {
        int recordId = -1;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("buff", true);
            recordId = store.addRecord(data, 0, data.length);
        } catch (Exception ex) {
        }
        closeStore(store);
        return recordId;
    }

    public static final void closeStore(RecordStore store) {
        try {
            if (store != null) store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Failure, such as the store not existing, is ignored.
     */
    public static final void clearBuffer() {
        try {
            RecordStore.deleteRecordStore("buff");
        } catch (Exception ex) {
        }
    }

    /**
     * Layout of /t.dat: one header byte, then two-byte offsets; the chosen offset counts from just
     * after that entry to a writeUTF string. A missing resource returns "can't open file", other
     * failures "".
     */
    public static final String loadText(byte index) {
        String text = "";
        DataInputStream stream = null;
        try {
            InputStream resourceStream = "".getClass().getResourceAsStream("/t.dat");
            if (resourceStream == null) return "can't open file";
            stream = new DataInputStream(resourceStream);
            // skip the header byte, then read the entry's offset from the table
            stream.readByte();
            stream.skipBytes(index << 1);
            short offset = stream.readShort();
            stream.skipBytes(offset);
            text = stream.readUTF();
            stream.close();
        } catch (Exception e) {
            Exception ex = e;
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Same table layout on /p; the target holds a signed two-byte length and that many encoded
     * image bytes, so entries over 32767 bytes, like a missing resource or any failure, give null.
     */
    public static final Image loadImage(int index) {
        Image image = null;
        try {
            DataInputStream stream = null;
            InputStream resourceStream = "".getClass().getResourceAsStream("/p");
            if (resourceStream == null) return null;

            stream = new DataInputStream(resourceStream);
            // skip the header byte, then read the entry's offset from the table
            stream.readByte();
            stream.skipBytes(index << 1);
            short offset = (short) stream.readShort();
            stream.skipBytes(offset);

            short length = (short) stream.readShort();
            byte[] buffer = new byte[length];
            readBytes(stream, buffer, 0, length);
            stream.close();
            image = Image.createImage(buffer, 0, length);
        } catch (Exception ex) {
        }

        return image;
    }
}

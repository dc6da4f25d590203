/*
 * Serves each HTTP request on the single accept thread, one connection at a time. serve reads the
 * request line and headers, and only a listed host with a /HttpConnector? target reaches handle,
 * which runs under the server's lock and picks a reply by its request number. Poll and map replies
 * stamp the player's lastTs. A later poll whose timestamp differs gets only opcode 35, so commands
 * relayed into an outbox are sent once and then dropped.
 */
package server;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the game's server, which can't be had. A plain HTTP server on 127.0.0.1 that the
 * client reaches only through the JVM settings -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT,
 * both for direct requests (Host is one of Common.serverHosts) and in proxy mode (X-Online-Host
 * names the server); it opens no connection itself. It holds a small world in memory (accounts,
 * two maps with their NPCs, scripts and players of its own, items, stalls, battles) and works out
 * every reply from the request and what it holds, in the layout MainCanvas.handleResponse reads.
 * It also stands in for the phone network: login and register (requests 10 and 11) are
 * answered after 300 ms, as a network never answers within one 70 ms frame.
 * Built with the tests, never packed into the MIDlet jar. Start: java server.GameServer PORT.
 */
public final class GameServer {
    static final int[] DX = {0, 1, 0, -1}, DY = {-1, 0, 1, 0};
    static final String[] HOSTS = {"203.0.113.1", "203.0.113.2"};

    /** The last request's target host and whether it came in proxy mode (X-Online-Host). */
    public static volatile String lastHost;
    public static volatile boolean lastProxied;

    public final Map<String, Player> accounts = new HashMap<>();
    public final Map<Integer, Player> players = new LinkedHashMap<>();
    public final Map<Integer, Battle> battles = new HashMap<>();
    final Map<Integer, GameMap> maps = new HashMap<>();
    int nextId = 1000, nextBattle = 1, clock = 1;
    long walkerMoved;
    ServerSocket socket;

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer();
        server.listen(Integer.parseInt(args[0]));
        System.out.println("game server stand-in on 127.0.0.1:" + server.socket.getLocalPort());
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and answers on a thread of its own. */
    public int listen(int port) throws Exception {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    serve(client);
                } catch (Exception e) {
                    if (!socket.isClosed()) e.printStackTrace();
                }
            }
        }, "game-server");
        thread.setDaemon(true);
        thread.start();
        return socket.getLocalPort();
    }

    public GameServer() {
        maps.put(1, GameMap.town());
        maps.put(2, GameMap.wild());
        bot(2001, "阿强", 1, 6, 4, 2001);
        bot(2002, "小红", 4, 6, 4, 2001);
        bot(2003, "路人甲", 2, 8, 9, -1);
        Player seller = bot(2004, "王掌柜", 3, 9, 3, -1);
        seller.flags = 0x40;
        seller.note = "好货便宜卖";
        seller.give(101, 5);
        seller.give(301, 1);
        seller.stall = new int[][] {{0, 5, 30}, {1, 1, 200}};
    }

    Player bot(int id, String name, int icon, int x, int y, int group) {
        Player p = new Player(id, name, "", icon);
        p.online = true;
        p.bot = true;
        p.x = x;
        p.y = y;
        p.groupId = group;
        p.items = new int[20][];
        players.put(id, p);
        return p;
    }

    void serve(Socket client) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
        String line = in.readLine();
        if (line == null) return;
        String target = line.split(" ")[1];
        String host = null, onlineHost = null;
        for (String h; (h = in.readLine()) != null && h.length() > 0;) {
            int colon = h.indexOf(':');
            if (colon < 0) continue;
            String name = h.substring(0, colon).trim();
            if (name.equalsIgnoreCase("Host")) host = h.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("X-Online-Host")) onlineHost = h.substring(colon + 1).trim();
        }
        lastProxied = onlineHost != null;
        lastHost = onlineHost != null ? onlineHost : host;
        byte[] body = new byte[0];
        int status = 404;
        if (java.util.Arrays.asList(HOSTS).contains(lastHost) && target.contains("/HttpConnector?")) {
            Map<String, List<String>> query = new HashMap<>();
            for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.computeIfAbsent(pair.substring(0, eq), k -> new ArrayList<>()).add(pair.substring(eq + 1));
            }
            synchronized (this) {
                body = handle(new Request(query));
            }
            status = 200;
        }
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.0 " + status + " OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    static final class Request {
        final Map<String, List<String>> query;

        Request(Map<String, List<String>> query) {
            this.query = query;
        }

        String text(String name) {
            List<String> values = query.get(name);
            return values == null ? null : values.get(0);
        }

        int number(String name, int otherwise) {
            String value = text(name);
            try {
                return value == null ? otherwise : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }

        byte[] bytes(String name) {
            String hex = text(name);
            if (hex == null) return new byte[0];
            byte[] data = new byte[hex.length() / 2];
            for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            return data;
        }
    }

    /** Works out one reply. */
    byte[] handle(Request r) throws Exception {
        int request = r.number("request", 0);
        Out out = new Out();
        if (request == 10 || request == 11) {
            Thread.sleep(300);
            return account(r, request, out);
        }
        Player p = players.get(r.number("playerID", -1));
        if (p == null || !p.online || p.bot) {
            out.writeByte(19);
            return out.toByteArray();
        }
        switch (request) {
            case 12:
                return poll(p, r, out);
            case 13:
                apply(p, r.bytes("data"));
                return mapReply(p, r.number("first", 0) == 2, out);
            case 16:
                out.writeByte(16);
                Scripts.event(r.number("eventID", 0), p, out);
                return out.toByteArray();
            case 18:
                p.online = false;
                relay(p, Cmd.record4(p.id, -1, p.x, p.y));
                out.writeByte(18);
                return out.toByteArray();
            case 20:
                answers(p, r.bytes("data"));
                return unitState(p, out);
            case 21:
                chat(p, r.bytes("data"));
                out.writeByte(21);
                return out.toByteArray();
            case 22:
                trade(p, r.number("shopID", 0), r.bytes("data"));
                return unitState(p, out);
            case 23:
                return stallList(players.get(r.number("shopID", 0)), out);
            case 24:
                if (p.stall != null) {
                    p.stall = null;
                    p.flags &= ~0x40;
                    p.note = "";
                    relay(p, Cmd.record(6, p.id, 1));
                }
                return unitState(p, out);
            case 27:
                out.writeByte(27);
                p.writeConstants(out);
                return out.toByteArray();
            case 30:
            case 31:
            case 36:
            case 37:
                return Battle.reply(this, p, request, r, out);
            default:
                return out.toByteArray();
        }
    }

    byte[] account(Request r, int request, Out out) throws Exception {
        // Common.toUtf8Bytes gives no bytes at all for a blank name
        byte[] raw = r.bytes("username");
        String name = raw.length == 0 ? "" : new DataInputStream(new ByteArrayInputStream(raw)).readUTF().trim();
        String password = r.text("password");
        Player p = accounts.get(name);
        int code;
        String message = "";
        if ("checkuser".equals(password)) {
            code = p == null && name.length() > 0 ? -2 : -1;
        } else if (request == 11) {
            if (p != null || name.length() == 0) {
                code = -1;
            } else {
                p = new Player(nextId++, name, password, r.number("icon", 0));
                p.msisdn = r.text("msisdn");
                accounts.put(name, p);
                players.put(p.id, p);
                code = p.id;
            }
        } else {
            code = p != null && p.password.equals(password) ? p.id : -1;
        }
        if (code >= 0) {
            p.online = true;
            message = "欢迎, " + name + "!";
        }
        out.writeInt(code);
        out.writeInt(0);
        out.writeUTF(message);
        return out.toByteArray();
    }

    /** Reply 12: the members asked for with &pid=, then the commands and chat lines kept for the player. */
    byte[] poll(Player p, Request r, Out out) throws Exception {
        walk();
        // A battle of the player's that the client had joined and lost: the server starts it again.
        for (Battle b : battles.values()) {
            if (b.player == p && b.joined && b.level < 0) {
                out.writeByte(15);
                out.writeInt(b.id);
                out.writeInt(0);
                return out.toByteArray();
            }
        }
        apply(p, r.bytes("data"));
        // A poll that missed the last reply's commands: the client loads the map again.
        if (r.number("timestamp", -1) != p.lastTs) {
            out.writeByte(35);
            return out.toByteArray();
        }
        out.writeByte(12);
        List<Player> asked = new ArrayList<>();
        for (String id : r.query.getOrDefault("pid", new ArrayList<>())) {
            Player other = players.get(Integer.parseInt(id));
            if (other != null && other.online && other.map == p.map) asked.add(other);
        }
        out.writeShort(asked.size());
        for (Player other : asked) other.writeMember(out, true, other == p);
        // the member record already holds where they stand: their kept commands would count twice
        p.outbox.removeIf(record -> asked.contains(players.get(java.nio.ByteBuffer.wrap(record).getInt(1))));
        p.lastTs = ++clock;
        out.writeInt(p.lastTs);
        out.writeByte(0);
        out.writeInt(p.outbox.size());
        for (byte[] record : p.outbox) out.write(record);
        p.outbox.clear();
        out.writeByte(p.chat.size());
        for (String[] line : p.chat) {
            out.writeUTF(line[0]);
            out.writeUTF(line[1]);
        }
        p.chat.clear();
        return out.toByteArray();
    }

    /** Reply 13: the map, its entries and terrain, the members on it, then the tile strips. */
    byte[] mapReply(Player p, boolean first, Out out) throws Exception {
        GameMap map = maps.get(p.map);
        p.outbox.clear();
        p.chat.clear();
        p.lastTs = ++clock;
        out.writeByte(13);
        out.writeInt(p.lastTs);
        map.writePattern(out);
        out.writeShort(map.entries.length);
        for (int[] e : map.entries) {
            out.writeShort(e[0] | e[1] << 8);
            for (int i = 2; i < 6; i++) out.writeByte(e[i]);
        }
        out.writeByte(map.terrain.length);
        out.write(map.terrain);
        List<Player> here = onMap(p.map);
        out.writeShort(here.size() + map.npcs.length);
        for (Object[] npc : map.npcs) {
            out.writeInt((Integer) npc[0]);
            out.writeByte((Integer) npc[1]);
            out.writeByte((Integer) npc[2]);
            out.writeByte((Integer) npc[3]);
            out.writeUTF((String) npc[4]);
        }
        for (Player other : here) other.writeMember(out, true, other == p);
        if (first) out.writeImage(strip(16, 16, GameMap.BASE_COLOURS));
        out.writeImage(strip(16, 16, map.colours));
        return out.toByteArray();
    }

    byte[] unitState(Player p, Out out) throws Exception {
        out.writeByte(20);
        p.writeMember(out, true, true);
        p.writeConstants(out);
        return out.toByteArray();
    }

    byte[] stallList(Player seller, Out out) throws Exception {
        out.writeByte(23);
        int[][] stall = seller == null || seller.stall == null ? new int[0][] : seller.stall;
        out.writeByte(stall.length);
        for (int[] entry : stall) {
            int[] item = seller.items[entry[0]];
            Items.write(out, entry[0], item[0], Math.min(entry[1], item[1]));
            out.writeInt(entry[2]);
        }
        return out.toByteArray();
    }

    List<Player> onMap(int map) {
        List<Player> here = new ArrayList<>();
        for (Player p : players.values()) if (p.online && p.map == map) here.add(p);
        return here;
    }

    /** Hands a 12-byte command record to every player on the sender's map, the sender included. */
    void relay(Player from, byte[] record) {
        for (Player p : onMap(from.map)) if (!p.bot) p.outbox.add(record);
    }

    /** The walker of the first map takes a step along its row each second. */
    void walk() {
        Player walker = players.get(2003);
        if (System.currentTimeMillis() - walkerMoved < 1000) return;
        walkerMoved = System.currentTimeMillis();
        int dir = walker.x >= 11 ? 3 : walker.x <= 8 ? 1 : walker.facing;
        walker.facing = dir;
        walker.x += DX[dir];
        relay(walker, Cmd.record(2, walker.id, dir));
    }

    /**
     * Applies the commands of &data= in ScriptCommand.compactBytes form (a 4-byte unit id, then
     * 0xE0|d moves, 0xF0|d turns, 0xD0 group, 0xD1 disband, or an opcode and 7 bytes) and relays
     * them.
     */
    void apply(Player p, byte[] data) throws Exception {
        for (int i = 4; i < data.length;) {
            int b = data[i] & 0xFF;
            if ((b & 0xF0) == 0xE0 || (b & 0xF0) == 0xF0) {
                int dir = b & 3;
                p.facing = dir;
                if ((b & 0xF0) == 0xE0) {
                    moveFollowers(p);
                    p.x += DX[dir];
                    p.y += DY[dir];
                }
                relay(p, Cmd.record((b & 0xF0) == 0xE0 ? 2 : 3, p.id, dir));
                i++;
                continue;
            }
            if (b == 0xD0 || b == 0xD1) {
                if (b == 0xD0 && p.groupId == -1) p.groupId = p.id;
                if (b == 0xD1) for (Player m : players.values()) if (m.groupId == p.id) m.groupId = -1;
                relay(p, Cmd.record(b == 0xD0 ? 5 : 6, p.id, 0));
                i++;
                continue;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, i + 1, 7));
            i += 8;
            switch (b) {
                case 4: {
                    int value = in.readShort(), x = in.readByte(), y = in.readByte();
                    byte[] record = Cmd.record4(p.id, value, x, y);
                    relay(p, record);
                    p.x = x;
                    p.y = y;
                    if (value != p.map && maps.containsKey(value)) {
                        p.map = value;
                        // the players of the map entered hear of it too, and ask for the unknown id
                        relay(p, record);
                    }
                    break;
                }
                case 7: {
                    Player leader = players.get(in.readInt());
                    if (leader != null && leader.groupId == leader.id && p.groupId == -1 && members(leader.id) < 4) {
                        p.groupId = leader.id;
                        p.x = leader.x;
                        p.y = leader.y;
                        relay(p, Cmd.record7(p.id, leader.id));
                    }
                    break;
                }
                case 8: {
                    int value = in.readShort(), x = in.readByte(), y = in.readByte();
                    if (p.groupId != -1 && p.groupId != p.id) {
                        p.groupId = -1;
                        p.x = x;
                        p.y = y;
                        relay(p, Cmd.record8(p.id, value, x, y));
                    }
                    break;
                }
                case 11: {
                    // The record comes back with the battle id, to the sender too: its
                    // ScriptCommand.executeRest then moves the script on and starts the battle.
                    in.readByte();
                    int set = in.readInt();
                    relay(p, Cmd.record11(p.id, Battle.start(this, p, set).id));
                    break;
                }
                case 19:
                    relay(p, Cmd.record19(p.id, in.readByte(), in.readByte()));
                    break;
                case 30: {
                    int a = in.readShort(), bb = in.readShort(), c = in.readShort();
                    if (a >= 0 && bb >= 0 && c >= 0 && a + bb + c <= p.points) {
                        p.strength += a;
                        p.agility += bb;
                        p.wisdom += c;
                        p.points -= a + bb + c;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    int members(int leader) {
        int n = 0;
        for (Player m : players.values()) if (m.online && m.groupId == leader) n++;
        return n;
    }

    /** Followers step onto the tile their leader leaves. */
    void moveFollowers(Player leader) {
        if (leader.groupId != leader.id) return;
        for (Player m : players.values()) {
            if (m != leader && m.groupId == leader.id && m.map == leader.map) {
                m.x = leader.x;
                m.y = leader.y;
            }
        }
    }

    /** Request 21: the line goes to every player on the map with the next poll; "#id note" is a stall note. */
    void chat(Player p, byte[] data) throws Exception {
        String text = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
        String own = "#" + p.id + " ";
        if (text.startsWith(own)) p.note = text.substring(own.length());
        for (Player other : onMap(p.map)) if (!other.bot) other.chat.add(new String[] {p.name, text});
    }

    /** Request 20: the 12-byte records of script answers, item use, equip and drop. */
    void answers(Player p, byte[] data) throws Exception {
        for (int i = 0; i + 12 <= data.length; i += 12) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, i, 12));
            int opcode = in.readByte();
            if (opcode == 15) {
                in.readInt();
                int kind = in.readByte(), value = in.readShort(), amount = in.readInt();
                if (kind == 1) p.give(value, amount);
                else p.useSlot(kind, value, amount);
            } else if (opcode == 16) {
                int type = in.readByte(), amount = in.readInt(), type2 = in.readByte(), amount2 = in.readInt();
                p.pay(amount, type);
                p.pay(amount2, type2);
            } else if (opcode == 28) {
                in.readInt();
                in.readByte();
                p.questBits |= in.readInt();
            }
        }
    }

    /** Request 22, ChoiceMenu.packState layout: sell to the NPC shop (99), open the own stall, or buy at another's. */
    void trade(Player p, int shop, byte[] data) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int count = data.length == 0 ? 0 : in.readByte();
        int[][] picked = new int[count][];
        for (int i = 0; i < count; i++) picked[i] = new int[] {in.readByte(), in.readByte(), in.readInt()};
        Player seller = players.get(shop);
        if (shop == 99) {
            for (int[] e : picked) {
                int[] item = p.items[e[0]];
                if (item == null || e[1] > item[1]) continue;
                p.money += Items.price(item[0]) / 2 * e[1];
                p.take(e[0], e[1]);
            }
        } else if (seller == p) {
            p.stall = picked;
            if ((p.flags & 0x40) == 0) relay(p, Cmd.record(5, p.id, 1));
            p.flags |= 0x40;
        } else if (seller != null && seller.stall != null) {
            for (int[] e : picked) {
                for (int[] entry : seller.stall) {
                    int[] item = seller.items[entry[0]];
                    if (entry[0] != e[0] || item == null || e[1] > entry[1] || e[1] > item[1] || p.money < entry[2] * e[1]) continue;
                    p.money -= entry[2] * e[1];
                    seller.money += entry[2] * e[1];
                    p.give(item[0], e[1]);
                    entry[1] -= e[1];
                    seller.take(entry[0], e[1]);
                }
            }
        }
    }

    /** A strip of flat-coloured tiles, as a PNG. */
    static byte[] strip(int width, int height, int[] colours) throws Exception {
        BufferedImage image = new BufferedImage(width * colours.length, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        for (int i = 0; i < colours.length; i++) {
            g.setColor(new Color(colours[i]));
            g.fillRect(i * width, 0, width, height);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static final class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] toByteArray() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        void writeImage(byte[] png) throws Exception {
            writeShort(png.length);
            write(png);
        }
    }
}

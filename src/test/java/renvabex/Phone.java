/*
 * Test driver for the MIDlet: it starts the game and its server once, then plays it through the
 * same entry points a handset uses. Key presses are timed against MainCanvas.tickCount, so each
 * lands between frames. Forms are filled by setting private fields found by reflection, and every
 * step ends in waitFor, which polls a condition for up to 20 seconds. Higher helpers build on
 * these: accountForm feeds register and login, press feeds choose and step, and toTitle brings any
 * state back to the title menu.
 */
package renvabex;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Starts GameMidlet once per test JVM in MicroEmulator with no window (org.microemu.app.Headless,
 * system class loader, record stores in memory) and drives it as a player does: key codes into
 * MainCanvas.keyPressed/keyReleased, OK and Cancel on the forms.
 */
public final class Phone {
    /**
     * These key codes are passed straight to keyPressed and keyReleased. Digit keys are passed as
     * their char value instead.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private Phone() {
    }

    public static server.GameServer server;
    public static boolean splashShown;

    /**
     * Starts the server stand-in and the MIDlet, pointed at it by the JVM's proxy settings, if they
     * are not running yet, and waits for the title menu.
     */
    public static synchronized void start() throws Exception {
        // Checking gameLoop makes the launch happen only once per JVM; later calls only wait for
        // the title menu.
        if (GameMidlet.gameLoop == null) {
            server = new server.GameServer();
            System.setProperty("http.proxyHost", "127.0.0.1");
            // listen(0) takes a free port and returns its number, which becomes the proxy port, so
            // the MIDlet's HTTP traffic goes to this server. The properties are set before the
            // MIDlet starts.
            System.setProperty("http.proxyPort", "" + server.listen(0));
            String jad = Phone.class.getResource("/renvabex.jad").getPath();
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "renvabex.GameMidlet", "--propertiesjad", jad});
            // Records whether the game loop was in state 4 right after launch.
            splashShown = GameMidlet.gameLoop.state == 4;
        }
        waitFor("the title menu", () -> GameMidlet.gameLoop != null && GameMidlet.gameLoop.state == 24 && ChoiceMenu.currentMenu != null);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                // A NullPointerException counts as "not yet", because conditions dereference
                // menus, players and records that appear only later.
                if (condition.holds()) return;
            } catch (NullPointerException e) {
                // not there yet
            }
            Thread.sleep(20);
        }
        // The failure message carries the current screen, the alert's text if an alert is showing,
        // and the state (-1 when there is no game loop).
        fail("timed out waiting for " + what + " (screen " + screen() + (screen() instanceof javax.microedition.lcdui.Alert ? " " + ((javax.microedition.lcdui.Alert) screen()).getString() : "") + ", state " + (GameMidlet.gameLoop == null ? -1 : GameMidlet.gameLoop.state) + ")");
    }

    /**
     * One key press, made between two frames (an update clears a key that comes in while it runs)
     * and held until the next frame has read it.
     */
    public static void press(int code) throws Exception {
        nextFrame();
        // The 20 ms pause after the frame boundary puts the press in the gap before the next
        // update.
        Thread.sleep(20);
        GameMidlet.gameLoop.keyPressed(code);
        nextFrame();
        Thread.sleep(5);
        // The release comes after the second frame boundary, and the 100 ms that follow let the
        // game act on the press.
        GameMidlet.gameLoop.keyReleased(code);
        Thread.sleep(100);
    }

    private static void nextFrame() throws Exception {
        int tick = MainCanvas.tickCount;
        long end = System.currentTimeMillis() + 2000;
        while (MainCanvas.tickCount == tick && System.currentTimeMillis() < end) Thread.sleep(2);
    }

    public static void press(int... codes) throws Exception {
        for (int code : codes) press(code);
    }

    /** OK or Cancel on the form or alert that is showing, as the phone's soft keys do. */
    public static void command(int type) throws Exception {
        // Only the command type matters here; the label is empty.
        GameMidlet.gameLoop.commandAction(new Command("", type, 1), GameMidlet.display.getCurrent());
        Thread.sleep(250);
    }

    public static Displayable screen() {
        return GameMidlet.display.getCurrent();
    }

    public static void waitForState(int state) throws Exception {
        waitFor("state " + state, () -> GameMidlet.gameLoop.state == state);
    }

    /** Moves the menu's cursor down to the entry with this label and presses fire. */
    public static void choose(String label) throws Exception {
        for (int presses = 0;; presses++) {
            ChoiceMenu menu = ChoiceMenu.currentMenu;
            // The current menu is read again on each round, since a press may replace it.
            int target = java.util.Arrays.asList(labels(menu)).indexOf(label);
            // fail throws, which ends the loop, when the label is missing or after 20 DOWN presses
            // that did not reach it. Only DOWN is ever pressed.
            if (target < 0 || presses > 20) fail(label + " is not in " + java.util.Arrays.toString(labels(menu)));
            // selectedIndex is private and is read by reflection.
            if ((Integer) field(menu, "selectedIndex") == target) break;
            press(DOWN);
        }
        press(FIRE);
    }

    /** Types into a text field of a form, as the phone's editor does. */
    public static void type(Object form, String fieldName, String text) throws Exception {
        ((javax.microedition.lcdui.TextField) field(form, fieldName)).setString(text);
    }

    /** From the title menu: the account form, name and password, OK. */
    static void accountForm(String entry, String name, String password) throws Exception {
        waitFor("the title menu", () -> GameMidlet.gameLoop.state == 24 && ChoiceMenu.currentMenu != null);
        choose(entry);
        waitFor("the account form", () -> screen() instanceof AccountForm);
        type(screen(), "accountField", name);
        type(screen(), "passwordField", password);
        type(screen(), "phoneField", "12345678");
        // OK is sent directly, without command's pause, so callers wait for the outcome
        // themselves.
        GameMidlet.gameLoop.commandAction(new Command("", Command.OK, 1), GameMidlet.display.getCurrent());
    }

    /** Registers a new account from the title menu (profile: the second look) and enters the world. */
    public static void register(String name, String password) throws Exception {
        accountForm("注册", name, password);
        // State 20 follows a successful registration. The fixed keys pressed there depend on that
        // screen's layout.
        waitForState(20);
        press(DOWN, DOWN, RIGHT, LEFT_SOFT);
        waitForWorld();
    }

    public static void login(String name, String password) throws Exception {
        accountForm("登入", name, password);
        waitForWorld();
    }

    /** Waits until the map is shown (state 3) and the constants and items have come in. */
    public static void waitForWorld() throws Exception {
        // All four must hold: the map state, at least one frame drawn, PartyMember.loaded, and no
        // request pending.
        waitFor("the world", () -> GameMidlet.gameLoop.state == 3 && MainCanvas.tickCount > 0 && renvabex.lib.PartyMember.loaded
                && GameMidlet.gameLoop.pendingRequest == 0);
    }

    /** One step or turn in a direction (a key), waiting until the walk has finished. */
    public static void step(int key) throws Exception {
        press(key);
        // The step counts as finished once the player's inventory vector is empty.
        waitFor("the step", () -> renvabex.lib.PartyMember.player.inventory.isEmpty());
    }

    /** Waits for the next poll (request 12) to have come back. */
    public static void poll() throws Exception {
        int ts = GameMidlet.gameLoop.timestamp;
        // A changed timestamp together with no pending request means a poll went out and came
        // back.
        waitFor("a poll", () -> GameMidlet.gameLoop.timestamp != ts && GameMidlet.gameLoop.pendingRequest == 0);
    }

    /** Back to the title menu from the world, through the menu's 退出, or at once if the world is not up. */
    public static void toTitle() throws Exception {
        // Only with the map up and no menu open can LEFT_SOFT reach the 退出 entry.
        if (GameMidlet.gameLoop.state == 3 && ChoiceMenu.currentMenu == null) {
            press(LEFT_SOFT);
            choose("退出");
            waitForState(24);
        }
        if (GameMidlet.gameLoop.state != 24) {
            // Any other state, such as a battle or an open menu, goes through the private
            // resetToLogin, which is called by reflection only once no request is in flight.
            waitFor("no request in flight", () -> GameMidlet.gameLoop.pendingRequest == 0);
            java.lang.reflect.Method reset = MainCanvas.class.getDeclaredMethod("resetToLogin");
            reset.setAccessible(true);
            reset.invoke(GameMidlet.gameLoop);
        }
        waitFor("the title menu", () -> GameMidlet.gameLoop.state == 24 && ChoiceMenu.currentMenu != null);
    }

    /** Walks a path of keys, one step or turn each. */
    public static void walk(int... keys) throws Exception {
        for (int key : keys) step(key);
    }

    /** The text of the menu's panel: a script's message, an item's description. */
    public static String text(ChoiceMenu menu) throws Exception {
        return String.join("", (String[]) field(menu, "textLines"));
    }

    /** Waits for a script's message (a type 12 menu) holding this text. */
    public static void waitForMessage(String text) throws Exception {
        waitFor(text, () -> ChoiceMenu.currentMenu != null && ChoiceMenu.currentMenu.type == 12 && text(ChoiceMenu.currentMenu).contains(text));
    }

    /** The player's own record in the stand-in. */
    public static server.Player self() {
        // Looks the player up in the server's players by the client's memberId.
        return server.players.get(renvabex.lib.PartyMember.player.memberId);
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) throws Exception {
        // A Class target reads a static field. getDeclaredField finds only fields declared on that
        // exact class, not inherited ones.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(target instanceof Class ? null : target);
    }

    /** The labels of a menu, first line of each entry. */
    public static String[] labels(ChoiceMenu menu) throws Exception {
        String[][] lines = field(menu, "itemLabels");
        String[] result = new String[lines.length];
        // Each entry's label is an array of lines, and only the first line is kept.
        for (int i = 0; i < lines.length; i++) result[i] = lines[i][0];
        return result;
    }
}

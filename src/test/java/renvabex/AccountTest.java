/*
 * Drives registration, login and their refusals through the account form, then checks both the
 * client's fields and the server's records. Each test starts the shared MIDlet with Phone.start
 * and returns to the title menu, state 24, between steps. refused checks an alert's text and the
 * flow it leaves the client in, then cancels back to that title menu. The last test reloads the
 * settings from the record store to check what a restart would restore.
 */
package renvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;

import org.junit.Test;

import renvabex.lib.PartyMember;

public class AccountTest extends InWorld {
    @Test
    public void registerThenLogin() throws Exception {
        Phone.start();
        Phone.register("阿飞", "123456");
        assertEquals("阿飞", PartyMember.player.name);
        // The portrait and phone number come from the server's record. accountForm always types
        // 12345678 into the phone field.
        assertEquals(Phone.self().icon, PartyMember.player.portraitIndex);
        assertEquals("12345678", Phone.self().msisdn);
        assertEquals("青石镇", renvabex.lib.Pattern.lastPattern.label);
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose("退出");
        Phone.waitForState(24);
        Phone.login("阿飞", "123456");
        // Logging in again must reach the same server account id that the registration created.
        assertEquals(Phone.self().id, PartyMember.player.memberId);
    }

    /** The refusal's text over a new account form, in the given flow. */
    private static void refused(int state, int text) throws Exception {
        Phone.waitFor("the refusal", () -> Phone.screen() instanceof Alert && ((Alert) Phone.screen()).getString().equals(Common.loadText((byte) text)));
        // The half-second pause and the second check make sure the alert is still showing and was
        // not replaced straight away.
        Thread.sleep(500);
        assertEquals(Common.loadText((byte) text), ((Alert) Phone.screen()).getString());
        assertEquals(state, GameMidlet.gameLoop.state);
        // flowType is private and is read by reflection. It must match the game loop's state.
        assertEquals(state, ((Byte) Phone.field(GameMidlet.gameLoop, "flowType")).intValue());
        Phone.command(Command.CANCEL);
        Phone.waitForState(24);
    }

    @Test
    public void emptyTakenNameAndWrongPasswordRefused() throws Exception {
        Phone.start();
        Phone.register("阿青", "1111");
        Phone.toTitle();
        Phone.accountForm("注册", "", "2222");
        // An empty name and a name already taken are both refused in flow 25 with text 68, and the
        // taken account keeps its password.
        refused(25, 68);
        Phone.accountForm("注册", "阿青", "2222");
        refused(25, 68);
        assertEquals("1111", Phone.server.accounts.get("阿青").password);
        Phone.accountForm("登入", "阿青", "2222");
        refused(19, 64);
        // The failed login must not mark the account online.
        assertFalse(Phone.server.accounts.get("阿青").online);
        // no reply at all: the lost connection is told over a new login form
        String port = System.getProperty("http.proxyPort");
        // The socket is bound to a free port and closed at the end of the try. The proxy port then
        // points where nothing listens, so the connection fails.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        }
        try {
            Phone.accountForm("登入", "阿青", "1111");
            refused(19, 36);
        } finally {
            // The finally block restores the real port, so later tests in this JVM reach the
            // server again.
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void proxyModeAndRememberedAccount() throws Exception {
        Phone.start();
        Phone.register("阿蓝", "3333");
        Phone.toTitle();
        Phone.choose("登入");
        Phone.waitFor("the account form", () -> Phone.screen() instanceof AccountForm);
        ((ChoiceGroup) Phone.field(Phone.screen(), "proxyGroup")).setSelectedFlags(new boolean[] {true});
        Phone.command(Command.OK);
        Phone.waitForWorld();
        assertTrue(Common.useProxy);
        // The server notes whether the last request came through the proxy and which host it
        // named.
        assertTrue(server.GameServer.lastProxied);
        assertEquals(Common.serverHosts[0], server.GameServer.lastHost);
        Phone.toTitle();
        // what GameMidlet's constructor does when the MIDlet starts again
        Common.accountName = Common.password = "";
        Common.useProxy = false;
        Common.initRecordStore();
        Common.loadSettings();
        Phone.choose("登入");
        Phone.waitFor("the account form", () -> Phone.screen() instanceof AccountForm);
        assertEquals("阿蓝", ((javax.microedition.lcdui.TextField) Phone.field(Phone.screen(), "accountField")).getString());
        assertEquals("3333", ((javax.microedition.lcdui.TextField) Phone.field(Phone.screen(), "passwordField")).getString());
        assertTrue(((ChoiceGroup) Phone.field(Phone.screen(), "proxyGroup")).isSelected(0));
        ((ChoiceGroup) Phone.field(Phone.screen(), "rememberGroup")).setSelectedFlags(new boolean[] {false});
        Phone.command(Command.OK);
        Phone.waitForWorld();
        // Clearing the password before reloading means an empty result can only come from the
        // stored settings. With remember off, the name is stored but the password is not.
        Common.password = "";
        Common.loadSettings();
        assertEquals("阿蓝", Common.accountName);
        assertEquals("", Common.password);
    }
}

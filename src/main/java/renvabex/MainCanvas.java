/*
 * Runs the game's full-screen canvas. A loop thread ticks about every 70 ms: it advances a shared
 * tick counter, takes at most one queued server reply, runs the handler for the current numeric
 * state, then repaints. Requests go out through GameMidlet.fetcher as query strings, and
 * pendingRequest holds the number of the request in flight, so most senders wait until a reply
 * clears it. A reply's first byte selects its reader, except during a login flow, where a result
 * code is read instead. setState moves between screens and sets tickCount to -2, so each state's
 * first handled tick sees -1; many handlers do one-time setup on that tick. Static camera fields,
 * image tables, and the PartyMember, ScriptCommand and ObjectDef lists are shared between the
 * world, battle and login screens.
 */
package renvabex;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import renvabex.lib.Pattern;
import renvabex.lib.Effect;
import renvabex.lib.Party;
import renvabex.lib.Item2;
import renvabex.lib.PartyMember;
import renvabex.lib.ScriptCommand;

/**
 * Implements Runnable so run can drive the loop thread. Implements CommandListener so OK and
 * Cancel on its forms set keyCode to 1 and 2, the same codes the left and right soft keys produce;
 * the next tick handles either path the same way.
 */
public final class MainCanvas extends FullCanvas implements Runnable, CommandListener {

    /**
     * run checks this once per loop pass and returns as soon as it is false.
     */
    public static boolean running = true;
    /**
     * Advanced once per loop pass and wrapped to 0 at 1,000,000. setState puts it at -2, so the
     * first update of a state sees -1. Values below -2 drive the wipe in drawWorld, and several
     * screens time out at fixed counts.
     */
    public static int tickCount = 0;
    /**
     * Counts failed replies in a row. Any non-empty reply resets it to 0. The eighth failure in a
     * row shows an alert and returns to the title menu.
     */
    public static byte retryCount = 0;
    /**
     * Toggled by checkSecretCode. In the shown code it only changes the colour of the map label in
     * drawWorldHud.
     */
    public static boolean debugMode = false;
    public boolean alertShown = false;
    public String statusText = "";
    public byte state;
    /**
     * In battle, the slot under the cursor, 0 to 15. Bits 1-2 hold the row; bit 0 and bit 3
     * together step through the columns in the order 0, 1, 8, 9. Bit 3 also selects the side that
     * drawUnits places on the right (slots 8 to 15).
     */
    public byte facing;
    /**
     * Index of the highlighted icon in the state 8 picker. handleBattleKey keeps it at 0 or above.
     */
    private int cursorIndex;
    /**
     * Vertical offset of the icon panel. drawIconList changes it while painting, so a correction
     * shows on the following frame.
     */
    private int scrollPixels;
    /**
     * Sent as playerID in most requests. applyLogin sets it from a non-negative login code, and
     * command result 2 sets it from the player's memberId.
     */
    private int playerId;
    /**
     * -1 means no battle is known. startBattle, battle state replies and opcode 11 commands set
     * it; command result 8 clears it back to -1.
     */
    private int battleId = -1;
    /**
     * Timestamp at which queued commands were last flushed. flushQueue receives it together with
     * the current timestamp, and both senders then move it up to the current one.
     */
    public int syncedTimestamp;
    /**
     * One-shot code of the latest press. run zeroes it after every tick, so a press is handled
     * once. The soft keys become 1 and 2, and the arrows become the character codes of the keypad
     * digits.
     */
    private int keyCode;
    /**
     * Keeps the last pressed code until keyReleased zeroes it. Movement reads this value, so a
     * held direction key queues a step on every tick.
     */
    private int lastKey;
    /**
     * Server timestamp echoed back in requests; -1 until a reply sets it. The first battle request
     * resends -1, and a mismatching reply 34 drops it back to -1.
     */
    public int timestamp = -1;
    /**
     * Stays 2 until readMapTiles has split the base tile sheet, then becomes 0. requestWorldInfo
     * sends it as &first=, and applyLogin sets it back to 2.
     */
    private byte firstLoad = 2;
    /**
     * Stays 2 until readBattleState has read the battle's tile type table, then becomes 0. While
     * it is non-zero, requestBattleInfo adds &first=. startBattle and applyLogin set it back to 2.
     */
    private byte firstFlag = 2;
    /**
     * Time of the last reply 12 or 13. checkTimeout sends a sync once Common.pollInterval
     * milliseconds pass without one.
     */
    private long lastInputTime = 0L;
    /**
     * Holds recent key presses in state 3, four bits per press: the low nibble of keyCode - 48.
     * For example, '7' (code 55) shifts in 7.
     */
    private int digitBuffer = 0;
    /**
     * run keeps looping only while this is true. Only the constructor sets it in the shown code.
     */
    private boolean active;
    /**
     * The player's slot when command selection starts. updateTurn moves the player back to this
     * slot before sending the turn.
     */
    public byte savedSlot;
    /**
     * Read at the end of each battle reply. -1 continues with command selection; 0, 1 and 2 choose
     * the closing caption.
     */
    public byte mapLevel;
    /**
     * Drawn at the bottom-left corner by paint. The bottom message is drawn at the bottom-right
     * corner.
     */
    String topMessage;
    String bottomMessage;
    /**
     * Set to the login flow (19, 20 or 25) by sendLogin. While it holds one of these,
     * handleResponse parses replies in the login format. applyLogin resets it to 0.
     */
    private byte flowType;
    /**
     * Reference time for updateCountdown. setState and every countdown update reset it.
     */
    private long lastActionTime;
    /**
     * Number of the request awaiting a reply, or 0 when none is pending. handleResponse clears it
     * after any reply. drawSpinner shows it, and retryPendingRequest uses it to resend.
     */
    public byte pendingRequest = 0;
    /**
     * Frame of the loading spinner, cycling 0 to 5, one step per paint.
     */
    private byte spinnerPhase = 0;
    private Image imgTitle = null;
    private Image imgSplash = null;
    /**
     * Holds either the chat form built by createNotice or an AccountForm for a login screen.
     */
    private Form currentForm;
    private TextField nameField;
    private StringItem noticeItem;
    /**
     * Chat lines, newest first. addNotice caps the list at 20 entries.
     */
    public static Vector noticeList = new Vector();
    /**
     * Row selected on the profile screen (state 20). It wraps over the entries of
     * Common.profileLabels.
     */
    private byte menuRow = 0;
    /**
     * Toggled 0 or 1 with left/right on row 1. It selects an entry of Common.genderNames and adds
     * 3 to the portrait index.
     */
    private byte menuToggle = 0;
    /**
     * Cycles 0 to 2 with left/right on row 2 and is shown as 1 to 3. portraitIndex = menuOption +
     * 3 * menuToggle, so it always falls in 0 to 5.
     */
    private byte menuOption = 0;
    /**
     * Query tail for request 37 when no battle id is known. It is built in state 26 and emptied
     * when reply 37 arrives.
     */
    private String syncParams = "";
    /**
     * Text from the login reply. loadWorld shows it as an alert once the world starts loading.
     */
    private String pendingAccount = null;
    private String versionText = "v";
    /**
     * Milliseconds left in the battle turn. setCountdown fills it and updateCountdown counts it
     * down.
     */
    public int countdown;
    /**
     * The rest of reply 13 after the member list. updateTick passes it to loadBattleData right
     * after handleResponse, then it is set back to null.
     */
    byte[] responseBytes = null;
    /**
     * Tile type table read once per battle, on the first battle state. Later battle states reuse
     * it for PartyMember.remapPortraits.
     */
    byte[] portraitMap = null;

    /**
     * Flipped by the '*' key. When set, names and the world HUD are drawn.
     */
    private static boolean showOverlay;
    /**
     * cameraX and cameraY are the map pixel shown at the screen's top-left corner. drawWorld and
     * drawUnits translate the graphics by their negatives.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * firstCol to lastCol and firstRow to lastRow form the inclusive tile window drawn by
     * drawTerrain, clamped to the grid.
     */
    public static int firstCol;
    public static int firstRow;
    /**
     * Map pixel position of the tile at firstCol and firstRow, i.e. 16 times each.
     */
    public static int startPixelX;
    public static int startPixelY;
    public static int lastCol;
    public static int lastRow;

    /**
     * iconCount and iconsPerRow are filled by computeIconLayout for the state 8 picker.
     */
    private int iconCount;
    private int iconsPerRow;

    /**
     * 12 by 12 icons split from image 2 by loadImages. Used by the picker and the bubbles over
     * units.
     */
    private static Image[] iconList = null;
    /**
     * Six character sheets from images 5 to 10, indexed by portraitIndex. Each sheet has 16 px
     * frames and a step row every four frames.
     */
    public static Image[] zychar = null;
    /**
     * Five equipment sheets from images 11 to 15, indexed by an item tier or an accessory slot.
     */
    public static Image[] equipIcons = null;
    /**
     * Per-battle sprite sheets from readTileTypes, used for member ids 100 to 999. Each sheet is
     * three frames wide.
     */
    public Image[] tileImages;
    public static Image smallSprites = null;
    /**
     * All 16 by 16 map tiles. Base tiles come first; tiles of the current map follow from index
     * Common.baseTileCount on.
     */
    public static Image[] mapList;
    public static Image markerImage = null;
    public static Image deathImage = null;

    private String caption = "";

    /**
     * Passes the canvas size to Common before anything is laid out. versionText ends up as "v",
     * then the MIDlet-Version property, a dash, and the operator code.
     */
    public MainCanvas() {
        Common.setViewSize((short) this.getWidth(), (short) this.getHeight());
        this.active = true;
        this.versionText = "v" + GameMidlet.instance.getAppProperty("MIDlet-Version") + "-" + Common.operatorCode;
    }

    /**
     * returns to the title menu (state 24); the player doubles as the preview figure of the
     * profile screen, so its look and position are reset here, e.g. centerY 104 puts it at cy =
     * 104 + 52 - 12 = 144
     */
    public final void firstInitialize() {
        ChoiceMenu.reset();
        this.alert((String) null, Common.loadText((byte) 0));
        this.unloadImages();
        this.loadUnitImages();
        this.imgTitle = Common.loadImage(4);
        // An accessorySlot of -1 makes drawEquipIcon draw nothing. tier is the direction that
        // drawSprite uses to pick a frame.
        PartyMember.player.portraitIndex = 0;
        PartyMember.player.accessorySlot = -1;
        PartyMember.player.tier = 2;
        PartyMember.player.pixelX = Common.centerX - 8;
        PartyMember.player.pixelY = Common.centerY + (Common.centerY >> 1) - 12;
        this.setState((byte) 24);
    }

    /**
     * Starts loading the world: rebuilds the chat form, restores the player's id, and clears
     * PartyMember.loaded so refreshAfterUpdate asks for status again. It then enters state 2,
     * whose tick 0 sends request 13. Callers usually run clearWorld right after this, which works
     * because nothing is requested until the next tick.
     */
    public final void loadWorld(String message) {
        this.createNotice();
        this.cursorIndex = 0;
        this.pendingRequest = 0;
        PartyMember.player.memberId = this.playerId;
        PartyMember.loaded = false;
        ChoiceMenu.reset();
        this.statusText = Common.loadText((byte) 16);
        this.setState((byte) 2);
        // Must be set before state 2 sends request 13; state 58 switches to the battle path in the
        // same way.
        GameMidlet.fetcher.setBasePath("/onmeworld/HttpConnector");
        // A null or blank message shows no alert.
        if (message != null && message.trim().length() > 0) {
            this.showMessageAlert(message, GameMidlet.gameLoop);
        }
    }

    /**
     * Enters state 58. firstFlag is set to 2 so the first battle request asks for the tile type
     * table. mapLevel is set to -1 so the first battle state, whose mapLevel is read from the
     * reply, continues with command selection. facing starts at slot 0.
     */
    public final void startBattle(int battleId) {
        this.battleId = battleId;
        ChoiceMenu.reset();
        this.mapLevel = -1;
        this.statusText = Common.loadText((byte) 18);
        this.setState((byte) 58);
        this.facing = 0;
        this.firstFlag = 2;
        this.setBottomMessage(Common.loadText((byte) 0));
    }

    /**
     * Drops the whole world model: unit inventories, members, parties, the pattern code table, the
     * tile index and the per-battle sprite sheets. The player is taken out of its group first.
     */
    private void clearWorld() {
        int size = PartyMember.allMembers.size();
        // Empties each member's inventory before the list itself is cleared.
        for (int i = 0; i < size; i++) {
            ((PartyMember) PartyMember.allMembers.elementAt(i)).inventory.removeAllElements();
        }
        PartyMember.allMembers.removeAllElements();
        PartyMember.missingIds.removeAllElements();
        this.tileImages = null;
        PartyMember.player.leaveGroup();
        Party.allParties.removeAllElements();
        Pattern.codeTable.clear();
        PartyMember.membersByTile.clear();
        System.gc();
    }

    /**
     * Clears the queued and completed command lists that are sent to the server.
     */
    private void clearBattleLists() {
        ScriptCommand.queuedCommands.removeAllElements();
        ScriptCommand.completedCommands.removeAllElements();
    }

    /**
     * Nulls only the map tiles after the base tiles. For example, with 40 base tiles and 50
     * entries, indexes 40 to 49 become null.
     */
    private void clearImages() {
        for (int i = Common.baseTileCount; mapList != null && i < mapList.length; i++) {
            mapList[i] = null;
        }
    }

    /**
     * Loop thread. Each pass advances the tick, handles one update, clears keyCode, repaints
     * synchronously, then sleeps to keep a pass at about 70 ms.
     */
    public final void run() {
        while (this.active) {
            if (!running) {
                return;
            }
            long start = System.currentTimeMillis();
            try {
                this.advanceTickCounter();
                this.updateTick();
            } catch (Exception e) {
                this.resetToLogin();
                continue;
            }
            // Clearing keyCode here makes a press count for a single tick only.
            this.keyCode = 0;
            if (!this.active) {
                return;
            }
            this.repaint();
            // serviceRepaints blocks until paint has run, so the time measured below includes
            // drawing.
            this.serviceRepaints();
            long delay;
            // For example, a pass that took 30 ms sleeps 40 ms. A pass that took 55 ms would sleep
            // only 15 ms, which is not above 20, so the thread only yields.
            if ((delay = 70L - (System.currentTimeMillis() - start)) > 20L) {
                try {
                    Thread.sleep(delay);
                    continue;
                } catch (Exception e) {
                    continue;
                }
            }
            Thread.yield();
        }
    }

    /**
     * Parses the rest of reply 13: map tiles (plus the base sheet on the first load), character
     * sheets and the other images. Parse errors are swallowed, and responseBytes is dropped in
     * every case.
     */
    private void loadBattleData() {
        System.gc();
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(this.responseBytes);
            DataInputStream input = new DataInputStream(in);
            this.readMapTiles(input);
            this.loadUnitImages();
            this.loadImages();
            input.close();
            in.close();
        } catch (Exception e) {
        }
        this.responseBytes = null;
        System.gc();
    }

    /**
     * One tick: at most one reply is handled first, so a state change it makes takes effect on
     * this same tick, then the current state's handler runs. Cases that end with break fall
     * through to nothing further.
     */
    private void updateTick() {
        if (!HttpFetcher.responses.isEmpty()) {
            // Replies are taken in arrival order, one per tick.
            byte[] data = (byte[]) HttpFetcher.responses.elementAt(0);
            HttpFetcher.responses.removeElementAt(0);
            this.handleResponse(data);
            if (this.responseBytes != null) {
                this.loadBattleData();
            }
        }
        switch (this.state) {
            case 2:
                // The tickCount == -1 checks act once per state, on its first handled tick.
                if (tickCount == -1) {
                    this.alert((String) null, Common.loadText((byte) 0));
                }
                this.handleBackKey(this.keyCode, this.lastKey);
                this.handleWorldState();
                return;
            case 3:
                // State 3 is the world screen. With no menu open, keys go to movement and actions;
                // otherwise they go to the menu.
                if (ChoiceMenu.currentMenu == null) {
                    if (tickCount == -1) {
                        this.alert(Common.loadText((byte) 6), (String) null);
                    }
                    this.handleGameKey(this.keyCode, this.lastKey);
                } else {
                    if (tickCount == -1) {
                        this.handleMenuResult(ChoiceMenu.currentMenu);
                    }
                    ChoiceMenu.currentMenu.handleKey(this.keyCode, this.lastKey);
                }
                // A key may have changed the state. In that case the world refresh is skipped this
                // tick.
                if (this.state != 3) {
                    return;
                }
                this.refreshAfterUpdate();
                return;
            case 4:
                if (tickCount == -1) {
                    try {
                        // Splash screen: the image is loaded on tick -1 and kept until tick 31.
                        // That is about 33 passes, roughly 2.3 s at 70 ms each, before the title
                        // menu opens.
                        this.imgSplash = Image.createImage("/cmcc.png");
                    } catch (Exception e) {
                    }
                }
                if (tickCount > 30) {
                    this.imgSplash = null;
                    this.firstInitialize();
                    return;
                }
                break;
            case 8:
                if (tickCount == -1) {
                    this.alert("确认", Common.loadText((byte) 5));
                }
                this.handleBattleKey(this.keyCode, this.lastKey);
                this.refreshAfterUpdate();
                return;
            case 9:
                // Sends request 18 once. A reply of type 18 returns to the title menu; without
                // one, the same happens after about 100 ticks.
                if (this.pendingRequest == 0) {
                    this.pendingRequest = 18;
                    String message = "?request=" + 18 + "&playerID=" + PartyMember.player.memberId;
                    GameMidlet.fetcher.enqueue(message);
                }
                if (tickCount == 100) {
                    this.resetToLogin();
                    return;
                }
                break;
            case 10:
                // The confirm label is set only on the state's first tick. OK, or about 50 ticks,
                // returns to the title menu.
                this.alert("确认", (String) null);
                if (this.keyCode == 1) {
                    this.resetToLogin();
                }
                if (tickCount == 50) {
                    this.resetToLogin();
                    return;
                }
                break;
            case 11:
                // Sends a sync when nothing is pending. Otherwise it keeps running unit commands
                // and slows the loop by 200 ms per tick while it waits.
                this.alert((String) null, Common.loadText((byte) 0));
                if (this.pendingRequest == 0) {
                    this.sendSync();
                    return;
                }
                this.checkBattleEvents();
                this.pauseBriefly();
                return;
            case 12:
                this.alert((String) null, Common.loadText((byte) 5));
                this.handleConfirmKey(this.keyCode, this.lastKey);
                this.applyTurnResult();
                return;
            case 13:
                // Sets player flag 0x20 on every tick of state 13; resetQueue clears it again.
                PartyMember.player.flags |= 0x20;
                if (ChoiceMenu.currentMenu != null) {
                    if (tickCount == -1) {
                        this.alert("确认", (String) null);
                    }
                    ChoiceMenu.currentMenu.handleKey(this.keyCode, this.lastKey);
                } else {
                    this.processQueuedBattles();
                }
                this.refreshAfterUpdate();
                return;
            case 14:
                this.handleBackKey(this.keyCode, this.lastKey);
                // States 14, 17 and 18 each send their shop request once, when nothing is pending,
                // and keep refreshing the world meanwhile.
                this.sendShopRequest(ChoiceMenu.pendingId);
                this.refreshAfterUpdate();
                return;
            case 15:
                this.handleBackKey(this.keyCode, this.lastKey);
                this.sendDialogAnswers();
                this.refreshAfterUpdate();
                // While request 20 is outstanding, the tick is slowed by 200 ms.
                if (this.pendingRequest != 0) {
                    this.pauseBriefly();
                    return;
                }
                break;
            case 16:
                this.handleChatKey(this.keyCode, this.lastKey);
                this.refreshAfterUpdate();
                return;
            case 17:
                this.handleBackKey(this.keyCode, this.lastKey);
                this.sendShopOpen2(ChoiceMenu.pendingId);
                this.refreshAfterUpdate();
                return;
            case 18:
                this.handleBackKey(this.keyCode, this.lastKey);
                this.sendShopClose();
                this.refreshAfterUpdate();
                return;
            case 19:
            // Both login form states go through showConfirm. The state value becomes the flow sent
            // with the login.
            case 25:
                this.showConfirm();
                return;
            case 20:
                this.alert("确认", Common.loadText((byte) 5));
                switch (this.keyCode) {
                    case 1:
                        // OK sends login flow 20 only when the canvas is showing. If something
                        // else, such as an alert, is current, the first OK brings the canvas back.
                        if (GameMidlet.display.getCurrent() == GameMidlet.gameLoop) {
                            this.sendLogin(Common.accountName, Common.password, this.state);
                            break;
                        }
                        GameMidlet.display.setCurrent(GameMidlet.gameLoop);
                        break;
                    case 2:
                        this.setState((byte) 24);
                        break;
                    // Up and down move the row with wrap-around. Left and right change a value
                    // only on rows 1 and 2.
                    case 50:
                        this.menuRow--;
                        if (this.menuRow < 0) {
                            this.menuRow = (byte) (Common.profileLabels.length - 1);
                        }
                        break;
                    case 52:
                        switch (this.menuRow) {
                            case 1:
                                this.menuToggle ^= 1;
                                break;
                            case 2:
                                this.menuOption--;
                                if (this.menuOption < 0) {
                                    this.menuOption = 2;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 54:
                        switch (this.menuRow) {
                            case 1:
                                this.menuToggle ^= 1;
                                break;
                            case 2:
                                this.menuOption++;
                                if (this.menuOption >= 3) {
                                    this.menuOption = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 56:
                        this.menuRow++;
                        if (this.menuRow >= (byte) Common.profileLabels.length) {
                            this.menuRow = 0;
                        }
                        break;
                    default:
                        break;
                }
                // For example, toggle 1 and option 2 give portrait 5.
                PartyMember.player.portraitIndex = (byte) (this.menuOption + 3 * this.menuToggle);
                // reserved alternates between 0 and 1 every two ticks and is used as the step
                // frame, so the preview figure animates.
                if ((tickCount & 2) != 0) {
                    PartyMember.player.reserved = 1;
                    return;
                }
                PartyMember.player.reserved = 0;
                return;
            case 21:
                if (tickCount == -1) {
                    this.alert((String) null, Common.loadText((byte) 0));
                }
                switch (this.keyCode) {
                    case 2:
                        this.resetToLogin();
                        break;
                    default:
                        break;
                }
                this.pauseBriefly();
                return;
            case 24:
                if (ChoiceMenu.currentMenu != null) {
                    ChoiceMenu.currentMenu.handleKey(this.keyCode, this.lastKey);
                    return;
                }
                if (tickCount == -1) {
                    // Entries of Common.mainMenuItems, in display order.
                    int[] items = new int[]{0, 4, 1, 2, 5, 3};
                    ChoiceMenu.showList(items, Common.mainMenuItems, null, null, (byte) 19, null, 16777215, 66);
                    // alert acts only when tickCount is -1, so the counter is set back to -1
                    // before handleMenuResult and alert run.
                    tickCount = -1;
                    this.handleMenuResult(ChoiceMenu.currentMenu);
                    this.alert("确认", (String) null);
                    return;
                }
                break;
            case 26:
                // Waits for any pending reply before switching to battle.
                if (this.pendingRequest != 0) {
                    return;
                }
                // Without a battle id, the current timestamp and the encoded completed commands
                // are saved as the query tail for request 37.
                if (this.battleId == -1) {
                    this.syncParams = "&timestamp=" + this.timestamp + "&data=" + this.encodeBattleData();
                    ScriptCommand.completedCommands.removeAllElements();
                }
                this.pendingRequest = 12;
                // startBattle only changes state, so clearing the world right after it is complete
                // before the next tick requests battle info.
                this.startBattle(this.battleId);
                this.clearWorld();
                this.clearBattleLists();
                return;
            case 52:
                // Polls for the next battle state on every eighth tick while nothing is pending;
                // otherwise it sleeps 200 ms.
                if (this.pendingRequest == 0 && (tickCount & 7) == 0) {
                    this.requestBattleInfo();
                } else {
                    this.pauseBriefly();
                }
                switch (this.keyCode) {
                    case 42:
                        showOverlay = !showOverlay;
                        break;
                    default:
                        break;
                }
                return;
            case 53:
                if (ChoiceMenu.currentMenu == null) {
                    if (tickCount == -1) {
                        this.alert(Common.loadText((byte) 6), (String) null);
                    }
                    this.applyMenuOptionKeys(this.keyCode, this.lastKey);
                } else {
                    if (tickCount == -1) {
                        this.alert("确认", Common.loadText((byte) 5));
                    }
                    ChoiceMenu.currentMenu.handleKey(this.keyCode, this.lastKey);
                }
                // updateTurn runs the player's command queue and may end command selection when
                // time runs out.
                this.updateTurn();
                this.updateCountdown();
                return;
            case 54:
                Effect.updateAll();
                // The state ends once the player's command queue and all effects are done;
                // routeLoadState then picks the next state.
                if (PartyMember.player.inventory.isEmpty() && Effect.effects.isEmpty()) {
                    this.routeLoadState();
                    return;
                }
                this.processPendingAction();
                this.updateCountdown();
                return;
            case 55:
                if (this.pendingRequest == 0) {
                    this.requestBattleEnd();
                    return;
                }
                this.pauseBriefly();
                return;
            case 57:
                this.alert("确认", (String) null);
                if (ChoiceMenu.currentMenu != null) {
                    ChoiceMenu.currentMenu.handleKey(this.keyCode, this.lastKey);
                }
                // OK or fire sets tickCount to 1000 so returnToWorld acts at once. Otherwise the
                // report stays for about 60 ticks, roughly 4.3 s.
                this.skipReport(this.keyCode, this.lastKey);
                this.returnToWorld();
                return;
            case 58:
                if (tickCount == -1) {
                    // Switches the fetcher to the battle path before tick 0 sends the first battle
                    // request.
                    GameMidlet.fetcher.setBasePath("/onmebattle/HttpConnector");
                }
                this.handleBattleState();
                return;
            default:
                this.alert((String) null, Common.loadText((byte) 0));
                break;
        }
    }

    /**
     * On the first tick, builds and shows an AccountForm for states 19 and 25. OK stores the
     * input, saves settings and sends the login with the state as the flow. Cancel returns to the
     * title menu.
     */
    private void showConfirm() {
        if (tickCount == -1) {
            this.currentForm = new AccountForm(this.state);
            this.addOkCancel(this.currentForm, "确认", "取消");
            GameMidlet.display.setCurrent(this.currentForm);
            return;
        }
        switch (this.keyCode) {
            case 1:
                ((AccountForm) this.currentForm).saveInput();
                // The login always goes to the world path, even when a battle had set the battle
                // path before.
                GameMidlet.fetcher.setBasePath("/onmeworld/HttpConnector");
                Common.saveSettings();
                this.sendLogin(Common.accountName, Common.password, this.state);
                this.currentForm = null;
                System.gc();
                return;
            case 2:
                this.setState((byte) 24);
                break;
            default:
                break;
        }
    }

    /**
     * State 2 loader: on tick 0 it unloads images and sends request 13. Once the reply has cleared
     * pendingRequest, it lays out the icons, centres the camera on the player and enters the world
     * screen.
     */
    private void handleWorldState() {
        if (tickCount == 0) {
            if (this.pendingRequest != 0) {
                this.pauseBriefly();
                // Setting -1 makes the next pass see tick 0 again, so the request goes out as soon
                // as the earlier one ends.
                tickCount = -1;
                return;
            }
            this.unloadImages();
            this.requestWorldInfo();
            return;
        }
        if (tickCount >= 0 && this.pendingRequest != 0) {
            this.pauseBriefly();
        }
        if (tickCount >= 0 && this.pendingRequest == 0) {
            if (PartyMember.player == null) {
                return;
            }
            this.computeIconLayout();
            centerOn(PartyMember.player.pixelX, PartyMember.player.pixelY);
            // Commands waiting from an event send the game to state 13 instead of the plain world
            // screen.
            if (ScriptCommand.waitingCommands.isEmpty()) {
                this.setState((byte) 3);
            } else {
                this.setState((byte) 13);
            }
            // Starts the wipe in drawWorld. From tick -12 to -3 a black arc shrinks from 320 to 32
            // degrees, and tick -1 comes twelve ticks later.
            tickCount = -13;
        }
    }

    /**
     * State 58 loader: on tick 0 it requests battle info. After the reply, it centres the view on
     * the middle of the battle map, loads character sheets, puts the cursor on the player's slot
     * and moves on through routeLoadState.
     */
    private void handleBattleState() {
        if (tickCount == 0) {
            this.requestBattleInfo();
            return;
        }
        if (tickCount >= 0 && this.pendingRequest != 0) {
            this.pauseBriefly();
        }
        if (tickCount >= 0 && this.pendingRequest == 0) {
            this.centerMapView(Pattern.lastPattern.grid);
            this.loadUnitImages();
            this.facing = PartyMember.player.slotIndex;
            this.routeLoadState();
        }
    }

    /**
     * Runs only the head of the player's command queue; the command itself decides when it leaves
     * the queue.
     */
    private void processPendingAction() {
        if (!PartyMember.player.inventory.isEmpty()) {
            ((ScriptCommand) PartyMember.player.inventory.elementAt(0)).execute();
        }
    }

    /**
     * mapLevel -1 continues the battle with command selection and remembers the player's slot. Any
     * other value sets a caption (texts 20 to 22 for 0 to 2) and enters state 55, which requests
     * the battle end.
     */
    private void routeLoadState() {
        switch (this.mapLevel) {
            case -1:
                this.setState((byte) 53);
                this.savedSlot = PartyMember.player.slotIndex;
                return;
            default:
                switch (this.mapLevel) {
                    case 0:
                        this.caption = Common.loadText((byte) 20);
                        break;
                    case 1:
                        this.caption = Common.loadText((byte) 21);
                        break;
                    case 2:
                        this.caption = Common.loadText((byte) 22);
                        break;
                    default:
                        break;
                }
                this.setState((byte) 55);
                return;
        }
    }

    /**
     * On its first tick, clears flag 0x10 on every member. Each tick it counts down, runs the
     * player's queued command, and once the queue is empty checks whether the turn is over.
     */
    private void updateTurn() {
        if (tickCount == -1) {
            Enumeration e = PartyMember.allMembers.elements();
            while (e.hasMoreElements()) {
                PartyMember p = (PartyMember) e.nextElement();
                p.flags &= ~0x10;
            }
        }
        this.updateCountdown();
        this.processPendingAction();
        if (!PartyMember.player.inventory.isEmpty()) {
            return;
        }
        // The turn ends when the countdown runs out, when two or more commands are queued, or when
        // the player is no longer in the member list.
        if (this.countdown <= 0 || ScriptCommand.queuedCommands.size() >= 2 || !PartyMember.allMembers.contains(PartyMember.player)) {
            PartyMember.player.slotIndex = this.savedSlot;
            // findCode packs the tile as column in the low byte and row in the high byte. For
            // example, 0x0305 puts the player at column 5, row 3.
            short index = Pattern.findCode(this.savedSlot);
            PartyMember.player.setTile((byte) (index & 0xff), (byte) (index >> 8));
            // The turn data is sent only if nothing else is pending. The state change still
            // happens, so state 52 waits for the battle state either way.
            if (this.pendingRequest == 0) {
                this.sendBattleData();
            }
            ChoiceMenu.clearStack();
            this.caption = Common.loadText((byte) 15);
            this.setState((byte) 52);
        }
    }

    /**
     * Waits until tick 60, which skipReport can jump past, then clears the menu stack, reloads the
     * world and drops battle data.
     */
    private void returnToWorld() {
        if (tickCount < 60) {
            return;
        }
        ChoiceMenu.clearStack();
        this.loadWorld((String) null);
        this.clearWorld();
        this.clearBattleLists();
    }

    /**
     * Fire or the left soft key opens the action list for the slot under the cursor; the player's
     * own slot gets a longer list. The direction keys move the cursor over slots 0 to 15: up and
     * down step the row in bits 1-2 with wrap, and right steps the column through facing values 0,
     * 1, 8, 9 and back to 0, with left going the other way.
     */
    private void applyMenuOptionKeys(int keyCode, int lastKey) {
        switch (keyCode) {
            case 1:
            case 53: {
                int[] items;
                if (this.facing == PartyMember.player.slotIndex) {
                    items = new int[]{2, 0, 4, 5, 6};
                } else {
                    items = new int[]{1, 4, 5};
                }
                ChoiceMenu.showList(items, Common.unitActions, null, Common.loadText((byte) 6), (byte) 11, null, 16777215, 16777215);
                break;
            }
            case 42:
                showOverlay = !showOverlay;
                break;
            default:
                break;
        }
        switch (keyCode) {
            case 50: {
                // For example, facing 6 (row 3) goes up to row 2, which gives facing 4; row 0
                // wraps to row 3.
                byte row = (byte) ((byte) (this.facing >> 1 & 3) - 1 & 3);
                this.facing &= 9;
                this.facing |= row << 1;
                return;
            }
            case 52:
                // Left flips bit 3 only when bit 0 is clear, then flips bit 0. For example, facing
                // 0 becomes 9, then 8, then 1, then 0 again.
                if ((this.facing & 1) == 0) {
                    this.facing ^= 8;
                }
                this.facing ^= 1;
                return;
            case 54:
                if ((this.facing & 1) != 0) {
                    this.facing ^= 8;
                }
                this.facing ^= 1;
                break;
            case 56: {
                byte row = (byte) ((byte) (this.facing >> 1 & 3) + 1 & 3);
                this.facing &= 9;
                this.facing |= row << 1;
                return;
            }
            default:
                break;
        }
    }

    /**
     * OK or fire jumps the report timer past the 60 ticks that returnToWorld waits for.
     */
    private void skipReport(int keyCode, int lastKey) {
        if (keyCode == 1 || keyCode == 53) {
            tickCount = 1000;
        }
    }

    /**
     * With a battle id, sends request 30 with the timestamp, which is -1 before the tile table has
     * been read. Without one, sends request 37 with syncParams. Both add &first= while firstFlag
     * is non-zero.
     */
    private void requestBattleInfo() {
        String message;
        if (this.battleId != -1) {
            if (this.firstFlag == 2) {
                this.timestamp = -1;
            }
            message = "?request=" + 30 + "&playerID=" + this.playerId + "&battleID=" + this.battleId + "&timestamp=" + this.timestamp + "&mapID=" + Pattern.lastPattern.code;
            this.pendingRequest = 30;
        } else {
            message = "?request=" + 37 + "&playerID=" + this.playerId + "&mapID=" + Pattern.lastPattern.code + this.syncParams;
            this.pendingRequest = 37;
        }
        if (this.firstFlag != 0) {
            message = message + "&first=" + this.firstFlag;
        }
        GameMidlet.fetcher.enqueue(message);
    }

    /**
     * Flushes queued commands up to the current timestamp, sends the completed list hex-encoded as
     * request 31, and marks the request pending.
     */
    private void sendBattleData() {
        ScriptCommand.flushQueue(this.timestamp, this.syncedTimestamp);
        this.syncedTimestamp = this.timestamp;
        String payload = Common.toHexString(ScriptCommand.serializeAll(ScriptCommand.completedCommands.elements(), false));
        String message = "?request=" + 31 + "&playerID=" + this.playerId + "&battleID=" + this.battleId + "&timestamp=" + this.timestamp + "&data=" + payload;
        GameMidlet.fetcher.enqueue(message);
        this.pendingRequest = 31;
    }

    /**
     * Asks for the battle report; reply 36 shows it and enters state 57.
     */
    private void requestBattleEnd() {
        String message = "?request=" + 36 + "&playerID=" + PartyMember.player.memberId + "&battleID=" + this.battleId;
        GameMidlet.fetcher.enqueue(message);
        this.pendingRequest = 36;
    }

    /**
     * Reads the battle state fields in this order: timestamp, countdown, battle id, members,
     * pattern, map tiles, the tile type table on the first read only, then mapLevel. A negative
     * timestamp is shown in an alert but is still used.
     */
    private void readBattleState(DataInputStream in) throws Exception {
        this.timestamp = in.readInt();
        if (this.timestamp < 0) {
            this.showMessageAlert("Error TS:" + this.timestamp, this);
        }
        this.setCountdown(in.readInt());
        this.battleId = in.readInt();
        PartyMember.allMembers = PartyMember.readMembers(in, false);
        Pattern.lastPattern = Pattern.readPattern(in);
        this.readMapImages(in);
        if (this.firstFlag == 2) {
            this.portraitMap = this.readTileTypes(in);
            this.firstFlag = 0;
        }
        PartyMember.remapPortraits(this.portraitMap);
        this.mapLevel = in.readByte();
        PartyMember.layoutMembers();
    }

    /**
     * 14-byte records follow a skipped byte; their count comes from the bytes left, which still
     * include the trailing mapLevel byte: 3 records plus that byte are 43 bytes, and 43 / 14 = 3;
     * records for unknown units are dropped, the rest queue on the player's inventory for
     * state 54
     */
    private void readMemberUpdates(DataInputStream in) throws Exception {
        this.timestamp = in.readInt();
        this.setCountdown(in.readInt());
        in.readByte();
        byte count = (byte) (in.available() / 14);
        for (byte i = 0; i < count; i++) {
            byte[] data = new byte[14];
            Common.readBytes(in, data, 0, 14);
            ScriptCommand cmd;
            if (PartyMember.findById((cmd = new ScriptCommand(data)).getUnitId()) != null) {
                cmd.getClass().getName();
                PartyMember.player.inventory.addElement(cmd);
            }
        }
        this.mapLevel = in.readByte();
    }

    /**
     * Builds the report list: a level line only when the level rose, then text 69 with the second
     * total, text 71 with the first total, then one line per item with its count. Shown as menu
     * type 16.
     */
    private void readBattleReport(DataInputStream in) throws Exception {
        Vector headers = new Vector();
        Vector values = new Vector();
        int firstTotal = in.readInt();
        int secondTotal = in.readInt();
        byte lvl = in.readByte();
        byte itemCount = in.readByte();
        if (lvl > PartyMember.player.level) {
            headers.addElement(Common.loadText((byte) 72));
            values.addElement("" + lvl);
        }
        headers.addElement(Common.loadText((byte) 69));
        values.addElement("" + secondTotal);
        headers.addElement(Common.loadText((byte) 71));
        values.addElement("" + firstTotal);
        if (itemCount > 0) {
            for (int i = 0; i < itemCount; ++i) {
                String name = in.readUTF();
                byte count = in.readByte();
                headers.addElement(name);
                values.addElement("" + count);
            }
        }
        int size = headers.size();
        int[] keys = new int[size];
        for (int i = 0; i < size; ++i) {
            keys[i] = i;
        }
        String[] hStr = new String[size];
        String[] vStr = new String[values.size()];
        headers.copyInto(hStr);
        values.copyInto(vStr);
        ChoiceMenu.showList(keys, hStr, vStr, Common.loadText((byte) 70), (byte) 16, null, 16777215, Common.lineHeight);
    }

    /**
     * Subtracts the time since the last update. For example, 12000 ms with 70 ms gone becomes
     * 11930.
     */
    private void updateCountdown() {
        this.countdown = (int) (this.countdown - (System.currentTimeMillis() - this.lastActionTime));
        this.lastActionTime = System.currentTimeMillis();
    }

    /**
     * Keeps 5000 ms back from the server's value. For example, 35000 becomes 30000, which
     * drawBattleHud shows as 29 (30000 >> 10).
     */
    private void setCountdown(int value) {
        this.countdown = value;
        this.countdown -= 5000;
    }

    /**
     * -6 and -7 become 1 and 2; fire (-5) becomes 53, the code of '5'; the arrows -1, -2, -3 and
     * -4 become 50, 56, 52 and 54, the codes of '2', '8', '4' and '6'. Arrow keys and keypad
     * digits therefore act alike, and other codes pass through unchanged.
     */
    public final void keyPressed(int code) {
        // soft keys, fire and the arrow keys are mapped to the codes used by the menus
        switch (code) {
            case -7:
                this.keyCode = 2;
                break;
            case -6:
                this.keyCode = 1;
                break;
            case -5:
                this.keyCode = 53;
                break;
            case -4:
                this.keyCode = 54;
                break;
            case -3:
                this.keyCode = 52;
                break;
            case -2:
                this.keyCode = 56;
                break;
            case -1:
                this.keyCode = 50;
                break;
            default:
                this.keyCode = code;
                break;
        }
        this.lastKey = this.keyCode;
    }

    /**
     * Any release stops held movement, even when another key is still down.
     */
    public final void keyReleased(int code) {
        this.lastKey = 0;
    }

    public final void setTopMessage(String topMessage) {
        this.topMessage = topMessage;
    }

    public final void setBottomMessage(String bottomMessage) {
        this.bottomMessage = bottomMessage;
    }

    public final void clearMessages() {
        this.topMessage = null;
        this.bottomMessage = null;
    }

    /**
     * Command types 4 (OK) and 3 (CANCEL) become keyCode 1 and 2, which the next tick handles like
     * the soft keys.
     */
    public final void commandAction(Command c, Displayable s) {
        if (c.getCommandType() == 4) {
            this.keyCode = 1;
        }
        if (c.getCommandType() == 3) {
            this.keyCode = 2;
        }
    }

    /**
     * Called when a reply comes back empty. It resends the request in flight, or for request 12
     * drops the missing id list and clears the pending mark. The eighth failure in a row alerts
     * and returns to the title menu.
     */
    private void retryPendingRequest() {
        if (this.pendingRequest == 0) {
            return;
        }
        switch (this.pendingRequest) {
            case 10:
            case 11:
                // showConfirm dropped the form once the login was sent, so a new one is built for
                // the alert to return to; state and tick are assigned directly, past the first tick
                // (-1) on which showConfirm would build a second form over the alert
                this.state = 19;
                tickCount = 0;
                this.currentForm = new AccountForm(this.state);
                this.addOkCancel(this.currentForm, "确认", "取消");
                this.showMessageAlert(Common.loadText((byte) 36), this.currentForm);
                break;
            // Falls through to the default case, so pendingRequest is cleared as well.
            case 12:
                PartyMember.missingIds.removeAllElements();
            default:
                this.pendingRequest = 0;
                break;
            case 13:
                this.requestWorldInfo();
                break;
            case 30:
            case 37:
                this.requestBattleInfo();
                break;
            case 31:
                this.sendBattleData();
                break;
        }
        if (++retryCount > 7) {
            this.showMessageAlert(Common.loadText((byte) 36), this);
            this.resetToLogin();
        }
    }

    /**
     * A null or zero-length reply counts as a failure and goes to retryPendingRequest. Any other
     * reply resets the retry count and clears pendingRequest, even if parsing threw.
     */
    private void handleResponse(byte[] data) {
        if (data != null && data.length >= 1) {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(in);
            try {
                // During login flows 19, 20 and 25, the reply is an int code, a skipped int and a
                // message string instead of a typed reply.
                if (this.flowType != 19 && this.flowType != 25 && this.flowType != 20) {
                    byte type;
                    switch (type = input.readByte()) {
                        case 12:
                            this.readBattleList(input);
                            this.readWorldState(input);
                            this.lastInputTime = System.currentTimeMillis();
                            break;
                        case 13:
                            // Reply 13 replaces the world: old units, map tiles and command lists
                            // are dropped before the new map is read.
                            this.clearWorld();
                            this.clearImages();
                            this.clearBattleLists();
                            this.readMapData(input);
                            this.lastInputTime = System.currentTimeMillis();
                            break;
                        case 15: {
                            // Reply 15 carries a battle id followed by an int that is read and
                            // skipped.
                            int id = input.readInt();
                            input.readInt();
                            this.startBattle(id);
                            this.clearWorld();
                            break;
                        }
                        case 16:
                            this.readBattleResult(input);
                            break;
                        case 18:
                            this.resetToLogin();
                            break;
                        case 19:
                            this.caption = Common.loadText((byte) 36);
                            this.setState((byte) 10);
                            break;
                        case 20:
                            this.readUnitState(input);
                            ChoiceMenu.packedState = null;
                            break;
                        case 21:
                            // Reply 21 confirms a chat line. Restoring label 74 lets handleChatKey
                            // send the next one.
                            this.nameField.setLabel(Common.loadText((byte) 74));
                            break;
                        case 23:
                            this.readItemList(input);
                            break;
                        case 26:
                            this.readMapTiles(input);
                            break;
                        case 27:
                            PartyMember.loadConstants(input);
                            break;
                        case 31:
                            // Reply 31 confirms the turn data; the sent commands are dropped.
                            this.timestamp = input.readInt();
                            ScriptCommand.completedCommands.removeAllElements();
                            break;
                        case 32:
                            this.readBattleState(input);
                            break;
                        case 33:
                            this.readMemberUpdates(input);
                            ScriptCommand.completedCommands.removeAllElements();
                            this.setState((byte) 54);
                            break;
                        case 34:
                            // A mismatched timestamp drops it to -1.
                            if (input.readInt() != this.timestamp) {
                                this.timestamp = -1;
                            }
                            break;
                        case 35:
                            this.loadWorld((String) null);
                            this.clearWorld();
                            break;
                        case 36:
                            this.readBattleReport(input);
                            this.pendingRequest = 0;
                            this.setState((byte) 57);
                            break;
                        case 37:
                            // The query tail is used up once reply 37 arrives.
                            this.syncParams = "";
                            this.readBattleState(input);
                            break;
                        default:
                            // Unknown reply types are shown in an alert and return to the world
                            // screen.
                            this.showMessageAlert("GET A SPECIAL RESPONSE TYPE:" + type, GameMidlet.gameLoop);
                            this.setState((byte) 3);
                            break;
                    }
                } else {
                    int code = input.readInt();
                    input.readInt();
                    this.pendingAccount = input.readUTF();
                    this.handleLoginResult(code);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            retryCount = 0;
            this.pendingRequest = 0;
            try {
                input.close();
                in.close();
                return;
            } catch (Exception e) {
                return;
            }
        }
        this.retryPendingRequest();
    }

    /**
     * Handles the login result per flow. In flows 19 and 20 a code of 0 or above logs in.
     * Otherwise flow 19 rebuilds the form and shows a text chosen by the code. Flow 20 shows text
     * 68 for -1 and -3, a fixed notice for -6, and nothing for other codes. Flow 25 moves to the
     * profile screen on -2 and otherwise shows an error text chosen by the code.
     */
    private void handleLoginResult(int code) {
        switch (this.flowType) {
            case 19:
                if (code >= 0) {
                    this.applyLogin(code);
                    return;
                }
                // state is set without setState, so tickCount and the display stay as they are
                // while the alert returns to the new form.
                this.state = 19;
                this.currentForm = new AccountForm(this.state);
                this.addOkCancel(this.currentForm, "确认", "取消");
                if (code != -1 && code != -2) {
                    if (code == -3) {
                        this.showMessageAlert(Common.loadText((byte) 65), this.currentForm);
                        return;
                    }
                    if (code == -4) {
                        this.showMessageAlert(Common.loadText((byte) 52), this.currentForm);
                        return;
                    }
                    if (code == -5) {
                        this.showMessageAlert(Common.loadText((byte) 53), this.currentForm);
                        return;
                    }
                    if (code == -6) {
                        this.showMessageAlert("由于玩家数量太多,六月二十号以后注册的玩家暂时不能登入游戏,请留意网站公报,谢谢", this.currentForm);
                        return;
                    }
                    this.showMessageAlert(Common.loadText((byte) 66) + " " + code, this.currentForm);
                    return;
                }
                this.showMessageAlert(Common.loadText((byte) 64), this.currentForm);
                return;
            case 20:
                if (code >= 0) {
                    this.applyLogin(code);
                    return;
                }
                this.state = 25;
                this.currentForm = new AccountForm(this.state);
                this.addOkCancel(this.currentForm, "确认", "取消");
                if (code != -3 && code < -1) {
                    if (code == -6) {
                        this.showMessageAlert("由于玩家数量太多,六月二十号以后注册的玩家暂时不能登入游戏,请留意网站公报,谢谢", this.currentForm);
                    }
                    break;
                }
                this.showMessageAlert(Common.loadText((byte) 68), this.currentForm);
                return;
            case 25:
                if (code == -2) {
                    this.setState((byte) 20);
                    return;
                }
                this.state = 25;
                this.currentForm = new AccountForm(this.state);
                this.addOkCancel(this.currentForm, "确认", "取消");
                if (code < -1 && code != -3) {
                    if (code == -4) {
                        this.showMessageAlert(Common.loadText((byte) 52), this.currentForm);
                        return;
                    }
                    if (code == -5) {
                        this.showMessageAlert(Common.loadText((byte) 53), this.currentForm);
                        return;
                    }
                    if (code == -6) {
                        this.showMessageAlert("由于玩家数量太多,六月二十号以后注册的玩家暂时不能登入游戏,请留意网站公报,谢谢", this.currentForm);
                        return;
                    }
                    this.showMessageAlert(Common.loadText((byte) 66) + " " + code, this.currentForm);
                    return;
                }
                this.showMessageAlert(Common.loadText((byte) 68), this.currentForm);
                return;
            default:
                break;
        }
    }

    /**
     * A successful login: clears the world, frees the title image, keeps the code as playerId,
     * resets both first-load flags and starts loading the world with the reply's message.
     */
    private void applyLogin(int code) {
        this.clearWorld();
        this.flowType = 0;
        this.imgTitle = null;
        System.gc();
        Thread.yield();
        this.playerId = code;
        this.firstLoad = 2;
        this.firstFlag = 2;
        this.loadWorld(this.pendingAccount);
        this.pendingAccount = null;
    }

    /**
     * At 70 ms a tick, the wrap at 1,000,000 comes after about 19 hours.
     */
    private void advanceTickCounter() {
        ++tickCount;
        if (tickCount == 1000000) {
            tickCount = 0;
        }
    }

    /**
     * Acts only on a state's first tick, so calling it on every tick sets the labels once. A null
     * argument leaves that label empty.
     */
    public final void alert(String top, String bottom) {
        if (tickCount == -1) {
            this.clearMessages();
            if (top != null) {
                this.setTopMessage(top);
            }
            if (bottom != null) {
                this.setBottomMessage(bottom);
            }
        }
    }

    /**
     * Adds an OK command (type 4) and a CANCEL command (type 3), both priority 1, and routes them
     * to commandAction.
     */
    public final void addOkCancel(Displayable s, String okLabel, String cancelLabel) {
        if (okLabel != null) {
            s.addCommand(new Command(okLabel, 4, 1));
        }
        if (cancelLabel != null) {
            s.addCommand(new Command(cancelLabel, 3, 1));
        }
        s.setCommandListener(this);
    }

    /**
     * Sets the labels for an opened menu: type 5 has no left label when pendingId is the player's
     * own id, type 19 changes nothing, and unknown types get the confirm label.
     */
    public final void handleMenuResult(ChoiceMenu result) {
        switch (result.type) {
            case 4:
                this.alert(Common.loadText((byte) 11), Common.loadText((byte) 5));
                return;
            case 5:
                if (ChoiceMenu.pendingId == PartyMember.player.memberId) {
                    this.alert((String) null, Common.loadText((byte) 5));
                    return;
                }
                this.alert(Common.loadText((byte) 12), Common.loadText((byte) 5));
                return;
            case 6:
                this.alert(Common.loadText((byte) 84), Common.loadText((byte) 5));
                return;
            case 19:
                return;
            default:
                this.alert("确认", Common.loadText((byte) 5));
                return;
        }
    }

    /**
     * Changes state and resets tickCount to -2 and the countdown reference. It also brings the
     * game canvas back unless an Alert is current, so an open alert is not closed by the state
     * change.
     */
    public final void setState(byte state) {
        tickCount = -2;
        this.lastActionTime = System.currentTimeMillis();
        if (GameMidlet.display.getCurrent() != GameMidlet.gameLoop && !(GameMidlet.display.getCurrent() instanceof Alert)) {
            GameMidlet.display.setCurrent(GameMidlet.gameLoop);
        }
        this.state = state;
        this.clearMessages();
        switch (this.state) {
            case 24:
                this.caption = Common.loadText((byte) 49);
                break;
            case 53:
                this.caption = Common.loadText((byte) 35);
                break;
            default:
                break;
        }
        System.gc();
    }

    /**
     * setState would switch the display back to the canvas, so the form is shown only after it.
     */
    public final void showCurrentForm() {
        this.setState((byte) 16);
        GameMidlet.display.setCurrent(this.currentForm);
    }

    /**
     * Shows content in a form with only a Cancel-type command (text 5). Nothing happens if either
     * argument is null.
     */
    public final void showInfoForm(String title, String content) {
        if (title != null && content != null) {
            this.alertShown = true;
            Form form;
            (form = new Form(title)).append(new StringItem("", content));
            this.addOkCancel(form, (String) null, Common.loadText((byte) 5));
            GameMidlet.display.setCurrent(form);
        }
    }

    /**
     * Sends a chat line as request 21, hex-encoded UTF-8, with the timestamp. Returns without
     * sending when the conversion gives null.
     */
    public final void sendActionRequest(String text) {
        byte[] bytes;
        if ((bytes = Common.toUtf8Bytes(text)) == null) {
            return;
        }
        this.pendingRequest = 21;
        String data = Common.toHexString(bytes);
        String message = "?request=" + 21 + "&playerID=" + PartyMember.player.memberId + "&data=" + data + "&timestamp=" + this.timestamp;
        GameMidlet.fetcher.enqueue(message);
    }

    /**
     * Sends request 13 with &first= and, when the encoded commands are not empty, the data and the
     * timestamp.
     */
    private void requestWorldInfo() {
        String message = "?request=" + 13 + "&playerID=" + this.playerId;
        message = message + "&first=" + this.firstLoad;
        String data;
        if ((data = this.encodeBattleData()) != null && data.length() > 0) {
            message = message + "&data=" + data + "&timestamp=" + this.timestamp;
        }
        GameMidlet.fetcher.enqueue(message);
        this.pendingRequest = 13;
    }

    /**
     * Flushes queued commands up to the current timestamp, marks that timestamp as synced and
     * hex-encodes the completed list.
     */
    private String encodeBattleData() {
        ScriptCommand.flushQueue(this.timestamp, this.syncedTimestamp);
        this.syncedTimestamp = this.timestamp;
        return Common.toHexString(ScriptCommand.serializeAll(ScriptCommand.completedCommands.elements(), true));
    }

    /**
     * Sends the login as request 10, or request 11 with the chosen portrait for flow 20. The name
     * is sent as hex UTF-8, and flow 25 sends a fixed password literal in place of the password.
     * It then waits in state 21 on the canvas.
     */
    private void sendLogin(String name, String password, byte flow) {
        if (name == null) {
            name = "";
        }
        if (password == null) {
            password = "";
        }
        System.out.println("flow ..." + flow);
        System.out.println("-- username = " + name);
        String pass = password;
        if (flow == 25) {
            pass = "checkuser";
        }
        int request;
        if (flow == 20) {
            request = 11;
        } else {
            request = 10;
        }
        String message = "?request=" + request + "&username=" + Common.toHexString(Common.toUtf8Bytes(name)) + "&password=" + pass + "&op=" + Common.operatorCode + "&ver=" + Common.startLevel;
        if (flow == 20) {
            message = message + "&icon=" + PartyMember.player.portraitIndex;
        }
        message = message + "&msisdn=" + Common.phoneNumber;
        GameMidlet.fetcher.enqueue(message);
        this.flowType = flow;
        this.pendingRequest = 10;
        this.statusText = Common.loadText((byte) 14);
        // State 21 lets the right soft key abandon the wait.
        this.setState((byte) 21);
        GameMidlet.display.setCurrent(GameMidlet.gameLoop);
    }

    /**
     * Builds the chat form: a 40-character text field (constraint 0, any text) above the chat log.
     */
    private void createNotice() {
        this.currentForm = new Form(Common.loadText((byte) 73));
        this.noticeItem = new StringItem("\n", "");
        this.nameField = new TextField(Common.loadText((byte) 74), "", 40, 0);
        this.currentForm.append(this.nameField);
        this.currentForm.append(this.noticeItem);
        this.addOkCancel(this.currentForm, Common.loadText((byte) 4), Common.loadText((byte) 5));
        // Replaces the listener that addOkCancel set, so this form's commands go to
        // GameMidlet.gameLoop.
        this.currentForm.setCommandListener(GameMidlet.gameLoop);
    }

    // toggles debug mode when the last five digit keys pressed match the code
    private void checkSecretCode() {
        if ((this.digitBuffer & 0xfffff) == 418344) {
            debugMode = !debugMode;
            this.digitBuffer = 0;
        }
    }

    /**
     * Runs every tick in world states: requests status while it is not loaded, sends event answers
     * in state 3, and runs unit commands. When the units are idle, it also syncs on timeout,
     * fetches the next event entry and updates effects.
     */
    private void refreshAfterUpdate() {
        if (!PartyMember.loaded) {
            this.sendStatusRequest();
        }
        if (this.state == 3) {
            this.sendDialogAnswers();
        }
        boolean idle = this.checkBattleEvents();
        PartyMember leader;
        // Drops a pending group request when the target unit is missing, has no group, or its
        // group has more than four members.
        if (PartyMember.selected >= 0
                && ((leader = PartyMember.findById(PartyMember.selected)) == null || leader.group == null || leader.group.members.size() > 4)) {
            PartyMember.selected = -1;
        }
        if (!idle) {
            return;
        }
        this.checkTimeout();
        if (!ObjectDef.entryList.isEmpty() && this.pendingRequest == 0) {
            ObjectDef.cachedEntry = (ObjectDef) ObjectDef.entryList.firstElement();
            this.sendEventRequest();
        }
        Effect.updateAll();
    }

    /**
     * each group leader with an empty inventory takes one group action per call: moves (2) are
     * spread to the members by propagateAction, opcode 6 copies the whole group queue into the
     * leader's inventory, anything else goes to the leader; then every unit runs the head of its
     * inventory; returns false as soon as a result changes the state or the player is gone,
     * true when all is idle
     */
    private boolean checkBattleEvents() {
        Enumeration e = PartyMember.allMembers.elements();
        while (e.hasMoreElements()) {
            PartyMember m;
            // A unit leads its group when memberId equals groupId. Group commands are taken only
            // when the leader has nothing queued.
            if ((m = (PartyMember) e.nextElement()).memberId == m.groupId && !m.group.pending.isEmpty() && m.inventory.isEmpty()) {
                ScriptCommand currentCtrlCmd;
                if ((currentCtrlCmd = (ScriptCommand) m.group.pending.elementAt(0)).opcode == 2) {
                    this.propagateAction(m.group, currentCtrlCmd);
                } else if (currentCtrlCmd.opcode == 6) {
                    Enumeration queued = m.group.pending.elements();
                    while (queued.hasMoreElements()) {
                        m.inventory.addElement(queued.nextElement());
                    }
                } else {
                    m.inventory.addElement(currentCtrlCmd);
                }
                m.group.pending.removeElementAt(0);
            }
            if (m.inventory.isEmpty()) {
                continue;
            }
            ScriptCommand current = (ScriptCommand) m.inventory.elementAt(0);
            // A handler result of 1 means the state changed and the scan stops.
            boolean blocking = this.handleCommandType(current.execute()) == 1;
            if (PartyMember.player == null) {
                return false;
            }
            // For opcode 4 on a player who belongs to another unit's group, the camera follows
            // that group's leader.
            if (current.opcode == 4 && m.memberId == PartyMember.player.memberId && m.isInOtherGroup()) {
                PartyMember leader = PartyMember.findById(m.groupId);
                centerOn(leader.pixelX, leader.pixelY);
            }
            if (blocking) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a command result to a state change. Return 1 stops the caller's loop, 0 lets it
     * continue, and 2 asks processQueuedBattles for the next waiting command. Results 3 and 8 (8
     * also forgets the battle id) go to state 26 through the shared tail and return 1.
     */
    private byte handleCommandType(byte switchRoute) {
        switch (switchRoute) {
            case 1:
                this.statusText = Common.loadText((byte) 17);
                this.setState((byte) 11);
                return 1;
            case 2:
                // Result 2 reloads the world for the player's id, dropping every cached map, tile
                // and command.
                this.playerId = PartyMember.player.memberId;
                this.clearWorld();
                this.clearImages();
                ScriptCommand.reset();
                this.setState((byte) 2);
                return 1;
            case 3:
                break;
            case 4:
                this.setState((byte) 13);
                return 0;
            case 6:
                this.setState((byte) 3);
                return 0;
            case 7:
                ObjectDef.selectedEntry = ObjectDef.cachedEntry;
                this.statusText = Common.loadText((byte) 17);
                this.setState((byte) 12);
                return 0;
            case 8:
                this.battleId = -1;
                break;
            case 9:
                return 2;
            default:
                return 0;
        }
        this.statusText = Common.loadText((byte) 18);
        this.setState((byte) 26);
        return 1;
    }

    /**
     * Syncs when nothing is pending and more than Common.pollInterval ms have passed since the
     * last world reply.
     */
    private void checkTimeout() {
        if (this.pendingRequest == 0 && System.currentTimeMillis() - this.lastInputTime > Common.pollInterval) {
            this.sendSync();
        }
    }

    /**
     * State 12: looks for the stored record of the selected event. If it is missing, requests it
     * once (request 16) and waits. If found, reads the record at its offset from the "buff" store
     * and parses it as a turn, which enters state 13; a parse error goes back to the world screen.
     */
    private void applyTurnResult() {
        int offset;
        if ((offset = ObjectDef.indexOf(ObjectDef.selectedEntry.targetId)) == -1) {
            if (this.pendingRequest == 0) {
                ObjectDef.cachedEntry = ObjectDef.selectedEntry;
                this.sendEventRequest();
            }
            this.pauseBriefly();
            return;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(Common.accessRecord(offset, (byte[]) null, "buff"));
        DataInputStream input = new DataInputStream(in);
        try {
            this.readBattleTurn(input);
        } catch (Exception e) {
            this.setState((byte) 3);
        }
        try {
            input.close();
            in.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Runs waiting commands from index ScriptCommand.waitTicks while their results are 2. Opcode
     * 11 enters a sync, and opcode 4 moves the player's answers to the send queue and reloads the
     * world. When the index passes the end of the list, finishQueue ends the sequence.
     */
    private void processQueuedBattles() {
        while (ScriptCommand.waitTicks >= 0 && ScriptCommand.waitTicks < ScriptCommand.waitingCommands.size()) {
            ScriptCommand p;
            byte switchRoute;
            if ((p = (ScriptCommand) ScriptCommand.waitingCommands.elementAt(ScriptCommand.waitTicks)).opcode == 11) {
                this.statusText = Common.loadText((byte) 18);
                this.setState((byte) 11);
                ScriptCommand.queuedCommands.addElement(p);
                switchRoute = 0;
            } else if (p.opcode == 4) {
                p.setUnitId(PartyMember.player.memberId);
                ScriptCommand.doneCommands.addElement(p);
                Enumeration e = ScriptCommand.doneCommands.elements();
                while (e.hasMoreElements()) {
                    ScriptCommand.queuedCommands.addElement(e.nextElement());
                }
                ScriptCommand.doneCommands.removeAllElements();
                this.clearWorld();
                this.clearImages();
                ScriptCommand.reset();
                PartyMember.loaded = false;
                this.setState((byte) 2);
                switchRoute = 0;
            } else {
                switchRoute = this.handleCommandType(p.execute());
            }
            if (switchRoute != 2) {
                return;
            }
        }
        this.finishQueue();
    }

    /**
     * Drops all command queues, world data and map tiles, then opens the title menu.
     */
    private void resetToLogin() {
        ScriptCommand.reset();
        this.clearWorld();
        this.clearImages();
        this.clearBattleLists();
        this.firstInitialize();
    }

    /**
     * The right soft key exits the application from the loading and shop states.
     */
    private void handleBackKey(int keyCode, int lastKey) {
        switch (keyCode) {
            case 2:
                GameMidlet.shutdown();
                break;
            default:
                break;
        }
    }

    /**
     * World keys: the left soft key opens the team menu, '#' the chat form, '*' the overlay, '0'
     * the icon picker, and fire acts on the cell in front. Held direction keys then queue movement
     * unless the player is in another group or has flag 0x40.
     */
    private void handleGameKey(int keyCode, int lastKey) {
        if (keyCode != 0) {
            this.digitBuffer <<= 4;
            this.digitBuffer |= keyCode - 48 & 0xf;
            this.checkSecretCode();
        }
        switch (keyCode) {
            case 1:
                this.openCommandMenu();
                break;
            case 35:
                this.showCurrentForm();
                break;
            case 42:
                showOverlay = !showOverlay;
                break;
            case 48:
                this.setState((byte) 8);
                break;
            case 53: {
                // The cell in front is the neighbour in the direction of the player's tier.
                byte[] t = Common.neighborCell(PartyMember.player.tileX, PartyMember.player.tileY, PartyMember.player.tier);
                ObjectDef en;
                // A new event entry there opens either the shop list, for target 99, or the event.
                // The entry already selected goes to state 13. Neither happens while a group
                // request is pending or status is not loaded.
                if ((en = this.findEntryAt(t[0], t[1])) != ObjectDef.selectedEntry && en != null) {
                    if (PartyMember.selected < 0 && PartyMember.loaded) {
                        if (en.targetId == 99) {
                            ChoiceMenu.pendingId = en.targetId;
                            ChoiceMenu.showFiltered(Item2.itemsBySlot, 6, true);
                            break;
                        }
                        this.statusText = Common.loadText((byte) 17);
                        this.setState((byte) 12);
                        ObjectDef.selectedEntry = en;
                    }
                    break;
                }
                if (en != null && PartyMember.selected < 0 && PartyMember.loaded) {
                    this.setState((byte) 13);
                    break;
                }
                // With no event, a unit in front opens its shop (state 17, request 23).
                if (this.selectMemberAt(t[0], t[1])) {
                    this.statusText = Common.loadText((byte) 17);
                    this.setState((byte) 17);
                }
                break;
            }
            default:
                break;
        }
        PartyMember self;
        if (!(self = PartyMember.player).isInOtherGroup() && (self.flags & 0x40) == 0) {
            switch (lastKey) {
                case 50:
                    this.addAction(self, (byte) 0);
                    return;
                case 52:
                    this.addAction(self, (byte) 3);
                    break;
                case 54:
                    this.addAction(self, (byte) 1);
                    return;
                case 56:
                    this.addAction(self, (byte) 2);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the entry at the tile only when its type is 3.
     */
    private ObjectDef findEntryAt(byte tileX, byte tileY) {
        ObjectDef en;
        if ((en = ObjectDef.findEntry(tileX, tileY)) != null && en.type == 3) {
            return en;
        }
        return null;
    }

    /**
     * Sets ChoiceMenu.pendingId to the unit at the tile, or to 0 if there is none.
     */
    private boolean selectMemberAt(byte tileX, byte tileY) {
        PartyMember m;
        if ((m = PartyMember.findAtTile(tileX, tileY)) == null) {
            ChoiceMenu.pendingId = 0;
            return false;
        }
        ChoiceMenu.pendingId = m.memberId;
        return true;
    }

    /**
     * Builds the team menu from indexes into Common.teamActions: group entries first, then the
     * fixed tail. For example, a player with no group and no pending request, with status loaded,
     * gets 0, 2, 7, 12, 8, 11, 4, 5, 6. A player with flag 0x40 gets 13 and 14 before the tail.
     */
    private void openCommandMenu() {
        PartyMember player = PartyMember.player;
        int matched = 0;
        int[] commands = new int[Common.teamActions.length];
        if ((player.flags & 0x40) == 0) {
            if (player.groupId == -1 && PartyMember.selected < 0) {
                ++matched;
                commands[0] = 0;
                ++matched;
                commands[1] = 2;
            } else if (player.groupId == player.memberId) {
                ++matched;
                commands[0] = 1;
                if (player.group.members.size() <= 1 && Party.allParties.size() >= 1) {
                    ++matched;
                    commands[1] = 2;
                }
            } else if (player.groupId != player.memberId) {
                ++matched;
                commands[0] = 3;
            }
            if (PartyMember.loaded) {
                commands[matched++] = 7;
            }
            if (player.groupId == -1 && PartyMember.loaded && PartyMember.selected < 0) {
                commands[matched++] = 12;
            }
        } else {
            ++matched;
            commands[0] = 13;
            ++matched;
            commands[1] = 14;
        }
        int[] flags;
        if (PartyMember.loaded) {
            flags = new int[]{8, 11, 4, 5, 6};
        } else {
            flags = new int[]{8, 11, 5, 6};
        }
        int length = flags.length;
        // The fixed entries follow the matched ones; the array is then cut to the total length.
        System.arraycopy(flags, 0, commands, matched, length);
        int total = length + matched;
        int[] concat = new int[total];
        System.arraycopy(commands, 0, concat, 0, total);
        ChoiceMenu.showList(concat, Common.teamActions, null, Common.loadText((byte) 6), (byte) 10, null, 16777215, Common.lineHeight);
    }

    /**
     * The right soft key ends the event early, sending any answers already given.
     */
    private void handleConfirmKey(int keyCode, int lastKey) {
        switch (keyCode) {
            case 2:
                this.finishQueue();
                break;
            default:
                break;
        }
    }

    /**
     * Ends an event sequence: rewinds the waiting index, drops answers, clears player flag 0x20
     * and returns to the world screen.
     */
    private void resetQueue() {
        ScriptCommand.waitTicks = 0;
        ScriptCommand.doneCommands.removeAllElements();
        PartyMember.player.flags &= ~0x20;
        this.setState((byte) 3);
    }

    /**
     * With answers collected, state 15 sends them as request 20 before returning to the world
     * screen; otherwise the queue just resets.
     */
    private void finishQueue() {
        if (ScriptCommand.doneCommands.isEmpty()) {
            this.resetQueue();
            return;
        }
        this.statusText = Common.loadText((byte) 17);
        this.setState((byte) 15);
    }

    /**
     * Icon picker (state 8): OK or fire queues opcode 19 with the icon index and closes. Cancel
     * closes. Arrows move one icon or one row, clamped at both ends.
     */
    private void handleBattleKey(int keyCode, int lastKey) {
        iconList[0].getHeight();
        switch (keyCode) {
            case 1:
            case 53: {
                ScriptCommand command = new ScriptCommand((byte) 19, PartyMember.player.memberId, (byte) this.cursorIndex, (byte) 30, (byte) 0);
                ScriptCommand.enqueue(PartyMember.player, command);
                ChoiceMenu.clearStack();
                this.setState((byte) 3);
                return;
            }
            case 2:
                this.setState((byte) 3);
                return;
            case 50:
                this.cursorIndex -= this.iconsPerRow;
                if (this.cursorIndex < 0) {
                    this.cursorIndex = 0;
                    return;
                }
                break;
            case 52:
                --this.cursorIndex;
                if (this.cursorIndex < 0) {
                    this.cursorIndex = 0;
                    return;
                }
                break;
            case 54:
                ++this.cursorIndex;
                if (this.cursorIndex >= this.iconCount) {
                    this.cursorIndex = this.iconCount - 1;
                }
                break;
            case 56:
                this.cursorIndex += this.iconsPerRow;
                if (this.cursorIndex >= iconList.length) {
                    this.cursorIndex = iconList.length - 1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A held direction key: while the player still has a queued command, nothing is added. If the
     * unit already faces the direction and can step there, a move (opcode 2) is queued; a player
     * leading its own group also spreads it to the members and adds it to the send queue.
     * Otherwise opcode 3 with the direction goes straight into the unit's inventory.
     */
    private void addAction(PartyMember p, byte dir) {
        if (!p.inventory.isEmpty() && p.memberId == PartyMember.player.memberId) {
            System.out.println("-- addAction fail: p.ctrlList.isEmpty => " + p.inventory.isEmpty());
            return;
        }
        if (p.tier == dir && this.canMoveTo(p, dir, Pattern.lastPattern.grid)) {
            ScriptCommand action = new ScriptCommand((byte) 2, p.memberId, dir);
            if (p.memberId == PartyMember.player.memberId && p.memberId == p.groupId) {
                this.propagateAction(p.group, action);
                ScriptCommand.queuedCommands.addElement(action);
                return;
            }
            ScriptCommand.enqueue(p, action);
            return;
        }
        ScriptCommand bc = new ScriptCommand((byte) 3, p.memberId, dir);
        p.inventory.addElement(bc);
    }

    /**
     * Records the move in the group history, then gives member i history entry i when that entry
     * is a move, retargeted to the member's id.
     */
    private void propagateAction(Party g, ScriptCommand a) {
        g.recordHistory(a);
        byte historySize = (byte) g.history.size();
        byte memberCount = (byte) g.members.size();
        for (byte i = 0; i < historySize && i < memberCount; ++i) {
            PartyMember mem = (PartyMember) g.members.elementAt(i);
            Object entry;
            if ((entry = g.history.elementAt(i)) instanceof ScriptCommand && ((ScriptCommand) entry).opcode == 2) {
                mem.inventory.addElement(((ScriptCommand) entry).withTarget(mem.memberId));
            }
        }
    }

    /**
     * Direction 0 is up, 1 right, 2 down and 3 left, and the opposite direction is (d + 2) & 3. A
     * negative terrain value holds a mask of blocked sides. For example, -5 gives mask 5, so the
     * cell cannot be left facing 0 and cannot be entered by a unit facing 0, since that checks
     * side 2. The target must lie in the grid and must not hold a type 3 entry.
     */
    private boolean canMoveTo(PartyMember p, byte direction, byte[][] entities) {
        if (entities == null) {
            return false;
        }
        byte[] dirVec;
        if ((dirVec = Common.neighborCell(p.tileX, p.tileY, direction))[0] >= 0 && dirVec[0] < entities[0].length && dirVec[1] >= 0 && dirVec[1] < entities.length) {
            byte srcTerrain;
            if ((srcTerrain = Pattern.lastPattern.data[entities[p.tileY][p.tileX] & 0x7f]) < 0 && (1 << p.tier & -srcTerrain) != 0) {
                return false;
            }
            byte dstTerrain;
            if ((dstTerrain = Pattern.lastPattern.data[entities[dirVec[1]][dirVec[0]] & 0x7f]) < 0 && (1 << (p.tier + 2 & 3) & -dstTerrain) != 0) {
                return false;
            }
            ObjectDef en;
            if ((en = ObjectDef.findEntry(dirVec[0], dirVec[1])) != null && en.type == 3) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Reply 13: clears queues, then reads the timestamp, pattern, event entries, terrain table and
     * members. The rest of the reply is kept for loadBattleData. Entries are reset when their map
     * differs from the pattern. Groups are then rebuilt, and a player who leads a group clears
     * flag bit 0 on its members.
     */
    private void readMapData(DataInputStream in) throws Exception {
        ScriptCommand.clearQueues();
        this.timestamp = in.readInt();
        Pattern.lastPattern = Pattern.readPattern(in);
        ObjectDef.entries = ObjectDef.readEntries(in);
        if (Pattern.lastPattern != null && ObjectDef.currentIndex != Pattern.lastPattern.code) {
            ObjectDef.reset();
        }
        short length;
        byte[] data = new byte[length = (short) in.readByte()];
        Common.readBytes(in, data, 0, length);
        Pattern.lastPattern.data = data;
        // A table that came back null becomes a single zero byte, so lookups in canMoveTo still
        // have an array to index.
        if (Pattern.lastPattern.data == null) {
            Pattern.lastPattern.data = new byte[1];
        }
        PartyMember.membersByTile.clear();
        PartyMember.allMembers = PartyMember.readMembers(in, true);
        int available = in.available();
        this.responseBytes = new byte[available];
        Common.readBytes(in, this.responseBytes, 0, available);
        Party.assignGroups(PartyMember.allMembers);
        if (PartyMember.player.isGroupLeader()) {
            Enumeration e = PartyMember.player.group.members.elements();
            while (e.hasMoreElements()) {
                ((PartyMember) e.nextElement()).flags &= ~1;
            }
        }
        ObjectDef.removeExpired(Common.startLevel);
    }

    /**
     * after the member list, reply 12 holds a timestamp, a skipped byte, an int count of 12-byte
     * commands, then chat lines; without a player only the timestamp is taken; unknown unit
     * ids go to missingIds, which sendSync sends as &pid=, except for opcode 4 to another map
     */
    private void readWorldState(DataInputStream in) throws Exception {
        int newTs = in.readInt();
        in.readByte();
        if (PartyMember.player == null) {
            this.timestamp = newTs;
            return;
        }
        int ncmd = in.readInt();
        byte[] ctrlData = new byte[12];
        for (int i = 0; i < ncmd; ++i) {
            Common.readBytes(in, ctrlData, 0, 12);
            ScriptCommand cmd = new ScriptCommand(ctrlData);
            Integer key;
            PartyMember member;
            if ((member = PartyMember.findById((key = new Integer(cmd.getUnitId())).intValue())) == null) {
                if (!PartyMember.missingIds.contains(key)) {
                    PartyMember.missingIds.addElement(key);
                }
                if (cmd.opcode == 4 && cmd.value != Pattern.lastPattern.code) {
                    PartyMember.missingIds.removeElement(key);
                }
            } else {
                // Clears bit 0 on any command but opcode 11; the 0xffffffe mask also drops the top
                // four bits.
                if (cmd.opcode != 11 && (member.flags & 1) != 0) {
                    member.flags &= 0xffffffe;
                }
                // Drops moves, turns, opcode 5 and the player's own opcode 4 when they concern the
                // player or a member of another group. Also always drops opcode 19 for the player.
                if ((cmd.opcode != 2 && cmd.opcode != 3 && (cmd.opcode != 4 || cmd.getUnitId() != PartyMember.player.memberId) && cmd.opcode != 5
                        || !member.isPlayer() && !member.isInOtherGroup()) && (cmd.opcode != 19 || !member.isPlayer())) {
                    // Opcode 7 goes to the pending list of the group whose leader id is in
                    // intValue. Opcode 11 for the player or the player's leader takes the battle
                    // id and jumps to the front of the unit's queue. Leaders' commands go to their
                    // group list; other units queue directly.
                    if (cmd.opcode == 7) {
                        PartyMember.findById(cmd.intValue).group.pending.addElement(cmd);
                    } else if (cmd.opcode == 11 && (PartyMember.player.groupId == member.memberId || member.isPlayer())) {
                        this.battleId = cmd.intValue;
                        member.inventory.insertElementAt(cmd, 0);
                    } else if (member.isGroupLeader()) {
                        member.group.pending.addElement(cmd);
                    } else {
                        member.inventory.addElement(cmd);
                    }
                }
            }
        }
        this.timestamp = newTs;
        ScriptCommand.completedCommands.removeAllElements();
        byte messageCount = in.readByte();
        for (int i = 0; i < messageCount; ++i) {
            String ownerName = in.readUTF() + ": ";
            String line = ownerName + this.formatChatText(in.readUTF(), true);
            this.addNotice(line);
            // Each chat line also scrolls from the right edge, one small-font line plus 4 px above
            // the bottom.
            Effect.addText(line, Common.screenWidth, Common.screenHeight - Common.smallFont.getHeight() - 4, 50);
        }
    }

    /**
     * Replaces the waiting commands with the record's list (a short count of 12-byte commands),
     * loads its string table and enters state 13.
     */
    private void readBattleTurn(DataInputStream in) throws Exception {
        ScriptCommand.reset();
        short ncmd = in.readShort();
        byte[] ctrlData = new byte[12];
        for (short i = 0; i < ncmd; ++i) {
            Common.readBytes(in, ctrlData, 0, 12);
            ScriptCommand cmd = new ScriptCommand(ctrlData);
            ScriptCommand.waitingCommands.addElement(cmd);
        }
        ObjectDef.loadStringTable(in);
        this.setState((byte) 13);
    }

    /**
     * Reply 16 holds an event record. It is parsed at once when the game waits in state 12, then
     * stored. If storing returns a number below 1, the store and entry table are cleared and it is
     * stored again. Record n is indexed at n - 1 under the cached entry's target id.
     */
    private void readBattleResult(DataInputStream in) throws Exception {
        int available;
        byte[] data = new byte[available = in.available()];
        Common.readBytes(in, data, 0, available);
        if (this.state == 12) {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(byteIn);
            try {
                this.readBattleTurn(dataIn);
            } catch (Exception e) {
                this.setState((byte) 3);
            }
            dataIn.close();
            byteIn.close();
        }
        int number;
        if ((number = Common.appendBuffer(data)) < 1) {
            Common.clearBuffer();
            ObjectDef.reset();
            number = Common.appendBuffer(data);
        }
        if (number > 0) {
            ObjectDef.indexTable[number - 1] = ObjectDef.cachedEntry.targetId;
        }
        ObjectDef.entryList.removeElement(ObjectDef.cachedEntry);
    }

    /**
     * readMember overwrites the player, so its tile and pixel position are put back to keep
     * the local position
     */
    private void readUnitState(DataInputStream in) throws Exception {
        byte oldX = PartyMember.player.tileX;
        byte oldY = PartyMember.player.tileY;
        int oldCx = PartyMember.player.pixelX;
        int oldCy = PartyMember.player.pixelY;
        PartyMember.readMember(in, true);
        PartyMember.loadConstants(in);
        PartyMember.player.tileX = oldX;
        PartyMember.player.tileY = oldY;
        PartyMember.player.pixelX = oldCx;
        PartyMember.player.pixelY = oldCy;
        // Returns to the world screen and clears any event answers.
        this.resetQueue();
    }

    /**
     * The member part of reply 12: new units are merged into the member list and grouped, and the
     * missing id list is emptied since those ids were asked for.
     */
    private void readBattleList(DataInputStream in) throws Exception {
        Vector members;
        if ((members = PartyMember.readMembers(in, true)).isEmpty()) {
            return;
        }
        Enumeration e = members.elements();
        while (e.hasMoreElements()) {
            PartyMember.insertIntoMembers((PartyMember) e.nextElement(), 0, false);
        }
        Party.assignGroups(members);
        members.removeAllElements();
        PartyMember.missingIds.removeAllElements();
    }

    /**
     * Reply 23: count items, each followed by an int price, keyed by slot id and shown as shop
     * list type 5.
     */
    private void readItemList(DataInputStream in) throws Exception {
        byte count = in.readByte();
        Item2.itemCache = new Hashtable();
        for (int i = 0; i < count; ++i) {
            Item2 data;
            (data = Item2.readItem(in)).price = in.readInt();
            Item2.itemCache.put(new Integer(data.slotId), data);
        }
        ChoiceMenu.showFiltered(Item2.itemCache, 5, true);
        this.setState((byte) 3);
    }

    /**
     * The base tile sheet is read only on the first load; every call then appends the map's own
     * tiles.
     */
    private void readMapTiles(DataInputStream in) throws Exception {
        if (this.firstLoad == 2) {
            mapList = this.splitImage(this.readImage(in), 16, 16);
            Common.baseTileCount = (byte) mapList.length;
            System.gc();
            this.firstLoad = 0;
        }
        this.readMapImages(in);
    }

    /**
     * Request 12 carries the timestamp, any encoded commands, every missing unit id as a repeated
     * &pid= (except in state 11) and the version.
     */
    private void sendSync() {
        this.pendingRequest = 12;
        String temp = this.encodeBattleData();
        String m = "?request=" + 12 + "&playerID=" + PartyMember.player.memberId + "&timestamp=" + this.timestamp;
        if (temp != null && temp.length() > 0) {
            m = m + "&data=" + temp;
        }
        if (!PartyMember.missingIds.isEmpty() && this.state != 11) {
            int size = PartyMember.missingIds.size();
            for (int i = 0; i < size; ++i) {
                m = m + "&pid=" + ((Integer) PartyMember.missingIds.elementAt(i)).intValue();
            }
        }
        m = m + "&ver=" + Common.startLevel;
        GameMidlet.fetcher.enqueue(m);
    }

    /**
     * Sends collected answers once as request 20 and marks status unloaded so it is requested
     * again.
     */
    private void sendDialogAnswers() {
        if (this.pendingRequest == 0 && !ScriptCommand.doneCommands.isEmpty()) {
            this.pendingRequest = 20;
            String val = Common.toHexString(ScriptCommand.serializeAll(ScriptCommand.doneCommands.elements(), false));
            String m = "?request=" + 20 + "&playerID=" + PartyMember.player.memberId;
            if (val != null && val.length() > 0) {
                m = m + "&data=" + val;
            }
            GameMidlet.fetcher.enqueue(m);
            PartyMember.loaded = false;
            this.setState((byte) 3);
        }
    }

    /**
     * Asks for the record of the cached event entry (request 16), only when nothing is pending.
     */
    private void sendEventRequest() {
        if (this.pendingRequest != 0) {
            return;
        }
        this.pendingRequest = 16;
        String m = "?request=" + 16 + "&playerID=" + this.playerId + "&eventID=" + ObjectDef.cachedEntry.targetId;
        GameMidlet.fetcher.enqueue(m);
    }

    /**
     * Request 27 asks for the player's status; reply type 27 is read by PartyMember.loadConstants.
     */
    private void sendStatusRequest() {
        if (this.pendingRequest != 0) {
            return;
        }
        this.pendingRequest = 27;
        String m = "?request=" + 27 + "&playerID=" + PartyMember.player.memberId;
        GameMidlet.fetcher.enqueue(m);
    }

    /**
     * Sends the packed shop selection as request 22. Nothing is sent while packedState is null;
     * reply 20 sets it back to null.
     */
    private void sendShopRequest(int itemId) {
        if (this.pendingRequest == 0 && ChoiceMenu.packedState != null) {
            this.pendingRequest = 22;
            String data = Common.toHexString(ChoiceMenu.packedState);
            String m = "?request=" + 22 + "&playerID=" + PartyMember.player.memberId + "&timestamp=" + this.timestamp + "&shopID=" + itemId;
            if (data != null && data.length() > 0) {
                m = m + "&data=" + data;
            }
            GameMidlet.fetcher.enqueue(m);
        }
    }

    /**
     * Request 23 opens the shop of the given unit; reply 23 lists its items.
     */
    private void sendShopOpen2(int itemId) {
        if (this.pendingRequest != 0) {
            return;
        }
        this.pendingRequest = 23;
        String m = "?request=" + 23 + "&playerID=" + PartyMember.player.memberId + "&timestamp=" + this.timestamp + "&shopID=" + itemId;
        GameMidlet.fetcher.enqueue(m);
    }

    /**
     * Request 24 closes the shop and returns to the world screen without waiting for the reply.
     */
    private void sendShopClose() {
        if (this.pendingRequest != 0) {
            return;
        }
        this.pendingRequest = 24;
        String m = "?request=" + 24 + "&playerID=" + PartyMember.player.memberId + "&timestamp=" + this.timestamp;
        GameMidlet.fetcher.enqueue(m);
        PartyMember.loaded = false;
        this.setState((byte) 3);
    }

    /**
     * Chat form keys: OK sends the trimmed text unless the field is blank or a line is still
     * awaiting reply 21 (label 75). Cancel returns to the world canvas.
     */
    public final void handleChatKey(int keyCode, int lastKey) {
        switch (keyCode) {
            case 1: {
                if (this.nameField.getLabel().equals(Common.loadText((byte) 75))) {
                    return;
                }
                String sendText = this.nameField.getString().trim();
                this.nameField.setString("");
                if (sendText.length() < 1) {
                    return;
                }
                this.nameField.setLabel(Common.loadText((byte) 75));
                this.sendActionRequest(this.formatChatText(sendText, false));
                return;
            }
            case 2:
                this.setState((byte) 3);
                GameMidlet.display.setCurrent(this);
                break;
            default:
                break;
        }
    }

    /**
     * Adds a line at the top, drops the oldest when there are more than 20, and rewrites the log
     * text. Blank lines are ignored.
     */
    private void addNotice(String text) {
        if (text != null && !"".equals(text.trim())) {
            StringBuffer buffer = new StringBuffer();
            noticeList.insertElementAt(text, 0);
            int size;
            if ((size = noticeList.size()) > 20) {
                noticeList.removeElementAt(--size);
            }
            Enumeration e = noticeList.elements();
            while (e.hasMoreElements()) {
                buffer.append((String) e.nextElement());
                buffer.append('\n');
            }
            this.noticeItem.setText(buffer.toString());
        }
    }

    /**
     * Lines without the "#" prefix pass unchanged. Sending "#hello" as player 1234 gives "#1234
     * hello". Receiving "#1234 hello" stores "hello" as unit 1234's description and returns text
     * 47 plus "hello", or the raw line when that unit is unknown.
     */
    public final String formatChatText(String text, boolean received) {
        if (text == null) {
            return "";
        }
        String PID_PREFIX = "#";
        if (!text.startsWith(PID_PREFIX)) {
            return text;
        }
        if (received) {
            int end = text.indexOf(" ");
            String body = text.substring(end + 1);
            PartyMember npc;
            if ((npc = PartyMember.findById(Common.parseIntSafe(text.substring(1, end)))) != null) {
                npc.description = body;
                return Common.loadText((byte) 47) + body;
            }
            return text;
        }
        return PID_PREFIX + PartyMember.player.memberId + " " + text.substring(1);
    }

    /**
     * Blocks the loop thread for 200 ms. The frame delay then comes out negative, so a slowed tick
     * lasts about 200 ms plus its work.
     */
    public final void pauseBriefly() {
        try {
            Thread.sleep(200L);
        } catch (Exception e) {
        }
    }

    /**
     * Clears the background, draws the screen for the state, then the spinner and the two message
     * labels on top. Drawing errors are swallowed so a frame is never aborted.
     */
    public final void paint(Graphics g) {
        this.clearBackground(g);
        try {
            switch (this.state) {
                case 12:
                case 14:
                case 15:
                case 17:
                case 18:
                    // Falls through so these states also show statusText over the world.
                    this.drawWorld(g);
                case 2:
                case 9:
                case 11:
                case 21:
                case 26:
                case 58:
                    this.drawTitle(g, this.statusText);
                    break;
                case 3:
                    this.drawWorld(g);
                    this.drawWorldHud(g);
                    ChoiceMenu.paintCurrent(g);
                    break;
                case 4:
                    g.setColor(16777215);
                    g.fillRect(0, 0, Common.screenWidth, Common.screenHeight);
                    if (this.imgSplash == null) {
                        break;
                    }
                    g.drawImage(this.imgSplash, Common.centerX, Common.centerY, 3);
                    break;
                case 8:
                    this.drawWorld(g);
                    this.drawIconList(g);
                    break;
                case 10:
                    drawOutlinedText(g, 16777215, this.caption, Common.screenWidth >> 1, Common.screenHeight >> 1, 65);
                    break;
                case 13:
                    this.drawWorld(g);
                    ChoiceMenu.paintCurrent(g);
                    break;
                case 20:
                    this.drawOptionsMenu(g);
                    break;
                case 24:
                    this.drawTitleScreen(g);
                    if (ChoiceMenu.currentMenu != null) {
                        ChoiceMenu.currentMenu.paint(g);
                    }
                    break;
                case 52:
                    this.drawSplashText(g);
                    break;
                case 53:
                    this.drawBattleMenu(g);
                    break;
                case 54:
                    this.drawBattleScene(g);
                    break;
                case 55:
                    this.drawFadeText(g);
                    break;
                case 57:
                    this.drawUnits(g);
                    ChoiceMenu.paintCurrent(g);
                    break;
                default:
                    break;
            }
            this.drawSpinner(g, this.pendingRequest);
            if (this.topMessage != null) {
                drawOutlinedText(g, 16777215, this.topMessage, 2, Common.screenHeight - 2, 36);
            }
            if (this.bottomMessage != null) {
                drawOutlinedText(g, 16777215, this.bottomMessage, Common.screenWidth - 2, Common.screenHeight - 2, 40);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Title image centred at the top, caption above the bottom line, version at the top-right.
     */
    private void drawTitleScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Common.screenWidth, Common.screenHeight);
        g.drawImage(this.imgTitle, Common.centerX, 5, 17);
        g.setColor(16777215);
        g.setFont(Common.smallFont);
        g.drawString(this.caption, Common.centerX, Common.screenHeight - Common.lineHeight - 4, 17);
        g.drawString(this.versionText, Common.screenWidth, 2, 24);
    }

    /**
     * Draws an hourglass at the top-right while request frame is pending: white for request 12,
     * yellow otherwise. Each paint fills one more diagonal, over six frames.
     */
    public final void drawSpinner(Graphics g, byte frame) {
        if (frame == 0) {
            return;
        }
        int cx = Common.screenWidth - 6 - 2;
        int baseColor;
        if (frame == 12) {
            baseColor = 16777215;
        } else {
            baseColor = 16776960;
        }
        g.setColor(baseColor);
        g.drawLine(cx, 2, cx + 6, 10);
        g.drawLine(cx, 1, cx + 6, 1);
        g.drawLine(cx + 6, 2, cx, 10);
        g.drawLine(cx, 11, cx + 6, 11);
        for (byte i = 0; i < this.spinnerPhase; ++i) {
            g.drawLine(cx + i, 2, cx + 6 - i, 10);
        }
        ++this.spinnerPhase;
        if (this.spinnerPhase >= 6) {
            this.spinnerPhase = 0;
        }
    }

    /**
     * Draws a fan of lines from (centerX, y) down to a row lineCount wide. The line at tickCount %
     * lineCount is white; a negative tick gives a negative remainder, so no line is highlighted.
     */
    public final void drawSweep(Graphics g, int color, int centerX, int y, int height, int lineCount) {
        int x = centerX - (lineCount >> 1);
        int bottom = y + height;
        g.setColor(color);
        int tickPos = tickCount % lineCount;
        for (int i = 0; i < lineCount; ++i) {
            if (i == tickPos) {
                g.setColor(16777215);
            }
            g.drawLine(centerX, y, i + x, bottom);
            if (i == tickPos) {
                g.setColor(color);
            }
        }
    }

    /**
     * Profile screen: labels at x 10, values at x 10 plus the widest label plus 3, a 5 px marker
     * beside the selected row, and the player preview sprite.
     */
    private void drawOptionsMenu(Graphics g) {
        short cy = 10;
        int color = 16777215;
        g.setFont(Common.smallFont);
        short maxLen = 0;
        for (byte i = 0; i < Common.profileLabels.length; ++i) {
            drawOutlinedText(g, color, Common.profileLabels[i], 10, cy, 20);
            cy += Common.lineHeight;
            if (maxLen < Common.smallFont.stringWidth(Common.profileLabels[i])) {
                maxLen = (short) Common.smallFont.stringWidth(Common.profileLabels[i]);
            }
        }
        short rowCx = (short) (10 + (maxLen + 3));
        g.setColor(color);
        g.drawString(Common.accountName, rowCx, 10, 20);
        short rowCy = (short) (10 + Common.lineHeight);
        g.drawString(Common.genderNames[this.menuToggle], rowCx, rowCy, 20);
        short optionCy = (short) (rowCy + Common.lineHeight);
        g.drawString("" + (this.menuOption + 1), rowCx, optionCy, 20);
        g.setClip(0, 0, Common.screenWidth, Common.screenHeight);
        short markerY = (short) (9 + Common.lineHeight * this.menuRow);
        g.setColor(65280);
        g.fillRect(3, markerY + (Common.lineHeight >> 1) - 2, 5, 5);
        switch (this.menuRow) {
            case 0:
                Common.smallFont.stringWidth(Common.accountName);
                break;
            case 1:
                Common.smallFont.stringWidth(Common.genderNames[this.menuToggle]);
                break;
            case 2:
                Common.smallFont.stringWidth("" + (this.menuOption + 1));
                break;
            default:
                break;
        }
        this.drawUnitStatus(g, PartyMember.player);
    }

    private void drawUnitStatus(Graphics g, PartyMember m) {
        this.drawSprite(g, m, m.pixelX, m.pixelY, m.tier, m.reserved, false);
    }

    /**
     * Ids 1000 and up use character sheets with a leader mark, a bubble and a flag mark; ids under
     * 100 use the small sprite strip; ids 100 to 999 use tileImages. Labels appear only with the
     * overlay or flag 0x40: both give a framed name and description, the flag alone gives a fixed
     * label, and the overlay alone gives the name.
     */
    public final void drawMember(Graphics g, PartyMember m, boolean isStall) {
        int topY = m.pixelY - 8;
        if (m.memberId >= 1000) {
            this.drawSprite(g, m, m.pixelX, topY, m.tier, m.reserved, isStall);
            g.setClip(cameraX, cameraY, Common.screenWidth, Common.screenHeight);
            if (m.memberId == m.groupId) {
                this.drawLeaderMarker(g, m.pixelX - 4, topY);
            }
            if (m.spare >= 0) {
                this.drawBubble(g, m, isStall);
            }
            if ((m.flags & 1) != 0 && !m.isPlayer()) {
                this.drawFlagMarker(g, m);
            }
        } else if (m.memberId < 100) {
            this.drawStatusIcon(g, m);
        } else {
            // Sheets hold three frames side by side. Wider or taller sprites are centred on the
            // tile and rise above it.
            int s = this.tileImages[m.portraitIndex].getWidth() / 3;
            int mapHeight = this.tileImages[m.portraitIndex].getHeight();
            int mapWidth = m.pixelX - (Math.abs(s - 16) >> 1);
            topY = m.pixelY - Math.abs(mapHeight - 16);
            this.drawFrameSprite(g, m, mapWidth, topY, m.tier, m.reserved, s);
        }
        if (!showOverlay && (m.flags & 0x40) == 0) {
            return;
        }
        String title = "";
        if (m.name != null) {
            title = m.name;
        }
        g.setClip(cameraX, cameraY, Common.screenWidth, Common.screenHeight);
        g.setColor(8396960);
        g.setFont(Common.smallFont);
        if (isStall) {
            topY += 12;
        }
        if (showOverlay && (m.flags & 0x40) != 0) {
            int lineHeight = Common.smallFont.getHeight() + 2;
            int rectX = m.pixelX + 8;
            int rectY = m.pixelY - (lineHeight << 1);
            int width1 = Common.smallFont.stringWidth(m.description) + m.description.length();
            int width2 = Common.smallFont.stringWidth(title) + m.description.length();
            int rectWidth;
            if (width1 > width2) {
                rectWidth = width1;
            } else {
                rectWidth = width2;
            }
            drawAlignedRect(g, rectX, rectY, rectWidth, lineHeight << 1, 17, -1);
            g.setColor(0);
            g.drawString(title, rectX, rectY + 1, 17);
            g.drawString(m.description, rectX, rectY + lineHeight + 1, 17);
            return;
        }
        if ((m.flags & 0x40) != 0) {
            g.drawString("地摊", m.pixelX + 8, topY, 33);
            return;
        }
        g.drawString(title, m.pixelX + 8, topY, 33);
    }

    /**
     * The sheet column is direction + 4 * step, 16 px each. For example, direction 1 with step 2
     * is column 9, so the sheet is drawn 144 px left and clipped to the 16 px frame. The equipment
     * icon is drawn first, behind, for directions 0 and 3 and for direction 2 with step 1;
     * otherwise it is drawn after, in front. Labelled units show only the lower 16 px.
     */
    public final void drawSprite(Graphics g, PartyMember m, int cx, int topY, byte direction, byte step, boolean withLabel) {
        int offsetX = direction + (step << 2) << 4;
        boolean drawn = false;
        if (direction == 0 || direction == 2 && step == 1 || direction == 3) {
            this.drawEquipIcon(g, cx, topY, direction, step, m);
            drawn = true;
        }
        int imageX = cx - offsetX;
        int clipY;
        if (withLabel) {
            clipY = topY + 8;
            g.setClip(cx, clipY, 16, 16);
        } else {
            clipY = topY;
            g.setClip(cx, clipY, 16, 24);
        }
        if (m.portraitIndex >= 0 && m.portraitIndex < 6) {
            g.drawImage(zychar[m.portraitIndex], imageX, clipY, 20);
        }
        if (!drawn) {
            this.drawEquipIcon(g, cx, clipY, direction, step, m);
        }
    }

    /**
     * dx and dy are indexed by direction + 4 * step (12 entries, steps 0 to 2). The sheet column
     * adds 32 for directions 2 and 3 and 16 for step 2. For example, direction 3 with step 2 uses
     * offset (-12, -10) and column 48. The player's icon comes from the tier of its equipped item.
     */
    private void drawEquipIcon(Graphics g, int centerX, int topY, byte direction, byte step, PartyMember m) {
        if (m.accessorySlot != -1 && (m.flags & 0x40) == 0) {
            int[] dx = new int[]{10, 9, -8, -7, 10, 4, -10, -4, 12, 12, -10, -12};
            int[] dy = new int[]{2, 4, 5, 2, 4, 4, 3, 2, -10, -8, -10, -10};
            int extraOffset = 0;
            switch (direction) {
                case 2:
                case 3:
                    extraOffset = 32;
                    break;
                default:
                    break;
            }
            if (step == 2) {
                extraOffset += 16;
            }
            byte iconIndex;
            if (m.isPlayer()) {
                Item2 c;
                if ((c = (Item2) Item2.itemsBySlot.get(new Integer(m.accessorySlot))) == null) {
                    return;
                }
                iconIndex = c.tier;
            } else {
                iconIndex = m.accessorySlot;
            }
            int iconX = centerX + dx[direction + (step << 2)];
            int iconY = topY + dy[direction + (step << 2)];
            g.setClip(iconX, iconY, 16, 16);
            int imageX = iconX - extraOffset;
            if (equipIcons[iconIndex] == null) {
                return;
            }
            g.drawImage(equipIcons[iconIndex], imageX, iconY, 20);
        }
    }

    /**
     * Draws the icon with a black frame one pixel outside it, using anchorPosition to find its
     * corner. Out-of-range indexes draw nothing.
     */
    public final void drawSmallIcon(Graphics g, int index, int centerX, int topY, int anchor) {
        if (index < iconList.length && index >= 0) {
            g.drawImage(iconList[index], centerX, topY, anchor);
            int itemWidth = iconList[index].getWidth();
            int itemHeight = iconList[index].getHeight();
            int[] quad = anchorPosition(centerX, topY, itemWidth, itemHeight, anchor);
            g.setColor(0);
            g.drawRect(quad[0] - 1, quad[1] - 1, itemWidth + 1, itemHeight + 1);
        }
    }

    /**
     * The bubble is centred above the sprite's top edge: 8 px lower for labelled units, 4 px
     * higher otherwise.
     */
    public final void drawBubble(Graphics g, PartyMember m, boolean withLabel) {
        int ax = m.pixelX + 8;
        int ay = m.pixelY - zychar[m.portraitIndex].getHeight() + 16;
        if (withLabel) {
            ay += 8;
        } else {
            ay -= 4;
        }
        this.drawSmallIcon(g, m.spare, ax, ay, 33);
    }

    /**
     * portraitIndex selects a 16 px column of the small sprite strip, clipped to 16 by 24.
     */
    private void drawStatusIcon(Graphics g, PartyMember m) {
        int offsetX = m.portraitIndex << 4;
        int imageX = m.pixelX - offsetX;
        int topY = m.pixelY - 8;
        g.setClip(m.pixelX, topY, 16, 24);
        g.drawImage(smallSprites, imageX, topY, 20);
    }

    /**
     * reserved picks which of the three frames is shown.
     */
    private void drawFrameSprite(Graphics g, PartyMember m, int cx, int topY, byte direction, byte step, int spriteWidth) {
        int offsetX = step * spriteWidth;
        g.setClip(cx, topY, spriteWidth, this.tileImages[m.portraitIndex].getHeight());
        g.drawImage(this.tileImages[m.portraitIndex], cx - offsetX, topY, 20);
    }

    private void drawFlagMarker(Graphics g, PartyMember m) {
        g.drawImage(markerImage, m.pixelX + 8, m.pixelY - 8, 33);
    }

    /**
     * A 5 by 5 black square with a green plus.
     */
    private void drawLeaderMarker(Graphics g, int ox, int oy) {
        g.setColor(0);
        g.fillRect(ox, oy, 5, 5);
        g.setColor(65280);
        g.drawLine(ox + 2, oy + 1, ox + 2, oy + 5 - 2);
        g.drawLine(ox + 1, oy + 2, ox + 5 - 2, oy + 2);
    }

    /**
     * Draws the world in map space: terrain, rings, then visible units. Each bubble timer counts
     * down, and the bubble is hidden when it reaches 0. Then, in screen space, it draws the wipe,
     * effects and the group or request banner.
     */
    private void drawWorld(Graphics g) {
        PartyMember selectedMember;
        if ((selectedMember = PartyMember.player).groupId != -1) {
            PartyMember.findById(selectedMember.groupId);
        }
        byte[][] entities = Pattern.lastPattern.grid;
        PartyMember[] visible = this.visibleUnits();
        g.translate(-cameraX, -cameraY);
        this.drawTerrain(g, entities);
        this.drawCursorRings(g);
        for (int i = 0; i < visible.length; ++i) {
            PartyMember current = visible[i];
            --current.extra;
            if (current.extra <= 0) {
                current.extra = 0;
                current.spare = -1;
            }
            this.drawMember(g, current, (current.flags & 0x40) != 0);
            g.clipRect(cameraX, cameraY, Common.screenWidth, Common.screenHeight);
        }
        g.translate(cameraX, cameraY);
        g.setClip(0, 0, Common.screenWidth, Common.screenHeight);
        // During the wipe, the arc spans (-tickCount - 2) * 32 degrees. For example, at tick -12
        // it covers 320 degrees.
        if (tickCount < -2) {
            int r = -tickCount - 2;
            g.setColor(0);
            g.fillArc(-Common.centerX, -Common.centerY, Common.screenWidth << 1, Common.screenHeight << 1, 90, r << 5);
        }
        Effect.renderAll(g);
        if (PartyMember.player.groupId != -1) {
            g.setFont(Common.smallFont);
            PartyMember leader = PartyMember.findById(PartyMember.player.groupId);
            drawOutlinedText(g, 65280, "组(" + leader.name + ")", 3, 3, 20);
        }
        if (PartyMember.selected >= 0) {
            g.setFont(Common.smallFont);
            drawOutlinedText(g, 65280, "申请组队中", 3, 3, 20);
        }
        if (PartyMember.notifyCount > 0) {
            this.drawSweep(g, 5408502, 7, Common.lineHeight + 5, 8, 7);
        }
    }

    /**
     * Icon panel centred horizontally: with a 176 px screen and rightEdge 128, it starts at x 24.
     * When the cursor icon falls outside the view, scrollPixels is corrected for the next frame.
     */
    private void drawIconList(Graphics g) {
        int iconW = iconList[0].getWidth();
        int iconH = iconList[0].getHeight();
        int numIcons = iconList.length;
        int startX = Common.screenWidth - Common.rightEdge >> 1;
        int startY = Common.quarterY;
        int panelW = Common.rightEdge;
        int maxY = Common.quarterY + Common.midY - 8;
        int rowH = iconH + 2;
        drawFrame(g, startX, startY, panelW, Common.midY, 0);
        startX += 4;
        panelW -= 8;
        startY += 4;
        g.setClip(startX, startY, panelW, Common.midY - 8);
        int y = startY + this.scrollPixels;
        g.setColor(16777215);
        int col = 0;
        int rowStartX = startX;
        for (int i = 0; i < numIcons; ++i) {
            if (y > Common.quarterY - rowH) {
                g.drawImage(iconList[i], startX, y, 20);
            }
            if (this.cursorIndex == i) {
                g.setColor(65280);
                g.drawRect(startX, y, iconW - 1, iconH - 1);
                if (y < Common.quarterY + 4) {
                    this.scrollPixels += Common.quarterY + 4 - y;
                }
                if (y > maxY - rowH) {
                    this.scrollPixels += maxY - rowH - y;
                }
                g.setColor(16777215);
            }
            startX += iconW + 2;
            col++;
            if (col >= this.iconsPerRow) {
                col = 0;
                if ((y += rowH) <= maxY) {
                    startX = rowStartX;
                }
            }
        }
    }

    /**
     * Type 2 entries inside the tile window get a ring that shrinks from 12 to 5 px over eight
     * ticks and stays centred in the tile. For example, radius 12 is inset 2 px.
     */
    private void drawCursorRings(Graphics g) {
        if (ObjectDef.entries == null) {
            return;
        }
        int numEntries = ObjectDef.entries.length;
        g.setColor(255);
        for (int i = 0; i < numEntries; ++i) {
            ObjectDef en;
            if ((en = ObjectDef.entries[i]) != null && en.type == 2 && en.idLow >= firstCol && en.idHigh >= firstRow && en.idLow <= lastCol && en.idHigh <= lastRow) {
                int radius = 16 - (tickCount & 7) - 4;
                g.drawRoundRect((en.idLow << 4) + (16 - radius >> 1), (en.idHigh << 4) + (16 - radius >> 1), radius, radius, radius, radius);
            }
        }
    }

    /**
     * Draws only the tile window, clipped to the view area centred on screen.
     */
    private void drawTerrain(Graphics g, byte[][] map) {
        int py = startPixelY;
        g.setClip(cameraX + (Common.screenWidth - Common.viewWidth >> 1), cameraY + (Common.screenHeight - Common.viewHeight >> 1), Common.viewWidth, Common.viewHeight);
        int row = firstRow;
        while (row <= lastRow) {
            int px = startPixelX;
            int col = firstCol;
            while (col <= lastCol) {
                // tiles with animation bits alternate with the following tile image
                byte tile = (byte) ((map[row][col] & 0x7f) + ((tickCount & map[row][col] >>> 5) >> 2 & 1));
                g.drawImage(mapList[tile], px, py, 20);
                col++;
                px += 16;
            }
            row++;
            py += 16;
        }
        g.setClip(cameraX, cameraY, Common.screenWidth, Common.screenHeight);
    }

    /**
     * With the overlay on the world screen: map label and tile coordinates at the top-right, HP
     * and MP at the bottom-left, and money at the bottom-right.
     */
    private void drawWorldHud(Graphics g) {
        if (showOverlay && this.state == 3 && PartyMember.player != null) {
            String info = Pattern.lastPattern.label + "(" + PartyMember.player.tileX + "," + PartyMember.player.tileY + ")";
            int color;
            if (debugMode) {
                color = 163842;
            } else {
                color = 16777215;
            }
            drawOutlinedText(g, color, info, Common.screenWidth - 8, 0, 24);
            int lineHeight = Common.lineHeight;
            drawOutlinedText(g, 16726933, "体力:" + PartyMember.player.hp, 2, Common.screenHeight - Common.lineHeight - 2 - lineHeight, 36);
            drawOutlinedText(g, 11009878, "内力:" + PartyMember.player.mp, 2, Common.screenHeight - 2 - lineHeight, 36);
            drawOutlinedText(g, 16769083, "银两: " + PartyMember.money, Common.screenWidth - 2, Common.screenHeight - 2 - lineHeight, 40);
        }
    }

    private void drawTitle(Graphics g, String msg) {
        // Centred text shifted by Common.nextRandom(6) on each axis on every frame.
        drawOutlinedText(g, 16777215, msg, (Common.screenWidth >> 1) + Common.nextRandom(6), (Common.screenHeight >> 1) + Common.nextRandom(6), 65);
    }

    private void clearBackground(Graphics g) {
        g.setColor(4473924);
        g.fillRect(0, 0, Common.screenWidth, Common.screenHeight);
    }

    /**
     * Frames a box given an anchor. Boxes smaller than 3 px in either side are skipped.
     */
    public static final void drawAlignedRect(Graphics g, int x, int y, int width, int height, int anchor, int fillColor) {
        if (height >= 3 && width >= 3) {
            int[] quad = anchorPosition(x, y, width, height, anchor);
            drawFrame(g, quad[0], quad[1], width, height, fillColor);
        }
    }

    /**
     * drawRect covers width + 1 pixels, so the fill spans one pixel past the border on each side.
     * A fill colour of -1 draws the border only.
     */
    public static final void drawFrame(Graphics g, int cx, int frameY, int frameW, int frameH, int fillColor) {
        if (fillColor != -1) {
            g.setColor(fillColor);
            g.fillRect(cx - 1, frameY - 1, frameW + 3, frameH + 3);
        }
        g.setColor(16777215);
        g.drawRect(cx, frameY, frameW, frameH);
    }

    /**
     * Four black copies shifted one pixel each way give the text an outline.
     */
    public static final void drawOutlinedText(Graphics g, int fillColor, String text, int x, int y, int anchor) {
        g.setColor(0);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    // converts an anchored position into the top-left corner
    private static int[] anchorPosition(int cx, int topY, int totalWidth, int height, int anchor) {
        // Only HCENTER (1) and RIGHT (8) move x; VCENTER (2) or BASELINE (64) move y up by half
        // the height, and BOTTOM (32) by the full height. For example, anchor 33 at (50, 40) with
        // a 20 by 10 box gives (40, 30).
        if ((anchor & 4) == 0) {
            if ((anchor & 1) != 0) {
                cx -= totalWidth >> 1;
            } else if ((anchor & 8) != 0) {
                cx -= totalWidth;
            }
        }
        if ((anchor & 16) == 0) {
            if ((anchor & 2) == 0 && (anchor & 64) == 0) {
                if ((anchor & 32) != 0) {
                    topY -= height;
                }
            } else {
                topY -= height >> 1;
            }
        }
        return new int[]{cx, topY};
    }

    /**
     * Keeps members inside the tile window and drops non-stall units with ids 100 to 999 or at the
     * same pixel as the last kept one. The first member is always kept, and the player is inserted
     * if missing.
     */
    private PartyMember[] visibleUnits() {
        Vector vis = new Vector();
        Enumeration members = PartyMember.allMembers.elements();
        while (members.hasMoreElements()) {
            PartyMember member = (PartyMember) members.nextElement();
            if (vis.isEmpty()) {
                vis.addElement(member);
                continue;
            }
            PartyMember last = (PartyMember) vis.lastElement();
            if ((member.flags & 0x40) == 0 && (member.memberId >= 100 && member.memberId < 1000 || member.pixelX == last.pixelX && member.pixelY == last.pixelY) || member.tileX < firstCol
                    || member.tileY < firstRow || member.tileX > lastCol || member.tileY > lastRow) {
                continue;
            }
            vis.addElement(member);
        }
        if (!vis.contains(PartyMember.player)) {
            PartyMember.insertSorted(PartyMember.player, 0, false, vis);
        }
        PartyMember[] arr = new PartyMember[vis.size()];
        vis.copyInto(arr);
        return arr;
    }

    /**
     * Centres the view on a map pixel and clamps the tile window to the grid. For example, x 200
     * with centerX 88 gives cameraX 112 and a first column of 12 - halfTileCols, but no less than
     * 0.
     */
    public static final void setCamera(int cx, int topY) {
        byte[][] pixels = Pattern.lastPattern.grid;
        cameraX = cx - Common.centerX;
        cameraY = topY - Common.centerY;
        firstCol = (cx >> 4) - Common.halfTileCols;
        firstRow = (topY >> 4) - Common.halfTileRows;
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        startPixelX = firstCol << 4;
        startPixelY = firstRow << 4;
        lastCol = firstCol + Common.tileCols;
        lastRow = firstRow + Common.tileRows;
        if (lastCol >= pixels[0].length) {
            lastCol = pixels[0].length - 1;
        }
        if (lastRow >= pixels.length) {
            lastRow = pixels.length - 1;
        }
    }

    /**
     * Adds 8 so the view centres on the middle of the 16 px tile.
     */
    public static final void centerOn(int tx, int ty) {
        tx += 8;
        ty += 8;
        setCamera(tx, ty);
    }

    /**
     * For example, rightEdge 128 with 12 px icons gives (128 - 8) / 14 = 8 icons per row.
     */
    private void computeIconLayout() {
        this.iconCount = iconList.length;
        this.iconsPerRow = (Common.rightEdge - 8) / (iconList[0].getWidth() + 2);
    }

    /**
     * Keeps the base tiles and appends the map's tiles after them. For example, 40 base tiles plus
     * a 160 px sheet give 50 entries, and the map bytes refer to 40 to 49. A zero-length image
     * leaves the list unchanged.
     */
    private void readMapImages(DataInputStream dataIn) throws Exception {
        Image mapImage;
        if ((mapImage = this.readImage(dataIn)) == null) {
            return;
        }
        Image[] tiles = this.splitImage(mapImage, 16, 16);
        Image[] combined = new Image[Common.baseTileCount + tiles.length];
        System.arraycopy(mapList, 0, combined, 0, Common.baseTileCount);
        System.arraycopy(tiles, 0, combined, Common.baseTileCount, tiles.length);
        mapList = combined;
        System.gc();
    }

    /**
     * A short length comes first; 0 means no image and returns null.
     */
    public final Image readImage(DataInputStream dataIn) throws Exception {
        short length;
        if ((length = dataIn.readShort()) == 0) {
            return null;
        }
        byte[] buffer = new byte[length];
        Common.readBytes(dataIn, buffer, 0, length);
        return Image.createImage(buffer, 0, length);
    }

    /**
     * Cuts only along the width; pixels left over are dropped. For example, 100 px cut into 16 px
     * pieces gives 6 images, and the last 4 px are lost.
     */
    private Image[] splitImage(Image source, int shotWidth, int shotHeight) {
        if (source == null) {
            return null;
        }
        Image[] shots = new Image[source.getWidth() / shotWidth];
        int xOffset = 0;
        for (int i = 0; i < shots.length; ++i) {
            shots[i] = this.cropImage(source, shotWidth, shotHeight, xOffset);
            System.gc();
            Thread.yield();
            xOffset += shotWidth;
        }
        return shots;
    }

    /**
     * Draws the source shifted left by xOffset into a new mutable image, so only that slice
     * remains.
     */
    private Image cropImage(Image source, int w, int h, int xOffset) {
        Image result = Image.createImage(w, h);
        Graphics g;
        (g = result.getGraphics()).setClip(0, 0, w, h);
        g.drawImage(source, 0 - xOffset, 0, 20);
        return result;
    }

    /**
     * Character sheets are loaded once, from images 5 to 10, until unloadImages drops them.
     */
    private void loadUnitImages() {
        if (zychar != null) {
            return;
        }
        zychar = this.loadImageRange((byte) 5, (byte) 6);
    }

    /**
     * Loads images start to start + count - 1.
     */
    private Image[] loadImageRange(byte start, byte count) {
        Image[] range = new Image[count];
        for (int i = 0; i < count; ++i) {
            range[i] = Common.loadImage(start + i);
        }
        return range;
    }

    private void unloadImages() {
        zychar = null;
        equipIcons = null;
        smallSprites = null;
        markerImage = null;
        iconList = null;
        System.gc();
    }

    /**
     * Loads the icons, the five equipment sheets, the small sprite strip, the death image and the
     * marker. A missing marker resource leaves it null.
     */
    private void loadImages() {
        iconList = this.splitImage(Common.loadImage(2), 12, 12);
        System.gc();
        equipIcons = this.loadImageRange((byte) 11, (byte) 5);
        smallSprites = Common.loadImage(3);
        deathImage = Common.loadImage(1);
        try {
            markerImage = Image.createImage("/bs.png");
        } catch (Exception e) {
        }
    }

    /**
     * The alert stays until dismissed (timeout -2) and then shows returnScreen.
     */
    public final void showMessageAlert(String message, Displayable returnScreen) {
        Alert a;
        (a = new Alert("", message, (Image) null, AlertType.INFO)).setTimeout(-2);
        GameMidlet.display.setCurrent(a, returnScreen);
    }

    /**
     * 计算地图中心坐标
     */
    public final void centerMapView(byte[][] tiles) {
        // For example, a 30 by 20 grid centres on pixel (240, 160), which is tile (15, 10); the
        // window is clamped as in setCamera.
        int pixelX = tiles[0].length << 4 >> 1;
        int pixelY = tiles.length << 4 >> 1;
        int tileX = pixelX >> 4;
        int tileY = pixelY >> 4;
        cameraX = pixelX - Common.centerX;
        cameraY = pixelY - Common.centerY;
        firstCol = tileX - Common.halfTileCols;
        firstRow = tileY - Common.halfTileRows;
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        startPixelX = firstCol << 4;
        startPixelY = firstRow << 4;
        lastCol = firstCol + Common.tileCols;
        lastRow = firstRow + Common.tileRows;
        if (lastCol >= tiles[0].length) {
            lastCol = tiles[0].length - 1;
        }
        if (lastRow >= tiles.length) {
            lastRow = tiles.length - 1;
        }
    }

    /**
     * Reads count pairs of a type byte and an image. The images fill tileImages, and the type
     * bytes are returned.
     */
    public final byte[] readTileTypes(DataInputStream in) throws Exception {
        byte count = in.readByte();
        this.tileImages = new Image[count];
        byte[] tileTypes = new byte[count];
        for (byte i = 0; i < count; ++i) {
            tileTypes[i] = in.readByte();
            this.tileImages[i] = this.readImage(in);
        }
        return tileTypes;
    }

    /**
     * Draws battle slots 0 to 15 over the terrain. Flag 0x10 adds a 270 degree arc on the right
     * for slots 0 to 7 and on the left for 8 to 15. Fallen units show the death image. A maxHp or
     * maxMp of 0 is set to the current value plus 10, so drawGauge never divides by zero.
     */
    private void drawUnits(Graphics g) {
        byte[][] pixels = Pattern.lastPattern.grid;
        g.translate(-cameraX, -cameraY);
        this.drawTerrain(g, pixels);
        for (byte j = 0; j < 16; ++j) {
            PartyMember p;
            if ((p = PartyMember.findBySlot(j)) != null) {
                int spriteW;
                int spriteH;
                if (p.memberId >= 100 && p.memberId < 1000) {
                    spriteW = this.tileImages[p.portraitIndex].getWidth() / 3;
                    spriteH = this.tileImages[p.portraitIndex].getHeight();
                } else {
                    spriteW = 16;
                    spriteH = zychar[p.portraitIndex].getHeight();
                }
                if ((p.flags & 0x10) != 0) {
                    int baseX = p.pixelX;
                    int arcY = p.pixelY + 16 - spriteH;
                    int arcX;
                    int startAngle;
                    if (j < 8) {
                        arcX = baseX + ((spriteW - 16 >> 1) + 16 - 8 - 3);
                        startAngle = 225;
                    } else {
                        arcX = baseX - ((spriteW - 16 >> 1) + 8 - 3);
                        startAngle = 45;
                    }
                    g.setColor(3355647);
                    g.fillArc(arcX, arcY, 16, spriteH, startAngle, 270);
                }
                if (p.hp > 0) {
                    this.drawMember(g, p, false);
                }
                g.setClip(cameraX, cameraY, Common.screenWidth, Common.screenHeight);
                if (p.hp <= 0) {
                    g.drawImage(deathImage, p.pixelX + 8, p.pixelY + 16, 33);
                }
                if (p.maxHp == 0) {
                    p.maxHp = (short) (p.hp + 10);
                }
                if (p.maxMp == 0) {
                    p.maxMp = (short) (p.mp + 10);
                }
                int sx = p.pixelX;
                int sy = p.pixelY;
                int barX;
                // Slots 8 to 15 get bars on the right, the others on the left. For example, a 16
                // px sprite in slot 2 at x 100 has HP at x 97 and MP at 94. MP is shown only for
                // units on the player's side.
                if (j >= 8) {
                    barX = sx + ((spriteW - 16 >> 1) + 16);
                } else {
                    barX = sx - ((spriteW - 16 >> 1) + 3);
                }
                this.drawGauge(g, 16726933, barX, sy, 3, 16, p.hp, p.maxHp);
                if ((j & 8) == (PartyMember.player.slotIndex & 8)) {
                    int xVal;
                    if (j >= 8) {
                        xVal = barX + 3;
                    } else {
                        xVal = barX - 3;
                    }
                    this.drawGauge(g, 6772479, xVal, sy, 3, 16, p.mp, p.maxMp);
                }
            }
        }
        g.translate(cameraX, cameraY);
        g.setClip(0, 0, Common.screenWidth, Common.screenHeight);
    }

    /**
     * Effects are drawn in map space, like the units.
     */
    private void drawBattleScene(Graphics g) {
        this.drawUnits(g);
        g.translate(-cameraX, -cameraY);
        g.setFont(Common.smallFont);
        Effect.renderAll(g);
        g.translate(cameraX, cameraY);
        g.setClip(0, 0, Common.screenWidth, Common.screenHeight);
    }

    private void drawBattleMenu(Graphics g) {
        this.drawUnits(g);
        this.drawCursor(g);
        this.drawBattleHud(g);
        ChoiceMenu.paintCurrent(g);
    }

    private void drawSplashText(Graphics g) {
        this.drawUnits(g);
        g.setFont(Common.defaultFont);
        drawOutlinedText(g, 16777215, this.caption, Common.centerX, Common.centerY, 33);
    }

    /**
     * Effects play until tick 37, and the caption shakes from tick 37 on.
     */
    private void drawFadeText(Graphics g) {
        this.drawUnits(g);
        g.setFont(Common.mediumFont);
        if (tickCount < 38) {
            Effect.renderAll(g);
        }
        if (tickCount >= 37) {
            drawOutlinedText(g, 16777215, this.caption, Common.centerX + Common.nextRandom(5), Common.centerY + Common.nextRandom(5), 33);
        }
    }

    /**
     * Corner brackets: each corner gets black strips 3 px thick, a third of the side long, plus a
     * white inner line.
     */
    private void drawPanel(Graphics g, int x, int y, int w, int h) {
        int ix = w / 3;
        int iy = h / 3;
        g.setColor(0);
        g.fillRect(x, y, 3, iy);
        g.fillRect(x, y, ix, 3);
        g.fillRect(x, y + h - iy, 3, iy);
        g.fillRect(x, y + h - 3, ix, 3);
        g.fillRect(x + w - ix, y, ix, 3);
        g.fillRect(x + w - 3, y, 3, iy);
        g.fillRect(x + w - ix, y + h - 3, ix, 3);
        g.fillRect(x + w - 3, y + h - iy, 3, iy);
        g.setColor(16777215);
        g.drawLine(x + 1, y + 1, x + ix - 2, y + 1);
        g.drawLine(x + 1, y + 1, x + 1, y + iy - 2);
        g.drawLine(x + 1, y + h - 2, x + ix - 2, y + h - 2);
        g.drawLine(x + 1, y + h - 2, x + 1, y + h - iy + 1);
        g.drawLine(x + w - 2, y + 1, x + w - ix + 1, y + 1);
        g.drawLine(x + w - 2, y + 1, x + w - 2, y + iy - 2);
        g.drawLine(x + w - 2, y + h - 2, x + w - ix + 1, y + h - 2);
        g.drawLine(x + w - 2, y + h - 2, x + w - 2, y + h - iy + 1);
    }

    /**
     * Shows the countdown in units of 1024 ms at the top-right, in a different colour at 9 or
     * less. The caption is followed by the number of queued commands plus one.
     */
    private void drawBattleHud(Graphics g) {
        g.setClip(0, 0, Common.screenWidth, Common.screenHeight);
        Font saved = g.getFont();
        g.setFont(Font.getFont(0, 0, 16));
        int cdSeconds;
        int color;
        if ((cdSeconds = this.countdown >> 10) <= 9) {
            color = 16733457;
        } else {
            color = 1157887;
        }
        drawOutlinedText(g, color, "" + cdSeconds, Common.screenWidth - 5, 5, 24);
        drawOutlinedText(g, 16776960, this.caption + (ScriptCommand.queuedCommands.size() + 1), Common.centerX, 5, 17);
        g.setFont(saved);
    }

    /**
     * Frames the slot under the cursor. The low byte of its code gives the x column and the high
     * byte the y row. blink is 0 or 2, switching every two ticks, so the frame pulses between full
     * and 4 px smaller. A unit there sizes the frame to its sprite.
     */
    private void drawCursor(Graphics g) {
        g.translate(-cameraX, -cameraY);
        byte blink = (byte) (tickCount & 2);
        short c;
        int tx = (c = Pattern.findCode(this.facing)) >> 8 & 0xff;
        int ty = c & 0xff;
        PartyMember cp;
        if ((cp = PartyMember.findBySlot(this.facing)) == null) {
            this.drawPanel(g, (ty << 4) + blink, (tx << 4) + blink, 16 - (blink << 1), 16 - (blink << 1));
            g.translate(cameraX, cameraY);
            return;
        }
        int w;
        int h;
        if (cp.memberId >= 100 && cp.memberId < 1000) {
            w = this.tileImages[cp.portraitIndex].getWidth() / 3;
            h = this.tileImages[cp.portraitIndex].getHeight();
        } else {
            w = 16;
            h = zychar[cp.portraitIndex].getHeight();
        }
        this.drawPanel(g, (ty << 4) - (w - 16 >> 1) + blink, (tx << 4) + 16 - h + blink, w - (blink << 1), h - (blink << 1));
        g.translate(cameraX, cameraY);
    }

    /**
     * Fills from the bottom in proportion to current over max. For example, 30 of 60 on a 16 px
     * bar fills 8 px. max must not be 0.
     */
    private void drawGauge(Graphics g, int fillColor, int x, int y, int barWidth, int barHeight, int current, int max) {
        int barTop = y;
        g.setColor(fillColor);
        int fillH = barHeight * current / max;
        g.fillRect(x, barTop + (barHeight - fillH), barWidth, fillH);
        g.setColor(16777215);
        g.drawRect(x, y, barWidth, barHeight);
    }
}

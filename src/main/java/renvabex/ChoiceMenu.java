/*
 * Builds, stacks, paints and drives the game's on-canvas menus: item and trade lists, script
 * prompts whose answer goes into a script register, message panels, lists of nearby parties, the
 * team and main menus, and the sound and vibration toggles. Menus live on a static stack whose top
 * is always mirrored in currentMenu through pushScreen, popScreen and clearStack. paintCurrent
 * paints that top menu, which first paints its parent chain so the child overlays it. handleKey
 * routes the select and back keys by the menu's type code to action methods. These queue or record
 * ScriptCommand objects, change the game loop state, or open LCDUI forms; the static editing flag
 * marks an open form so the next key applies or discards it. The static amounts and counts arrays
 * hold one price and quantity per row of the current trade list, and packState serializes them
 * into packedState.
 */
package renvabex;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import renvabex.lib.Item2;
import renvabex.lib.Party;
import renvabex.lib.PartyMember;
import renvabex.lib.Pattern;
import renvabex.lib.ScriptCommand;

public final class ChoiceMenu
{
    /**
     * Menus in display order; after every push or pop the top element and currentMenu are the same
     * object.
     */
    private static Stack screenStack;
    public static ChoiceMenu currentMenu;
    public static Form editForm;
    public static TextField nameField;
    public static TextField valueField;
    public static TextField countField;
    public static TextBox textBox;
    public static Gauge firstGauge;
    public static Gauge secondGauge;
    public static Gauge thirdGauge;
    /**
     * Serialized trade rows built by packState; showFiltered resets it to null whenever it
     * reallocates amounts and counts.
     */
    public static byte[] packedState;
    /**
     * Member id set by the team menu before it opens an item or trade flow; trade lists of types 5
     * and 6 refuse to open the count editor while it equals the player's own id.
     */
    public static int pendingId;
    private ChoiceMenu parent;
    /**
     * Type code that picks the behaviour: 0-3 item action lists, 4-6 trade lists, 10 team menu, 11
     * action menu, 12 script prompt, 14 party list, 15 inventory summary, 17 message, 18 item
     * actions, 19 main menu, 20 settings.
     */
    public byte type;
    /**
     * Index of the ScriptCommand register that a type 12 prompt writes its answer to.
     */
    private byte variant;
    private int itemCount;
    /**
     * Row index shared by itemIds, itemLabels, itemSuffixes, counts and amounts.
     */
    private int selectedIndex;
    /**
     * Set by paint when the selected entry is taller than the view; the next handleKey then moves
     * by scrollCursor with lastKey instead of by moveCursor, and clears the flag again.
     */
    private boolean scrollDeferred;
    /**
     * While true, paint scrolls the text panel by two pixels each frame; the 1 and 7 keys clear it
     * and a cursor move sets it again.
     */
    private boolean scrollNeeded;
    /**
     * Scaled offset of a tall selected entry, as drawList returns it; scrollCursor compares it
     * against plus or minus 100.
     */
    private int dragOffset;
    private String title;
    private String[] textLines;
    /**
     * One array of wrapped lines per row; measureItems replaces each single label with its wrapped
     * form.
     */
    private String[][] itemLabels;
    private String[] itemSuffixes;
    private int[] itemIds;
    /**
     * Pixel shift of the list content, zero at the top and negative when scrolled down; paint
     * corrects it each frame so the selected row stays visible.
     */
    private int scrollOffset;
    /**
     * Vertical pixel offset of the text panel lines relative to the panel top.
     */
    private int textScroll;
    /**
     * Height of all wrapped rows together, used to jump the scroll to the end when the cursor
     * wraps to the last row.
     */
    private int contentHeight;
    /**
     * Left edge of the list; the value 16777215 asks computeBounds to centre it.
     */
    private int originX;
    private int originY;
    private int itemWidth;
    /**
     * Height of the list viewport, a whole number of rows.
     */
    private int visibleHeight;
    /**
     * True while a count editor or the stat allocator form is open; the next select or back key
     * commits or cancels it instead of acting on the list.
     */
    private static boolean editing;
    /**
     * Unit value per row of the current trade list, index-aligned with its rows; showFiltered
     * reallocates it to the row count.
     */
    public static int[] amounts;
    /**
     * Chosen quantity per row of the current trade list; zero means the row is left out by
     * packState.
     */
    public static byte[] counts;
    /**
     * Sum of counts times amounts, recomputed after each edit and shown in the detail text.
     */
    public int totalCost;
    /**
     * Last gauge values accepted by updateGauges; selectTeamAction applies them as stat increases.
     */
    static int pickedA;
    static int pickedB;
    static int pickedC;
    
    /**
     * Drops every menu; currentMenu becomes null.
     */
    public static final void reset() {
        clearStack();
    }
    
    /**
     * Blank menu for prompt and message screens; the caller fills text and type. Like the other
     * constructor it resets MainCanvas.tickCount to -2.
     */
    private ChoiceMenu() {
        this.selectedIndex = 0;
        this.scrollDeferred = false;
        this.scrollNeeded = true;
        this.originX = 16777215;
        this.originY = 16777215;
        MainCanvas.tickCount = -2;
    }
    
    /**
     * Builds a list menu with one row per id, then wraps the labels and computes the layout. Types
     * not named in the switch leave itemLabels null, and paint then draws no list.
     */
    public ChoiceMenu(final int[] itemIds, final String[] array, final String[] itemSuffixes, final String title, final byte type, final int originX, final int originY) {
        this.selectedIndex = 0;
        this.scrollDeferred = false;
        this.scrollNeeded = true;
        this.originX = 16777215;
        this.originY = 16777215;
        MainCanvas.tickCount = -2;
        this.itemIds = itemIds;
        this.itemCount = itemIds.length;
        switch (type) {
            // These types take labels in row order: row i shows array[i].
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 14:
            case 16: {
                this.itemLabels = new String[this.itemCount][1];
                for (int i = 0; i < this.itemCount; ++i) {
                    this.itemLabels[i][0] = array[i];
                }
                break;
            }
            // These types use each id as an index into the label array; for example ids {1, 2}
            // from openSettings pick array[1] and array[2].
            case 10:
            case 11:
            case 15:
            case 18:
            case 19:
            case 20: {
                this.itemLabels = new String[this.itemCount][1];
                for (int j = 0; j < this.itemCount; ++j) {
                    this.itemLabels[j][0] = array[itemIds[j]];
                }
                break;
            }
        }
        this.itemSuffixes = itemSuffixes;
        this.type = type;
        this.originX = originX;
        this.originY = originY;
        // measureItems must run first: computeBounds adds padding to the width it leaves and
        // counts the wrapped lines it produced.
        this.measureItems();
        this.computeBounds();
    }
    
    /**
     * Creates a list menu, fills its text panel for row 0 and pushes it. A null id array pushes
     * nothing. For types 4-6 counts and amounts must already hold at least one entry per row,
     * which showFiltered prepares before it calls here.
     */
    public static final void showList(final int[] itemIds, final String[] labels, final String[] suffixes, final String title, final byte type, final ChoiceMenu parent, final int originX, final int originY) {
        if (itemIds == null) {
            return;
        }
        final ChoiceMenu menu = new ChoiceMenu(itemIds, labels, suffixes, title, type, originX, originY);
        if (type == 4 || type == 5 || type == 6) {
            menu.showAmountDetail(menu.selectedIndex, ChoiceMenu.counts[menu.selectedIndex], ChoiceMenu.amounts[menu.selectedIndex]);
        }
        else {
            menu.showDetail(menu.selectedIndex, null);
        }
        // A new trade list starts with a total of zero; the parent is painted beneath this menu
        // and read by applyItemAction.
        menu.totalCost = 0;
        menu.parent = parent;
        pushScreen(menu);
    }
    
    /**
     * Shows a script prompt as a type 12 menu: the title names the speaker (source 1 by member id,
     * 2 a fixed text, 3 the player) and the chosen row is later written to
     * ScriptCommand.registers[variant].
     */
    public static final void showChoice(String text, final short x, final short y, final int titleSource, final int memberId, final byte variant) {
        final ChoiceMenu choiceMenu = new ChoiceMenu();
        switch (titleSource) {
            case 2: {
                choiceMenu.title = Common.loadText((byte)10);
                break;
            }
            case 1: {
                final PartyMember speaker;
                if ((speaker = PartyMember.findById(memberId)) == null) {
                    break;
                }
                choiceMenu.title = speaker.name;
                break;
            }
            case 3: {
                if (PartyMember.player == null) {
                    break;
                }
                choiceMenu.title = PartyMember.player.name;
                break;
            }
        }
        // the first line is the prompt, the remaining lines are the choices
        final Vector parts = Common.splitToVector(text, '\n');
        final String prompt = (String)parts.elementAt(0);
        // Carriage returns become line breaks before wrapping; the wrap width leaves a 10 pixel
        // margin on each side.
        choiceMenu.textLines = Common.wrapText(Common.replaceAll(choiceMenu.title + ":\n" + prompt, "\r", "\n"), Common.smallFont, Common.screenWidth - 20);
        parts.removeElementAt(0);
        choiceMenu.variant = variant;
        final Enumeration elements = parts.elements();
        choiceMenu.type = 12;
        choiceMenu.itemCount = parts.size();
        // The menu is pushed before its rows exist; with no choice lines itemLabels stays null,
        // only the prompt is shown, and select just closes it without writing a register.
        pushScreen(choiceMenu);
        if (choiceMenu.itemCount <= 0) {
            return;
        }
        choiceMenu.itemLabels = new String[choiceMenu.itemCount][1];
        for (int i = 0; i < choiceMenu.itemCount; ++i) {
            choiceMenu.itemLabels[i][0] = (String)elements.nextElement();
        }
        choiceMenu.measureItems();
        choiceMenu.computeBounds();
    }
    
    /**
     * Pushes a type 17 text-only menu over the given parent; select or back pops it.
     */
    private static void showMessage(final String text, final String title, final ChoiceMenu parent) {
        final ChoiceMenu choiceMenu;
        (choiceMenu = new ChoiceMenu()).parent = parent;
        choiceMenu.textLines = Common.wrapText(text, Common.smallFont, Common.screenWidth - 20);
        choiceMenu.type = 17;
        pushScreen(choiceMenu);
    }
    
    /**
     * Lists parties whose leader stands within two tiles of the given member in both directions,
     * leaving out a party the player leads. Each row shows the leader's name and the party's
     * member count; with no match a message is shown instead.
     */
    private void showNearbyParties(final PartyMember partyMember) {
        final int size;
        if ((size = Party.allParties.size()) < 1) {
            showMessage(Common.loadText((byte)41), Common.loadText((byte)10), this);
            return;
        }
        int n = 0;
        final Enumeration elements = Party.allParties.elements();
        final int[] array = new int[size];
        final String[] array2 = new String[size];
        final String[] array3 = new String[size];
        // Half-open box: for tileX 10 the leader's tileX must be 8 through 12, a 5 by 5 tile area.
        final int n1 = partyMember.tileX - 2;
        final int n2 = partyMember.tileY - 2;
        final int n3 = partyMember.tileX + 2 + 1;
        final int n4 = partyMember.tileY + 2 + 1;
        while (elements.hasMoreElements()) {
            final Party party = (Party)elements.nextElement();
            final PartyMember leader = party.leader;
            final byte tileX = leader.tileX;
            final byte tileY = leader.tileY;
            if (tileX >= n1 && tileX < n3 && tileY >= n2 && tileY < n4 && leader.memberId != PartyMember.player.memberId) {
                String name;
                // A missing or blank leader name is shown as "noname".
                if ((name = party.leader.name) == null || name.trim().length() == 0) {
                    name = "noname";
                }
                final String s = "" + party.members.size();
                // Ids are indexes into Party.allParties; joinParty reads the party back by that
                // index.
                array[n] = Party.allParties.indexOf(party);
                array2[n] = name;
                array3[n] = s;
                ++n;
            }
        }
        if (n <= 0) {
            showMessage(Common.loadText((byte)41), Common.loadText((byte)10), this);
            return;
        }
        // Trims the three arrays to the n rows actually found, so the list has no empty rows.
        final int[] array4 = new int[n];
        final String[] array5 = new String[n];
        final String[] array6 = new String[n];
        System.arraycopy(array, 0, array4, 0, n);
        System.arraycopy(array2, 0, array5, 0, n);
        System.arraycopy(array3, 0, array6, 0, n);
        // Type 14 list; selecting a row calls joinParty with the stored index.
        showList(array4, array5, array6, Common.loadText((byte)13), (byte)14, null, 16777215, 16777215);
    }
    
    /**
     * Lists items of the table filtered by mode n, which also becomes the list type. Mode 0 takes
     * category 0, skipping usage -1 unless b is true; mode 1 takes equipped category 1 items; mode
     * 2 categories 1 and 2; mode 3 category 3; mode 5 every item. Shows a message when nothing
     * matches.
     */
    public static final void showFiltered(final Hashtable hashtable, final int n, final boolean b) {
        int n2 = 0;
        final int[] array = new int[hashtable.size()];
        final Enumeration elements = hashtable.elements();
        while (elements.hasMoreElements()) {
            final Item2 item2;
            final byte category = Item2.categoryOf((item2 = (Item2)elements.nextElement()).itemId);
            switch (n) {
                case 0: {
                    if (category != 0) {
                        continue;
                    }
                    if (item2.usage == -1 && !b) {
                        continue;
                    }
                    // Rows are keyed by slot id, the key the tables are read back by.
                    array[n2++] = item2.slotId;
                    continue;
                }
                case 1: {
                    if (category != 1) {
                        continue;
                    }
                    if (!PartyMember.player.isEquipped(item2)) {
                        continue;
                    }
                    array[n2++] = item2.slotId;
                    continue;
                }
                case 2: {
                    if (category != 1 && category != 2) {
                        continue;
                    }
                    array[n2++] = item2.slotId;
                    continue;
                }
                case 3: {
                    if (category != 3) {
                        continue;
                    }
                    array[n2++] = item2.slotId;
                    continue;
                }
                case 4:
                case 6: {
                    // Modes 4 and 6 list only items the member has not equipped and that are not of
                    // category 3 or -1.
                    if (category == 3 || category == -1 || PartyMember.player.isEquipped(item2)) {
                        continue;
                    }
                    array[n2++] = item2.slotId;
                    continue;
                }
                case 5: {
                    array[n2++] = item2.slotId;
                    continue;
                }
            }
        }
        if (n2 <= 0) {
            showMessage(Common.loadText((byte)40), Common.loadText((byte)10), null);
            return;
        }
        // Every mode used here is below 10, so each call reallocates amounts and counts to exactly
        // n2 rows and clears any packed trade state.
        if (n < 10) {
            ChoiceMenu.amounts = new int[n2];
            ChoiceMenu.counts = new byte[n2];
            ChoiceMenu.packedState = null;
        }
        final int[] array2;
        System.arraycopy(array, 0, array2 = new int[n2], 0, n2);
        final String[] array3 = new String[n2];
        final String[] array4 = new String[n2];
        // Second pass reads each kept item back for its title and the mode's suffix. Any exception
        // is swallowed, leaving that row's label null.
        for (int i = 0; i < n2; ++i) {
            try {
                Item2 item3;
                if ((item3 = (Item2)hashtable.get(new Integer(array2[i]))) == null) {
                    continue;
                }
                array3[i] = item3.title;
                switch (n) {
                    case 0:
                    case 3:
                    case 4: {
                        array4[i] = "" + item3.quantity;
                        continue;
                    }
                    case 1: {
                        array4[i] = "" + item3.weight;
                        continue;
                    }
                    case 2: {
                        if (PartyMember.player.isEquipped(item3)) {
                            // Equipped items get an extra marker text after their title.
                            array3[i] += Common.loadText((byte)39);
                        }
                        array4[i] = "" + item3.quantity;
                        continue;
                    }
                    case 5:
                    case 6: {
                        // Trade modes 5 and 6 seed each row's amount with the item price; mode 4
                        // leaves amounts at zero until the editor sets them.
                        ChoiceMenu.amounts[i] = item3.price;
                        array4[i] = "" + item3.quantity;
                        continue;
                    }
                }
            }
            catch (Exception ex) {}
        }
        // Casting the mode to the type makes modes 0-3 item lists that open actions and modes 4-6
        // trade lists.
        showList(array2, array3, array4, Common.loadText((byte)76), (byte)n, null, 16777215, 16777215);
    }
    
    /**
     * Shows the inventory summary: four category rows whose ids 0-3 also serve as the showFiltered
     * mode when a row is selected. Row 0 counts category 0, row 2 categories 1 and 2 together, row
     * 3 category 3, and row 1 the used scroll slots out of 5.
     */
    private void showSummary() {
        final int[] array;
        (array = new int[4])[0] = 0;
        array[1] = 1;
        array[2] = 2;
        array[3] = 3;
        final Enumeration elements = Item2.itemsBySlot.elements();
        final int[] array2 = new int[4];
        while (elements.hasMoreElements()) {
            final Item2 item2 = (Item2)elements.nextElement();
            // an item of no category (-1) is counted in the total only
            final byte category = Item2.categoryOf(item2.itemId);
            if (category >= 0) {
                ++array2[category];
            }
        }
        final String[] array3;
        (array3 = new String[4])[0] = "" + array2[0];
        array3[2] = "" + (array2[1] + array2[2]);
        array3[3] = "" + array2[3];
        // The category 1 count is no longer needed, so its cell is reused to count scroll slots
        // that are not -1; for example two set slots give "2/5".
        array2[1] = 0;
        for (byte b = 0; b < PartyMember.scrollIds.length; ++b) {
            if (PartyMember.scrollIds[b] != -1) {
                ++array2[1];
            }
        }
        array3[1] = "" + array2[1] + "/" + 5;
        showList(array, Common.itemCategories, array3, null, (byte)15, null, 16777215, 16777215);
        // The detail text shows the item total against the cap of 20 and adds an extra line once
        // the total reaches 20.
        final String string = Common.loadText((byte)79) + Item2.itemsBySlot.size() + "   ";
        String s2 = string + Common.loadText((byte)80) + 20 + '\n';
        if (Item2.itemsBySlot.size() >= 20) {
            s2 = s2 + Common.loadText((byte)78);
        }
        // currentMenu is the summary just pushed by showList.
        ChoiceMenu.currentMenu.showDetail(0, s2);
    }
    
    /**
     * Wraps each label and records the widest row as the first wrapped line plus the suffix. Wrap
     * width is three quarters of rightEdge: for 176 that is 88 + 44 = 132 pixels.
     */
    private void measureItems() {
        int max = 0;
        final int wrapWidth = (Common.rightEdge >> 1) + (Common.rightEdge >> 2);
        for (int i = 0; i < this.itemCount; ++i) {
            int width = 0;
            if (this.itemLabels != null) {
                this.itemLabels[i] = Common.wrapText(this.itemLabels[i][0], Common.smallFont, wrapWidth);
                width = Common.smallFont.stringWidth(this.itemLabels[i][0]);
            }
            if (this.itemSuffixes != null) {
                width += Common.smallFont.stringWidth(this.itemSuffixes[i]);
            }
            if (max < width) {
                max = width;
            }
        }
        this.itemWidth = max;
    }
    
    /**
     * Sets the content height, viewport height and any automatic origin. It adds 20 pixels of
     * padding to itemWidth on each call, so it runs once per menu after measureItems.
     */
    public final void computeBounds() {
        this.itemWidth += 20;
        int rows = 0;
        for (int i = 0; i < this.itemCount; ++i) {
            if (this.itemLabels == null) {
                break;
            }
            rows += this.itemLabels[i].length;
        }
        this.contentHeight = Common.lineHeight * rows;
        final int maxRows;
        // 16777215 marks a position that is computed automatically
        if (this.originY != 16777215) {
            // With a fixed originY only the rows that fit below it are shown, keeping one line and
            // 4 pixels free; for screenHeight 208, originY 100 and lineHeight 16 that is 88 / 16 =
            // 5 rows.
            maxRows = (Common.screenHeight - this.originY - Common.lineHeight - 4) / Common.lineHeight;
        }
        else {
            maxRows = Common.visibleRows;
        }
        if (rows > maxRows) {
            rows = maxRows;
        }
        // The viewport keeps at least one row, even for a menu without rows.
        if (rows <= 0) {
            rows = 1;
        }
        this.visibleHeight = Common.lineHeight * rows;
        if (this.originX == 16777215) {
            this.originX = Common.centerX - (this.itemWidth >> 1);
        }
        if (this.originY == 16777215) {
            // Shift binds weaker than minus, so the whole remaining height is halved: with height
            // 208, listHeight 64 and visibleHeight 80 the list starts at 64 / 2 = 32, centring it
            // above the text panel.
            this.originY = Common.screenHeight - Common.listHeight - this.visibleHeight >> 1;
        }
    }
    
    /**
     * Handles one input event: keyCode carries the action key and lastKey the key used for text
     * scrolling and tall-row scrolling. Codes 1 and 53 (numeric 5) select, code 2 goes back, 48
     * and 35 only act on the team menu. The gauges are synced first so the allocator's picks are
     * current before any commit.
     */
    public final void handleKey(final int keyCode, final int lastKey) {
        this.updateGauges();
        switch (keyCode) {
            case 1:
            case 53: {
                switch (this.type) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        // Item lists open the action submenu in game state 3 and use the item
                        // directly in state 53, the states that exitMenu and exitToGame return to.
                        if (GameMidlet.gameLoop.state == 3) {
                            this.openItemActions();
                            break;
                        }
                        if (GameMidlet.gameLoop.state == 53) {
                            this.useInBattle();
                        }
                        break;
                    }
                    case 10: {
                        this.selectTeamAction();
                        break;
                    }
                    case 11: {
                        this.applyAction();
                        break;
                    }
                    case 12: {
                        if (this.itemCount > 0) {
                            // The register gets the 1-based row, so the third choice stores 3.
                            ScriptCommand.registers[this.variant] = this.selectedIndex + 1;
                        }
                        popScreen();
                        break;
                    }
                    case 17: {
                        popScreen();
                        MainCanvas.tickCount = -2;
                        break;
                    }
                    case 4: {
                        // In a type 4 trade, numeric 5 opens the editor for the row and code 1
                        // packs all rows and sends the trade; while editing, either key confirms
                        // the form.
                        if (ChoiceMenu.editing) {
                            this.confirmEdit();
                            break;
                        }
                        if (keyCode == 53) {
                            this.openEditor();
                            break;
                        }
                        if (keyCode == 1) {
                            this.packState();
                        }
                        break;
                    }
                    case 5:
                    case 6: {
                        if (ChoiceMenu.editing) {
                            if (this.type == 6) {
                                this.confirmValue(Item2.itemsBySlot);
                                break;
                            }
                            this.confirmValue(Item2.itemCache);
                            break;
                        }
                        // Types 5 and 6 take their value from the item table: 6 reads itemsBySlot
                        // and 5 reads itemCache, the same split showDetail uses.
                        if (keyCode == 53 && ChoiceMenu.pendingId != PartyMember.player.memberId) {
                            this.openEditor();
                            break;
                        }
                        if (keyCode == 1) {
                            this.packState();
                        }
                        break;
                    }
                    case 14: {
                        this.joinParty();
                        break;
                    }
                    case 15: {
                        // Summary row ids equal their indexes, so the selected index is the filter
                        // mode.
                        showFiltered(Item2.itemsBySlot, this.selectedIndex, true);
                        break;
                    }
                    case 18: {
                        this.applyItemAction();
                        break;
                    }
                    case 19: {
                        this.openMenuOptions();
                        break;
                    }
                    case 20: {
                        this.toggleOption();
                        break;
                    }
                }
                break;
            }
            case 2: {
                MainCanvas.tickCount = -2;
                switch (this.type) {
                    case 4:
                    case 5:
                    case 6:
                    case 18: {
                        if (ChoiceMenu.editing) {
                            this.cancelEdit();
                            break;
                        }
                        popScreen();
                        break;
                    }
                    case 19: {
                        // alertShown means a form opened from this menu is on the display; back
                        // returns the display to the game loop instead of popping the menu.
                        if (GameMidlet.gameLoop.alertShown) {
                            GameMidlet.gameLoop.alertShown = false;
                            GameMidlet.display.setCurrent(GameMidlet.gameLoop);
                        }
                        break;
                    }
                    case 10: {
                        if (GameMidlet.gameLoop.alertShown) {
                            // Leaving the stat allocator returns to the character sheet without
                            // applying the picks.
                            if (ChoiceMenu.editing) {
                                ChoiceMenu.editing = false;
                                this.showCharacterSheet(PartyMember.player);
                                break;
                            }
                            GameMidlet.gameLoop.alertShown = false;
                            GameMidlet.display.setCurrent(GameMidlet.gameLoop);
                            break;
                        }
                        popScreen();
                        break;
                    }
                    default: {
                        popScreen();
                        break;
                    }
                }
                break;
            }
            case 48: {
                if (this.type == 10) {
                    GameMidlet.gameLoop.setState((byte)8);
                }
                break;
            }
            case 35: {
                if (this.type == 10) {
                    GameMidlet.gameLoop.showCurrentForm();
                }
                break;
            }
        }
        switch (lastKey) {
            // Numeric 1 scrolls the text panel up and numeric 7 down, 4 pixels each, and stop
            // auto-scrolling.
            case 49: {
                this.scrollNeeded = false;
                this.scrollText(-4);
                break;
            }
            case 55: {
                this.scrollNeeded = false;
                this.scrollText(4);
                break;
            }
        }
        // A deferred scroll uses lastKey so a tall selected entry moves a few pixels at a time
        // instead of changing rows.
        if (this.scrollDeferred) {
            this.selectedIndex = this.scrollCursor(this.selectedIndex, this.itemCount, lastKey);
        }
        else {
            this.selectedIndex = this.moveCursor(this.selectedIndex, this.itemCount, keyCode);
        }
        this.scrollDeferred = false;
    }
    
    /**
     * Moves the selection one row with numeric 2 or 4 (up) and 6 or 8 (down), wrapping at both
     * ends. Code 0 leaves the selection unchanged; on a real change it re-enables auto-scroll and
     * refreshes the detail text.
     */
    private int moveCursor(final int index, final int count, final int keyCode) {
        if (keyCode == 0) {
            return index;
        }
        int next = index;
        switch (keyCode) {
            case 50:
            case 52: {
                if (--next < 0) {
                    // Wrapping to the last row also scrolls to the end: with contentHeight 80 and
                    // visibleHeight 48 the offset becomes -32.
                    next = (byte)(count - 1);
                    this.scrollOffset = -this.contentHeight + this.visibleHeight;
                }
                break;
            }
            case 56:
            case 54: {
                if (++next >= count) {
                    next = 0;
                    this.scrollOffset = 0;
                }
                break;
            }
        }
        if (index == next) {
            return next;
        }
        this.scrollNeeded = true;
        if (this.type == 4 || this.type == 5 || this.type == 6) {
            this.showAmountDetail(next, ChoiceMenu.counts[next], ChoiceMenu.amounts[next]);
        }
        else {
            this.showDetail(next, null);
        }
        return next;
    }
    
    /**
     * For a selected entry taller than the view, moves the content 3 pixels per key and changes
     * rows only once the entry has scrolled far enough. dragOffset falls below -100 once the
     * entry's top is below the middle of the view, and rises above 100 once its bottom is above
     * the middle.
     */
    private int scrollCursor(final int index, final int count, final int keyCode) {
        int next = index;
        switch (keyCode) {
            case 50:
            case 52: {
                this.scrollOffset += 3;
                if (this.dragOffset < -100) {
                    --next;
                }
                if (next < 0) {
                    next = (byte)(count - 1);
                    this.scrollOffset = -this.contentHeight + this.visibleHeight;
                }
                break;
            }
            case 56:
            case 54: {
                this.scrollOffset -= 3;
                if (this.dragOffset > 100) {
                    ++next;
                }
                if (next >= count) {
                    next = 0;
                    this.scrollOffset = 0;
                }
                break;
            }
        }
        if (index == next) {
            return next;
        }
        this.scrollNeeded = true;
        if (this.type == 4 || this.type == 5 || this.type == 6) {
            this.showAmountDetail(next, ChoiceMenu.counts[next], ChoiceMenu.amounts[next]);
        }
        else {
            this.showDetail(next, null);
        }
        return next;
    }
    
    /**
     * Fills the text panel for a row: item types 0-9 show the item title and its description with
     * the placeholder tags replaced by item fields, followed by any extra text. Other types change
     * the panel only when extra text is given.
     */
    private void showDetail(final int index, final String extra) {
        String tail = "";
        if (extra != null && extra.length() > 0) {
            tail += extra;
        }
        else if (this.type < 0 || this.type >= 10) {
            return;
        }
        String description;
        if (this.type >= 0 && this.type < 10) {
            Item2 item;
            // Type 5 lists read from Item2.itemCache; all other item lists read from
            // Item2.itemsBySlot. itemIds must be keys of that table, or item is null.
            if (this.type == 5) {
                item = (Item2)Item2.itemCache.get(new Integer(this.itemIds[index]));
            }
            else {
                item = (Item2)Item2.itemsBySlot.get(new Integer(this.itemIds[index]));
            }
            description = item.itemDescription;
            description = Common.replaceAll(description, "<AP>", "" + Math.abs(item.defensePower));
            description = Common.replaceAll(description, "<RP>", "" + Math.abs(item.defensePower));
            description = Common.replaceAll(description, "<RV>", "" + Math.abs(item.requiredValue));
            description = Common.replaceAll(description, "<LV>", "" + item.quality);
            description = Common.replaceAll(description, "<EXP>", "" + item.attackPower);
            description = Common.replaceAll(description, "<MR>", "" + item.requiredRank);
            description = Common.replaceAll(description, "<DP>", "" + item.magicPower);
            description = Common.replaceAll(description, "<DB>", "" + item.requiredLevel);
            description = Common.replaceAll(description, "<SP>", "" + item.weight);
            description += '\n';
            this.title = item.title + ":\n";
        }
        else {
            description = "";
            this.title = "";
        }
        final String head = this.title + description;
        this.textLines = Common.wrapText(head + tail, Common.smallFont, Common.screenWidth - 20);
        // Text taller than the panel starts half way down it so it scrolls in; shorter text starts
        // at the top.
        if (this.textLines.length * Common.smallFont.getHeight() > Common.listHeight) {
            this.textScroll = Common.listHeight >> 1;
            return;
        }
        this.textScroll = 0;
    }
    
    /**
     * Paints the parent chain first, then this list and its text panel. The offset drawList
     * returns is either stored for scrollCursor when the selected entry is taller than the view,
     * or added to scrollOffset so the next frame shows the row. For example a row 10 pixels above
     * the top yields 10 and moves the content down by 10.
     */
    public final void paint(final Graphics graphics) {
        if (this.parent != null) {
            this.parent.paint(graphics);
        }
        if (this.itemLabels != null) {
            final int offset = drawList(graphics, this.originX, this.originY, this.itemWidth, this.visibleHeight, this.selectedIndex, this.scrollOffset, this.itemLabels, this.itemSuffixes);
            if (this.itemLabels[this.selectedIndex].length * Common.lineHeight > this.visibleHeight) {
                this.scrollDeferred = true;
                this.dragOffset = offset;
            }
            else {
                this.scrollOffset += offset;
            }
        }
        if (this.textLines != null) {
            drawTextPanel(graphics, 0, Common.screenHeight - Common.listHeight, Common.screenWidth - 2, Common.listHeight, this.textScroll, this.textLines);
            if (this.scrollNeeded) {
                this.scrollText(-2);
            }
        }
    }
    
    /**
     * Scrolls the text panel only when the text is taller than it, wrapping around. Once the text
     * has moved fully above the panel it restarts at the bottom; once past the bottom it restarts
     * just above the top.
     */
    private void scrollText(final int step) {
        if (this.textLines == null) {
            return;
        }
        final int length;
        if ((length = this.textLines.length * Common.smallFont.getHeight()) > Common.listHeight) {
            this.textScroll += step;
            if (this.textScroll + length < 0) {
                this.textScroll = Common.listHeight;
            }
            if (this.textScroll > Common.listHeight) {
                this.textScroll = -length;
            }
        }
    }
    
    /**
     * Paints nothing when no menu is current or the stack is empty.
     */
    public static final void paintCurrent(final Graphics graphics) {
        if (ChoiceMenu.currentMenu == null) {
            return;
        }
        if (ChoiceMenu.screenStack.isEmpty()) {
            return;
        }
        graphics.setFont(Common.smallFont);
        ChoiceMenu.currentMenu.paint(graphics);
    }
    
    /**
     * Closes every menu and returns to game state 3; exitToGame below does the same with state 53.
     */
    private void exitMenu() {
        clearStack();
        GameMidlet.gameLoop.setState((byte)3);
    }
    
    private void exitToGame() {
        clearStack();
        GameMidlet.gameLoop.setState((byte)53);
    }
    
    /**
     * Runs the team menu selection. While a form is up (alertShown) select either commits the
     * allocator picks or opens the allocator. Otherwise the row id picks an action such as group
     * creation, leaving or joining, the character sheet, settings, the summary or state changes.
     */
    private void selectTeamAction() {
        if (GameMidlet.gameLoop.alertShown) {
            if (ChoiceMenu.editing) {
                if (ChoiceMenu.pickedA != 0 || ChoiceMenu.pickedB != 0 || ChoiceMenu.pickedC != 0) {
                    PartyMember.statA += ChoiceMenu.pickedA;
                    PartyMember.statB += ChoiceMenu.pickedB;
                    PartyMember.statC += ChoiceMenu.pickedC;
                    // Picks are added to the stats, taken from the free points and sent as a
                    // command 30 carrying the three increases; all-zero picks change nothing.
                    PartyMember.freePoints -= ChoiceMenu.pickedA + ChoiceMenu.pickedB + ChoiceMenu.pickedC;
                    ScriptCommand.queuedCommands.addElement(new ScriptCommand((byte)30, PartyMember.player.memberId, (short)ChoiceMenu.pickedA, (short)ChoiceMenu.pickedB, (short)ChoiceMenu.pickedC));
                }
                ChoiceMenu.editing = false;
                this.showCharacterSheet(PartyMember.player);
                return;
            }
            this.openStatAllocator();
            return;
        }
        switch (this.itemIds[this.selectedIndex]) {
            case 0: {
                // Only a player in no group (groupId -1) may queue command 5, and an equal command
                // already in the queue is not queued twice.
                if (PartyMember.player.groupId != -1) {
                    return;
                }
                final ScriptCommand scriptCommand;
                if (ScriptCommand.queuedCommands.contains(scriptCommand = new ScriptCommand((byte)5, PartyMember.player.memberId, (byte)0))) {
                    this.exitMenu();
                    return;
                }
                ScriptCommand.enqueue(PartyMember.player, scriptCommand);
                this.exitMenu();
                return;
            }
            case 1: {
                // Only the group leader, whose groupId equals memberId, may queue command 6.
                if (PartyMember.player.memberId != PartyMember.player.groupId) {
                    return;
                }
                ScriptCommand.enqueue(PartyMember.player, new ScriptCommand((byte)6, PartyMember.player.memberId, (byte)0));
                this.exitMenu();
                return;
            }
            case 2: {
                this.showNearbyParties(PartyMember.player);
                return;
            }
            case 3: {
                // A group member who is not the leader queues command 8 with the player's tile and
                // the last pattern code; a leader or an ungrouped player gets no action here.
                if (PartyMember.player.memberId != PartyMember.player.groupId) {
                    if (PartyMember.player.groupId == -1) {
                        return;
                    }
                    ScriptCommand.queuedCommands.addElement(new ScriptCommand((byte)8, PartyMember.player.memberId, PartyMember.player.tileX, PartyMember.player.tileY, Pattern.lastPattern.code));
                    this.exitMenu();
                    return;
                }
                break;
            }
            case 4: {
                this.showCharacterSheet(PartyMember.player);
                return;
            }
            case 5: {
                this.openSettings();
                return;
            }
            case 6: {
                GameMidlet.gameLoop.statusText = Common.loadText((byte)17);
                GameMidlet.gameLoop.setState((byte)9);
                return;
            }
            case 7: {
                this.showSummary();
                return;
            }
            case 8: {
                GameMidlet.gameLoop.setState((byte)8);
                return;
            }
            case 9:
            case 10: {
                return;
            }
            case 11: {
                clearStack();
                GameMidlet.gameLoop.showCurrentForm();
                return;
            }
            case 12: {
                // Refused with a message when findAtTile reports someone on the player's tile;
                // otherwise the player's id is noted and a mode 4 trade list opens.
                if (PartyMember.findAtTile(PartyMember.player.tileX, PartyMember.player.tileY) != null) {
                    showMessage(Common.loadText((byte)48), Common.loadText((byte)10), this);
                    return;
                }
                ChoiceMenu.pendingId = PartyMember.player.memberId;
                showFiltered(Item2.itemsBySlot, 4, true);
                return;
            }
            case 13: {
                ChoiceMenu.pendingId = PartyMember.player.memberId;
                GameMidlet.gameLoop.statusText = Common.loadText((byte)17);
                GameMidlet.gameLoop.setState((byte)17);
                return;
            }
            case 14: {
                clearStack();
                GameMidlet.gameLoop.statusText = Common.loadText((byte)17);
                GameMidlet.gameLoop.setState((byte)18);
                return;
            }
            default: {
                this.exitMenu();
                break;
            }
        }
    }
    
    /**
     * Runs the action menu selection: ids 0, 1, 2 and 6 queue command 25 with a sub-action code
     * and the facing, then return to state 53. Id 4 lists equipped items and id 5 usable items,
     * leaving out usage -1 since b is false.
     */
    private void applyAction() {
        switch (this.itemIds[this.selectedIndex]) {
            case 0: {
                ScriptCommand.enqueue(PartyMember.player, new ScriptCommand((byte)25, PartyMember.player.memberId, (byte)5, GameMidlet.gameLoop.facing, (short)(-1)));
                this.exitToGame();
                return;
            }
            case 1: {
                ScriptCommand.queuedCommands.addElement(new ScriptCommand((byte)25, PartyMember.player.memberId, (byte)1, GameMidlet.gameLoop.facing, (short)(-1)));
                this.exitToGame();
                return;
            }
            case 2: {
                ScriptCommand.queuedCommands.addElement(new ScriptCommand((byte)25, PartyMember.player.memberId, (byte)3, GameMidlet.gameLoop.facing, (short)(-1)));
                this.exitToGame();
                return;
            }
            case 6: {
                ScriptCommand.queuedCommands.addElement(new ScriptCommand((byte)25, PartyMember.player.memberId, (byte)6, GameMidlet.gameLoop.facing, (short)1));
                this.exitToGame();
                return;
            }
            case 4: {
                showFiltered(Item2.itemsBySlot, 1, false);
                return;
            }
            case 5: {
                showFiltered(Item2.itemsBySlot, 0, false);
                return;
            }
            case 9: {
                this.exitToGame();
                break;
            }
            case 3:
            case 7:
            case 8: {
                return;
            }
        }
    }
    
    /**
     * Joins the party stored at the selected index; a party no longer in the list or already
     * holding 4 members just closes the menu. A leader alone in their own party first queues
     * command 6 to leave it, while a member of any other party is refused.
     */
    private void joinParty() {
        final Party party = (Party)Party.allParties.elementAt(this.itemIds[this.selectedIndex]);
        if (Party.allParties.indexOf(party) == -1 || party.members.size() >= 4) {
            this.exitMenu();
            return;
        }
        if (PartyMember.player.groupId == PartyMember.player.memberId && PartyMember.player.group.members.size() <= 1) {
            ScriptCommand.enqueue(PartyMember.player, new ScriptCommand((byte)6, PartyMember.player.memberId, (byte)0));
        }
        else if (PartyMember.player.groupId != -1) {
            this.exitMenu();
            return;
        }
        ScriptCommand.queuedCommands.addElement(new ScriptCommand((byte)7, PartyMember.player.memberId, party.groupId));
        PartyMember.selected = party.groupId;
        this.exitMenu();
    }
    
    /**
     * Applies the action row over the item selected in the parent list. Use (0) and equip (1)
     * check the item's requirement first and show an alert on failure, recording nothing. Drop (2)
     * removes the whole stack with a negative quantity. The local quantity is adjusted at once and
     * the item leaves the table when it reaches zero.
     */
    private void applyItemAction() {
        ScriptCommand scriptCommand = null;
        ScriptCommand scriptCommand2 = null;
        final short slot;
        // The item comes from the parent list's selection, so this menu must be opened with that
        // list as parent, as openItemActions does.
        final Item2 item2 = (Item2)Item2.itemsBySlot.get(new Integer(slot = (short)this.parent.itemIds[this.parent.selectedIndex]));
        byte quantity = 0;
        switch (this.itemIds[this.selectedIndex]) {
            case 0: {
                if (!item2.meetsRequirement(PartyMember.player)) {
                    GameMidlet.gameLoop.showMessageAlert(Common.loadText((byte)83), GameMidlet.gameLoop);
                    break;
                }
                scriptCommand2 = new ScriptCommand((byte)15, PartyMember.player.memberId, (byte)4, slot, -1);
                --item2.quantity;
                break;
            }
            case 1: {
                if (!item2.meetsRequirement(PartyMember.player) && !PartyMember.player.isEquipped(item2)) {
                    GameMidlet.gameLoop.showMessageAlert(Common.loadText((byte)83), GameMidlet.gameLoop);
                    break;
                }
                final Item2 swapEquip;
                // swapEquip returns null when nothing changes, the item itself, or a different
                // displaced item, which gets its own command recorded before the new one.
                if ((swapEquip = PartyMember.player.swapEquip(item2)) == null) {
                    break;
                }
                if (swapEquip != item2) {
                    scriptCommand = new ScriptCommand((byte)15, PartyMember.player.memberId, (byte)6, (short)swapEquip.slotId, 0);
                }
                scriptCommand2 = new ScriptCommand((byte)15, PartyMember.player.memberId, (byte)6, slot, 0);
                break;
            }
            case 2: {
                quantity = item2.quantity;
                scriptCommand2 = new ScriptCommand((byte)15, PartyMember.player.memberId, (byte)5, slot, -quantity);
                item2.quantity -= quantity;
                ChoiceMenu.editing = false;
                GameMidlet.display.setCurrent(GameMidlet.gameLoop);
                popScreen();
                break;
            }
        }
        if (item2.quantity <= 0) {
            Item2.itemsBySlot.remove(new Integer(slot));
        }
        // Commands go to doneCommands, the displaced item first, and the menus close to state 3
        // only when an action was recorded.
        if (scriptCommand2 != null) {
            if (scriptCommand != null) {
                ScriptCommand.doneCommands.addElement(scriptCommand);
            }
            ScriptCommand.doneCommands.addElement(scriptCommand2);
            clearStack();
            GameMidlet.gameLoop.setState((byte)3);
        }
    }
    
    /**
     * Rebuilds the edit form and text box on each call, so every editor opens with fresh fields.
     * The count field limits input to 2 digits, so a count fits in a byte. editForm holds only the
     * count field here; openEditor appends the value and name fields for type 4.
     */
    public static final void createForms() {
        editForm = new Form(Common.loadText((byte)77));
        // The count field takes 2 digits, the value field 9, the name 20.
        countField = new TextField(Common.loadText((byte)43), "", 2, TextField.NUMERIC);
        valueField = new TextField(Common.loadText((byte)44), "", 9, TextField.NUMERIC);
        nameField = new TextField(Common.loadText((byte)46), "", 20, TextField.ANY);
        editForm.append(ChoiceMenu.countField);
        GameMidlet.gameLoop.addOkCancel(ChoiceMenu.editForm, "确认", Common.loadText((byte)5));
        ChoiceMenu.editForm.setCommandListener(GameMidlet.gameLoop);
        ChoiceMenu.textBox = new TextBox("", "", 2, TextField.NUMERIC);
        GameMidlet.gameLoop.addOkCancel(ChoiceMenu.textBox, "确认", Common.loadText((byte)5));
    }
    
    /**
     * Opens the editor for the selected trade row, prefilled with its count and amount only when
     * they are above zero. Type 4 gets the full form with value and description; types 5 and 6 get
     * only the count box, since their value is the item price.
     */
    private void openEditor() {
        createForms();
        String string = "";
        if (ChoiceMenu.counts[this.selectedIndex] > 0) {
            string += ChoiceMenu.counts[this.selectedIndex];
        }
        ChoiceMenu.countField.setString(string);
        if (this.type == 4) {
            String string2 = "";
            if (ChoiceMenu.amounts[this.selectedIndex] > 0) {
                string2 += ChoiceMenu.amounts[this.selectedIndex];
            }
            ChoiceMenu.nameField.setString(PartyMember.player.description);
            ChoiceMenu.valueField.setString(string2);
            ChoiceMenu.editForm.append(ChoiceMenu.valueField);
            ChoiceMenu.editForm.append(ChoiceMenu.nameField);
            GameMidlet.display.setCurrent(ChoiceMenu.editForm);
        }
        else {
            GameMidlet.display.setCurrent(ChoiceMenu.textBox);
        }
        ChoiceMenu.editing = true;
    }
    
    /**
     * Opens a form with three interactive gauges, each ranging from 0 to the free points, labelled
     * with the current stat and " +0". Nothing opens when there are no free points.
     */
    private void openStatAllocator() {
        if (PartyMember.freePoints <= 0) {
            return;
        }
        final short freePoints = PartyMember.freePoints;
        ChoiceMenu.editing = true;
        ChoiceMenu.firstGauge = new Gauge(Common.loadText((byte)31) + PartyMember.statA + " +0", true, freePoints, 0);
        ChoiceMenu.secondGauge = new Gauge(Common.loadText((byte)32) + PartyMember.statB + " +0", true, freePoints, 0);
        ChoiceMenu.thirdGauge = new Gauge(Common.loadText((byte)81) + PartyMember.statC + " +0", true, freePoints, 0);
        final Form form;
        (form = new Form(Common.loadText((byte)82) + freePoints)).append(ChoiceMenu.firstGauge);
        form.append(ChoiceMenu.secondGauge);
        form.append(ChoiceMenu.thirdGauge);
        GameMidlet.gameLoop.addOkCancel(form, "确认", Common.loadText((byte)5));
        GameMidlet.display.setCurrent(form);
    }
    
    /**
     * Syncs the allocator picks from the gauges on each key event. The title then shows the points
     * left, and each label's text after its last '+' (char code 43) is replaced with the new pick.
     */
    private void updateGauges() {
        if (ChoiceMenu.firstGauge == null || ChoiceMenu.secondGauge == null || ChoiceMenu.thirdGauge == null) {
            return;
        }
        final int value = ChoiceMenu.firstGauge.getValue();
        final int value2 = ChoiceMenu.secondGauge.getValue();
        final int value3 = ChoiceMenu.thirdGauge.getValue();
        if (value == ChoiceMenu.pickedA && value2 == ChoiceMenu.pickedB && value3 == ChoiceMenu.pickedC) {
            return;
        }
        // the three gauges may not hand out more points than are left
        if (value + value2 + value3 > PartyMember.freePoints) {
            // Over the limit all three gauges snap back to the last accepted picks; for example
            // with 5 points and picks 2, 2, 0, raising the third to 2 gives 6 and resets it to 0.
            ChoiceMenu.firstGauge.setValue(ChoiceMenu.pickedA);
            ChoiceMenu.secondGauge.setValue(ChoiceMenu.pickedB);
            ChoiceMenu.thirdGauge.setValue(ChoiceMenu.pickedC);
            return;
        }
        ((Form)GameMidlet.display.getCurrent()).setTitle(Common.loadText((byte)82) + (PartyMember.freePoints - value - value2 - value3));
        ChoiceMenu.pickedA = value;
        ChoiceMenu.pickedB = value2;
        ChoiceMenu.pickedC = value3;
        final String label = ChoiceMenu.firstGauge.getLabel();
        ChoiceMenu.firstGauge.setLabel(label.substring(0, label.lastIndexOf(43) + 1) + ChoiceMenu.pickedA);
        final String label2 = ChoiceMenu.secondGauge.getLabel();
        ChoiceMenu.secondGauge.setLabel(label2.substring(0, label2.lastIndexOf(43) + 1) + ChoiceMenu.pickedB);
        final String label3 = ChoiceMenu.thirdGauge.getLabel();
        ChoiceMenu.thirdGauge.setLabel(label3.substring(0, label3.lastIndexOf(43) + 1) + ChoiceMenu.pickedC);
    }
    
    /**
     * Closes the editor without changing counts or amounts.
     */
    private void cancelEdit() {
        ChoiceMenu.editing = false;
        GameMidlet.display.setCurrent(GameMidlet.gameLoop);
    }
    
    /**
     * Opens the item action submenu for the selected item, but only while at least two menus are
     * stacked. Type 3 offers drop (2), type 0 use and drop, type 2 equip and drop; type 1 offers
     * none. The ids index Common.itemActions and select the branch in applyItemAction.
     */
    private void openItemActions() {
        if (screenStack.size() < 2) {
            return;
        }
        int[] array = null;
        switch (this.type) {
            case 3: {
                array = new int[] { 2 };
                break;
            }
            case 0: {
                array = new int[] { 0, 2 };
                break;
            }
            case 2: {
                array = new int[] { 1, 2 };
                break;
            }
        }
        if (array != null) {
            // The action list uses this menu as parent, so it paints over the item list and
            // applyItemAction can read the selection.
            showList(array, Common.itemActions, null, null, (byte)18, this, 16777215, 16777215);
        }
    }
    
    /**
     * Serializes every row with a count above zero as id byte, count byte and amount int, behind a
     * leading entry count byte. Two rows give 1 + 2 * 6 = 13 bytes. packedState is only assigned
     * when some row has a count, and the trade is sent only when packedState is set.
     */
    private void packState() {
        byte entries = 0;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for (int i = 0; i < this.itemCount; ++i) {
                if (ChoiceMenu.counts[i] > 0) {
                    dataOutputStream.writeByte((byte)this.itemIds[i]);
                    dataOutputStream.writeByte(ChoiceMenu.counts[i]);
                    dataOutputStream.writeInt(ChoiceMenu.amounts[i]);
                    ++entries;
                }
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            if (entries > 0) {
                System.arraycopy(byteArray, 0, ChoiceMenu.packedState = new byte[byteArray.length + 1], 1, byteArray.length);
                ChoiceMenu.packedState[0] = entries;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (Exception ex2) {}
        if (ChoiceMenu.packedState == null) {
            return;
        }
        // The menus close and the game moves to state 14; a type 4 trade also sends a request
        // holding the player's id and description.
        clearStack();
        GameMidlet.gameLoop.statusText = Common.loadText((byte)17);
        GameMidlet.gameLoop.setState((byte)14);
        if (this.type != 4) {
            return;
        }
        String description;
        if ((description = PartyMember.player.description) != null && description.length() > 0) {
            GameMidlet.gameLoop.sendActionRequest("#" + PartyMember.player.memberId + " " + description);
        }
    }
    
    /**
     * Uses an item in battle once it meets the player's requirement: item ids 101-200 map to
     * action 7, 201-300 to action 2 and 301-500 to action 4. The command carries the item id; any
     * other id just returns to the game.
     */
    private void useInBattle() {
        final Item2 item2;
        if (!(item2 = (Item2)Item2.itemsBySlot.get(new Integer(this.itemIds[this.selectedIndex]))).meetsRequirement(PartyMember.player)) {
            GameMidlet.gameLoop.showMessageAlert(Common.loadText((byte)83), GameMidlet.gameLoop);
            return;
        }
        int action = 0;
        if (item2.itemId >= 101 && item2.itemId < 201) {
            action = 7;
        }
        else if (item2.itemId >= 201 && item2.itemId < 301) {
            action = 2;
        }
        else if (item2.itemId >= 301 && item2.itemId < 501) {
            action = 4;
        }
        else {
            this.exitToGame();
            return;
        }
        ScriptCommand.queuedCommands.addElement(new ScriptCommand((byte)25, PartyMember.player.memberId, (byte)action, GameMidlet.gameLoop.facing, (short)item2.itemId));
        this.exitToGame();
    }
    
    /**
     * Validates and stores the type 4 editor values: a count below zero or above the item
     * quantity, or a negative value, shows an alert over the form and keeps it open. On success
     * the description is saved, the total recomputed and the detail text refreshed.
     */
    private void confirmEdit() {
        final Item2 item2 = (Item2)Item2.itemsBySlot.get(new Integer(this.itemIds[this.selectedIndex]));
        byte parseIntSafe = 0;
        final int parseIntSafe2 = Common.parseIntSafe(ChoiceMenu.valueField.getString());
        if ((parseIntSafe = (byte)Common.parseIntSafe(ChoiceMenu.countField.getString())) < 0 || parseIntSafe > item2.quantity || parseIntSafe2 < 0) {
            GameMidlet.gameLoop.showMessageAlert(Common.loadText((byte)42), ChoiceMenu.editForm);
            return;
        }
        ChoiceMenu.counts[this.selectedIndex] = parseIntSafe;
        ChoiceMenu.amounts[this.selectedIndex] = parseIntSafe2;
        PartyMember.player.description = ChoiceMenu.nameField.getString().trim();
        this.totalCost = this.totalCost();
        this.showAmountDetail(this.selectedIndex, parseIntSafe, parseIntSafe2);
        ChoiceMenu.editing = false;
        GameMidlet.display.setCurrent(GameMidlet.gameLoop);
    }
    
    /**
     * Validates the count typed for a type 5 or 6 row against the item in the given table; the
     * row's amount is always the item price, never typed.
     */
    private void confirmValue(final Hashtable hashtable) {
        final Item2 item2 = (Item2)hashtable.get(new Integer(this.itemIds[this.selectedIndex]));
        byte parseIntSafe = 0;
        if ((parseIntSafe = (byte)Common.parseIntSafe(ChoiceMenu.textBox.getString())) < 0 || parseIntSafe > item2.quantity) {
            GameMidlet.gameLoop.showMessageAlert(Common.loadText((byte)42), ChoiceMenu.textBox);
            return;
        }
        ChoiceMenu.counts[this.selectedIndex] = parseIntSafe;
        ChoiceMenu.amounts[this.selectedIndex] = item2.price;
        this.totalCost = this.totalCost();
        this.showAmountDetail(this.selectedIndex, parseIntSafe, ChoiceMenu.amounts[this.selectedIndex]);
        ChoiceMenu.editing = false;
        GameMidlet.display.setCurrent(GameMidlet.gameLoop);
    }
    
    /**
     * Runs the main menu selection by row id: start state 19, info forms, settings, state 25, or
     * shutdown.
     */
    private void openMenuOptions() {
        switch (this.itemIds[this.selectedIndex]) {
            case 0: {
                clearStack();
                GameMidlet.gameLoop.setState((byte)19);
                return;
            }
            case 3: {
                GameMidlet.shutdown();
                return;
            }
            case 1: {
                GameMidlet.gameLoop.showInfoForm(Common.mainMenuItems[1], Common.loadText((byte)51));
                return;
            }
            case 5: {
                GameMidlet.gameLoop.showInfoForm(Common.mainMenuItems[5], Common.loadText((byte)50));
                break;
            }
            case 4: {
                clearStack();
                GameMidlet.gameLoop.setState((byte)25);
                return;
            }
            case 2: {
                this.openSettings();
                return;
            }
        }
    }
    
    /**
     * Row 0 flips sound and any other row flips vibration; the settings are saved and the toggle
     * menu closes back to its parent.
     */
    private void toggleOption() {
        if (this.selectedIndex == 0) {
            Common.soundEnabled = !Common.soundEnabled;
        }
        else {
            Common.vibrationEnabled = !Common.vibrationEnabled;
        }
        Common.saveSettings();
        popScreen();
    }
    
    private void openSettings() {
        // Ids 1 or 0 and 3 or 2 pick the label that matches each setting's current state; the list
        // opens at the current menu's height, over it.
        showList(new int[] { Common.soundEnabled ? 1 : 0, Common.vibrationEnabled ? 3 : 2 }, Common.audioOptions, null, null, (byte)20, ChoiceMenu.currentMenu, 16777215, ChoiceMenu.currentMenu.originY);
    }
    
    /**
     * Sum of count times amount over all rows; counts {2, 0, 1} with amounts {50, 80, 30} give
     * 130.
     */
    private int totalCost() {
        int total = 0;
        for (int i = 0; i < this.itemCount; ++i) {
            total += ChoiceMenu.counts[i] * ChoiceMenu.amounts[i];
        }
        return total;
    }
    
    /**
     * Adds the row's count and value, the running total and the player's money below the item
     * description.
     */
    private void showAmountDetail(final int index, final byte count, final int amount) {
        final String string = Common.loadText((byte)43) + ": " + count + "  " + Common.loadText((byte)44) + ": " + amount;
        this.showDetail(index, string + "\n" + Common.loadText((byte)45) + ": " + this.totalCost + "  " + "银两: " + PartyMember.money);
    }
    
    /**
     * Shows a form with the member's level, points, stats, money, range and rank. Setting
     * alertShown makes the team menu treat its next select or back as a form action. The first
     * command label is passed only when free points remain; bit 1 of flags chooses between two
     * status texts.
     */
    private void showCharacterSheet(final PartyMember partyMember) {
        if (partyMember == null) {
            return;
        }
        GameMidlet.gameLoop.alertShown = true;
        final Form form = new Form(partyMember.name);
        String s = "" + Common.loadText((byte)24) + partyMember.level + '\n' + "体力:" + partyMember.hp + "/" + partyMember.maxHp + '\n' + "内力:" + partyMember.mp + "/" + partyMember.maxMp + '\n' + Common.loadText((byte)27) + PartyMember.baseMaxHp + "/" + PartyMember.baseMaxMp + "\n\n" + Common.loadText((byte)31) + PartyMember.statA + '\n' + Common.loadText((byte)32) + PartyMember.statB + '\n' + Common.loadText((byte)81) + PartyMember.statC + '\n' + Common.loadText((byte)82) + PartyMember.freePoints + "\n\n" + "银两: " + PartyMember.money + '\n' + Common.loadText((byte)28) + PartyMember.rangeLimit + '\n' + Common.loadText((byte)29) + Common.rankNames[partyMember.rank] + '\n';
        if ((partyMember.flags & 0x2) != 0x0) {
            s += Common.loadText((byte)58);
        }
        else {
            s += Common.loadText((byte)59);
        }
        form.append(new StringItem("", s));
        String loadText = null;
        if (PartyMember.freePoints > 0) {
            loadText = Common.loadText((byte)8);
        }
        GameMidlet.gameLoop.addOkCancel(form, loadText, Common.loadText((byte)5));
        GameMidlet.display.setCurrent(form);
    }
    
    /**
     * Draws a framed list with its rows and scrollbar and returns how far the selected entry lies
     * outside the view. For an entry taller than the view this is its centre's distance from the
     * view centre in hundredths of its half-height. Otherwise it is the pixel distance needed to
     * bring it fully inside: positive above the top, negative below the bottom, zero when it fits.
     */
    public static final int drawList(final Graphics graphics, int x, final int y, final int width, final int height, final int selected, final int scroll, final String[][] labels, final String[] suffixes) {
        int offset = 0;
        final int lineHeight = Common.lineHeight;
        graphics.setFont(Common.smallFont);
        final int length = labels.length;
        graphics.setClip(0, 0, Common.screenWidth, Common.screenHeight);
        MainCanvas.drawFrame(graphics, x - 1, y - 2, width + 1, height + 3, 0);
        graphics.setClip(x, y, width, height);
        final int left = x;
        final int top = y;
        int anchor;
        // Without suffixes the labels are centred (anchor 17, HCENTER|TOP); with them they are
        // left-aligned (anchor 20, LEFT|TOP) 4 pixels in.
        if (suffixes == null) {
            anchor = 17;
            x += width >> 1;
        }
        else {
            anchor = 20;
            x += 4;
        }
        final int barWidth = width - 2;
        int rowY = y + scroll;
        graphics.setColor(16777215);
        byte i = 0;
        while (i < length) {
            final int entryHeight = labels[i].length * lineHeight;
            if (i == selected) {
                // how far the selected entry lies outside the visible area
                if (entryHeight > height) {
                    // With height 48, top 100, an entry 96 pixels tall and rowY 100: (124 - 148) *
                    // 100 / 48 = -50.
                    offset = (top + (height >> 1) - (rowY + (entryHeight >> 1))) * 100 / (entryHeight >> 1);
                }
                else if (rowY < top) {
                    offset = top - rowY;
                }
                else if (rowY + entryHeight > top + height) {
                    offset = top + height - (rowY + entryHeight);
                }
                // The selected entry gets a filled bar and is drawn in a second colour, which is
                // switched back after it.
                graphics.fillRect(left + 1, rowY, barWidth, entryHeight);
                graphics.setColor(3355528);
            }
            final int lineCount = labels[i].length;
            // Entries outside the viewport are skipped, but rowY still advances, so later rows
            // keep their positions.
            final boolean visible = rowY + entryHeight >= top && rowY <= top + height;
            int j = 0;
            while (true) {
                if (visible) {
                    graphics.drawString(labels[i][j], x, rowY + 1, anchor);
                }
                if (++j >= lineCount) {
                    break;
                }
                rowY += lineHeight;
            }
            if (suffixes != null && suffixes[i] != null && visible) {
                // The suffix is right-aligned (anchor 24, RIGHT|TOP) on the entry's last line.
                graphics.drawString(suffixes[i], left + barWidth - 4, rowY + 1, 24);
            }
            rowY += lineHeight;
            if (i == selected) {
                graphics.setColor(16777215);
            }
            ++i;
        }
        graphics.setClip(graphics.getTranslateX(), graphics.getTranslateY(), Common.screenWidth, Common.screenHeight);
        // rowY has advanced past every entry, so removing the scroll and the top leaves the full
        // content height.
        final int totalHeight = rowY - scroll - top;
        if (totalHeight == 0 || height == 0) {
            return offset;
        }
        if (totalHeight > height + 2) {
            final int barX = left + barWidth + 5;
            final int barY = top;
            MainCanvas.drawFrame(graphics, barX - 1, barY - 2, 3, height + 3, 0);
            // Thumb position and size scale with the viewport: height 48, content 96 and scroll
            // -24 give a top of 11 and a length of 27.
            final int thumbTop = -height * scroll / totalHeight - 1;
            final int thumbLength = height * height / totalHeight + 3;
            final int thumbY = barY + thumbTop;
            graphics.setColor(16777215);
            graphics.fillRect(barX, thumbY, 2, thumbLength);
        }
        return offset;
    }
    
    /**
     * Draws the framed text panel with lines spaced font height plus 2 apart, starting scroll
     * pixels below its top. Lines outside the panel are skipped. The 1 and 7 hints appear under
     * the same height test scrollText uses.
     */
    public static final void drawTextPanel(final Graphics graphics, final int x, final int y, final int width, final int height, int scroll, final String[] lines) {
        graphics.setClip(0, 0, Common.screenWidth, Common.screenHeight);
        MainCanvas.drawAlignedRect(graphics, x, y - 1, width + 1, height, 20, 0);
        graphics.setClip(x, y, width, height);
        graphics.setColor(16777215);
        graphics.setFont(Common.smallFont);
        final int rowHeight = Common.smallFont.getHeight() + 2;
        final int length = lines.length;
        scroll += y;
        final int textX = x + 10;
        for (byte i = 0; i < length; ++i) {
            if (scroll + rowHeight >= y && scroll <= y + height) {
                graphics.drawString(lines[i], textX, scroll + 2, 20);
            }
            scroll += rowHeight;
        }
        // scroll hints for the 1 and 7 keys
        if (lines.length * Common.smallFont.getHeight() > Common.listHeight) {
            graphics.setColor(65280);
            graphics.drawString("1", Common.screenWidth - 3, y + 2, 24);
            graphics.drawString("7", Common.screenWidth - 3, Common.screenHeight - 2, 40);
        }
    }
    
    public static final void clearStack() {
        screenStack.removeAllElements();
        ChoiceMenu.currentMenu = null;
    }
    
    /**
     * Pops the top menu and makes the one below current. When the stack empties, or was already
     * empty, the exception path sets currentMenu to null.
     */
    public static final void popScreen() {
        try {
            screenStack.pop();
            ChoiceMenu.currentMenu = (ChoiceMenu)screenStack.peek();
        }
        catch (Exception ex) {
            ChoiceMenu.currentMenu = null;
        }
    }
    
    public static final void pushScreen(final ChoiceMenu menu) {
        screenStack.push(menu);
        ChoiceMenu.currentMenu = menu;
    }
    
    static {
        // The stack exists before any menu is pushed, and the allocator picks start at zero.
        ChoiceMenu.screenStack = new Stack();
        ChoiceMenu.currentMenu = null;
        ChoiceMenu.pendingId = 0;
        ChoiceMenu.pickedA = 0;
        ChoiceMenu.pickedB = 0;
        ChoiceMenu.pickedC = 0;
    }
}

/*
 * Represents one scripted command: an opcode plus generic fields whose meaning depends on that
 * opcode. A command is built either by a constructor or from a byte record. execute() runs it once
 * per tick by dispatching on the opcode and returns a small status code. Commands wait on member
 * queues (each member's inventory) and on the shared static vectors, and many remove themselves
 * when they finish. Commands that span several ticks keep counter, limit, step and position state
 * between runs, while the static waitTicks and registers are shared by every command. write,
 * serialize, serializeAll and compactBytes turn commands into 12-byte records or a compact stream,
 * and the byte[] constructor reads the same layouts back.
 */
package renvabex.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import renvabex.ChoiceMenu;
import renvabex.Common;
import renvabex.MainCanvas;
import renvabex.ObjectDef;

public final class ScriptCommand {
    /**
     * Receives the player's commands through enqueue and the follow-up commands that stepMove
     * creates; flushQueue moves its contents, in order, into completedCommands.
     */
    public static Vector queuedCommands = new Vector();
    public static Vector completedCommands = new Vector();
    /**
     * Membership here decides how opcodes 17 and 19 end: a member advances waitTicks, while any
     * other command removes itself from its unit's queue. reset() empties this vector.
     */
    public static Vector waitingCommands = new Vector();
    /**
     * Opcodes 15 and 28 and a passing opcode 16 are appended here; an opcode 22 jump whose repeat
     * is -1 clears it.
     */
    public static Vector doneCommands = new Vector();
    /**
     * Opcodes that return 9 either add one to this value or overwrite it with their repeat field,
     * and an opcode 22 jump with repeat -1 sets it to 9999.
     */
    public static short waitTicks = 0;
    /**
     * Sixteen slots that opcode 21 writes and opcode 22 reads in mode 0; an index outside 0..15 is
     * skipped on write and reads as 0.
     */
    public static int[] registers = new int[16];
    public byte opcode;
    protected int unitId;
    /**
     * Cached by setUnitId from PartyMember.findById; most execute paths dereference it without a
     * null check, so the id must resolve before those opcodes run.
     */
    protected PartyMember unit;
    /**
     * arg1, arg2, repeat, value, param2, screenX, screenY, intValue and offset are generic slots:
     * each constructor, the byte reader and write decide per opcode which slot holds what.
     */
    public byte arg1;
    public byte arg2;
    /**
     * Step count for opcode 17 (decremented each run) and jump value for opcodes 16 and 22.
     */
    public byte repeat;
    public short value;
    public short param2;
    public short screenX;
    public short screenY;
    public int intValue;
    public int offset;
    /**
     * The private fields below are per-command animation state shared by path and skill commands:
     * stepX/stepY are per-run deltas, posX/posY a saved or running position, and counter/limit
     * count runs until the command finishes.
     */
    private int stepX;
    private int stepY;
    private int posX;
    private int posY;
    private int targetX;
    private int targetY;
    private int goalX;
    private int goalY;
    private int counter;
    private int limit;

    /**
     * Builds a move (2), turn (3), group (5) or disband (6) command. Any other type keeps its
     * opcode but returns before binding a unit or storing the direction.
     */
    public ScriptCommand(byte type, int unitId, byte direction) {
        this.opcode = type;
        switch (type) {
            case 2:
            case 3:
                this.counter = 0;
                // A move runs 4 times at 4 pixels each, 16 pixels in all, before stepMove updates
                // the tile; a turn only toggles the animation frame twice.
                this.limit = (type == 2) ? 4 : 2;
                break;
            case 5:
            case 6:
                break;
            default:
                return;
        }
        this.setUnitId(unitId);
        this.arg1 = direction;
    }

    /**
     * Builds a camera path (17) or target setter (19). For 17, initPath runs immediately, so unit
     * must resolve and stepCount must be non-zero, or the integer division throws.
     */
    public ScriptCommand(byte type, int unitId, byte targetCol, byte targetRow, byte stepCount) {
        this.opcode = type;
        switch (this.opcode) {
            case 17:
            case 19:
                this.setUnitId(unitId);
                this.arg1 = targetCol;
                this.arg2 = targetRow;
                this.repeat = stepCount;
                if (this.opcode == 17) {
                    this.initPath();
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only type 7 is stored; for other types even the opcode stays 0, so execute() later does
     * nothing for them.
     */
    public ScriptCommand(byte type, int unitId, int value) {
        switch (type) {
            case 7:
                this.opcode = type;
                this.setUnitId(unitId);
                this.intValue = value;
                return;
            default:
                return;
        }
    }

    /**
     * Only type 30 is stored. The shorts go into value, param2 and screenX, the three slots that
     * write emits for opcode 30.
     */
    public ScriptCommand(byte type, int unitId, short msgId, short pivotX, short pivotY) {
        switch (type) {
            case 30:
                this.opcode = type;
                this.setUnitId(unitId);
                this.value = msgId;
                this.param2 = pivotX;
                this.screenX = pivotY;
                return;
            default:
                return;
        }
    }

    /**
     * Stores its arguments for any type without checks. stepMove uses this form for opcode 11,
     * with intValue -1, arg1 the tile code and arg2 -1.
     */
    public ScriptCommand(byte type, int unitId, int offset, byte tileX, byte tileY) {
        this.opcode = type;
        this.setUnitId(unitId);
        this.intValue = offset;
        this.arg1 = tileX;
        this.arg2 = tileY;
    }

    /**
     * Types 4, 8 and 25 bind the unit and fill arg1, arg2 and value. For type 25, initSkill then
     * needs a resolved unit, because it reads unit.slotIndex and unit.pixelX.
     */
    public ScriptCommand(byte type, int unitId, byte magnitude, byte elementType, short param) {
        this.opcode = type;
        switch (type) {
            case 4:
            case 8:
            case 25:
                this.setUnitId(unitId);
                this.arg1 = magnitude;
                this.arg2 = elementType;
                this.value = param;
                break;
            default:
                break;
        }
        if (type == 25) {
            this.initSkill();
        }
    }

    /**
     * Generic form that stores a byte, a short and an int for any opcode and binds the unit.
     */
    public ScriptCommand(byte type, int unitId, byte attrIndex, short value, int param) {
        this.opcode = type;
        this.setUnitId(unitId);
        this.arg1 = attrIndex;
        this.value = value;
        this.intValue = param;
    }

    /**
     * Copies only this command's direction into a fresh 4-run move for another member; its counter
     * starts again at 0.
     */
    public final ScriptCommand withTarget(int targetId) {
        return new ScriptCommand((byte) 2, targetId, this.arg1);
    }

    /**
     * Reads one record that starts with the opcode byte, in the same field order that write uses.
     * A null or empty array leaves every field at its default, opcode 0 included.
     */
    public ScriptCommand(byte[] data) {
        if (data == null || data.length < 1) {
            return;
        }
        ByteArrayInputStream baos = new ByteArrayInputStream(data);
        DataInputStream dos = new DataInputStream(baos);
        // A short or truncated record throws partway through; the exception is swallowed, so the
        // fields read so far keep their values and the rest stay at defaults. Trailing padding,
        // such as serialize's zero fill, is ignored.
        try {
            this.opcode = dos.readByte();
            switch (this.opcode) {
                case 17:
                    this.setUnitId(dos.readInt());
                    this.arg1 = dos.readByte();
                    this.arg2 = dos.readByte();
                    this.repeat = dos.readByte();
                    this.initPath();
                    break;
                case 19:
                    this.setUnitId(dos.readInt());
                    this.arg1 = dos.readByte();
                    this.arg2 = dos.readByte();
                    break;
                case 2:
                case 3:
                    this.setUnitId(dos.readInt());
                    this.arg1 = dos.readByte();
                    this.counter = 0;
                    this.limit = (this.opcode == 2) ? 4 : 2;
                    break;
                case 5:
                case 6:
                    this.setUnitId(dos.readInt());
                    this.arg1 = dos.readByte();
                    break;
                case 4:
                case 8:
                    this.setUnitId(dos.readInt());
                    this.value = dos.readShort();
                    this.arg1 = dos.readByte();
                    this.arg2 = dos.readByte();
                    break;
                case 7:
                    this.setUnitId(dos.readInt());
                    this.intValue = dos.readInt();
                    break;
                case 11:
                    this.setUnitId(dos.readInt());
                    this.arg2 = dos.readByte();
                    this.intValue = dos.readInt();
                    this.arg1 = dos.readByte();
                    break;
                case 28:
                    this.setUnitId(dos.readInt());
                    this.arg1 = dos.readByte();
                    this.intValue = dos.readInt();
                    this.arg2 = dos.readByte();
                    break;
                case 12:
                    // Opcode 12 carries no unit id in its bytes and is always bound to the
                    // player's member.
                    this.setUnitId(PartyMember.player.memberId);
                    this.arg1 = dos.readByte();
                    this.value = dos.readShort();
                    this.param2 = dos.readShort();
                    this.screenX = dos.readShort();
                    this.screenY = dos.readShort();
                    break;
                case 13:
                    this.setUnitId(dos.readInt());
                    this.arg1 = dos.readByte();
                    this.value = dos.readShort();
                    this.param2 = dos.readShort();
                    // This byte is read and discarded so that arg2 comes from the following
                    // position.
                    dos.readByte();
                    this.arg2 = dos.readByte();
                    break;
                case 15:
                    this.setUnitId(dos.readInt());
                    this.arg1 = dos.readByte();
                    this.value = dos.readShort();
                    this.intValue = dos.readInt();
                    break;
                case 21:
                    this.arg1 = dos.readByte();
                    this.intValue = dos.readInt();
                    this.offset = dos.readInt();
                    break;
                case 22:
                    this.arg1 = dos.readByte();
                    this.value = dos.readShort();
                    this.arg2 = dos.readByte();
                    this.intValue = dos.readInt();
                    this.repeat = dos.readByte();
                    break;
                case 16:
                    this.arg1 = dos.readByte();
                    this.intValue = dos.readInt();
                    this.arg2 = dos.readByte();
                    this.offset = dos.readInt();
                    this.repeat = dos.readByte();
                    break;
                case 25:
                    this.arg1 = dos.readByte();
                    this.arg2 = dos.readByte();
                    this.setUnitId(dos.readInt());
                    this.value = dos.readShort();
                    this.initSkill();
                    break;
                case 26:
                    this.arg1 = dos.readByte();
                    this.setUnitId(dos.readInt());
                    this.value = dos.readShort();
                    this.param2 = dos.readShort();
                    this.intValue = dos.readInt();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        // Both streams are closed after parsing whatever the outcome; any failure on close is
        // ignored.
        try { dos.close(); baos.close(); } catch (Exception e) {}
    }

    /**
     * Every path that sets unitId through here also refreshes the cached unit, so the two stay in
     * step; executeCheckCondition is the only place that assigns them directly.
     */
    public final void setUnitId(int id) {
        this.unitId = id;
        this.unit = PartyMember.findById(this.unitId);
    }

    public final int getUnitId() { return this.unitId; }

    /**
     * Dispatches on opcode. Status codes seen here are 0, 2, 3, 6, 7, 8 and 9; an opcode with no
     * case, such as 0 or 30, returns 0 and changes nothing.
     */
    public final byte execute() {
        byte ret = 0;
        byte type = this.opcode;
        switch (type) {
            case 2: {
                ret = this.stepMove();
                break;
            }
            case 3: {
                ret = this.executeTurn();
                break;
            }
            case 4: {
                ret = this.executeCapture();
                break;
            }
            case 5: {
                ret = this.executeGroup();
                break;
            }
            case 6: {
                ret = this.executeDisband();
                break;
            }
            case 7: {
                ret = this.executeRelocate();
                break;
            }
            case 8: {
                ret = this.executeRecruit();
                break;
            }
            case 11: {
                ret = this.executeRest();
                break;
            }
            case 12: {
                ret = this.executeMessage();
                break;
            }
            case 13: {
                ret = this.executeDialog();
                break;
            }
            case 15: {
                // Opcode 15 moves itself from the unit's queue into doneCommands, adds one to
                // waitTicks and reports 9.
                ScriptCommand.doneCommands.addElement(this);
                unit.inventory.removeElement(this);
                ScriptCommand.waitTicks++;
                ret = 9;
                break;
            }
            case 16: {
                ret = this.executeCheckCondition();
                break;
            }
            case 17: {
                ret = this.executeStep();
                break;
            }
            case 19: {
                ret = this.executeSetTarget();
                break;
            }
            case 21: {
                ret = this.executeSetRegister();
                break;
            }
            case 22: {
                ret = this.executeCompare();
                break;
            }
            case 25: {
                ret = this.executeSkill();
                break;
            }
            case 26: {
                ret = this.executeShowDamage();
                break;
            }
            case 28: {
                // Unlike 15, opcode 28 stays on whatever queue holds it and only records itself
                // and advances waitTicks.
                ScriptCommand.doneCommands.addElement(this);
                ScriptCommand.waitTicks++;
                ret = 9;
                break;
            }
        }
        return ret;
    }

    /**
     * Advances a member 4 pixels per run in direction arg1. After limit runs, the command commits
     * the tile change and leaves the queue, and for the player outside another group it looks for
     * a tile event.
     */
    private final byte stepMove() {
        if (this.unit == null) {
            // With no bound member the command is dropped from the player's queue.
            PartyMember.player.inventory.removeElement(this);
            return 0;
        }
        // Direction 0 subtracts from pixelY, 1 adds to pixelX, 2 adds to pixelY and 3 subtracts
        // from pixelX; tier records the direction.
        this.unit.tier = this.arg1;
        switch (this.arg1) {
            case 0: {
                this.unit.pixelY -= 4;
                break;
            }
            case 1: {
                this.unit.pixelX += 4;
                break;
            }
            case 2: {
                this.unit.pixelY += 4;
                break;
            }
            case 3: {
                this.unit.pixelX -= 4;
            }
        }
        ++this.counter;
        // Toggles the frame: 1 & (1 - r) maps 0 to 1 and 1 to 0, and a 2 left by a skill animation
        // becomes 1 & -1 = 1.
        this.unit.reserved = (byte)(1 & 1 - this.unit.reserved);
        switch (this.arg1) {
            case 0:
            case 3: {
                // The member is reinserted at its own index, with the boolean true for directions
                // 0 and 3 and false for 1 and 2.
                PartyMember.insertIntoMembers(this.unit, PartyMember.allMembers.indexOf(this.unit), true);
                break;
            }
            case 1:
            case 2: {
                PartyMember.insertIntoMembers(this.unit, PartyMember.allMembers.indexOf(this.unit), false);
            }
        }
        if (this.unit.isPlayer()) {
            PartyMember temp;
            // When the player belongs to another group, the view follows that group's leader
            // instead.
            if (this.unit.isInOtherGroup()) {
                temp = PartyMember.findById(this.unit.groupId);
                MainCanvas.centerOn(temp.pixelX, temp.pixelY);
            } else {
                MainCanvas.centerOn(this.unit.pixelX, this.unit.pixelY);
            }
        }
        // With limit 4, runs 1 to 3 return here, and the fourth run falls through to commit the
        // tile.
        if (this.counter < this.limit) {
            return 0;
        }
        // The pixel offset has already been applied, so only the tile coordinates are replaced
        // here.
        byte[] pos = Common.neighborCell(this.unit.tileX, this.unit.tileY, this.arg1);
        this.unit.tileX = pos[0];
        this.unit.tileY = pos[1];
        this.unit.inventory.removeElement(this);
        if (this.unit.memberId == PartyMember.player.memberId && !this.unit.isInOtherGroup()) {
            ObjectDef entry = ObjectDef.findEntry(this.unit.tileX, this.unit.tileY);
            // While a member is selected, arriving on a tile triggers nothing.
            if (PartyMember.selected >= 0) {
                return 0;
            }
            if (entry == null) {
                // The grid byte is masked to its low 7 bits (0..127) and used as an index into the
                // pattern's data table.
                byte code = (byte)(Pattern.lastPattern.grid[this.unit.tileY][this.unit.tileX] & 127);
                // Fires only outside debug mode, and only when the table value is larger than the
                // number drawn from nextPositiveRandom(100). It then resets shared script state
                // and queues an opcode 11 command for the player.
                if (!MainCanvas.debugMode && Pattern.lastPattern.data[code] > Common.nextPositiveRandom(100)) {
                    ScriptCommand.reset();
                    ScriptCommand cmd = new ScriptCommand((byte) 11, this.unit.memberId, -1, code, (byte) -1);
                    ScriptCommand.queuedCommands.addElement(cmd);
                    return 8;
                }
                return 0;
            }
            // An entry exists, so shared script state is reset before the entry is handled,
            // whatever its type.
            ScriptCommand.reset();
            switch (entry.type) {
                case 2: {
                    ScriptCommand cmd = new ScriptCommand((byte) 4, this.unit.memberId, entry.defenseBonus, entry.minLevel, (short)entry.targetId);
                    // When the entry's target matches the current pattern code, the new command
                    // simply joins the member's queue. Otherwise it goes to queuedCommands, and 2
                    // is returned.
                    if (cmd.value == Pattern.lastPattern.code) {
                        ScriptCommand.enqueue(this.unit, cmd);
                        return 0;
                    }
                    if (PartyMember.selected < 0) {
                        ScriptCommand.queuedCommands.addElement(cmd);
                        return 2;
                    }
                    Effect.addText("\u7533\u8bf7\u7ec4\u961f\u4e2d", Common.screenWidth, Common.screenHeight - Common.smallFont.getHeight() - 4, 50);
                    return 0;
                }
                case 4: {
                    // A type 4 entry is cached for code that handles the status code 7.
                    ObjectDef.cachedEntry = entry;
                    return 7;
                }
                default: {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Faces the member toward arg1 and toggles its frame without moving it; after limit runs (2
     * for a turn) it leaves the queue.
     */
    private final byte executeTurn() {
        this.unit.tier = this.arg1;
        ++this.counter;
        this.unit.reserved = (byte)(1 & 1 - this.unit.reserved);
        if (this.counter >= this.limit) {
            this.unit.inventory.removeElement(this);
        }
        return 0;
    }

    private final byte executeCapture() {
        this.unit.inventory.removeElement(this);
        if (this.value == Pattern.lastPattern.code) {
            if (this.unit.memberId == PartyMember.player.memberId || this.unit.memberId == PartyMember.player.groupId) {
                // The player, or the leader of its group, also pans the view to the new tile
                // over 12 ticks. It goes in at the front so it runs before anything else queued.
                ScriptCommand esc = new ScriptCommand((byte) 17, this.unit.memberId, this.arg1, this.arg2, (byte) 12);
                // The pan is created before setTile runs, so initPath measures from the old tile:
                // moving from column 2 to column 8 gives (6 << 4) / 12 = 8 pixels per run.
                this.unit.inventory.insertElementAt(esc, 0);
            }
            // A leader (memberId equal to groupId) moves every group member to the tile and clears
            // the group history so no stale steps are replayed later.
            if (this.unit.memberId == this.unit.groupId) {
                Enumeration e = this.unit.group.members.elements();
                while (e.hasMoreElements()) {
                    PartyMember member = (PartyMember)e.nextElement();
                    member.setTile(this.arg1, this.arg2);
                }
                this.unit.group.history.removeAllElements();
            } else {
                this.unit.setTile(this.arg1, this.arg2);
            }
        } else {
            // When the pattern code differs, the player stays and its leader returns 2. Any
            // other member is dropped from allMembers, along with its whole group and party if it
            // has one.
            if (PartyMember.player.memberId == this.unitId) {
                return 0;
            }
            if (this.unitId == PartyMember.player.groupId) {
                return 2;
            }
            if (this.unit.groupId != -1) {
                Enumeration e = this.unit.group.members.elements();
                while (e.hasMoreElements()) {
                    PartyMember.allMembers.removeElement(e.nextElement());
                }
                Party.allParties.removeElement(this.unit.group);
            } else {
                PartyMember.allMembers.removeElement(this.unit);
            }
        }
        return 0;
    }

    /**
     * Moves the running camera position by one precomputed step per run and calls setCamera with
     * it; repeat counts down the remaining runs.
     */
    private final byte executeStep() {
        this.posX += this.stepX;
        this.posY += this.stepY;
        --this.repeat;
        if (this.repeat <= 0) {
            // At zero, a command listed in waitingCommands advances waitTicks but stays listed, so
            // each further run keeps decrementing repeat and advancing waitTicks again.
            if (ScriptCommand.waitingCommands.contains(this)) {
                ++ScriptCommand.waitTicks;
            } else if (this.unit.inventory.contains(this)) {
                this.unit.inventory.removeElement(this);
            }
        }
        MainCanvas.setCamera(this.posX, this.posY);
        return 0;
    }

    private final byte executeGroup() {
        // arg1 0 creates a Party for the unit and registers it in allParties; arg1 1 sets flag bit
        // 64 and tier 2. The command removes itself in either case.
        switch (this.arg1) {
            case 0: {
                this.unit.group = new Party(this.unit);
                Party.allParties.addElement(this.unit.group);
                break;
            }
            case 1: {
                this.unit.flags |= 64;
                this.unit.tier = 2;
            }
        }
        this.unit.inventory.removeElement(this);
        return 0;
    }

    /**
     * arg1 1 undoes executeGroup's flag-64 change and blanks the description. Any other value
     * dissolves the unit's party, and arg1 2 also drops the unit from allMembers.
     */
    public final byte executeDisband() {
        if (this.unit == null) {
            return 0;
        }
        if (this.arg1 == 1) {
            // -65 is ~64, so only bit 64 is cleared.
            this.unit.flags &= -65;
            this.unit.description = "";
            this.unit.inventory.removeElement(this);
            return 0;
        }
        if (this.unit.group != null) {
            Party.allParties.removeElement(this.unit.group);
            byte count = (byte)this.unit.group.members.size();
            byte histSize = (byte)this.unit.group.history.size();
            Vector members = this.unit.group.members;
            PartyMember member = null;
            Object obj = null;
            ScriptCommand cmd = null;
            for (byte i = 0; i < count; ++i) {
                member = (PartyMember)members.elementAt(i);
                member.groupId = -1;
                // replay the pending moves this member still has to catch up with
                int j = i < histSize ? i - 1 : histSize - 1;
                while (j >= 0) {
                    obj = this.unit.group.history.elementAt(j);
                    if (obj instanceof ScriptCommand && ((ScriptCommand)obj).opcode == 2) {
                        cmd = (ScriptCommand)obj;
                        ScriptCommand step = new ScriptCommand((byte) 2, member.memberId, cmd.arg1);
                        member.inventory.addElement(step);
                    }
                    --j;
                }
            }
            this.unit.group = null;
        }
        this.unit.inventory.removeElement(this);
        if (this.arg1 == 2) {
            PartyMember.allMembers.removeElement(this.unit);
        }
        return 0;
    }

    /**
     * intValue names the member to join. unit2 is dereferenced unconditionally, so that id must
     * resolve and its group must exist.
     */
    public final byte executeRelocate() {
        PartyMember unit2 = PartyMember.findById(this.intValue);
        if (this.unit.groupId == -1) {
            // Built before the join, so the 4-run pan measures from unit2's tile against the view
            // position at this moment.
            ScriptCommand pathCmd = new ScriptCommand((byte) 17, this.unitId, unit2.tileX, unit2.tileY, (byte) 4);
            unit2.group.addMember(this.unit);
            PartyMember.selected = -1;
            // Joining clears the unit's queue; only the player gets the pan.
            this.unit.inventory.removeAllElements();
            if (this.unit.memberId == PartyMember.player.memberId) {
                this.unit.inventory.addElement(pathCmd);
            }
        }
        // The command is taken off unit2's queue; this unit's own queue was already cleared when
        // it joined.
        unit2.inventory.removeElement(this);
        return 0;
    }

    /**
     * Takes the unit out of its group. Members behind it receive a copy of the step they still
     * owe, and the unit gets an opcode 4 command that carries this command's tile and code.
     */
    public final byte executeRecruit() {
        PartyMember leader = PartyMember.findById(this.unit.groupId);
        if (this.unit.groupId == -1) {
            this.unit.inventory.removeElement(this);
            return 0;
        }
        Object obj = null;
        ScriptCommand cmd = null;
        int idx = leader.group.members.indexOf(this.unit);
        int histSize = leader.group.history.size();
        int memberCount = leader.group.members.size();
        // Each member at index i after the leaver gets history entry i - 1 if it is a move. With
        // members [L, A, B, C], A leaving and 3 history entries, B gets entry 1 and C gets entry
        // 2. The loop stops when the history runs out.
        for (int i = idx + 1; i < memberCount && i - 1 <= histSize - 1; ++i) {
            PartyMember member = (PartyMember)leader.group.members.elementAt(i);
            obj = leader.group.history.elementAt(i - 1);
            if (obj instanceof ScriptCommand && ((ScriptCommand)obj).opcode == 2) {
                cmd = (ScriptCommand)obj;
                ScriptCommand step = new ScriptCommand((byte) 2, member.memberId, cmd.arg1);
                member.inventory.addElement(step);
            }
        }
        // The newest history entry is dropped once the history is as long as the group, because
        // one fewer member remains to follow it.
        if (histSize >= memberCount) {
            leader.group.history.removeElementAt(histSize - 1);
        }
        leader.group.removeMember(this.unit);
        // The replacement goes through the (byte, int, byte, byte, short) constructor, so for
        // opcode 4 it keeps arg1, arg2 and value exactly as they are here.
        ScriptCommand rest = new ScriptCommand((byte) 4, this.unitId, this.arg1, this.arg2, this.value);
        this.unit.inventory.addElement(rest);
        this.unit.inventory.removeElement(this);
        return 0;
    }

    /**
     * Copies arg1 and arg2 into the member's spare and extra fields, then finishes the same way as
     * opcode 17.
     */
    public final byte executeSetTarget() {
        this.unit.spare = this.arg1;
        this.unit.extra = this.arg2;
        if (ScriptCommand.waitingCommands.contains(this)) {
            ++ScriptCommand.waitTicks;
        } else if (this.unit.inventory.contains(this)) {
            this.unit.inventory.removeElement(this);
        }
        return 0;
    }

    /**
     * Sets flag bit 1. The player or its leader returns 3 and advances waitTicks, but the
     * player inside another group returns 0.
     */
    public final byte executeRest() {
        this.unit.flags |= 1;
        this.unit.inventory.removeElement(this);
        if (this.unit.isPlayer() || this.unitId == PartyMember.player.groupId) {
            if (this.unit.isPlayer() && PartyMember.player.isInOtherGroup()) {
                return 0;
            }
            ++ScriptCommand.waitTicks;
            return 3;
        }
        return 0;
    }

    /**
     * Runs one frame of a skill animation chosen by arg1, and by value when arg1 is 2. The command
     * finishes when counter reaches limit, which initSkill sets to 16 and animateWave raises to
     * 20.
     */
    public final byte executeSkill() {
        switch (this.arg1) {
            case 3: {
                this.unit.flags |= 16;
                break;
            }
            case 1: {
                this.animateWalk();
                break;
            }
            case 2: {
                switch (this.value) {
                    case 201: {
                        this.animateDash();
                        break;
                    }
                    case 202: {
                        this.animateWave();
                    }
                }
                break;
            }
            case 5: {
                // animateFlip forces counter up to limit, so this skill ends after a single run.
                this.animateFlip();
                break;
            }
            case 6: {
                this.animateMessage();
                break;
            }
            case 7: {
                this.animateBuffTick();
            }
        }
        ++this.counter;
        // Flag 16 is set only by arg1 3 and is cleared at the end of any run with a different
        // arg1, so it lasts until the next non-3 skill frame.
        if ((this.unit.flags & 16) != 0 && this.arg1 != 3) {
            this.unit.flags &= -17;
        }
        if (this.counter < this.limit) {
            return 0;
        }
        // Skill commands are removed from the player's queue whichever member they animate.
        PartyMember.player.inventory.removeElement(this);
        return 0;
    }

    /**
     * Overwrites the unit's whole flags word with intValue, then for arg1 8 applies value and
     * param2 as changes and shows them as floating text. Hp text appears one line above mp text.
     */
    public final byte executeShowDamage() {
        Object dmgEff = null;
        PartyMember.player.inventory.removeElement(this);
        this.unit.flags = this.intValue;
        int effX = this.unit.pixelX + 8;
        String labels0 = null;
        String labels1 = null;
        String sign1 = this.value >= 0 ? "+" : "-";
        String sign2 = this.param2 >= 0 ? "+" : "-";
        String[] labels = new String[2];
        // For arg1 8, value and param2 are deltas to hp and mp. Hp is clamped to 0..maxHp
        // and sets flag 4 at 0 or below; mp is clamped to 0..maxMp.
        if (this.arg1 == 8) {
            // Example: hp 5 with value -8 gives -3, which sets flag 4 and clamps hp to 0. Mp 90
            // with param2 +20 and maxMp 100 clamps to 100.
            this.unit.hp += this.value;
            this.unit.mp += this.param2;
            if (this.unit.hp <= 0) {
                this.unit.flags |= 4;
                this.unit.hp = 0;
            }
            if (this.unit.mp < 0) {
                this.unit.mp = 0;
            }
            if (this.unit.mp > this.unit.maxMp) {
                this.unit.mp = this.unit.maxMp;
            }
            if (this.unit.hp > this.unit.maxHp) {
                this.unit.hp = this.unit.maxHp;
            }
            labels[0] = "\u4f53\u529b:";
            labels[1] = "\u5185\u529b:";
        }
        // When both changes are zero, only the single text from loadText(19) is shown, and no
        // value text is added.
        if (this.value == 0 && this.param2 == 0) {
            dmgEff = Effect.createText(effX, this.unit.pixelY - Common.lineHeight, (byte) 0, (byte) -2, 10, 0xFF4444, Common.loadText((byte) 19));
            Effect.effects.addElement(dmgEff);
            return 0;
        }
        if (this.value != 0) {
            // Math.abs removes the minus sign from the number, since sign1 carries it: value -12
            // is shown as the label, "-" and then 12.
            dmgEff = Effect.createText(effX, this.unit.pixelY - Common.lineHeight, (byte) 0, (byte) -2, 10, 0xFF4444, labels[0] + sign1 + Math.abs(this.value));
            Effect.effects.addElement(dmgEff);
        }
        if (this.param2 != 0) {
            dmgEff = Effect.createText(effX, this.unit.pixelY, (byte) 0, (byte) -2, 10, 0x4444FF, labels[1] + sign2 + Math.abs(this.param2));
            Effect.effects.addElement(dmgEff);
        }
        return 0;
    }

    /**
     * Writes intValue into register arg1, with an optional random raise drawn from
     * nextPositiveRandom(|offset| + 1). The sign of offset is ignored, so -3 and 3 both use a
     * bound of 4. Every outcome advances waitTicks by one and returns 9.
     */
    public final byte executeSetRegister() {
        if (this.arg1 < 0 || this.arg1 >= ScriptCommand.registers.length) {
            ++ScriptCommand.waitTicks;
            return 9;
        }
        if (this.offset != 0) {
            // The raise is added to intValue itself, so a second run of the same command starts
            // from the raised value.
            this.intValue += Common.nextPositiveRandom(Math.abs(this.offset) + 1);
        }
        ScriptCommand.registers[this.arg1] = this.intValue;
        ++ScriptCommand.waitTicks;
        return 9;
    }

    /**
     * Looks up string param2 and shows it as a choice at (screenX, screenY) with arg1 and value,
     * passing -1 as the last argument. A missing or empty string returns 6 instead, and waitTicks
     * still advances.
     */
    public final byte executeMessage() {
        byte ret = 0;
        String msg = null;
        if ((msg = (String)ObjectDef.stringTable.get(new Integer(this.param2))) == null || msg.length() < 1) {
            ret = 6;
        } else {
            ChoiceMenu.showChoice(msg, this.screenX, this.screenY, this.arg1, this.value, (byte) -1);
        }
        ++ScriptCommand.waitTicks;
        return ret;
    }

    /**
     * arg1 picks the left operand: 0 register, 1 player stat, 2 item quantity, 3 version
     * bits; 4 jumps without comparing. arg2 selects the comparison against intValue.
     */
    public final byte executeCompare() {
        int actual = 0;
        switch (this.arg1) {
            case 2: {
                actual = 0;
                Item2 tmp = Item2.findItem(this.value);
                if (tmp != null) {
                    actual = tmp.quantity;
                    break;
                }
                break;
            }
            case 0: {
                // An index outside 0..15 reads as 0 and does not throw.
                actual = this.value < 0 || this.value >= ScriptCommand.registers.length ? 0 : ScriptCommand.registers[this.value];
                break;
            }
            case 1: {
                actual = PartyMember.player.getStat(this.value);
                // Only stat 15 is masked with intValue before the compare, so intValue serves as
                // both mask and operand. Stat 15 at 6 with intValue 4 gives 4, which is then
                // compared with 4.
                if (this.value != 15) break;
                actual &= this.intValue;
                break;
            }
            case 3: {
                actual = PartyMember.version & this.intValue;
                break;
            }
            case 4: {
                // repeat -1 empties doneCommands and sets waitTicks to 9999; any other repeat
                // becomes waitTicks directly. Either way nothing is compared.
                if (this.repeat == -1) {
                    ScriptCommand.doneCommands.removeAllElements();
                    ScriptCommand.waitTicks = 9999;
                } else {
                    ScriptCommand.waitTicks = this.repeat;
                }
                return 9;
            }
        }
        // A failed comparison advances waitTicks by one; a passing one sets it to repeat.
        boolean ok = Common.evaluateCondition(actual, this.arg2, this.intValue);
        if (!ok) {
            ++ScriptCommand.waitTicks;
        } else {
            ScriptCommand.waitTicks = this.repeat;
        }
        return 9;
    }

    /**
     * Rebinds to the player on every run without setUnitId. Both (intValue, arg1) and
     * (offset, arg2) must pass before waitTicks jumps and the command goes into doneCommands.
     */
    public final byte executeCheckCondition() {
        this.unit = PartyMember.player;
        this.unitId = PartyMember.player.memberId;
        boolean ok = this.canPerform(this.intValue, this.arg1);
        if (ok && this.canPerform(this.offset, this.arg2)) {
            ScriptCommand.waitTicks = this.repeat;
            ScriptCommand.doneCommands.addElement(this);
        } else {
            ++ScriptCommand.waitTicks;
        }
        return 9;
    }

    /**
     * Same lookup and waitTicks handling as executeMessage, but the choice is shown at (0, 0), and
     * arg2 is passed as the last argument instead of -1.
     */
    public final byte executeDialog() {
        byte ret = 0;
        String msg = null;
        if ((msg = (String)ObjectDef.stringTable.get(new Integer(this.param2))) == null || msg.length() < 1) {
            ret = 6;
        } else {
            ChoiceMenu.showChoice(msg, (short) 0, (short) 0, this.arg1, this.value, this.arg2);
        }
        ++ScriptCommand.waitTicks;
        return ret;
    }

    /**
     * Type 0 requires money plus amount to stay non-negative. For amount 101 to 200, type is
     * added to the held count, which must stay within 0..99, so holding 95 and adding 5 fails.
     * Otherwise removing needs the item to exist, and adding needs fewer than 20 used slots.
     */
    private final boolean canPerform(int amount, int type) {
        boolean ok = true;
        if (type == 0) {
            if (PartyMember.money + amount < 0) {
                ok = false;
            }
        } else if (amount >= 101 && amount < 201) {
            int total = Item2.countItems(amount) + type;
            if (total < 0 || total > 99) {
                ok = false;
            }
        } else {
            if (type < 0 && Item2.findItem(amount) == null) {
                ok = false;
            }
            if (type > 0 && Item2.itemsBySlot.size() >= 20) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Every command goes on the member's own queue; only the player's are also put in
     * queuedCommands.
     */
    public static final void enqueue(PartyMember unit, ScriptCommand command) {
        unit.inventory.addElement(command);
        if (unit.memberId != PartyMember.player.memberId) {
            return;
        }
        ScriptCommand.queuedCommands.addElement(command);
    }

    /**
     * Only the queued and completed vectors are emptied; waitingCommands, doneCommands and
     * waitTicks are left for reset().
     */
    public static final void clearQueues() {
        ScriptCommand.queuedCommands.removeAllElements();
        ScriptCommand.completedCommands.removeAllElements();
    }

    /**
     * Writes the opcode, then that opcode's fields in the order the byte[] constructor reads them.
     * Opcodes without a case, such as 12, 13, 17, 21, 22 and 26, write only the opcode byte.
     */
    public final void write(DataOutputStream dos) throws Exception {
        dos.writeByte(this.opcode);
        switch (this.opcode) {
            case 11: {
                dos.writeInt(this.unitId);
                dos.writeByte(this.arg2);
                dos.writeInt(this.intValue);
                dos.writeByte(this.arg1);
                return;
            }
            case 3: {
                // This case reads unit.memberId rather than unitId, so a turn can only be written
                // while its unit is bound.
                dos.writeInt(this.unit.memberId);
                dos.writeByte(this.arg1);
                return;
            }
            case 5: {
                dos.writeInt(this.unitId);
                dos.writeByte(this.arg1);
                return;
            }
            case 6: {
                dos.writeInt(this.unitId);
                dos.writeByte(this.arg1);
                return;
            }
            case 7: {
                dos.writeInt(this.unitId);
                dos.writeInt(this.intValue);
                return;
            }
            case 2: {
                dos.writeInt(this.unitId);
                dos.writeByte(this.arg1);
                return;
            }
            case 30: {
                dos.writeInt(this.unitId);
                dos.writeShort(this.value);
                dos.writeShort(this.param2);
                dos.writeShort(this.screenX);
                return;
            }
            case 8:
            case 4: {
                dos.writeInt(this.unitId);
                dos.writeShort(this.value);
                dos.writeByte(this.arg1);
                dos.writeByte(this.arg2);
                return;
            }
            case 15: {
                dos.writeInt(this.unitId);
                dos.writeByte(this.arg1);
                dos.writeShort(this.value);
                dos.writeInt(this.intValue);
                return;
            }
            case 19: {
                dos.writeInt(this.unitId);
                dos.writeByte(this.arg1);
                dos.writeByte(this.arg2);
                return;
            }
            case 16: {
                dos.writeByte(this.arg1);
                dos.writeInt(this.intValue);
                dos.writeByte(this.arg2);
                dos.writeInt(this.offset);
                dos.writeByte(this.repeat);
                return;
            }
            case 25: {
                dos.writeByte(this.arg1);
                dos.writeByte(this.arg2);
                dos.writeInt(this.unitId);
                dos.writeShort(this.value);
                return;
            }
            case 28: {
                dos.writeInt(this.unitId);
                dos.writeByte(this.arg1);
                dos.writeInt(this.intValue);
                dos.writeByte(this.arg2);
            }
        }
    }

    // Serializes one command into a fixed 12-byte record.
    public static final byte[] serialize(ScriptCommand cmd) {
        byte[] data = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            cmd.write(dos);
            data = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try { dos.close(); baos.close(); } catch (Exception ex) {}
        // The longest layouts, opcodes 15 and 16, take exactly 1 + 4 + 1 + 2 + 4 and 1 + 1 + 4 + 1
        // + 4 + 1 = 12 bytes; shorter ones keep zero padding at the end.
        byte[] result = new byte[12];
        System.arraycopy(data, 0, result, 0, data.length);
        return result;
    }

    /**
     * Concatenates one 12-byte record per command in enumeration order, so n commands give 12n
     * bytes. With compact set, the result is shrunk by compactBytes; an empty enumeration gives an
     * empty array either way.
     */
    public static final byte[] serializeAll(Enumeration commands, boolean compact) {
        byte[] data = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ByteArrayOutputStream bbaos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bbaos);
        byte[] entry = null;
        try {
            while (commands.hasMoreElements()) {
                entry = serialize((ScriptCommand) commands.nextElement());
                baos.write(entry);
            }
            data = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try { baos.close(); } catch (Exception ex) {}
        if (compact) {
            return compactBytes(data, (byte) 12);
        }
        return data;
    }

    // Keeps the first record's unit id, then shrinks move/turn/group records to a single byte.
    public static final byte[] compactBytes(byte[] raw, byte entrySize) {
        byte[] compact = null;
        int len = raw.length;
        if (len == 0) {
            return new byte[0];
        }
        compact = new byte[raw.length];
        // Bytes 1 to 4 of the first record, the unit id position in most layouts, become a 4-byte
        // header.
        System.arraycopy(raw, 1, compact, 0, 4);
        int dst = 4;
        // Opcode 2 becomes 224 | arg1 and opcode 3 becomes 240 | arg1, where arg1 is byte 5 of the
        // record. A move with direction 1 therefore becomes the single byte 225. Opcodes 5 and 6
        // become one fixed byte each.
        for (int i = 0; i < len; i += entrySize) {
            if (raw[i] == 2) {
                compact[dst] = (byte)(224 | raw[i + 5]);
                ++dst;
            } else if (raw[i] == 3) {
                compact[dst] = (byte)(240 | raw[i + 5]);
                ++dst;
            } else if (raw[i] == 5) {
                compact[dst] = -48;
                ++dst;
            } else if (raw[i] == 6) {
                compact[dst] = -47;
                ++dst;
            } else {
                // Any other record keeps its opcode byte and the 7 bytes after offset 4, so 8
                // bytes remain. Bytes 1 to 4 are dropped whatever the opcode's layout.
                compact[dst] = raw[i];
                ++dst;
                System.arraycopy(raw, i + 5, compact, dst, 7);
                dst += 7;
            }
        }
        // The working buffer was sized to the input; only the dst bytes actually filled are
        // returned.
        byte[] tmp = new byte[dst];
        System.arraycopy(compact, 0, tmp, 0, dst);
        return tmp;
    }

    public static final void flushQueue(int p1, int p2) {
        Enumeration enumeration = ScriptCommand.queuedCommands.elements();
        while (enumeration.hasMoreElements()) {
            ScriptCommand.completedCommands.addElement(enumeration.nextElement());
        }
        ScriptCommand.queuedCommands.removeAllElements();
    }

    /**
     * Clears the string table, the waiting vector and waitTicks. stepMove calls it before queuing
     * any tile-triggered command.
     */
    public static final void reset() {
        ObjectDef.stringTable.clear();
        ScriptCommand.waitingCommands.removeAllElements();
        ScriptCommand.waitTicks = 0;
    }

    private void initPath() {
        // The shift binds looser than the subtraction, so the tile distance is scaled by 16 before
        // the division: 6 tiles over 12 runs gives 96 / 12 = 8 per run. The start is the view
        // position, not the unit's pixels.
        this.stepX = (this.arg1 - this.unit.tileX << 4) / this.repeat;
        this.stepY = (this.arg2 - this.unit.tileY << 4) / this.repeat;
        this.posX = MainCanvas.cameraX + Common.centerX;
        this.posY = MainCanvas.cameraY + Common.centerY;
    }

    /**
     * Prepares a 16-run skill aimed at pattern slot arg2. findCode packs the slot's tile x in the
     * low byte and tile y above it: 0x0305 gives tile (5, 3), pixel target (80, 48).
     */
    private void initSkill() {
        this.counter = 0;
        this.limit = 16;
        new Effect();
        short slotPack = Pattern.findCode(this.arg2);
        int slotX = slotPack & 0xFF;
        int slotY = slotPack >> 8;
        this.targetX = slotX << 4;
        this.targetY = slotY << 4;
        this.goalY = this.targetY;
        // A unit already in the target slot attacks in place. Otherwise it stops 16 pixels short
        // of the target, on the left when its slotIndex is below 8 and on the right otherwise;
        // with target x 80 that is 64 or 96.
        if (this.unit.slotIndex == this.arg2) {
            this.goalX = this.unit.pixelX;
        } else if (this.unit.slotIndex < 8) {
            this.goalX = this.targetX - 16;
        } else {
            this.goalX = this.targetX + 16;
        }
    }

    /**
     * Walk timeline over 16 runs: 0 saves the origin and a quarter of the distance, 1 to 2 toggle
     * the frame, 3 to 6 advance four quarters, 7 to 10 hold frame 2 with type 1 bursts, 11 to 14
     * step back, and 15 snaps home.
     */
    private void animateWalk() {
        if (this.counter == 0) {
            this.posX = this.unit.pixelX;
            this.posY = this.unit.pixelY;
            // The arithmetic shift floors: from x 100 to goal 64 gives -36 >> 2 = -9, and four
            // steps reach exactly 64.
            this.stepX = this.goalX - this.unit.pixelX >> 2;
            this.stepY = this.goalY - this.unit.pixelY >> 2;
        } else if (this.counter <= 2) {
            this.unit.reserved = (byte)(1 & 1 - this.unit.reserved);
        } else if (this.counter <= 6) {
            this.unit.pixelX += this.stepX;
            this.unit.pixelY += this.stepY;
            this.unit.reserved = (byte)(1 & 1 - this.unit.reserved);
        } else if (this.counter <= 10) {
            this.unit.reserved = 2;
            Effect.spawnBurst(this.targetX, this.targetY, 1);
        } else {
            if (this.counter <= 14) {
                this.unit.pixelX -= this.stepX;
                this.unit.pixelY -= this.stepY;
            } else {
                this.unit.pixelX = this.posX;
                this.unit.pixelY = this.posY;
            }
            // Math.abs(1 - r) turns the held frame 2 into 1, then alternates 0 and 1 on the
            // following runs.
            this.unit.reserved = (byte)Math.abs(1 - this.unit.reserved);
            Effect.spawnBurst(this.targetX, this.targetY, 2);
        }
    }

    /**
     * Like the walk, but limit is raised to 20 on the first run. Runs 1 to 4 advance, 5 to 14
     * alternate frame 2 with type 1 bursts on even runs and frame 1 with type 2 bursts on odd
     * runs, 15 to 18 return, and 19 snaps home.
     */
    private void animateWave() {
        if (this.counter == 0) {
            this.posX = this.unit.pixelX;
            this.posY = this.unit.pixelY;
            this.stepX = this.goalX - this.unit.pixelX >> 2;
            this.stepY = this.goalY - this.unit.pixelY >> 2;
            this.limit = 20;
        } else if (this.counter <= 4) {
            this.unit.pixelX += this.stepX;
            this.unit.pixelY += this.stepY;
            this.unit.reserved = (byte)(1 & 1 - this.unit.reserved);
        } else if (this.counter <= 14) {
            if ((this.counter & 1) == 0) {
                this.unit.reserved = 2;
                Effect.spawnBurst(this.targetX, this.targetY, 1);
            } else {
                this.unit.reserved = 1;
                Effect.spawnBurst(this.targetX, this.targetY, 2);
            }
        } else {
            if (this.counter <= 18) {
                this.unit.pixelX -= this.stepX;
                this.unit.pixelY -= this.stepY;
            } else {
                this.unit.pixelX = this.posX;
                this.unit.pixelY = this.posY;
            }
            this.unit.reserved = (byte)Math.abs(1 - this.unit.reserved);
            Effect.spawnBurst(this.targetX, this.targetY, 2);
        }
    }

    private void animateDash() {
        if (this.counter == 0) {
            this.posX = this.unit.pixelX;
            this.posY = this.unit.pixelY;
            this.stepX = this.goalX - this.unit.pixelX >> 2;
            this.stepY = this.goalY - this.unit.pixelY >> 2;
        } else if (this.counter <= 4) {
            this.unit.pixelX += this.stepX;
            this.unit.pixelY += this.stepY;
            this.unit.reserved = (byte)(1 & 1 - this.unit.reserved);
        } else if (this.counter <= 10) {
            // Bit 2 of the counter alternates in pairs: runs 5, 8 and 9 show frame 2 with type 1
            // bursts, and runs 6, 7 and 10 show frame 1 with type 2 bursts.
            if ((this.counter & 2) == 0) {
                this.unit.reserved = 2;
                Effect.spawnBurst(this.targetX, this.targetY, 1);
            } else {
                this.unit.reserved = 1;
                Effect.spawnBurst(this.targetX, this.targetY, 2);
            }
        } else {
            if (this.counter <= 14) {
                this.unit.pixelX -= this.stepX;
                this.unit.pixelY -= this.stepY;
            } else {
                this.unit.pixelX = this.posX;
                this.unit.pixelY = this.posY;
            }
            this.unit.reserved = (byte)Math.abs(1 - this.unit.reserved);
            Effect.spawnBurst(this.targetX, this.targetY, 2);
        }
    }

    private void animateFlip() {
        // Flipping the low bit swaps the unit between paired slots, such as 4 and 5, and moves it
        // to that slot's tile at once.
        this.unit.slotIndex ^= 1;
        short slotPack = Pattern.findCode(this.unit.slotIndex);
        int slotX = slotPack & 0xFF;
        int slotY = slotPack >> 8;
        this.unit.setTile((byte)slotX, (byte)slotY);
        this.counter = this.limit;
    }

    private void animateMessage() {
        Object textEff = null;
        if (this.value == 1) {
            if (this.counter == 0) {
                // The text is centred on the pattern grid: (columns >> 1) << 4, so a 20-column
                // grid gives x 160.
                textEff = Effect.createText(Pattern.lastPattern.grid[0].length >> 1 << 4, Pattern.lastPattern.grid.length >> 1 << 4, (byte) 0, (byte) -2, 15, 0xBBDDFF, this.unit.name + Common.loadText((byte) 33));
                Effect.effects.addElement(textEff);
                // The unit moves off toward the side matching its slot: 16 pixels left of the view
                // for slots below 8, otherwise 16 pixels past its right edge, over runs 0 to 3.
                int effLimit = this.unit.slotIndex < 8 ? MainCanvas.cameraX - 16 : MainCanvas.cameraX + Common.screenWidth + 16;
                this.posX = this.unit.pixelX;
                this.posY = this.unit.pixelY;
                this.stepX = effLimit - this.unit.pixelX >> 2;
                this.stepY = 0;
            }
            if (this.counter < 4) {
                this.unit.pixelX += this.stepX;
                this.unit.pixelY += this.stepY;
                this.unit.reserved = (byte)(1 & 1 - this.unit.reserved);
            } else if (this.counter == this.limit - 1) {
                PartyMember.allMembers.removeElement(this.unit);
            }
        } else if (this.counter == 0) {
            textEff = Effect.createText(Pattern.lastPattern.grid[0].length >> 1 << 4, Pattern.lastPattern.grid.length >> 1 << 4, (byte) 0, (byte) -2, 15, 0xBBDDFF, this.unit.name + Common.loadText((byte) 34));
            Effect.effects.addElement(textEff);
        }
    }

    private void animateBuffTick() {
        Item2 item = Item2.findItem(this.value);
        // One unit of item value is used up only on run 1, so the count falls exactly once per
        // command. An item that reaches zero or less leaves itemsBySlot. The walk animation then
        // plays as usual.
        if (!(item == null || this.counter != 1)) {
            --item.quantity;
            if (item.quantity <= 0) {
                Item2.itemsBySlot.remove(new Integer(item.slotId));
            }
        }
        this.animateWalk();
    }
}

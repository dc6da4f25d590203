/*
 * Members are read from a stream and kept in allMembers in ascending pixelY, then pixelX order,
 * which insertSorted keeps using isBehind. Lookups walk that list by id, tile or slot, and
 * layoutMembers places members on tiles from Pattern's code table. The static fields hold values
 * shared by the player: stats, money, the five scroll slots and the charm slot, which
 * loadConstants reads together with the item table. isEquipped and swapEquip act only for the
 * player, comparing item slot ids with these slots and the member's accessorySlot.
 */
package renvabex.lib;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Party members and the equipment of the player's member. Pixel positions are always tile × 16.
 */
public final class PartyMember {
  public static PartyMember player = new PartyMember();
  public static Vector allMembers = new Vector();
  public static Hashtable membersByTile = new Hashtable();
  public static Vector displayOrder = new Vector();
  public static int selected = -1;
  public Vector inventory = new Vector();

  public int memberId;
  public byte portraitIndex;
  public int flags;
  public byte tileX;
  public byte tileY;
  public byte slotIndex;
  public byte tier;
  public static short statA;
  public static short statB;
  public static short statC;
  public static short freePoints;
  public short hp;
  public short maxHp;
  public short mp;
  public short maxMp;
  public int pixelX;
  public int pixelY;
  /**
   * A value of -1 means no group; a leader has groupId equal to its own memberId.
   */
  public int groupId = -1;
  public Party group;
  public byte accessorySlot;
  public static byte charmSlot;
  public byte level;
  public String name;
  public String description;
  public static short baseMaxHp;
  public static short baseMaxMp;
  public static int money;
  public static int version;
  public static short rangeLimit;
  public byte rank;
  public byte reserved;
  public byte spare = -1;
  public byte extra;
  /**
   * Item slot ids of the equipped scrolls; -1 marks a free entry.
   */
  public static byte[] scrollIds;
  public static boolean loaded = false;
  /**
   * Ids met in a sync reply but not known yet, as Integer.
   */
  public static Vector missingIds = new Vector();
  public static int notifyCount;

  public final void setTile(byte from, byte to) {
    this.tileX = from;
    this.tileY = to;
    this.pixelX = from * 16;
    this.pixelY = to * 16;
  }

  public final boolean isGroupLeader() {
    if (this.memberId == this.groupId) {
      return true;
    }
    return false;
  }

  public final boolean isInOtherGroup() {
    // True only for a member of a group led by someone else.
    if (this.memberId != this.groupId && this.groupId != -1) {
      return true;
    }
    return false;
  }

  public final boolean isPlayer() {
    // Compares ids, not references, so a copy with the player's id also matches.
    if (this.memberId == player.memberId) {
      return true;
    }
    return false;
  }

  public final void leaveGroup() {
    this.group = null;
    this.groupId = -1;
  }

  public static final void loadConstants(DataInputStream stream) throws Exception {
    baseMaxHp = stream.readShort();
    baseMaxMp = stream.readShort();
    version = stream.readInt();
    statA = stream.readShort();
    statB = stream.readShort();
    statC = stream.readShort();
    freePoints = stream.readShort();
    rangeLimit = stream.readShort();
    money = stream.readInt();
    charmSlot = stream.readByte();
    // scrollIds is created only here, so scroll checks in isEquipped and swapEquip need this
    // method to have run.
    scrollIds = new byte[5];

    for (byte i = 0; i < 5; ++i) {
      scrollIds[i] = stream.readByte();
    }

    byte count = stream.readByte();
    // The table is replaced, not merged; when items share a slot id, only the last one read is
    // kept.
    Item2.itemsBySlot = new Hashtable();

    for (int i = 0; i < count; ++i) {
      Item2 item = Item2.readItem(stream);
      Item2.itemsBySlot.put(new Integer(item.slotId), item);
    }

    loaded = true;
  }

  /**
   * Ids below 100 carry only portrait, an optional tile and name. Higher ids add stats, and with
   * full also level, tier, group, rank and description.
   */
  public static final PartyMember readMember(DataInputStream stream, boolean full) throws Exception {
    int id;
    PartyMember member;
    // The player object is reused rather than replaced, so references to it stay valid.
    if ((id = stream.readInt()) == player.memberId) {
      // Fields not read in this call keep their earlier values on the player, while a new member
      // keeps defaults such as groupId -1.
      member = player;
    } else {
      member = new PartyMember();
    }

    member.memberId = id;
    member.portraitIndex = stream.readByte();
    if (full) {
      member.tileX = stream.readByte();
      member.tileY = stream.readByte();
      // A shift by 4 equals multiplying by 16, the same scale setTile uses.
      member.pixelX = member.tileX << 4;
      member.pixelY = member.tileY << 4;
    }

    member.name = stream.readUTF().trim();
    if (member.memberId < 100) {
      return member;
    } else {
      member.slotIndex = stream.readByte();
      member.flags = stream.readInt();
      member.hp = stream.readShort();
      member.maxHp = stream.readShort();
      member.mp = stream.readShort();
      member.maxMp = stream.readShort();
      member.accessorySlot = stream.readByte();
      if (!full) {
        return member;
      } else {
        member.level = stream.readByte();
        member.tier = stream.readByte();
        member.groupId = stream.readInt();
        member.rank = stream.readByte();
        member.description = stream.readUTF().trim();
        return member;
      }
    }
  }

  public static final Vector readMembers(DataInputStream stream, boolean full) throws Exception {
    Vector list = new Vector();
    short count;
    if (full) {
      count = stream.readShort();
    } else {
      // Partial lists carry a one-byte count, full lists a two-byte count.
      count = stream.readByte();
    }

    for (short i = 0; i < count; ++i) {
      PartyMember member;
      if ((member = readMember(stream, full)).memberId < 100) {
        // The key is tileY << 8 | tileX: tile (3, 5) gives 0x0503, that is 1283.
        membersByTile.put(new Short((short)(member.tileY << 8 | member.tileX)), member);
      }

      // Each insertion runs forward from index 0, so the list ends up in the same order as
      // allMembers.
      insertSorted(member, 0, false, list);
    }

    return list;
  }

  public static final PartyMember findById(int id) {
    int size = allMembers.size();

    for(int i = 0; i < size; ++i) {
      PartyMember member;
      if ((member = (PartyMember)allMembers.elementAt(i)).memberId == id) {
        return member;
      }
    }

    return null;
  }

  public static final PartyMember findAtTile(byte x, byte y) {
    Enumeration e = allMembers.elements();

    while(e.hasMoreElements()) {
      PartyMember member;
      // Only members with flag bit 0x40 set are matched.
      if ((member = (PartyMember)e.nextElement()).tileX == x && member.tileY == y && (member.flags & 0x40) != 0) {
        return member;
      }
    }

    return null;
  }

  public static final PartyMember findBySlot(byte slot) {
    Enumeration e = allMembers.elements();

    while (e.hasMoreElements()) {
      PartyMember m = (PartyMember) e.nextElement();
      if (m.slotIndex == slot) {
        return m;
      }
    }
    return null;
  }

  /**
   * Flat stat accessor — switch on ordinal key.
   */
  public final int getStat(int key) {
    int v = 0;
    // Keys 9 and 11 both give tileX, and 10 and 12 both give tileY; keys 4, 5, 16, 17 and any
    // others give 0. The static stats are the same whichever member is asked.
    switch (key) {
      case 0: v = this.hp; break;
      case 1: v = this.mp; break;
      case 2: v = this.maxHp; break;
      case 3: v = this.maxMp; break;
      case 6: v = this.level; break;
      case 7: v = baseMaxHp; break;
      case 8: v = money; break;
      case 9: v = this.tileX; break;
      case 10: v = this.tileY; break;
      case 11: v = this.tileX; break;
      case 12: v = this.tileY; break;
      case 13: v = this.rank; break;
      case 14: v = rangeLimit; break;
      case 15: v = this.flags; break;
      case 18: v = statA; break;
      case 19: v = statB; break;
      case 20: v = statC; break;
      case 21: v = freePoints; break;
    }
    return v;
  }

  public static final void layoutMembers() {
    if (allMembers.isEmpty()) {
      return;
    }
    // The center is half of the last pattern's width and height: a 10 by 8 grid gives center (5,
    // 4), and slot 0 then maps to tile (2, 3). Pattern.lastPattern must be set whenever members
    // exist.
    Pattern.buildCodeTable((byte)(Pattern.lastPattern.grid[0].length >> 1), (byte)(Pattern.lastPattern.grid.length >> 1));

    Enumeration e = allMembers.elements();
    while (e.hasMoreElements()) {
      PartyMember member;
      short code = Pattern.findCode((member = (PartyMember)e.nextElement()).slotIndex);
      // A slot missing from the table gives code -1, so both bytes become -1 and the member lands
      // on tile (-1, -1), pixel (-16, -16).
      member.setTile((byte)(code & 255), (byte)(code >> 8));
      // Tier is 1 for slots 0 to 7 and 3 for the rest; allMembers is not re-sorted after these
      // moves.
      member.tier = (byte)(member.slotIndex < 8 ? 1 : 3);
    }

  }

  public static final void remapPortraits(byte[] map) {
    if (map == null) {
      return;
    } else {
      Enumeration e = allMembers.elements();

      while (e.hasMoreElements()) {
        PartyMember m;
        // Only ids from 100 to 999 are remapped, and the new portrait is the position of the old
        // value in map. With map {7, 3, 9}, portrait 3 becomes 1; a value not in map stays
        // unchanged.
        if ((m = (PartyMember) e.nextElement()).memberId < 1000 && m.memberId >= 100) {
          byte i = 0;

          while (true) {
            if (i >= map.length) {
              break;
            }

            if (map[i] == m.portraitIndex) {
              m.portraitIndex = i;
              break;
            }

            ++i;
          }
        }
      }

    }
  }

  /**
   * Whether the given item is currently equipped by this member
   * (a scroll, the accessory or the charm).
   */
  public final boolean isEquipped(Item2 item) {
    // Any member other than the player always gets false.
    if (!this.isPlayer()) return false;
    int id = item.itemId;
    byte i;
    if (id >= 201 && id < 301) {
      for (i = 0; i < 5; ++i) {
        if (scrollIds[i] == item.slotId) return true;
      }
    }
    // The accessory is stored per member and the charm slot is shared, but only the player reaches
    // these checks.
    if (id >= 301 && id < 401 && item.slotId == this.accessorySlot) {
      return true;
    }
    if (id >= 401 && id < 501 && item.slotId == charmSlot) {
      return true;
    }
    return false;
  }

  /**
   * Toggles or swaps equipment on the player. Returns the item that left a slot, or the given
   * item when nothing was displaced. Returns null when rejected, when no scroll slot is free, or
   * for other id ranges.
   */
  public final Item2 swapEquip(Item2 item) {
    if (!this.isPlayer() || item == null) return null;
    int id = item.itemId;
    short freeIndex;
    byte i;
    Item2 previous;
    if (id >= 201 && id < 301) {
      freeIndex = -1;
      // Slots are checked in order from 0 to 4, and the first one that holds this item, or another
      // item with the same id, decides the result; otherwise the first free slot is used.
      for (i = 0; i < 5; ++i) {
	if (item.slotId == scrollIds[i]) {
	  scrollIds[i] = -1;
	  return item;
	}
	if ((previous = (Item2)Item2.itemsBySlot.get(new Integer(scrollIds[i]))) != null && previous.itemId == id) {
	  scrollIds[i] = item.slotId;
	  System.out.println("[equip] found a similar scroll");
	  return previous;
	}
	if (freeIndex == -1 && scrollIds[i] == -1) freeIndex = i;
      }
      // For example, with scrollIds {-1, 12, -1, -1, -1} where slot 12 holds a different id, a new
      // scroll fills entry 0 and the item itself is returned.
      if (freeIndex != -1) {
	scrollIds[(int)freeIndex] = item.slotId;
	return item;
      }
    } else if (id >= 301 && id < 401) {
      if (item.slotId == this.accessorySlot) {
	this.accessorySlot = -1;
	return item;
      }
      // The previous accessory is looked up before the slot is overwritten; when no item sits at
      // the old slot, the new item is returned.
      previous = (Item2)Item2.itemsBySlot.get(new Integer(this.accessorySlot));
      this.accessorySlot = item.slotId;
      if (previous != null) return previous;
      return item;
    } else if (id >= 401 && id < 501) {
      if (item.slotId == charmSlot) {
	charmSlot = -1;
	return item;
      }
      previous = (Item2)Item2.itemsBySlot.get(new Integer(charmSlot));
      charmSlot = item.slotId;
      if (previous != null) return previous;
      return item;
    }
    return null;
  }

  public static final boolean isBehind(PartyMember first, PartyMember second) {
    // First is behind second when its pixelY is larger, or its pixelY is equal and its pixelX
    // larger: (32, 48) is behind (64, 32).
    return first.pixelY > second.pixelY ? true : (first.pixelY == second.pixelY && first.pixelX > second.pixelX ? true : false);
  }

  public static final void insertSorted(PartyMember member, int start, boolean backward, Vector list) {
    // Removing the member first lets this call also move a member already in the list; size is
    // taken after the removal.
    list.removeElement(member);
    int size = list.size();
    if (list.isEmpty()) {
      list.addElement(member);
    } else {
      int index;
      if (backward) {
        // Going backward, the search steps left from start - 1 while the member is not behind the
        // element, then inserts just after the first element it is behind, or at 0.
        index = start - 1;

        while(index >= 0 && index < size && !isBehind(member, (PartyMember)list.elementAt(index))) {
          --index;
        }

        if (index < 0) {
          list.insertElementAt(member, 0);
        } else {
          list.insertElementAt(member, index + 1);
        }
      } else {
        // Going forward, the search skips every element the member is behind: with list y values
        // 16, 32, 48, a member at 40 and start 0, it stops at index 2 and inserts there.
        for(index = start; index >= 0 && index < size && isBehind(member, (PartyMember)list.elementAt(index)); ++index) {
        }

        if (index >= 0 && index <= size) {
          list.insertElementAt(member, index);
        } else {
          // A forward start below 0 or past the end appends the member.
          list.addElement(member);
        }
      }

    }
  }

  public static final void insertIntoMembers(PartyMember member, int start, boolean backward) {
    insertSorted(member, start, backward, allMembers);
  }
}

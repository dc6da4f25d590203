/*
 * Items are read from a binary stream and held in itemsBySlot, keyed by slot id;
 * PartyMember.loadConstants fills that table, and lookups by item id walk it. categoryOf sorts an
 * id into a range, and meetsRequirement checks an item against one stat of a member.
 */
package renvabex.lib;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class Item2 {
  public static Hashtable itemsBySlot = new Hashtable();
  public static Hashtable itemCache = new Hashtable();
  public int itemId;
  public byte quality;
  public byte slotId;
  public byte quantity;
  public short attackPower;
  public short defensePower;
  public short magicPower;
  public byte requiredLevel;
  public byte requiredRank;
  public int price;
  public byte tier;
  public byte usage;
  public short weight;
  public String title;
  public String itemDescription;
  public byte requiredStatId;
  public short requiredValue;

  public static final Item2 readItem(DataInputStream stream) throws Exception {
    Item2 item = new Item2();
    item.itemId = stream.readShort();
    item.slotId = stream.readByte();
    item.quality = stream.readByte();
    item.quantity = stream.readByte();
    item.attackPower = stream.readShort();
    item.defensePower = stream.readShort();
    item.magicPower = stream.readShort();
    item.requiredLevel = stream.readByte();
    item.requiredRank = stream.readByte();
    item.price = stream.readInt();
    item.tier = stream.readByte();
    item.usage = stream.readByte();
    // This short is read and discarded so that the fields after it stay aligned with the stream.
    stream.readShort();
    item.weight = stream.readShort();
    item.requiredStatId = stream.readByte();
    item.requiredValue = stream.readShort();
    item.title = stream.readUTF();
    item.itemDescription = stream.readUTF();
    return item;
  }

  public static final Item2 findItem(int id) {
    Enumeration e = itemsBySlot.elements();

    while (e.hasMoreElements()) {
	Item2 item;
	// Hashtable order is unspecified, so when several slots hold the same id, any one of them may
	// be returned.
	if ((item = (Item2)e.nextElement()).itemId == id) {
	    return item;
	}
    }

    return null;
  }

  public static final int countItems(int id) {
    Enumeration e = itemsBySlot.elements();
    Item2 item = null;
    int total = 0;

    while(e.hasMoreElements()) {
      if ((item = (Item2)e.nextElement()).itemId == id) {
	// For example, two slots holding the same id with quantities 3 and 5 give 8.
	total += item.quantity;
      }
    }

    return total;
  }

  public static final byte categoryOf(int id) {
    // For example, 250 gives 1, 400 gives 2, and 100 or 600 gives -1.
    return (byte)(id >= 101 && id < 201 ? 0 : (id >= 201 && id < 301 ? 1 : (id >= 301 && id < 501 ? 2 : (id >= 1000 && id < 2000 ? 3 : -1))));
  }

  public final boolean meetsRequirement(PartyMember member) {
    if (this.requiredStatId == -1) {
      return true;
    } else {
      // getStat returns 0 for keys it does not handle, so such a requirement holds only when
      // requiredValue is at most 0.
      return member.getStat(this.requiredStatId) >= this.requiredValue;
    }
  }
}

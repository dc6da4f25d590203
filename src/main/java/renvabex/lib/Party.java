/*
 * Groups of up to four members form around a leader whose memberId becomes the groupId;
 * assignGroups creates one group per leader on demand and registers it in allParties. A new member
 * is placed on the tile and tier of the current last member. history holds recent commands, newest
 * first, and is kept no longer than the member list.
 */
package renvabex.lib;

import java.util.Enumeration;
import java.util.Vector;

public final class Party {
  public static Vector allParties = new Vector();
  public Vector members;
  public Vector history;
  public Vector pending;
  public int groupId;
  public PartyMember leader;

  private Party() {
    this.members = new Vector();
    this.history = new Vector();
    this.pending = new Vector();
  }

  public Party(PartyMember leader) {
    this();
    this.leader = leader;
    this.groupId = leader.memberId;
    this.leader.group = this;
    this.addMember(leader);
  }

  public final boolean addMember(PartyMember member) {
    if (this.members.size() < 4 && member != null) {
      if (!this.members.isEmpty()) {
        PartyMember last = (PartyMember)this.members.elementAt(this.members.size() - 1);
        member.setTile(last.tileX, last.tileY);
        member.tier = last.tier;
      }

      // When history already has one entry per member, its oldest entry is overwritten with a
      // plain Object before the new member raises the limit.
      if (this.members.size() == this.history.size() && !this.history.isEmpty()) {
        this.history.setElementAt(new Object(), this.history.size() - 1);
      }

      this.members.addElement(member);
      member.groupId = this.groupId;
      return true;
    } else {
      return false;
    }
  }

  public final void recordHistory(ScriptCommand command) {
    this.history.insertElementAt(command, 0);
    // With three members, a fourth record drops the oldest entry, so the list stays at three.
    if (this.history.size() > this.members.size()) {
      this.history.removeElementAt(this.history.size() - 1);
    }

  }

  public final void removeMember(PartyMember member) {
    this.members.removeElement(member);
    member.groupId = -1;
  }

  public static final void assignGroups(Vector list) {
    Enumeration e = list.elements();

    while(e.hasMoreElements()) {
      PartyMember member;
      if ((member = (PartyMember)e.nextElement()).groupId != -1 && member.memberId >= 100) {
        PartyMember leader;
        if ((leader = PartyMember.findById(member.groupId)) != null) {
          if (leader.group == null) {
            leader.group = new Party(leader);
            allParties.addElement(leader.group);
          }

          // The leader is skipped here because the Party constructor already added it.
          if (member.groupId != member.memberId) {
            leader.group.addMember(member);
          }
        }
      }
    }

  }
}

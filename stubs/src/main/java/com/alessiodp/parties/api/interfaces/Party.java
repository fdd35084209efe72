// Stand-in for the Parties plug-in's API (not served here).
package com.alessiodp.parties.api.interfaces;

import java.util.Set;
import java.util.UUID;

public interface Party {

    UUID getLeader();

    Set<UUID> getMembers();

    Set<PartyPlayer> getOnlineMembers();
}

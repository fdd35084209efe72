// Stand-in for the Parties plug-in's API (not served here).
package com.alessiodp.parties.api.interfaces;

import java.util.UUID;

public interface PartyPlayer {

    UUID getPlayerUUID();

    String getName();

    UUID getPartyId();

    String getPartyName();
}

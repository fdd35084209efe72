// Stand-in for the Parties plug-in's API (not served here).
package com.alessiodp.parties.api.interfaces;

import java.util.UUID;

public interface PartiesAPI {

    PartyPlayer getPartyPlayer(UUID uuid);

    Party getParty(UUID id);

    Party getParty(String name);
}

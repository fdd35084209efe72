// Stand-in for the Party and Friends GUI plug-in's API (not served here).
package de.simonsator.partyandfriendsgui.api.datarequest.party;

import de.simonsator.partyandfriendsgui.api.datarequest.DataRequestPlayerInfo;

import java.util.List;

public class PartyData {

    public final boolean DOES_EXIST;
    private final DataRequestPlayerInfo partyLeader;
    private final List<DataRequestPlayerInfo> partyMembers;

    public PartyData(boolean doesExist, DataRequestPlayerInfo partyLeader, List<DataRequestPlayerInfo> partyMembers) {
        this.DOES_EXIST = doesExist;
        this.partyLeader = partyLeader;
        this.partyMembers = partyMembers;
    }

    public DataRequestPlayerInfo getPartyLeader() {
        return partyLeader;
    }

    public List<DataRequestPlayerInfo> getPartyMembers() {
        return partyMembers;
    }
}

// Stand-in for the NickAPI plug-in's API (not served here).
package cloud.evaped.nickapi.api;

import java.util.UUID;

public interface CoinsAPI {

    void addCoins(UUID uuid, int coins);
}

// Stand-in for the NickAPI plug-in's API (not served here).
package cloud.evaped.nickapi.api;

import org.bukkit.entity.Player;

public interface NickAPI {

    boolean isNicked(Player player);

    String getRealName(Player player);
}

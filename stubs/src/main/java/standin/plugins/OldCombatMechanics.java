// Stand-in for the OldCombatMechanics plug-in (not served here): the plug-in; its modules' settings are in its
// config.yml (the program reads "old-fishing-knockback").
package standin.plugins;

import org.bukkit.plugin.java.JavaPlugin;

public class OldCombatMechanics extends JavaPlugin {

    @Override
    public void onEnable() {
        saveDefaultConfig();
    }
}

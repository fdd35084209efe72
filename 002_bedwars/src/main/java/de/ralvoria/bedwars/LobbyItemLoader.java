/*
 * Converts the lobby config file into LobbyItem objects grouped by hotbar slot in
 * Registries.lobbyItems. Each top-level tree names one item and supplies its material, slot,
 * optional "special" handler and any number of "addcommand" entries. The handler name, or a
 * running counter, fixes the item id, and then the slot and material are checked before the item
 * is stored. The registry is cleared first and the file is deleted at the end.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.lobby.LobbyItemHandlerType;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Tree;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

@Deprecated
public class LobbyItemLoader {

    public static void load(){
        final ConfigManager cfg = new ConfigManager(BedwarsGlobals.lobbyConfigFile, false);
        // Shared across all trees; numbers only items that have no special handler.
        int customHandlerCounter = 0;

        Registries.lobbyItems.clear();

        if(!cfg.exists())
            return;

        cfg.load();

        for(final Tree tree : cfg.getRootTree().getTreeChilds()){
            final String name = tree.getName();
            int slot = -1;
            ItemStack icon = null;
            String handler = null;
            // Every addcommand entry is kept in file order, including repeats.
            final List<String> addCommands = new ArrayList<>(0);

            for(final Config c : tree.getChilds()){
                if(c.getType() != Config.TYPE_CONFIG)
                    continue;

                final String cName = c.getName();
                final String info = c.getValue();

                if(cName.equalsIgnoreCase("material")){
                    final ItemStack mat = ItemUtils.parseItem(info);

                    if(mat != null){
                        icon = mat;
                    }else Logger.log("Unknown material in LobbyConfig: "+ info, "Lobby");
                }else if(cName.equalsIgnoreCase("slot")){
                    if(NumberUtil.isInteger(info)){
                        slot = Integer.valueOf(info);
                    }else Logger.log("Number is not numeric in LobbyConfig: "+ info, "Lobby");
                }else if(cName.equalsIgnoreCase("special")){
                    handler = info;
                }else if(cName.equalsIgnoreCase("addcommand")){
                    addCommands.add(info);
                }
            }


            String id;
            if(handler != null){
                // Known handler names, matched ignoring case, are swapped for the matching
                // LobbyItemHandlerType id; any other text is kept unchanged as the handler id.
                switch(handler.toLowerCase()){
                case "leave":
                    handler = LobbyItemHandlerType.LEAVE.getId();
                    break;
                case "selectteam":
                    handler = LobbyItemHandlerType.SELECT_TEAM.getId();
                    break;
                case "votearena":
                    handler = LobbyItemHandlerType.VOTE_ARENA.getId();
                    break;
                case "forcestart":
                    handler = LobbyItemHandlerType.FORCE_START.getId();
                    break;
                case "achievements":
                    handler = LobbyItemHandlerType.VIEW_ACHIEVEMENTS.getId();
                    break;
                default:
                    break;
                }

                // The id is the handler string with "bedwars:" removed and underscores turned into
                // hyphens, e.g. "bedwars:some_name" becomes "some-name".
                id = handler.replace("bedwars:", "").replace("_", "-");
            }else{
                // The counter advances before the slot and material checks, so a skipped entry
                // still uses up a number.
                id = "custom-item-" + customHandlerCounter;
                customHandlerCounter++;
            }

            // -1 is the unset marker from above, so a slot written as -1 in the file is reported
            // as missing.
            if(slot == -1){
                Logger.log(name +" does not have the \"slot\" config set", "Lobby");
                continue;
            }else if(slot < 0 || slot > 8){
                Logger.log(name +" slot is out of bounds (must be between 0 and 8)", "Lobby");
                continue;
            }

            final LobbyItem item;

            // Items without a valid material are logged and skipped.
            if(icon != null){
                item = new LobbyItem(id, slot, icon, name);
            }else{
                Logger.log(name +" does not have the \"material\" config set", "Lobby");
                continue;
            }

            item.setHandlerId(handler);

            addCommands.forEach(item::addCommand);

            addLobbyItem(item);
        }

        cfg.getFile().delete();
    }

    /**
     * Several items may share a slot; each slot maps to a list that keeps insertion order.
     */
    private static void addLobbyItem(final LobbyItem item){
        Registries.lobbyItems.compute(item.getSlot(), items -> {
            if(items == null)
                items = new ArrayList<>();

            items.add(item);

            return items;
        });
    }
	
}

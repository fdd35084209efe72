/*
 * Shows one place of the ranking on a sign. Each update fills the four configured lines with the
 * player name, the rank and each registered stat set's value for that place. A right-click runs
 * the stats command for that player, and the place is persisted under "place".
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.command.SubCommand;
import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.api.world.block.BlockType;
import de.ralvoria.bedwars.api.world.block.RankingSignBlock;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;

import lombok.Getter;

import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

@Getter
public class RankingSignBlockImpl extends SpecialBlockImpl implements RankingSignBlock{

    /**
     * Indexes RankingManager's top arrays at place - 1, so setPlace clamps it to 1..10; for
     * example, 0 becomes 1 and 15 becomes 10.
     */
    private int place = 2;

    public RankingSignBlockImpl(WorldUtil world, int x, short y, int z){
        super(world, x, y, z);
    }

    @Override
    public BlockType getType(){
        return BlockType.RANKING_SIGN;
    }

    @Override
    public void setPlace(int val){
        this.place = Math.max(1, Math.min(10, val));
    }

    @Override
    public void update(){
        asBukkitAsync(this::updateSign);
    }

    private void updateSign(Block block){
        if(!BlockHelper.isSign(block)){
            remove();
            return;
        }

        final Sign state = (Sign) block.getState();
        final PlayerStats2 stat = RankingManager.topStats[this.place - 1];
        String name = RankingManager.topNames[this.place - 1];

        // A filled place with no known name shows "?". An empty place replaces the name and every
        // stat placeholder with "/".
        if(stat != null){
            if(name == null)
                name = "?";

            for(int lineIndex = 1; lineIndex <= 4; ++lineIndex){
                String line = getStatsSignLine(lineIndex).replace("{player}", name)
                        .replace("{rank}", this.place + "");

                for(PlayerStatSet set:Registries.statSets.getValues()){
                    // For this plugin's own stat sets, an id such as "bedwars:a_b" is matched as
                    // "{ab}". Other plugins' sets are matched by their full id in braces.
                    String key = set.getId();

                    if(set.getPlugin() == MBedwars.instance) // built-in stats are referenced without namespace and underscores
                        key = key.replaceFirst("bedwars:", "")
                            .replace("_", "");

                    line = line.replace("{" + key + "}", set.getDisplayedValue(stat));
                }

                // Config line n goes to sign line n - 1 because sign line indexes start at zero.
                state.setLine(lineIndex - 1, line);
            }
        }else{
            for(int lineIndex = 1; lineIndex <= 4; ++lineIndex){
                String line = getStatsSignLine(lineIndex).replace("{player}", "/")
                        .replace("{rank}", this.place + "");

                for(PlayerStatSet set:Registries.statSets.getValues()){
                    String key = set.getId();

                    if(set.getPlugin() == MBedwars.instance) // built-in stats are referenced without namespace and underscores
                        key = key.replaceFirst("bedwars:", "")
                                .replace("_", "");

                    line = line.replace("{" + key + "}", "/");
                }

                state.setLine(lineIndex - 1, line);
            }
        }

        // All four lines are committed to the block together here.
        state.update();
    }

    @Override
    public void onInteract(Player player, PlayerInteractEvent e){
        if(e.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;

        final PlayerStats2 stat = RankingManager.topStats[this.place - 1];
        final String name = RankingManager.topNames[this.place - 1];

        if(stat != null){
            final SubCommand cmd = ServiceRegistry.commandWrapper.getCommandsCollection().getCommand("stats");

            // Nothing happens when no "stats" subcommand is registered or the name is unknown.
            // Otherwise the name is passed as the command's only argument.
            if(cmd != null && name != null)
                cmd.getHandler().onFire(player, "/mbedwars stats [player]", new String[]{ name });
        }
    }

    @Override
    public void load(JsonObject json){
        // Loading goes through setPlace, so a stored value outside 1..10 is clamped.
        setPlace(json.get("place").getAsInt());
    }

    @Override
    public void save(JsonObject json){
        json.addProperty("place", this.place);
    }

    /**
     * Returns null for numbers other than 1 to 4, but the callers only pass 1 to 4.
     */
    private static String getStatsSignLine(int line){
        switch(line){
            case 1: return Config2.statssign_line1;
            case 2: return Config2.statssign_line2;
            case 3: return Config2.statssign_line3;
            case 4: return Config2.statssign_line4;
        }

        return null;
    }
}

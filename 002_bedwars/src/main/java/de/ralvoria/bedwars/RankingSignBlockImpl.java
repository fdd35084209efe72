/*
 * Sign that shows one place of the leaderboard, from 1 to 10, read from Leaderboard's shared
 * arrays. update fills the four config line templates with the player name, the rank and every
 * registered stat value, or with "/" when that place is empty. Right-clicking a filled place runs
 * the stats subcommand for that player, and only the place number is saved.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.command.SubCommand;
import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.api.world.block.BlockType;
import de.ralvoria.bedwars.api.world.block.RankingSignBlock;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;

import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

public class RankingSignBlockImpl extends SpecialBlockImpl implements RankingSignBlock {

    /**
     * One-based rank; setPlace keeps it within 1 to 10, so place - 1 is always a valid index into
     * leaderboard arrays of ten entries.
     */
    private int place = 2;

    public RankingSignBlockImpl(final WorldInitializer world, final int x, final short y, final int z){
        super(world, x, y, z);
    }

    @Override
    public BlockType getType(){
        return BlockType.RANKING_SIGN;
    }

    @Override
    public void setPlace(int place){
        // Example: 0 becomes 1, 15 becomes 10, 4 stays 4.
        this.place = Math.max(1, Math.min(10, place));
    }

    @Override
    public void update(){
        asBukkitAsync(this::updateStats);
    }

    private void updateStats(final Block b){
        // A position that is no longer a sign removes this special block from the world.
        if(!BlockUtils.isSign(b)){
            remove();
            return;
        }

        final Sign s = (Sign) b.getState();
        final PlayerStatsData stats = Leaderboard.leaderboardPlayers[this.place - 1];
        String name = Leaderboard.leaderboardNames[this.place - 1];

        if(stats != null){
            // Stats without a known name still fill the sign, with "?" in place of the name.
            if(name == null)
                name = "?";

            for(int i = 1; i <= 4; i++){
                String line = getLineTemplate(i);

                line = line.replace("{player}", name);
                line = line.replace("{rank}", "" + this.place);

                // Each registered stat set gets its own placeholder. For sets owned by this plugin
                // the first "bedwars:" is cut and underscores dropped, so an id such as
                // "bedwars:games_played" is matched as {gamesplayed}; sets from other plugins keep
                // their full id inside the braces.
                for(final PlayerStatSet set:Registries.PlayerStatSetParser.getAll()){
                    String id = set.getId();

                    if(set.getPlugin() == MBedwars.instance)
                        id = id.replaceFirst("bedwars:", "").replace("_", "");

                    line = line.replace("{" + id + "}", set.getDisplayedValue(stats));
                }

                s.setLine(i - 1, line);
            }
        }else{ // empty
            for(int i = 1; i <= 4; i++){
                String line = getLineTemplate(i);

                line = line.replace("{player}", "/");
                line = line.replace("{rank}", "" + this.place);

                for(final PlayerStatSet set:Registries.PlayerStatSetParser.getAll()){
                    String id = set.getId();

                    if(set.getPlugin() == MBedwars.instance)
                        id = id.replaceFirst("bedwars:", "").replace("_", "");

                    line = line.replace("{" + id + "}", "/");
                }

                s.setLine(i - 1, line);
            }
        }

        s.update();
    }

    @Override
    public void onInteract(final Player p, final PlayerInteractEvent e){
        if(e.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;

        final PlayerStatsData stats = Leaderboard.leaderboardPlayers[this.place - 1];
        final String name = Leaderboard.leaderboardNames[this.place - 1];

        if(stats == null)
            return;

        // run /bw stats command
        final SubCommand subCmd = BedwarsGlobals.commandWrapper.getCommands().getCommand("stats");

        // Needs both the stats command and a name; with stats but no name nothing happens.
        if(subCmd != null && name != null)
            subCmd.getHandler().onFire(p, "/mbedwars stats [player]", new String[]{ name });
    }

    @Override
    public void load(final JsonObject jsonObject) throws Exception{
        // Goes through setPlace, so an out-of-range stored value is clamped on load.
        setPlace(jsonObject.get("place").getAsInt());
    }

    @Override
    public void save(final JsonObject jsonObject) throws Exception{
        jsonObject.addProperty("place", this.place);
    }

    private static String getLineTemplate(final int line){
        switch(line){
            case 1:
                return ConfigValue.statssign_line1;
            case 2:
                return ConfigValue.statssign_line2;
            case 3:
                return ConfigValue.statssign_line3;
            case 4:
                return ConfigValue.statssign_line4;
        }

        // Reached only for numbers outside 1 to 4, which updateStats never passes.
        return null;
    }

    @Override
    public int getPlace(){
        return this.place;
    }
}

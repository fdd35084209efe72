/*
 * Player head that shows the skin of the player at one leaderboard place, from 1 to 10. update
 * looks the block up asynchronously and either shows a question-mark head for an empty place or
 * fetches the player's profile and applies its texture. Clicking, place clamping and saving follow
 * the same rules as the ranking sign.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.command.SubCommand;
import de.ralvoria.bedwars.api.world.block.BlockType;
import de.ralvoria.bedwars.api.world.block.RankingSkullBlock;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.tools.Either;

import org.bukkit.block.Block;
import org.bukkit.block.Skull;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

public class RankingSkullBlockImpl extends SpecialBlockImpl implements RankingSkullBlock {

    /**
     * One-based rank kept within 1 to 10 by setPlace, used as place - 1 to index the leaderboard
     * arrays.
     */
    private int place = 2;

    public RankingSkullBlockImpl(final WorldInitializer world, final int x, final short y, final int z){
        super(world, x, y, z);
    }

    @Override
    public BlockType getType(){
        return BlockType.RANKING_SKULL;
    }

    @Override
    public void setPlace(int place){
        this.place = Math.max(1, Math.min(10, place));
    }

    @Override
    public void update(){
        asBukkitAsync(this::updateSkull);
    }

    private void updateSkull(final Block b){
        // If the block is no longer a skull, the special block removes itself instead of updating.
        if(!BlockUtils.isSkull(b)){
            remove();
            return;
        }

        final Skull s = (Skull) b.getState();
        final PlayerStatsData stats = Leaderboard.leaderboardPlayers[this.place - 1];

        if(stats == null){
            SkullType2.DARK_QUESTIONMARK.applyToSkull(s);
            // Written with force true and no physics, so the state is applied even if the block
            // type changed.
            s.update(true, false);

            return;
        }

        // set skin
        BedwarsGlobals.skinFetcher.fetchProfile(Either.left(stats.getPlayerUUID()), profile -> {
            if(profile.isPresent())
                ItemTags.getServerInfo().setSkullTexture(s, profile.get().getTexture());
            else
                SkullType2.IRON_STEVE.applyToSkull(s);

            s.update(true, false);
        });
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

        // The stats command runs only when it exists and the place has a name.
        if(subCmd != null && name != null)
            subCmd.getHandler().onFire(p, "/mbedwars stats [player]", new String[]{ name });
    }

    @Override
    public void load(final JsonObject jsonObject) throws Exception{
        // Clamped through setPlace, so stored values outside 1 to 10 are pulled into range.
        setPlace(jsonObject.get("place").getAsInt());
    }

    @Override
    public void save(final JsonObject jsonObject) throws Exception{
        jsonObject.addProperty("place", this.place);
    }

    @Override
    public int getPlace(){
        return this.place;
    }
}

/*
 * Shows the head of the player at one ranking place on a skull block, and a right-click runs the
 * stats command for that player. The skin is fetched by UUID through a callback. The place is
 * clamped to 1..10 and persisted under "place".
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.command.SubCommand;
import de.ralvoria.bedwars.api.world.block.BlockType;
import de.ralvoria.bedwars.api.world.block.RankingSkullBlock;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.tools.Either;

import lombok.Getter;

import org.bukkit.block.Block;
import org.bukkit.block.Skull;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

@Getter
public class RankingSkullBlockImpl extends SpecialBlockImpl implements RankingSkullBlock{

    private int place = 2;

    public RankingSkullBlockImpl(WorldUtil world, int x, short y, int z){
        super(world, x, y, z);
    }

    @Override
    public BlockType getType(){
        return BlockType.RANKING_SKULL;
    }

    @Override
    public void setPlace(int val){
        // Clamped because it indexes RankingManager's top arrays at place - 1; for example, 12
        // becomes 10.
        this.place = Math.max(1, Math.min(10, val));
    }

    @Override
    public void update(){
        asBukkitAsync(this::updateSkull);
    }

    private void updateSkull(Block block){
        // A block that is no longer a skull unregisters this special block.
        if(!BlockHelper.isSkull(block)){
            remove();
            return;
        }

        final Skull state = (Skull) block.getState();
        final PlayerStats2 stat = RankingManager.topStats[this.place - 1];

        // An empty place gets a dark question mark head at once.
        if(stat == null){
            SkullType2.DARK_QUESTIONMARK.applySkinToBlock(state);
            state.update(true, false);
        }else{
            // The skin arrives in a callback, so the state captured above is textured and
            // committed later. A missing skin falls back to an iron Steve head.
            ServiceRegistry.skinFetcher.fetchSkin(Either.left(stat.getPlayerUUID()), skin -> {
                if(skin.isPresent())
                    ServerVersion.getNms().setSkullTexture(state, skin.get().getValue(), stat.getPlayerUUID());
                else
                    SkullType2.IRON_STEVE.applySkinToBlock(state);

                // Forces the update even if the block type changed, without applying physics.
                state.update(true, false);
            });
        }
    }

    @Override
    public void onInteract(Player player, PlayerInteractEvent e){
        if(e.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;

        final PlayerStats2 stat = RankingManager.topStats[this.place - 1];
        final String name = RankingManager.topNames[this.place - 1];

        if(stat != null){
            final SubCommand cmd = ServiceRegistry.commandWrapper.getCommandsCollection().getCommand("stats");

            if(cmd != null && name != null)
                cmd.getHandler().onFire(player, "/mbedwars stats [player]", new String[]{ name });
        }
    }

    @Override
    public void load(JsonObject json){
        setPlace(json.get("place").getAsInt());
    }

    @Override
    public void save(JsonObject json){
        json.addProperty("place", this.place);
    }
}

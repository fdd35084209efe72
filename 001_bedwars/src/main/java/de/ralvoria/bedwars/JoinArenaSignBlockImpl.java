/*
 * Keeps a sign bound to an arena name. Each update rewrites its four lines from configured
 * templates filled with the arena's live data and, when enabled, recolours the block it hangs on
 * by arena status. A right-click joins that arena, and the name is persisted under "arena-name".
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.AddPlayerCause;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.api.world.block.BlockType;
import de.ralvoria.bedwars.api.world.block.JoinArenaSignBlock;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;
import de.ralvoria.bedwars.tools.Validate;

import lombok.Getter;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

@Getter
public class JoinArenaSignBlockImpl extends SpecialBlockImpl implements JoinArenaSignBlock{

    /**
     * Used as the lookup key on update and as the join target on click; setArenaName rejects null,
     * and load replaces it.
     */
    private String arenaName = "%UNDEFINED";

    public JoinArenaSignBlockImpl(WorldUtil world, int x, short y, int z){
        super(world, x, y, z);
    }

    @Override
    public BlockType getType(){
        return BlockType.JOIN_ARENA_SIGN;
    }

    @Override
    public void setArenaName(String name){
        Validate.notNull(name, "name");
        this.arenaName = name;
    }

    @Override
    public void update(){
        // The block is fetched through a callback, and updateSign runs inside that callback with
        // it.
        asBukkitAsync(this::updateSign);
    }

    private void updateSign(Block block){
        // A block that is no longer a sign unregisters this special block instead of being
        // rewritten.
        if(!BlockHelper.isSign(block)) {
            remove();
            return;
        }

        final RemoteArena arena = ServiceRegistry.arenaManager.getArenaByName(arenaName);

        // An unknown arena leaves the sign text and the support block as they were.
        if(arena == null)
            return;

        final Sign state = (Sign) block.getState();
        final Block supportBlock = BlockHelper.getSignSupport(block);
        // No viewer is passed, so the status text is whatever getSignName gives for null.
        final String[] lines = formatSignLines(arena, null);

        for(int index = 0; index <= 3; ++index)
            state.setLine(index, lines[index]);

        // The support block is set to stone before the sign state is committed. Only afterwards is
        // it replaced with the configured material and dyed.
        if(Config2.signblock_enabled)
            supportBlock.setType(Material.STONE);

        state.update();

        if(Config2.signblock_enabled){
            Config2.signblock_material.place(supportBlock, false);

            DyeColor woolColor = DyeColor.WHITE;

            // STOPPED and END_LOBBY share one colour, and any status not listed keeps white.
            switch(arena.getStatus()){
                case STOPPED:
                case END_LOBBY:
                    woolColor = Config2.signblock_color_stopped;
                    break;
                case LOBBY:
                    woolColor = Config2.signblock_color_lobby;
                    break;
                case RUNNING:
                    woolColor = Config2.signblock_color_running;
                    break;
                case RESETTING:
                    woolColor = Config2.signblock_color_reseting;
                    break;
            }

            BlockHelper.setWoolColor(supportBlock, woolColor);
        }
    }

    @Override
    public void onInteract(Player player, PlayerInteractEvent e){
        // Only right clicks on the block join; every other action is ignored.
        if(e.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;

        ServiceRegistry.arenaManager.joinArenaByName(CommandSenderWrapper.wrap(player), arenaName, AddPlayerCause.SIGN);
    }

    @Override
    public void load(JsonObject json){
        // A missing "arena-name" member makes get return null, and the chained call then throws.
        this.arenaName = json.get("arena-name").getAsString();
    }

    @Override
    public void save(JsonObject json){
        json.addProperty("arena-name", this.arenaName);
    }

    /**
     * Fills each of the four configured lines by plain text replacement. For example, with 3 of 8
     * players, "{players}/{maxplayers}" becomes the two formatted counts around the slash.
     * Placeholders not listed stay as typed.
     */
    private static String[] formatSignLines(RemoteArena arena, @Nullable CommandSender viewer){
        final String[] lines = new String[4];

        lines[0] = Config2.sign_line1;
        lines[1] = Config2.sign_line2;
        lines[2] = Config2.sign_line3;
        lines[3] = Config2.sign_line4;

        for(int index = 0; index <= 3; ++index)
            lines[index] = lines[index]
                    .replace("{arena}", arena.getDisplayName())
                    .replace("{players}", NumberFormatter.formatNumber(arena.getPlayersCount()))
                    .replace("{maxplayers}", NumberFormatter.formatNumber(arena.getMaxPlayers()))
                    .replace("{status}", arena.getStatus().getSignName(viewer))
                    .replace("{teams}", NumberFormatter.formatNumber(arena.getEnabledTeams().size()))
                    .replace("{teamsize}", NumberFormatter.formatNumber(arena.getPlayersPerTeam()));

        return lines;
    }
}

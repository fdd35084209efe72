/*
 * Sign block that links to an arena by name, shows that arena's live data, and adds the player who
 * right-clicks it to the arena. update looks the block up asynchronously, fills the four sign
 * lines from config templates, and, when the signblock option is on, turns the support block into
 * coloured wool that reflects the arena status. Only the arena name is saved.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.AddPlayerCause;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.api.world.block.BlockType;
import de.ralvoria.bedwars.api.world.block.JoinArenaSignBlock;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;
import de.ralvoria.bedwars.tools.Validate;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

public class JoinArenaSignBlockImpl extends SpecialBlockImpl implements JoinArenaSignBlock {

    /**
     * Placeholder kept until setArenaName or load sets a real name.
     */
    private String arenaName = "%UNDEFINED";

    public JoinArenaSignBlockImpl(final WorldInitializer world, final int x, final short y, final int z){
        super(world, x, y, z);
    }

    @Override
    public BlockType getType(){
        return BlockType.JOIN_ARENA_SIGN;
    }

    @Override
    public void setArenaName(final String arenaName){
        Validate.notNull(arenaName, "name");

        this.arenaName = arenaName;
    }

    @Override
    public void update(){
        asBukkitAsync(this::updateSign);
    }

    private void updateSign(final Block b){
        // If the block at this position is no longer a sign, the special block removes itself from
        // the world instead of updating.
        if(!BlockUtils.isSign(b)){
            remove();
            return;
        }

        final RemoteArena arena = BedwarsGlobals.findRemoteArena(this.arenaName);

        // An unknown arena leaves the sign as it is.
        if(arena == null)
            return;

        final Sign s = (Sign) b.getState();
        final Block supportBlock = BlockUtils.getSignSupport(b);

        // A null player is passed, so the status text is the one shown to everyone rather than one
        // chosen for a viewer.
        final String[] lines = getSignLines(arena, null);

        for(int i = 0; i <= 3; i++)
            s.setLine(i, lines[i]);

        // signblock things
        if(ConfigValue.signblock_enabled)
            supportBlock.setType(Material.STONE);

        s.update();

        // signblock things
        if(ConfigValue.signblock_enabled){
            ConfigValue.signblock_material.place(supportBlock, false);

            // Stays white for any status the switch does not list.
            DyeColor color = DyeColor.WHITE;

            switch(arena.getStatus()){
                case STOPPED:
                case END_LOBBY:
                    color = ConfigValue.signblock_color_stopped;
                    break;
                case LOBBY:
                    color = ConfigValue.signblock_color_lobby;
                    break;
                case RUNNING:
                    color = ConfigValue.signblock_color_running;
                    break;
                case RESETTING:
                    color = ConfigValue.signblock_color_reseting;
                    break;
            }

            BlockUtils.setWoolColor(supportBlock, color);
        }
    }

    @Override
    public void onInteract(final Player p, final PlayerInteractEvent e){
        // Only a right-click on the block joins; left-clicks and air clicks are ignored.
        if(e.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;

        final RemoteArena remoteArena = BedwarsGlobals.findRemoteArena(this.arenaName);

        if(remoteArena == null){
            // The name is echoed back so the player sees which arena link is broken.
            MessageKey.sendArenaNotFound(p, this.arenaName);
            return;
        }

        BedwarsGlobals.addPlayerToArena(CommandSenderWrapper.wrap(p), remoteArena, AddPlayerCause.SIGN);
    }

    @Override
    public void load(final JsonObject jsonObject) throws Exception{
        this.arenaName = jsonObject.get("arena-name").getAsString();
    }

    @Override
    public void save(final JsonObject jsonObject) throws Exception{
        jsonObject.addProperty("arena-name", this.arenaName);
    }

    private static String[] getSignLines(final RemoteArena arena, @Nullable final CommandSender player){
        final String[] lines = new String[4];

        lines[0] = ConfigValue.sign_line1;
        lines[1] = ConfigValue.sign_line2;
        lines[2] = ConfigValue.sign_line3;
        lines[3] = ConfigValue.sign_line4;

        // Every placeholder is replaced on each of the four lines. Example: a line
        // "{players}/{maxplayers}" for an arena with 3 of 8 players becomes the two counts as
        // NumberUtil formats them, joined by "/".
        for(int i = 0; i <= 3; i++)
            lines[i] = lines[i]
                    .replace("{arena}", arena.getDisplayName())
                    .replace("{players}", NumberUtil.formatNumber(arena.getPlayersCount()))
                    .replace("{maxplayers}", NumberUtil.formatNumber(arena.getMaxPlayers()))
                    .replace("{status}", arena.getStatus().getSignName(player))
                    .replace("{teams}", NumberUtil.formatNumber(arena.getEnabledTeams().size()))
                    .replace("{teamsize}", NumberUtil.formatNumber(arena.getPlayersPerTeam()));

        return lines;
    }

    @Override
    public String getArenaName(){
        return this.arenaName;
    }
}

/*
 * Special block whose behaviour is left to outside code: it keeps a string id and an optional
 * Handler, and on load and save it hands a nested storage object to that handler. Its update and
 * interact hooks do nothing.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.block.BlockType;
import de.ralvoria.bedwars.api.world.block.CustomBlock;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;

public class CustomBlockImpl extends SpecialBlockImpl implements CustomBlock {

    /**
     * Default id kept until setId or load replaces it.
     */
    private String id = "bedwars:undefined_custom_block";
    /**
     * Nullable; when null, load and save handle only the id.
     */
    private Handler handler;

    public CustomBlockImpl(final WorldInitializer world, final int x, final short y, final int z){
        super(world, x, y, z);
    }

    @Override
    public BlockType getType(){
        return BlockType.CUSTOM;
    }

    @Override
    public void setId(final String id){
        // A null id is rejected here, so getId never returns null through this setter.
        Validate.notNull(id, "id");

        this.id = id;
    }

    @Override
    public void update(){
        // nothing
    }

    @Override
    public void onInteract(final Player p, final PlayerInteractEvent e){
        // nothing
    }

    @Override
    public void load(final JsonObject jsonObject) throws Exception{
        this.id = jsonObject.get("id").getAsString();

        // The stored object is passed on only if a handler is already attached when load runs;
        // otherwise the storage entry is ignored and dropped on the next save.
        if(this.handler != null && jsonObject.has("storage"))
            this.handler.load(this, jsonObject.getAsJsonObject("storage"));
    }

    @Override
    public void save(final JsonObject jsonObject) throws Exception{
        jsonObject.addProperty("id", this.id);

        // Without a handler no storage key is written at all, rather than an empty object.
        if(this.handler != null){
            final JsonObject storage = new JsonObject();

            this.handler.save(this, storage);
            jsonObject.add("storage", storage);
        }
    }

    @Override
    public String getId(){
        return id;
    }

    @Override
    public Handler getHandler(){
        return handler;
    }

    @Override
    public void setHandler(@Nullable Handler handler){
        this.handler = handler;
    }
}

/*
 * Stores a world's special blocks and persistent holograms as two JSON arrays, blocks.json and
 * holograms.json, in one folder, and rebuilds them from there. Every public entry point queues its
 * work on the shared file-lock executor keyed by the folder, and load and save are also
 * synchronized on this instance. The unreadable flag ties the two together: load sets it, and save
 * refuses to write while it is set. An entry with an unknown type or failing data is skipped, so
 * one bad entry does not stop the rest from loading or saving.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.block.BlockType;
import de.ralvoria.bedwars.api.world.block.SpecialBlock;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonArray;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;

import java.io.File;

import org.bukkit.Location;

public class ArenaDataStorage2 {

    /**
     * Source of the blocks and holograms to save, and the place where loaded blocks are registered
     * and holograms are spawned.
     */
    private final WorldSpecialBlockStorage world;
    private final File folder;
    /**
     * True from the start of a load until both files have been read; while true, save returns
     * without touching the files.
     */
    private boolean unreadable;

    public ArenaDataStorage2(final WorldSpecialBlockStorage world, final File folder){
        this.world = world;
        this.folder = folder;
    }

    /**
     * Errors are printed, not rethrown, so a broken file leaves the world with whatever was
     * registered before the failure, and the files are not written over.
     */
    public void loadAsync(){
        BedwarsGlobals.fileLockExecutor.submitLocked(folder, () -> {
            try{
                load();
            }catch(Exception e){
                e.printStackTrace();
            }
        });
    }

    /**
     * finish always runs on the main thread, even when save threw.
     */
    public void saveAsync(final Runnable finish){
        // The save and the finish callback run in one locked task, so finish never runs before
        // this save has ended.
        BedwarsGlobals.fileLockExecutor.submitLocked(folder, () -> {
            try{
                save();
            }catch(Exception e){
                e.printStackTrace();
            }

            MainThread.runSync(finish);
        });
    }

    /**
     * Queued on the same locked executor as the other calls, so it runs after any work already
     * queued for this folder, and it has no callback.
     */
    public void saveNow(){
        BedwarsGlobals.fileLockExecutor.submitLocked(folder, () -> {
            try{
                save();
            }catch(Exception e){
                e.printStackTrace();
            }
        });
    }

    public void deleteFiles(){
        // Goes through the folder lock, so it cannot overlap a load or save of the same folder.
        BedwarsGlobals.fileLockExecutor.submitLocked(folder, () -> FileIO.deleteRecursively(folder));
    }

    synchronized void load() throws Exception{
        // Stays set when a file fails to load, so the files are left as they are and never
        // written.
        this.unreadable = true;
        // Both files are read even when one of them fails, as long as the failure does not escape
        // readFileWithBackup.
        final File fileBlocks = new File(folder, "blocks.json");
        final File fileHolograms = new File(folder, "holograms.json");

        FileIO.readFileWithBackup(fileBlocks, reader -> {
            final JsonArray blocks = BedwarsGlobals.gson.fromJson(reader, JsonArray.class);

            for(JsonElement e:blocks){
                final JsonObject obj = e.getAsJsonObject();

                // get type
                final BlockType type = BlockType.fromId(obj.get("type").getAsString());

                // An unknown type id returns null here; the entry is skipped silently and is not
                // registered.
                if(type == null)
                    continue;

                // create block
                final SpecialBlockImpl block = SpecialBlockImpl.create(type, WorldUtil.get(world.asBukkit()), obj.get("x").getAsInt(), obj.get("y").getAsShort(), obj.get("z").getAsInt());

                // read data
                try{
                    // A block whose data fails to load is never registered, so it disappears from
                    // the file after the next save.
                    block.load(obj.getAsJsonObject("data"));
                }catch(Throwable t){
                    t.printStackTrace();
                    continue;
                }

                // read storage
                block.getStorage().readFrom(obj, "persistent-api");

                // register
                world.registerBlock(block);
            }
        });

        // Holograms are spawned right away, not registered by hand, so the world learns of them
        // through the factory call.
        FileIO.readFileWithBackup(fileHolograms, reader -> {
            final JsonArray holograms = BedwarsGlobals.gson.fromJson(reader, JsonArray.class);

            for(final JsonElement e:holograms){
                final JsonObject obj = e.getAsJsonObject();

                // get type
                final HologramControllerType type = HologramControllerType.fromInternalId(obj.get("type").getAsString());

                // Unknown controller ids are skipped the same way unknown block types are.
                if(type == null)
                    continue;

                // create controller
                final HologramControllerBase controller = HologramControllerFactory.createController(type);

                // read controller data
                try{
                    controller.deserialize(obj.getAsJsonObject("data"));
                }catch(Throwable t){
                    t.printStackTrace();
                    continue;
                }

                // spawn hologram
                final HologramHolder hologram = HologramControllerFactory.spawnForController(controller, new Location(
                        world.asBukkit(),
                        obj.get("x").getAsDouble(),
                        obj.get("y").getAsDouble(),
                        obj.get("z").getAsDouble(),
                        obj.get("yaw").getAsFloat(),
                        obj.get("pitch").getAsFloat()
                ), world);
                // Marked persistent so that save, which skips non-persistent holograms, writes it
                // back out.
                hologram.setPersistent(true);

                // read hologram data
                hologram.getPersistentStorageImpl().readFrom(obj, "persistent-api");
            }
        });
        // Reached only when neither file threw, so a partly read folder keeps the flag set and its
        // files are never written over by save.
        this.unreadable = false;
    }

    private synchronized void save() throws Exception{
        if(this.unreadable)
            return;

        // Taken before anything is written, so an empty list deletes a stale file only in a folder
        // that already existed, and an empty list never creates the folder or a new file.
        final boolean folderExists = this.folder.exists();
        final File fileBlocks = new File(folder, "blocks.json");
        final File fileHolograms = new File(folder, "holograms.json");

        // blocks
        {
            final JsonArray blocks = new JsonArray();

            // The cast assumes every registered block is a SpecialBlockImpl, which is what load
            // registers.
            for(final SpecialBlock e:world.getBlocks()){
                final SpecialBlockImpl sb = (SpecialBlockImpl) e;
                final JsonObject obj = new JsonObject();

                // save type
                obj.addProperty("type", sb.getType().getId());

                // save pos
                obj.addProperty("x", sb.getX());
                obj.addProperty("y", sb.getY());
                obj.addProperty("z", sb.getZ());

                // save data
                try{
                    final JsonObject dataObj = new JsonObject();

                    // If the block's save throws, the entry is left out entirely, and it is
                    // missing from the file after this write.
                    sb.save(dataObj);
                    obj.add("data", dataObj);
                }catch(Throwable t){
                    t.printStackTrace();
                    continue;
                }

                // save datastorage
                sb.getStorage().writeTo(obj, "persistent-api");

                // add arr
                blocks.add(obj);
            }

            // Example: no blocks and an existing folder deletes blocks.json; no blocks and no
            // folder writes nothing; one or more blocks rewrites the file atomically.
            if(blocks.isEmpty() && folderExists)
                fileBlocks.delete();
            else if(!blocks.isEmpty()){
                // write
                FileIO.writeFileAtomically(fileBlocks, writer -> {
                    BedwarsGlobals.gson.toJson(blocks, writer);
                });
            }
        }

        // holograms
        {
            final JsonArray holograms = new JsonArray();

            for(final HologramEntity e:world.getHolograms()){
                final HologramHolder h = (HologramHolder) e;

                // Non-persistent holograms are spawned at runtime only and are never written.
                if(!h.isPersistent())
                    continue;

                final JsonObject obj = new JsonObject();
                // The saving location is used rather than any live position, and yaw and pitch are
                // stored with it so load can rebuild the full Location.
                final Location loc = h.getSavingLocation();

                // save type
                obj.addProperty("type", h.getControllerType().getInternalId());

                // save pos
                obj.addProperty("x", loc.getX());
                obj.addProperty("y", loc.getY());
                obj.addProperty("z", loc.getZ());
                obj.addProperty("yaw", loc.getYaw());
                obj.addProperty("pitch", loc.getPitch());

                // save data
                try{
                    final JsonObject dataObj = new JsonObject();

                    h.getControllerImpl().serialize(dataObj);
                    obj.add("data", dataObj);
                }catch(Throwable t){
                    t.printStackTrace();
                    continue;
                }

                // save datastorage
                h.getPersistentStorageImpl().writeTo(obj, "persistent-api");

                // add arr
                holograms.add(obj);
            }

            // Same rule as for blocks: an empty list deletes an old file only when the folder
            // already existed.
            if(holograms.isEmpty() && folderExists)
                fileHolograms.delete();
            else if(!holograms.isEmpty()){
                // write
                FileIO.writeFileAtomically(fileHolograms, writer -> {
                    BedwarsGlobals.gson.toJson(holograms, writer);
                });
            }
        }
    }
}

/*
 * A SlimeLoader bound to one .slime file. Every method ignores the world name it is given and
 * reads or writes that file as a whole. listWorlds reports only the name derived from the file
 * name. Locking and deleting are no-ops, so worlds loaded through this loader never appear locked.
 */
package de.ralvoria.bedwars;

import com.infernalsuite.aswm.api.exceptions.UnknownWorldException;
import com.infernalsuite.aswm.api.loaders.SlimeLoader;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.SneakyThrows;

@Annotations.ExtensionMarker
class SingleFileSlimeLoader implements SlimeLoader {
    @Getter
    private final File file;
    private final String worldName;

    public SingleFileSlimeLoader(final File file) {
        if ( !file.getName().endsWith(".slime") )
            throw new IllegalArgumentException("File's name (" + file.getName() + ") does not end with .slime");

        this.file = file;
        // The world name is the file name run through replaceLast with ".slime" and an empty
        // replacement; it is used only by listWorlds.
        this.worldName = NumberFormatter.replaceLast(this.file.getName(), ".slime", "");

        // Creates the parent directories up front, so a later saveWorld does not fail because a
        // directory is missing.
        this.file.getParentFile().mkdirs();
    }

    @SneakyThrows
    public byte[] loadWorld(final String world) {
        if ( !this.file.exists() )
            throw new UnknownWorldException(this.file.getPath());

        return Files.readAllBytes(this.file.toPath());
    }

    public byte[] readWorld(final String world) {
        // Same result as loadWorld, whatever name is passed.
        return loadWorld(world);
    }

    public boolean worldExists(final String world) {
        return this.file.exists();
    }

    public List<String> listWorlds() {
        return Collections.singletonList(this.worldName);
    }

    @Override
    @SneakyThrows
    public void saveWorld(final String world, final byte[] data) {
        // Files.write with no options creates the file or truncates an existing one before
        // writing.
        Files.write(this.file.toPath(), data);
    }

    public void deleteWorld(final String world) {
        // unsupported action
    }

    public void acquireLock(final String world) {
        // this loader does not support locking
    }

    @Override
    public boolean isWorldLocked(final String world) {
        // this loader does not support locking
        return false;
    }

    @Override
    public void unlockWorld(final String world) {
        // this loader never locks the world
    }
}

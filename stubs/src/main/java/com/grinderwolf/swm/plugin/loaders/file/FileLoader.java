// Stand-in for the SlimeWorldManager plug-in's API (not served here).
package com.grinderwolf.swm.plugin.loaders.file;

import com.grinderwolf.swm.api.loaders.SlimeLoader;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/** Keeps each world in a file named after it in one folder. */
public class FileLoader implements SlimeLoader {

    private final File worldDir;

    public FileLoader(File worldDir) {
        this.worldDir = worldDir;
    }

    private File fileOf(String worldName) {
        return new File(worldDir, worldName + ".slime");
    }

    @Override
    public byte[] loadWorld(String worldName, boolean readOnly) throws IOException {
        return Files.readAllBytes(fileOf(worldName).toPath());
    }

    @Override
    public boolean worldExists(String worldName) {
        return fileOf(worldName).exists();
    }

    @Override
    public void saveWorld(String worldName, byte[] serializedWorld, boolean lock) {
        try {
            worldDir.mkdirs();
            Files.write(fileOf(worldName).toPath(), serializedWorld);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void unlockWorld(String worldName) throws IOException {
    }

    /**
     * Always false, and saveWorld ignores its lock argument, whereas the plug-in's file loader
     * locks each world file while it is in use.
     */
    @Override
    public boolean isWorldLocked(String worldName) {
        return false;
    }

    @Override
    public void deleteWorld(String worldName) throws IOException {
        Files.deleteIfExists(fileOf(worldName).toPath());
    }
}

/*
 * Makes the library's directory-based FileLoader serve one .slime file. The constructor passes the
 * file's parent directory to the superclass and derives a single world name from the file name.
 * Every overridden lookup, load, save and lock call ignores the name its caller passes and
 * forwards that derived name instead, so the loader only ever touches this one world. Delete
 * requests do nothing.
 */
package de.ralvoria.bedwars;

import com.grinderwolf.swm.plugin.loaders.file.FileLoader;

import java.io.File;
import java.io.IOException;

import lombok.Getter;
import lombok.SneakyThrows;

@Annotations.ExtensionMarker
class FileSlimeLoader extends FileLoader {
    @Getter
    private final File file;
    private final String worldName;

    public FileSlimeLoader(File file) {
        super(file.getParentFile());

        if (!file.getName().endsWith(".slime"))
            throw new IllegalArgumentException("File's name (" + file.getName() + ") does not end with .slime");
        
        this.file = file;
        // The world name is the file name run through replaceLast with ".slime" and an empty
        // replacement; every override below forwards this value.
        this.worldName = NumberFormatter.replaceLast(this.file.getName(), ".slime", "");
    }

    @Override
    @SneakyThrows
    public byte[] loadWorld(String fake, boolean readOnly) {
        try {
            return super.loadWorld(this.worldName, readOnly);
        } catch ( IOException e ){
            throw e;
        } catch ( Exception e ){
            throw new IOException(e);
        }
    }

    @Override
    public boolean worldExists(final String fake) {
        return super.worldExists(this.worldName);
    }

    @Override
    public void saveWorld(final String fake, final byte[] bytes, final boolean lock) {
        super.saveWorld(this.worldName, bytes, lock);
    }

    @Override
    public void unlockWorld(String fake) {
        try {
            // Any failure here is swallowed, so unlocking a world that holds no lock does not
            // throw.
            super.unlockWorld(this.worldName);
        } catch ( Exception e ) {
            // the world maybe was not locked
        }
    }

    @Override
    public boolean isWorldLocked(final String fake) {
        return super.isWorldLocked(this.worldName);
    }

    public void deleteWorld(final String fake) {
        // unsupported action
    }
}

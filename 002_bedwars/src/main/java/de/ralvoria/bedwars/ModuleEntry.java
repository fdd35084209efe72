/*
 * Holds one module's id, name, version and checksum, read from binary input or filled in by
 * ModuleStore from JSON.
 */
package de.ralvoria.bedwars;

import java.io.IOException;

public class ModuleEntry {

    public short id;
    public String name;
    public int version;
    public long checksum;

    public void read(final DataInput2 wrapper) throws IOException {
        this.id = wrapper.readShort();
        this.name = wrapper.readString();
        // Read as an unsigned short into an int, so the version ranges from 0 to 65535 and is
        // never negative.
        this.version = wrapper.readUnsignedShort();
        this.checksum = wrapper.readLong();
    }
}

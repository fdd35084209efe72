package de.ralvoria.bedwars;

/**
 * Base of the adapters that build on 1.18's internals and are also used for newer servers (1.18
 * R1 and, through it, 1.21 R2): the 1.17+ chain with seeded sounds and profile-based skulls.
 */
public abstract class NmsAdapterBase extends NmsHandler {

    public NmsAdapterBase(int version) {
        super(version);
    }
}

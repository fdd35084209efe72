package de.ralvoria.bedwars;

/**
 * Base of the 1.18 R1 adapter (NmsAdapter): the chain that the 1.17 and 1.18 adapters build on
 * (server adapter with world heights below 0 and above 256).
 */
public abstract class NmsAdapterBase extends HeightVersionAdapter {

    public NmsAdapterBase(int version) {
        // Only forwards the version. The adapters built on this add the behaviour.
        super(version);
    }
}

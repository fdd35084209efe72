package de.ralvoria.bedwars;

/**
 * Base of NmsAdapter, on which the 1.21 R2 adapter (NmsHologramBridge) builds: the chain of the
 * 1.21 adapters (seeded sounds, item components of 1.20.5+, attribute modifiers by key).
 */
public abstract class NmsAdapterBase extends AttributeVersionAdapter2 {

    public NmsAdapterBase(int version) {
        super(version);
    }
}

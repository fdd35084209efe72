// Stand-in for the Bukkit API (no registry here serves it): the conversions of a metadata value.
package org.bukkit.metadata;

import java.lang.ref.WeakReference;

import org.bukkit.plugin.Plugin;

public abstract class MetadataValueAdapter implements MetadataValue {

    protected final WeakReference<Plugin> owningPlugin;

    protected MetadataValueAdapter(Plugin owningPlugin) {
        if (owningPlugin == null)
            throw new IllegalArgumentException("owningPlugin cannot be null");
        this.owningPlugin = new WeakReference<>(owningPlugin);
    }

    @Override
    public Plugin getOwningPlugin() {
        return owningPlugin.get();
    }

    /**
     * asInt, and asLong for non-numbers, go through asDouble here, so "3.5" gives 3 and true gives
     * 1, where Bukkit's number conversions give 0 for both; a long too large for an int also
     * saturates in asInt instead of wrapping.
     */
    @Override
    public int asInt() {
        return (int) asDouble();
    }

    @Override
    public float asFloat() {
        return (float) asDouble();
    }

    @Override
    public double asDouble() {
        final Object value = value();
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException ex) {
                return 0;
            }
        }
        if (value instanceof Boolean)
            return (Boolean) value ? 1 : 0;
        return 0;
    }

    @Override
    public long asLong() {
        final Object value = value();
        if (value instanceof Number)
            return ((Number) value).longValue();
        return (long) asDouble();
    }

    @Override
    public short asShort() {
        return (short) asLong();
    }

    @Override
    public byte asByte() {
        return (byte) asLong();
    }

    @Override
    public boolean asBoolean() {
        final Object value = value();
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).intValue() != 0;
        if (value instanceof String)
            return Boolean.parseBoolean((String) value);
        return value != null;
    }

    @Override
    public String asString() {
        final Object value = value();
        return value == null ? "" : value.toString();
    }
}

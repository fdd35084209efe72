// Stand-in for the Bukkit API (no registry here serves it): reads what BukkitObjectOutputStream wrote,
// ConfigurationSerializable objects included.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.bukkit.configuration.serialization.ConfigurationSerialization;

public class BukkitObjectInputStream extends ObjectInputStream {

    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        super.enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        if (obj instanceof Wrapper) {
            try {
                obj = ConfigurationSerialization.deserializeObject(((Wrapper<?>) obj).map);
                if (obj == null)
                    throw new IOException("Failed to deserialize object");
            } catch (IllegalArgumentException ex) {
                throw new IOException("Failed to deserialize object", ex);
            }
        }
        return super.resolveObject(obj);
    }
}

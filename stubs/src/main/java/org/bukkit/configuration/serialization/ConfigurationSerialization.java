// Stand-in for the Bukkit API (no registry here serves it): turns maps with a "==" type key back into the
// registered ConfigurationSerializable classes.
package org.bukkit.configuration.serialization;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigurationSerialization {

    public static final String SERIALIZED_TYPE_KEY = "==";

    private static final Map<String, Class<? extends ConfigurationSerializable>> aliases = new ConcurrentHashMap<>();

    private final Class<? extends ConfigurationSerializable> clazz;

    protected ConfigurationSerialization(Class<? extends ConfigurationSerializable> clazz) {
        this.clazz = clazz;
    }

    protected Method getMethod(String name, boolean isStatic) {
        try {
            final Method method = clazz.getDeclaredMethod(name, Map.class);
            if (!ConfigurationSerializable.class.isAssignableFrom(method.getReturnType()))
                return null;
            if (Modifier.isStatic(method.getModifiers()) != isStatic)
                return null;
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException | SecurityException ex) {
            return null;
        }
    }

    protected Constructor<? extends ConfigurationSerializable> getConstructor() {
        try {
            final Constructor<? extends ConfigurationSerializable> constructor = clazz.getDeclaredConstructor(Map.class);
            constructor.setAccessible(true);
            return constructor;
        } catch (NoSuchMethodException | SecurityException ex) {
            return null;
        }
    }

    public ConfigurationSerializable deserialize(Map<String, ?> args) {
        try {
            // Only the first static factory found is tried here. If "deserialize" exists, its
            // result is returned even when null, and a thrown error gives null. Bukkit logs that
            // case and then goes on to "valueOf" and then to the Map constructor.
            Method method = getMethod("deserialize", true);
            if (method == null)
                method = getMethod("valueOf", true);
            if (method != null)
                return (ConfigurationSerializable) method.invoke(null, args);
            final Constructor<? extends ConfigurationSerializable> constructor = getConstructor();
            if (constructor != null)
                return constructor.newInstance(args);
        } catch (Throwable ex) {
            Logger.getLogger(ConfigurationSerialization.class.getName()).log(Level.SEVERE,
                    "Could not call deserialization of " + clazz + " for deserialization", ex);
        }
        return null;
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args, Class<? extends ConfigurationSerializable> clazz) {
        return new ConfigurationSerialization(clazz).deserialize(args);
    }

    /** The object of the class named by the map's "==" key. */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        // A "==" value that is not a String is turned into text here, whereas Bukkit casts it to
        // String and throws ClassCastException.
        final Object alias = args.get(SERIALIZED_TYPE_KEY);
        if (alias == null)
            throw new IllegalArgumentException("Args doesn't contain type key ('" + SERIALIZED_TYPE_KEY + "')");
        final Class<? extends ConfigurationSerializable> clazz = getClassByAlias(alias.toString());
        if (clazz == null)
            throw new IllegalArgumentException("Specified class does not exist ('" + alias + "')");
        return new ConfigurationSerialization(clazz).deserialize(args);
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz) {
        final DelegateDeserialization delegate = clazz.getAnnotation(DelegateDeserialization.class);
        if (delegate == null) {
            registerClass(clazz, getAlias(clazz));
            registerClass(clazz, clazz.getName());
        }
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz, String alias) {
        aliases.put(alias, clazz);
    }

    public static void unregisterClass(String alias) {
        aliases.remove(alias);
    }

    public static void unregisterClass(Class<? extends ConfigurationSerializable> clazz) {
        aliases.values().removeIf(clazz::equals);
    }

    /** The registered class of that alias; else, the class of that name if it is serializable. */
    @SuppressWarnings("unchecked")
    public static Class<? extends ConfigurationSerializable> getClassByAlias(String alias) {
        // Bukkit looks only in the registered aliases. The Class.forName fallback below is extra
        // to this stub.
        final Class<? extends ConfigurationSerializable> registered = aliases.get(alias);
        if (registered != null)
            return registered;
        try {
            final Class<?> clazz = Class.forName(alias);
            return ConfigurationSerializable.class.isAssignableFrom(clazz) ? (Class<? extends ConfigurationSerializable>) clazz : null;
        } catch (ClassNotFoundException ex) {
            return null;
        }
    }

    public static String getAlias(Class<? extends ConfigurationSerializable> clazz) {
        final DelegateDeserialization delegate = clazz.getAnnotation(DelegateDeserialization.class);
        if (delegate != null && delegate.value() != clazz)
            return getAlias(delegate.value());
        final SerializableAs alias = clazz.getAnnotation(SerializableAs.class);
        if (alias != null && alias.value() != null)
            return alias.value();
        return clazz.getName();
    }
}

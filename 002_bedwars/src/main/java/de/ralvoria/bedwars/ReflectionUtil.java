package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.BedwarsAPI;
import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Helper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.concurrent.ThreadLocalRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Reflection helpers for loading a class from an extra jar when it isn't already visible, and for
 * finding, reading, writing and invoking fields and methods with access checks turned off. Most
 * helpers catch failures and return false or null, optionally printing the stack trace.
 * getFieldValue instead rethrows inside a RuntimeException, and getAccessibleMethod passes
 * NoSuchMethodException on to the caller.
 */
public class ReflectionUtil {

    public static final String TEMP_JAR_SUFFIX = ".tmp.jar";

    public static Class<?> loadClass(final File jarFile, final String classpath, final String[] dependingClasses, final File tmpFolder) throws Exception {
        try {
            // A class that is already reachable is returned without touching the jar.
            return Class.forName(classpath);
        }catch(ClassNotFoundException e){
            ClassLoader classLoader = null;

            // Java 8 and older: add the jar to the original class loader
            if (Helper.get().getJavaVersion() <= 8) {
                classLoader = BedwarsAPILayer.INSTANCE.getOriginalClassLoader();

                try {
                    final Method m = URLClassLoader.class.getDeclaredMethod("addURL", new Class[]{URL.class});
                    m.setAccessible(true);
                    m.invoke(classLoader, new Object[]{jarFile.toURI().toURL()});
                }catch(Exception e3){
                    e3.printStackTrace();
                }
            } else {
                URL[] urls = null;

                // On newer Java a separate loader is built over the jar, plus a temporary jar when
                // depending classes are given.
                if (dependingClasses.length == 0) {
                    urls = new URL[]{
                            jarFile.toURI().toURL()
                    };
                } else {
                    // pack the depending classes into a temporary jar
                    File fileDepending = null;

                    // Draws random names of the form "<int>.tmp.jar" in tmpFolder until an unused
                    // one turns up; the int may be negative.
                    do {
                        fileDepending = new File(tmpFolder, ThreadLocalRandom.current().nextInt() + TEMP_JAR_SUFFIX);
                    }while(fileDepending.exists());

                    try (final ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(fileDepending.toPath()))) {
                        for (String name: dependingClasses) {
                            // Turns a class name into its resource path, e.g. "a.b.C" becomes
                            // "a/b/C.class", used both as the zip entry name and for reading the
                            // bytes from the plugin's resources.
                            name = name.replace(".", "/") + ".class";

                            zos.putNextEntry(new ZipEntry(name));

                            try (final InputStream is = BedwarsAPI.getPlugin().getResource(name)) {
                                final byte[] bytes = new byte[1024];
                                int length;

                                // Copies in 1024-byte chunks until read returns -1.
                                while ((length = is.read(bytes)) != -1)
                                    zos.write(bytes, 0, length);
                            }

                            zos.closeEntry();
                        }
                    }

                    urls = new URL[]{
                            jarFile.toURI().toURL(),
                            fileDepending.toURI().toURL()
                    };
                }

                // load the urls
                classLoader = new FallbackClassLoader(urls, BedwarsAPI.getPlugin().getClass().getClassLoader());
            }

            // load the class
            return Class.forName(classpath, true, classLoader);
        }
    }

    public static boolean hasMethod(final Class<?> clazz, final String name, final Class<?>... parameter){
        try {
            // getMethod only sees public methods, including inherited ones.
            clazz.getMethod(name, parameter);
        }catch(Exception e){
            return false;
        }

        return true;
    }

    public static boolean setFieldValue(final Field f, final Object obj, final Object value){
        return setFieldValue(f, obj, value, true);
    }

    public static boolean setFieldValue(final Field f, final Object obj, final Object value, final boolean printError){
        try{
            f.setAccessible(true);
            f.set(obj, value);
            return true;
        }catch(Exception e){
            if(printError)
                e.printStackTrace();

            return false;
        }
    }

    public static <T> T getFieldValue(final Class<?> clazz, final String id, final @Nullable Object obj){
        try{
            final Field field = clazz.getDeclaredField(id);
            field.setAccessible(true);
            // Unchecked cast, so a wrong T only shows up as a ClassCastException where the caller
            // uses the value; obj may be null for static fields.
            return (T) field.get(obj);
        }catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    public static @Nullable Field getAccessibleField(final Class<?> clazz, final String id){
        try{
            final Field field = clazz.getDeclaredField(id);
            field.setAccessible(true);
            return field;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static Method getAccessibleMethod(final Class<?> clazz, final String id, final Class<?>... parameter) throws NoSuchMethodException{
        // getDeclaredMethod sees only methods declared on clazz itself, of any visibility, and no
        // inherited ones.
        final Method method = clazz.getDeclaredMethod(id, parameter);
        method.setAccessible(true);
        return method;
    }

    public static @Nullable Method findMethodByArgCount(final Class<?> clazz, final String id, final int parameters) throws NoSuchMethodException {
        // Returns the first declared method with that name and parameter count; getDeclaredMethods
        // has no fixed order, so overloads with the same count can't be told apart. Returns null
        // if none matches.
        for (final Method m: clazz.getDeclaredMethods()) {
            if (m.getName().equals(id) && m.getParameterCount() == parameters) {
                m.setAccessible(true);
                return m;
            }
        }

        return null;
    }

    public static @Nullable Method findMethod(final Class<?> clazz, final String id, final Class<?>... parameter) {
        try {
            final Method method = getAccessibleMethod(clazz, id, parameter);
            return method;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
    public static @Nullable Object invokeMethod(final Object obj, final String id, final Class<?>[] parameters, final Object[] args){
        return invokeMethod(obj, id, parameters, args, true);
    }

    public static @Nullable Object invokeMethod(final Object obj, final String id, final Class<?>[] parameters, final Object[] args, final boolean printError){
        try{
            // Looks up a public method, inherited ones included, on the runtime class of obj; any
            // failure, including an exception thrown by the method itself, becomes null, as does a
            // void method's result.
            return obj.getClass().getMethod(id, parameters).invoke(obj, args);
        }catch(Exception e){
            if(printError)
                e.printStackTrace();

            return null;
        }
    }
}

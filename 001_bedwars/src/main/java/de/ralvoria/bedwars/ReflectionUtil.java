/*
 * Loads a class from an external jar and wraps common reflection lookups, field access and method
 * calls. loadClass returns a class that Class.forName already finds. Otherwise, on Java 8 and
 * older, it adds the jar to the original loader through URLClassLoader.addURL. On later versions
 * it builds a PluginClassLoader over the jar and, when needed, a temporary jar of classes copied
 * from the plugin's own resources. The other helpers differ mainly in how they fail: some print
 * the trace and return null or false, others rethrow.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.BedwarsAPI;
import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Helper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.concurrent.ThreadLocalRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

public class ReflectionUtil {
	
	public static final String TEMP_JAR_SUFFIX = ".tmp.jar";
	
	@SneakyThrows
	public static Class<?> loadClass(File jarFile, String className, String[] requiredClassesInJar, File tempDir) {
		// check if already loaded
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ignored) {
		}
		
		// load
		ClassLoader classLoader = null;
		
		// On Java 8 and older the jar joins the original class loader instead of getting its own
		// loader.
		if (Helper.get().getJavaVersion() <= 8) {
			classLoader = BedwarsAPILayer.INSTANCE.getOriginalClassLoader();
			
			// Java 8: add the jar to the original class loader
			try {
				final Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
				
				method.setAccessible(true);
				// addURL is protected, hence setAccessible; a failure is only printed, and the
				// final forName then fails unless the class is reachable some other way.
				method.invoke(classLoader, jarFile.toURI().toURL());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			URL[] urls = null;
			
			// If further classes are required to load the desired class,
			// then create a temporary jar file which only contains these classes
			// and add it next to the jar.
			if (requiredClassesInJar.length == 0)
				urls = new URL[]{ jarFile.toURI().toURL() };
			else {
				File tempJar;
				
				// Random int names are tried until one is unused, such as "-12345.tmp.jar" in
				// tempDir.
				do
					tempJar = new File(tempDir, ThreadLocalRandom.current().nextInt() + TEMP_JAR_SUFFIX);
				while (tempJar.exists());
				
				try (final ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tempJar.toPath()))) {
					for (String requiredClassName : requiredClassesInJar) {
						// Class name to jar entry: a.b.C becomes a/b/C.class, read from the
						// plugin's resources under the same path.
						final String jarPath = requiredClassName.replace(".", "/") + ".class";
						
						out.putNextEntry(new ZipEntry(jarPath));
						
						try (final InputStream in = BedwarsAPI.getPlugin().getResource(jarPath)) {
							byte[] buffer = new byte[1024];
							int c;
							
							while ((c = in.read(buffer)) != -1)
								out.write(buffer, 0, c);
						}
						
						out.closeEntry();
					}
				}
				
				urls = new URL[]{
						jarFile.toURI().toURL(),
						tempJar.toURI().toURL()
				};
			}
			
			// The plugin's loader is the parent, so classes in the jars can resolve plugin and API
			// types through delegation.
			classLoader = new PluginClassLoader(urls, BedwarsAPI.getPlugin().getClass().getClassLoader());
		}
		
		// true initializes the class, so its static initializers run now.
		return Class.forName(className, true, classLoader);
	}
	
	/**
	 * Check if the class has a certain method
	 */
	public static boolean hasMethod(Class<?> clazz, String name, Class<?>... params) {
		try {
			// getMethod sees only public methods, inherited ones included.
			clazz.getMethod(name, params);
			return true;
		} catch (Exception c) {}
		return false;
	}
	
	/**
	 * Set a field value
	 * @return successful
	 */
	public static boolean setField(Field field, Object object, Object value) {
		// Failures are printed by default.
		return setFieldOrLog(field, object, value, true);
	}
	
	public static boolean setFieldOrLog(Field field, Object object, Object value, boolean log) {
		try {
			field.setAccessible(true);
			field.set(object, value);
			return true;
		} catch (Exception e) {
			if (log)
				e.printStackTrace();
			
			return false;
		}
	}
	
	/**
	 * Get a field's value
	 * @return value or exception thrown
	 */
	public static <T> T getField(Field field, @Nullable Object object) {
		try {
			// The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller;
			// non-public fields must already be accessible, for example one obtained from
			// findField.
			return (T) field.get(object);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Get a private or public field
	 */
	public static <T> T getFieldValue(Class<?> clazz, String name, @Nullable Object object) {
		try {
			// getDeclaredField looks only at clazz itself, not at its superclasses.
			final Field field = clazz.getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(object);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Nullable
	public static Field findField(Class<?> clazz, String name) {
		try {
			final Field field = clazz.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (Exception e) {
			e.printStackTrace();
			// A missing field is printed and null returned, unlike getFieldValue, which throws.
			return null;
		}
	}
	
	@SneakyThrows
	public static Method findDeclaredMethod(Class<?> clazz, String name, Class<?>... params) {
		// SneakyThrows lets NoSuchMethodException escape unchecked.
		final Method m = clazz.getDeclaredMethod(name, params);
		m.setAccessible(true);
		return m;
	}
	
	@SneakyThrows
	public static Constructor<?> findConstructor(Class<?> clazz, Class<?>... params) {
		final Constructor<?> c = clazz.getDeclaredConstructor(params);
		c.setAccessible(true);
		return c;
	}
	
	@Nullable
	public static Method findMethodByParamCount(Class<?> clazz, String name, int params) {
		// Returns the first match in getDeclaredMethods order, which is unspecified, so overloads
		// with equal parameter counts can resolve either way.
		for (Method m : clazz.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == params) {
				m.setAccessible(true);
				return m;
			}
		}
		
		return null;
	}
	
	/**
	 * Find a method by name and params, but catch the exception
	 * @return method
	 **/
	@Nullable
	public static Method findMethodSafe(Class<?> clazz, String name, Class<?>... params) {
		try {
			// Catching Exception works because findDeclaredMethod rethrows its checked exceptions
			// unchanged.
			return findDeclaredMethod(clazz, name, params);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Invoke a Method
	 * @return return value or null
	 */
	@Nullable
	public static Object invokeMethod(Object object, String name, Class<?>[] paramClasses, Object[] paramObjects) {
		return invokeMethodOrLog(object, name, paramClasses, paramObjects, true);
	}
	
	@Nullable
	public static Object invokeMethodOrLog(Object object, String name, Class<?>[] paramClasses, Object[] paramObjects, boolean log) {
		try {
			// Only public methods of the runtime class are found and paramClasses must match
			// exactly; a void method and a failed call both give null.
			return object.getClass().getMethod(name, paramClasses).invoke(object, paramObjects);
		} catch (Exception e) {
			if (log)
				e.printStackTrace();
			return null;
		}
	}
}

/*
 * Reflection helpers: adding a jar to the plugin's class loader and optionally loading every class
 * in it, checking for public methods, finding and setting fields with access checks turned off,
 * and invoking public methods by name. Failures are printed or suppressed and reported as false or
 * null rather than thrown.
 */
package de.ralvoria.bedwars.util;

import de.ralvoria.bedwars.MBedwars;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ReflectionUtil {

	public static void loadJar(final File file, final boolean loadClasses) throws Exception {
		final ClassLoader classLoader = MBedwars.instance.getPluginClassLoader();

		// load
		try {
			// Calls the protected URLClassLoader.addURL reflectively, so the plugin class loader
			// has to be a URLClassLoader; otherwise the cast fails and the error is only printed.
			final Method loaderAddURLMethod = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
			loaderAddURLMethod.setAccessible(true);
			loaderAddURLMethod.invoke((URLClassLoader) classLoader, file.toURI().toURL());
		}catch(Exception e){
			e.printStackTrace();
		}

		// preload classes
		if(loadClasses){
			try {
				final JarFile jar = new JarFile(file);
				final Enumeration<JarEntry> enumeration = jar.entries();

				while(enumeration.hasMoreElements()){
					final JarEntry entry = enumeration.nextElement();

					if(!entry.getName().endsWith(".class"))
						continue;

					// Turns an entry path like a/b/C.class into the binary name a.b.C; any
					// exception ends the loop for the remaining entries and is printed.
					classLoader.loadClass(entry.getName().replace(".class", "").replace("/", "."));
				}

				jar.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public static boolean hasMethod(Class<?> clazz, String name, Class<?>... params){
		try {
			// getMethod sees only public methods, inherited ones included.
			clazz.getMethod(name, params);
			return true;
		}catch(Exception e){
			return false;
		}
	}

	public static boolean setField(Field field, Object inputObject, Object value){
		return setField(field, inputObject, value, true);
	}

	public static boolean setField(final Field field, final Object inputObject, final Object value, final boolean printErr){
		try {
			field.setAccessible(true);
			field.set(inputObject, value);
			return true;
		}catch(Exception e){
			if(printErr)
				e.printStackTrace();

			return false;
		}
	}

	public static Field findField(final Class<?> clazz, final String fieldName){
		try {
			// getDeclaredField searches only this class, not its superclasses; null is returned if
			// the field is absent.
			final Field f = clazz.getDeclaredField(fieldName);
			f.setAccessible(true);
			return f;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	public static Object invokeMethod(Object classObject, String method, Class<?>[] paramTypes, Object[] callData){
		return invokeMethod(classObject, method, paramTypes, callData, true);
	}

	public static Object invokeMethod(Object classObject, String method, Class<?>[] paramTypes, Object[] callData, boolean printErr){
		try {
			Class<?> clazz = classObject.getClass();
			Method m = clazz.getMethod(method, paramTypes);
			// Null is returned both on failure and when the invoked method returns null or is
			// void.
			return m.invoke(classObject, callData);
		}catch(Exception e){
			if(printErr)
				e.printStackTrace();

			return null;
		}
	}
}

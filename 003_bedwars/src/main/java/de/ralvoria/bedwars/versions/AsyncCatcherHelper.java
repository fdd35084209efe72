/*
 * Wraps Spigot's AsyncCatcher.enabled flag behind a support check that runs once and is cached, so
 * reads return false and writes do nothing when the class is absent or the current handler's minor
 * version is 14 or above.
 */
package de.ralvoria.bedwars.versions;

import de.ralvoria.bedwars.ServerVersion;

import org.spigotmc.AsyncCatcher;

public class AsyncCatcherHelper {
	
	private static Boolean supported = null;
	
	private static void detectAsyncCatcher() {
		// newer versions
		if(ServerVersion.getCurrentHandler().getMinorVersion() >= 14) {
			supported = false;
			return;
		}
		
		try {
			Class.forName("org.spigotmc.AsyncCatcher");
			supported = true;
			
		} catch(ClassNotFoundException e) {
			supported = false;
		}
	}
	
	public static boolean isSupported() {
		if(supported == null)
			detectAsyncCatcher();
		
		return supported;
	}
	
	public static boolean isEnabled() {
		if(!isSupported())
			return false;
		
		return AsyncCatcher.enabled;
	}
	
	public static void setEnabled(boolean enabled) {
		if(!isSupported())
			return;
		
		AsyncCatcher.enabled = enabled;
	}
}

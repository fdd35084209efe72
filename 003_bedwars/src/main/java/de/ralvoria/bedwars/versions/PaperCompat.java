/*
 * Wraps features specific to the Paper server: its global configuration, a per-world config value
 * read by reflection, and async chunk loading. Each feature depends on the running version, and
 * every path falls back to a synchronous load or a null result instead of failing.
 */
package de.ralvoria.bedwars.versions;

import com.destroystokyo.paper.PaperConfig;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;

public class PaperCompat {

	private static Method chunkAsyncMethod;

	static {
		// The async chunk method is looked up only on version 14 or newer. If it is older, or the
		// lookup throws, the field stays null and loadChunkAsync loads synchronously.
		try {
			if(Version.getCurrent().getVersionNumber() >= 14)
				chunkAsyncMethod = World.class.getMethod("getChunkAtAsync", int.class, int.class, boolean.class, Consumer.class);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The version argument is not used; all version checks go through Version.getCurrent().
	 */
	public PaperCompat(ServerVersionInfo ver){}

	public YamlConfiguration getPaperConfig(){
		return PaperConfig.config;
	}

	@Nullable
	public Integer getLightQueueSize(World world){
		// Versions up to and including 14 always give null. Any failure in the reflective read
		// below also turns into null.
		if(Version.getCurrent().getVersionNumber() <= 14)
			return null;

		try {
			return (Integer) getPaperConfigValue(world, "lightQueueSize");
		} catch(Exception e){
			return null;
		}
	}

	public void loadChunkAsync(World world, int x, int z, boolean generate, Consumer<Chunk> onLoad){
		// In the fallback the chunk is loaded synchronously and onLoad runs right away on the
		// caller's thread.
		if(chunkAsyncMethod == null){
			onLoad.accept(world.getChunkAt(x, z));
			return;
		}

		// If the invoke throws, the stack trace is printed and onLoad is not called.
		try {
			chunkAsyncMethod.invoke(world, x, z, generate, onLoad);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reads the world's NMS handle, then its public paperConfig field, then the field named by key
	 * on that object. Any missing method or field throws to the caller.
	 */
	private Object getPaperConfigValue(World world, String key) throws Exception {
		final Object handle = NMSClass.CraftWorldClass
				.getMethod("getHandle")
				.invoke(world);

		final Object paperConfig = NMSClass.WorldClass
				.getField("paperConfig")
				.get(handle);

		return paperConfig.getClass()
				.getField(key)
				.get(paperConfig);
	}
}

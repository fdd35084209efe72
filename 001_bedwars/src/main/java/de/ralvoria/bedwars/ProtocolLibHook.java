/*
 * Wraps ProtocolLib's ProtocolManager, which is cached on enable, to report whether the
 * PLAYER_INFO or NAMED_SOUND_EFFECT packets have listeners on the main thread. It first asks the
 * manager as a ListenerManager. If that type is missing at runtime, it reflects into the
 * PacketFilterManager's playerInjectionHandler and calls its hasMainThreadListener method for each
 * packet type.
 */
package de.ralvoria.bedwars;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.injector.ListenerManager;
import com.comphenix.protocol.injector.PacketFilterManager;

import java.lang.reflect.Method;

import org.bukkit.plugin.Plugin;

public class ProtocolLibHook extends PluginHookBase {
	
	private ProtocolManager protocolManager;
	
	public HookType getType() {
		return HookType.ProtocolLib;
	}
	
	public void enable(Plugin plugin) {
		// Must run before hasMainThreadListeners, because the first check casts this field.
		this.protocolManager = ProtocolLibrary.getProtocolManager();
	}
	
	public void onDisable() {
		
	}
	
	public boolean hasMainThreadListeners() {
		return this.hasMainThreadListener(PacketType.Play.Server.PLAYER_INFO, PacketType.Play.Server.NAMED_SOUND_EFFECT);
	}
	
	/**
	 * Checks whether any of the given packet types has a listener that runs on the main thread
	 */
	private boolean hasMainThreadListener(final PacketType... packets) {
		try {

			final ListenerManager manager = (ListenerManager) this.protocolManager;

			// Returns true on the first packet type with a main-thread listener; an empty array
			// returns false.
			for (final PacketType packet : packets) {

				if (manager.hasMainThreadListener(packet))
					return true;
			}

		} catch (NoClassDefFoundError e1) { // ListenerManager isn't available in this ProtocolLib version
			
			// fall back to the internal injection handler via reflection
			try {
				
				// Fetches the manager again from ProtocolLibrary rather than using the cached
				// field.
				final PacketFilterManager manager = (PacketFilterManager) ProtocolLibrary.getProtocolManager();
				final Object playerInjectionHandler = ReflectionUtil.getFieldValue(PacketFilterManager.class, "playerInjectionHandler", manager);
				
				for (final PacketType packet : packets) {
					// The same method is looked up again for every packet type and then invoked on
					// the handler instance.
					final Method method = ReflectionUtil.findDeclaredMethod(playerInjectionHandler.getClass(), "hasMainThreadListener", PacketType.class);
					
					// The reflective result is unboxed to boolean. Any failure here, such as a
					// missing field or method, ends in the catch below.
					if ((boolean) method.invoke(playerInjectionHandler, packet))
						return true;
				}
			} catch (Exception e2) {
				// failed. return false
				e2.printStackTrace();
			}
		}
		
		return false;
	}
}

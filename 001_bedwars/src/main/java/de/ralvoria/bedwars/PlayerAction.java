/*
 * Attaches typed values, keyed by MetadataKey, to arbitrary objects such as players or entities.
 * Each target gets its own EnumMap of values. The outer map is a WeakHashMap, so a target's data
 * goes away once nothing else strongly references the target. Markers are stored under the MARKERS
 * key as an EnumSet of ViewType, and the marker methods read and change that set through get, set
 * and remove. Targets are matched by their equals and hashCode.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.mutable.MutableObject;

public class PlayerAction {

	private final Map<Object, Map<MetadataKey, Object>> data = new WeakHashMap<>();

	public void set(final Object target, final MetadataKey key, final Object value){
		// The target's EnumMap is created on first use, so set never needs a separate registration
		// step.
		data
				.computeIfAbsent(target, x -> new EnumMap<>(MetadataKey.class))
				.put(key, value);
	}

	@Nullable
	public <T> T get(final Object target, final MetadataKey key){
		final Map<MetadataKey, Object> map = data.get(target);

		if(map == null)
			return null;
		else return (T) map.get(key);
	}

	/**
	 * A key that is present but holds null also yields defaultValue.
	 */
	public <T> T getOrDefault(final Object target, final MetadataKey key, final T defaultValue){
		final T value = get(target, key);

		return value != null ? value : defaultValue;
	}

	@Nullable
	public <T> T remove(final Object target, final MetadataKey key){
		// A lambda cannot assign to a local variable, so the removed value is carried out in this
		// holder.
		final MutableObject mutValue = new MutableObject(null);

		data.computeIfPresent(target, (o, map) -> {
			mutValue.setValue(map.remove(key));

			// Returning null makes computeIfPresent drop the target's whole entry once its last
			// key is removed.
			return map.isEmpty() ? null : map;
		});

		return (T) mutValue.getValue();
	}

	@Nullable
	public Map<MetadataKey, Object> removeAll(Object target) {
		return data.remove(target);
	}

	public boolean has(final Object target, final MetadataKey metaKey){
		final Map<MetadataKey, Object> map = data.get(target);

		if(map == null)
			return false;

		return map.containsKey(metaKey);
	}

	/**
	 * The supplier is called only when the key has no value yet. If the target has no map at all,
	 * set creates one and stores the supplied value.
	 */
	public <T> T getOrCompute(final Object target, final MetadataKey key, final Supplier<T> def){
		final Map<MetadataKey, Object> map = data.get(target);

		if(map == null){
			final T value = def.get();

			set(target, key, value);

			return value;
		}else return (T) map.computeIfAbsent(key, k -> def.get());
	}

	/**
	 * Returns a new list of every target that has the key. The cast to T is unchecked.
	 */
	public <T> Collection<T> getOwnersOf(final MetadataKey metaKey){
		return data.entrySet().stream()
				.filter(e -> e.getValue().containsKey(metaKey))
				.map(e -> (T) e.getKey())
				.collect(Collectors.toList());
	}

	public <T> Collection<T> getValuesOf(final MetadataKey metaKey){
		return data.values().stream()
				.filter(map -> map.containsKey(metaKey))
				.map(map -> (T) map.get(metaKey))
				.collect(Collectors.toList());
	}

	public boolean hasMarker(final Object target, final ViewType marker){
		final Set<ViewType> markers = get(target, MetadataKey.MARKERS);

		return markers != null ? markers.contains(marker) : false;
	}

	/**
	 * The EnumSet is stored before the marker is added, and the same set object is changed in
	 * place, so the add is kept.
	 */
	public void addMarker(final Object target, final ViewType marker){
		Set<ViewType> markers = get(target, MetadataKey.MARKERS);

		if(markers == null)
			set(target, MetadataKey.MARKERS, markers = EnumSet.noneOf(ViewType.class));

		markers.add(marker);
	}

	/**
	 * Returns true only when the marker was present. Removing the last marker also removes the
	 * MARKERS key, which can drop the target entirely.
	 */
	public boolean removeMarker(final Object target, final ViewType marker){
		final Set<ViewType> markers = get(target, MetadataKey.MARKERS);

		if(markers == null)
			return false;

		if(!markers.remove(marker))
			return false;

		if(markers.isEmpty())
			remove(target, MetadataKey.MARKERS);

		return true;
	}

	/**
	 * Returns a new list of every target whose MARKERS set contains the marker.
	 */
	public <T> Collection<T> getMarkedOwners(final ViewType marker){
		return data.entrySet().stream()
				.filter(e -> {
					final Set<ViewType> markers = (Set<ViewType>) e.getValue().get(MetadataKey.MARKERS);

					return markers != null && markers.contains(marker);
				})
				.map(e -> (T) e.getKey())
				.collect(Collectors.toList());
	}

	public enum MetadataKey {
		MARKERS,
		LOGIN_TIME,
		NETTY_INJECTION,
		PACKET_HOLOGRAMS_STATE,
		SHORT_ANTI_SPAM_TIME,
		ASYNC_TELEPORT,
		HUB_TELEPORT,
		AWAITING_RESPAWN_PASSTHROUGH,
		LAST_RESPAWN_TIME,
		SPECIALITEM_TRACKER_LAST_USE,
		SPECIALITEM_TELEPORTER_LAST_USE,
		SPECIALITEM_MINISHOP,
		TRAP_TRIGGER_COOLDOWN,
		OPEN_GUI,
		OPEN_CHEST,
		LAST_DAMAGE,
		COMPANION_OWNER,
		SETUP_TOOL_SESSION,
		REGION_EDIT_SELECTION
	}

	public enum ViewType {
		REMOVE_DEATH_DROPS,
		PLAYER_PLACED,
		OPEN_ARENAS_GUI,
		OPEN_UPGRADE_SHOP,
		SPECIALITEM_TNTSHEEP,
		HOOK_SCOREBOARD_ENABLED
	}
}

/*
 * Holds one parsed arena-menu layout: header texts, a height expression, an optional arena filter
 * and its elements. getHeight counts the arenas that pass the filter and feeds that count into the
 * height expression, while copy gives each viewer fresh element instances.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;

import java.util.Collection;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class ArenaLayout implements Cloneable {
	
	private final String name, version, author, title;
	private final String heightScript;
	private final ServerVersion minVersion, maxVersion;
	private final LazyConditionParser arenaCondition;
	
	private final GUIElement[] elements;
	
	public int getHeight(){
		final Collection<Arena2> arenas = getArenas();
		// Each "{arenas}" becomes the filtered count, so "{arenas}/9+1" with 18 arenas is handed
		// to the parser as "18/9+1". A null result means the script could not be evaluated and
		// raises an exception.
		final Number num = NumberFormatter.parseDoubleExpression(this.heightScript.replace("{arenas}", arenas.size() + ""));
		
		if(num == null)
			throw new BedwarsRuntimeException("Script for \"height\" has an issue");
		
		return num.intValue();
	}
	
	public Collection<Arena2> getArenas(){
		final Collection<Arena2> all = ServiceRegistry.arenaManager.getAll();
		
		// A null resolved condition means no filter, so every arena is returned.
		if(this.arenaCondition.resolve() != null)
			return all.stream().filter(arena -> this.arenaCondition.resolve().check((Arena) arena.getRemoteArena())).collect(Collectors.toList());
		
		return all;
	}
	
	public ArenaLayout copy(){
		// Each element is duplicated through its own copy(), while the condition parser and the
		// strings are passed on shared.
		final GUIElement[] elements = new GUIElement[this.elements.length];
		
		for(int i = 0; i < this.elements.length; i++)
			elements[i] = this.elements[i].copy();
		
		return new ArenaLayout(this.name, this.version, this.author, this.title,
				this.heightScript,
				this.minVersion, this.maxVersion,
				this.arenaCondition, elements);
	}
	
	
	@Override
	public Object clone(){
		return copy();
	}
	
}

/*
 * Bundles one or more remote arenas under a lowercase key so that they show as a single entry. It
 * picks which member arena stands for the group and builds an OR condition that matches any member
 * by name. The manager creates groups through the single-arena or list constructors and then
 * changes the `arenas` list directly. `copy` gives a new list that holds the same arena objects.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.picker.ArenaSelectorType;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionComparative;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionComparisonOperator;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionGroup;
import de.ralvoria.bedwars.api.arena.picker.condition.variable.ArenaConditionVariableType;
import de.ralvoria.bedwars.api.arena.picker.condition.variable.ArenaConditionVariableValueString;
import de.ralvoria.bedwars.api.remote.RemoteArena;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

class ArenaGroup implements Cloneable {

    final String key;
    /**
     * The manager adds to and removes from this list directly, so it must be resizable.
     */
    final List<RemoteArena> arenas;

    ArenaGroup(String key, List<RemoteArena> arenas){
        this.key = key;
        this.arenas = arenas;
    }

    ArenaGroup(List<? extends RemoteArena> arena){
        // The key comes from the first entry's display name, so the list must not be empty.
        // Copying into a new ArrayList keeps later adds and removes from touching the caller's
        // list.
        this(groupKey(arena.get(0), true), new ArrayList<>(arena));
    }

    ArenaGroup(RemoteArena arena){
        // Keyed by the arena's lowercase name. `Arrays.asList` is wrapped in an ArrayList because
        // the manager later grows and shrinks this list.
        this(groupKey(arena, false), new ArrayList<>(Arrays.asList(arena)));
    }

    /**
     * Selection order: the only member if there is one; otherwise the only lobby arena; otherwise
     * the BEST selector over the lobby arenas, then over all members; finally the first member.
     * Example: three members with exactly one in LOBBY return that one without running the
     * selector.
     */
    RemoteArena selectArena(){
        if(arenas.size() == 1)
            return arenas.get(0);

        // pick arenas in lobby
        final List<RemoteArena> arenas = this.arenas.stream()
                .filter(a -> a.getStatus() == ArenaStatus.LOBBY)
                .collect(Collectors.toCollection(ArrayList::new));

        if(arenas.size() == 1)
            return arenas.get(0);

        // pick best arena in lobby
        if(!arenas.isEmpty()){
            final RemoteArena arena = ArenaSelectorType.BEST.getInstance()
                    .run(arenas, null);

            if(arena != null)
                return arena;
        }

        // pick best arena
        {
            final RemoteArena arena = ArenaSelectorType.BEST.getInstance()
                    .run(new ArrayList<>(this.arenas), null);

            if(arena != null)
                return arena;
        }

        // fallback
        return this.arenas.get(0);
    }

    /**
     * Builds one NAME EQUAL comparison per member and switches the group to OR. The result matches
     * any arena whose name equals one of the members' names.
     */
    ArenaConditionGroup toConditionGroup(){
        final List comps = this.arenas.stream()
                .map(a -> new ArenaConditionComparative(
                        ArenaConditionVariableType.NAME.getInstance(),
                        ArenaConditionComparisonOperator.EQUAL,
                        new ArenaConditionVariableValueString(a.getName())
                ))
                .collect(Collectors.toList());

        final ArenaConditionGroup group = new ArenaConditionGroup(comps);
        group.setOR();

        return group;
    }

    /**
     * Keys are lowercased, so arenas that differ only in letter case share a group.
     */
    static String groupKey(RemoteArena arena, boolean groupByDisplayName){
        if(groupByDisplayName)
            return arena.getDisplayName().toLowerCase();
        else return arena.getName().toLowerCase();
    }

    /**
     * The copy shares the arena objects but not the list, so changing the copy's membership leaves
     * this group as it is.
     */
    public ArenaGroup copy(){
        return new ArenaGroup(
                this.key,
                new ArrayList<>(this.arenas));
    }

    @Override
    public Object clone(){
        return copy();
    }
}

/*
 * Keeps arena groups in two views: a map from key to group for lookup, and a list kept in display
 * order. Adding, removing and relocating go through the map's compute functions, which also update
 * the list in the same step. Each change to membership re-sorts the list. Grouping is by lowercase
 * display name or by lowercase name, fixed when the manager is built.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.remote.RemoteArena;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.mutable.MutableBoolean;

class ArenaGroupManager implements Cloneable {

    private final boolean byDisplayName;
    /**
     * The map and the list must hold the same group objects; `groupsByKey` finds a group and
     * `groups` gives its position.
     */
    final Map<String, ArenaGroup> groupsByKey = new HashMap<>();
    final List<ArenaGroup> groups = new ArrayList<>();

    ArenaGroupManager(boolean byDisplayName){
        this.byDisplayName = byDisplayName;
    }

    int size(){
        return this.groups.size();
    }

    void add(RemoteArena arena){
        // Sorting after each single add keeps the list ordered for the next render.
        addToGroup(arena);
        sort();
    }

    /**
     * Adds every arena first and sorts once at the end, instead of once per arena as `add` does.
     */
    void addAll(Collection<RemoteArena> arenas){
        arenas.forEach(this::addToGroup);
        sort();
    }

    private void addToGroup(RemoteArena arena){
        final String key = ArenaGroup.groupKey(arena, this.byDisplayName);

        // The lambda handles both the missing and the present key, so a new group is appended to
        // the list in the same step that stores it in the map.
        this.groupsByKey.compute(key, (k, group) -> {
            if(group == null){
                final ArenaGroup newGroup;

                // With display-name grouping the list constructor is used, because it keys by
                // display name; the single-arena constructor keys by name and matches the other
                // mode.
                if(this.byDisplayName)
                    newGroup = new ArenaGroup(new ArrayList<>(Arrays.asList(arena)));
                else newGroup = new ArenaGroup(arena);

                this.groups.add(newGroup);
                return newGroup;

            }else{
                group.arenas.add(arena);
                return group;
            }
        });
    }

    boolean remove(RemoteArena arena){
        return removeFromGroup(arena, ArenaGroup.groupKey(arena, this.byDisplayName));
    }

    private boolean removeFromGroup(RemoteArena arena, String key){
        MutableBoolean removed = new MutableBoolean(false);

        // Returning null from `computeIfPresent` drops the map entry, so an emptied group leaves
        // both the map and the list. `MutableBoolean` carries the result out of the lambda,
        // because a captured local can't be reassigned.
        this.groupsByKey.computeIfPresent(key, (k, group) -> {
            if(!group.arenas.remove(arena))
                return group;

            removed.setValue(true);

            if(group.arenas.isEmpty()){
                this.groups.remove(group);
                return null;
            }

            return group;
        });

        // Sorting only after a real removal leaves the order untouched when the arena was not
        // found.
        if(removed.booleanValue())
            sort();

        return removed.booleanValue();
    }

    /**
     * Used after a rename. The arena is found by membership under its old key, removed there, then
     * added again so that its new name decides its group. Returns false when no group holds the
     * arena, and stops at the first group that does.
     */
    boolean relocate(RemoteArena arena){
        for(ArenaGroup group: this.groups){
            if(!group.arenas.contains(arena))
                continue;

            // The old key must come from the group, because `groupKey` would now compute the key
            // from the new name.
            removeFromGroup(arena, group.key);
            add(arena);

            return true;
        }

        return false;
    }

    /**
     * Groups are ordered by the status of the arena each group would select: LOBBY first, then
     * RUNNING, then any other status. Within the same rank they are ordered by lowercase name, and
     * so are two different non-LOBBY, non-RUNNING statuses. Example: a LOBBY group named "b" comes
     * before a RUNNING group named "a".
     */
    void sort(){
        if(this.groups.isEmpty())
            return;

        Collections.sort(this.groups, (group1, group2) -> {
            // `selectArena` runs for every comparison, so the BEST selector may run many times
            // during one sort.
            final RemoteArena a1 = group1.selectArena();
            final RemoteArena a2 = group2.selectArena();

            final ArenaStatus s1 = a1.getStatus();
            final ArenaStatus s2 = a2.getStatus();

            // status
            if(s1 == s2)
                return a1.getName().toLowerCase().compareTo(a2.getName().toLowerCase());

            if(s1 == ArenaStatus.LOBBY)
                return -1;
            else if(s2 == ArenaStatus.LOBBY)
                return 1;

            if(s1 == ArenaStatus.RUNNING)
                return -1;
            else if(s2 == ArenaStatus.RUNNING)
                return 1;

            return a1.getName().toLowerCase().compareTo(a2.getName().toLowerCase());
        });
    }

    /**
     * Each group is copied with its own arena list, so the copy can add and remove arenas without
     * changing this manager.
     */
    public ArenaGroupManager copy(){
        final ArenaGroupManager m = new ArenaGroupManager(this.byDisplayName);

        for(ArenaGroup group: this.groups){
            final ArenaGroup g = group.copy();

            m.groupsByKey.put(g.key, g);
            m.groups.add(g);
        }

        return m;
    }

    @Override
    public Object clone(){
        return copy();
    }
}

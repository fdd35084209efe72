/*
 * Keeps the registry of local arenas and routes players into arenas, whether on this server or
 * reached through the remote API. Registered arenas sit in a flat list plus a map from lowercased
 * name to every arena sharing that name, so lookups can prefer an exact-case match and fall back
 * to a case-insensitive one. Join requests resolve an arena by name or through a picker (condition
 * plus selector), may widen to a whole party through the first registered parties hook, and end in
 * addPlayersToArena. Arenas marked as running are ticked by one shared timer that starts with the
 * first running arena and is cancelled when the list empties.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.ArenaEvent.ArenaChangeType;
import de.ralvoria.bedwars.api.arena.AddPlayerCause;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.picker.ArenaPicker;
import de.ralvoria.bedwars.api.arena.picker.ArenaSelectorType;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaCondition;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionComparative;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionComparisonOperator;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionGroup;
import de.ralvoria.bedwars.api.arena.picker.condition.variable.ArenaConditionVariableType;
import de.ralvoria.bedwars.api.arena.picker.condition.variable.ArenaConditionVariableValueNumber;
import de.ralvoria.bedwars.api.event.arena.ArenaCreateEvent;
import de.ralvoria.bedwars.api.hook.PartiesHook;
import de.ralvoria.bedwars.api.remote.AddRemotePlayerInfo;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.api.remote.RemotePlayer;
import de.ralvoria.bedwars.api.remote.RemotePlayerAddResult;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;
import de.ralvoria.bedwars.tools.LazyReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class ArenaManager {
    
    private final MBedwars plugin;
    /**
     * Keyed by the name lowercased with the English locale; each array holds every indexed arena
     * whose name lowers to that key, in insertion order, so arenas differing only in case share
     * one entry.
     */
    private final Map<String, Arena2[]> arenasByName = new ConcurrentHashMap<>();
    private final List<Arena2> arenas = new CopyOnWriteArrayList<>();
    private final List<Arena2> runningArenas = new CopyOnWriteArrayList<>();
    /**
     * Written only through bindPlayer and unbindPlayer; a key here is what isPlaying and
     * getArenaOfPlayer treat as a playing player.
     */
    private final Map<Player, Arena2> playerArenas = new ConcurrentHashMap<>();
    
    @Getter
    private final List<ArenaEvent> listeners = new ArrayList<>();
    /**
     * Non-null only while the per-tick timer is scheduled; startUpdateTask and stopUpdateTask test
     * it so at most one timer exists at a time.
     */
    private BukkitTask updateTask;
    
    public ArenaManager(MBedwars plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Registers with no creating player, so the create event carries null and onCreatedBy is
     * skipped.
     */
    public boolean addArena(final Arena2 arena){
        return registerArena(arena, (Player) null);
    }

    /**
     * Must run on the primary thread or it throws. Returns false and changes nothing when an arena
     * with exactly the same, case-sensitive name exists or the name fails Arena2.isValidName; a
     * name differing only in case is accepted and joins the existing arenasByName entry.
     */
    public boolean registerArena(final Arena2 arena, @Nullable Player arenaCreationPlayer){
        if(!Bukkit.isPrimaryThread())
            throw new ConcurrentModificationException("Only run this method in the main thread");

        // check name
        {
            final Arena2 otherArena = findLocalArena(arena.getName());

            if(otherArena != null)
                return false;
        }
        
        // check whether the name is valid
        if(!Arena2.isValidName(arena.getName()))
            return false;

        // activate arena
        arena.active = true;

        // index arena
        indexArenaByName(arena);

        // call api event
        Bukkit.getPluginManager().callEvent(new ArenaCreateEvent(arena.getApiArena(), arenaCreationPlayer));

        // call internal listeners
        arena.notifyListeners(ArenaChangeType.ADD);

        // pass on the player who created the arena
        if(arenaCreationPlayer != null)
            arena.onCreatedBy(arenaCreationPlayer);

        arena.refreshConfig();

        return true;
    }
    
    /**
     * Hands out the backing copy-on-write list itself rather than a copy; iterating it walks a
     * snapshot.
     */
    public Collection<Arena2> getAll(){
        return arenas;
    }
    
    public Collection<Arena2> getRunningArenas(){
        return runningArenas;
    }
    
    public Collection<Player> getPlayersInArenas(){
        return playerArenas.keySet();
    }
    
    public boolean isPlaying(Player player){
        return playerArenas.containsKey(player);
    }
    
    /**
     * Returns the first arena in registration order whose area contains loc; getArenasAt returns
     * all of them when areas overlap.
     */
    @Nullable
    public Arena2 getArenaAt(Location loc){
        for(Arena2 arena: arenas){
            if(arena.isInside(loc))
                return arena;
        }
        
        return null;
    }
    
    public List<Arena2> getArenasAt(Location loc){
        return this.arenas
                .stream()
                .filter(a -> a.isInside(loc))
                .collect(Collectors.toList());
    }
    
    @Nullable
    public Arena2 getArenaOfPlayer(Player player){
        return playerArenas.get(player);
    }
    
    @Nullable
    public Arena2 findArenaOfPlayer(Player player, boolean checkSpectator){
        // The spectator session is consulted only when the player is not bound as a player and
        // checkSpectator is true.
        final Arena2 arena = getArenaOfPlayer(player);
        
        if(arena == null && checkSpectator){
            final PlayerSession spectator = SpectatorManager.getSpectator(player);
            
            if(spectator != null)
                return spectator.getNativeArena();
        }
        
        return arena;
    }
    
    @Nullable
    public Arena2 getLocalArenaByName(final String name){
        // Goes through getArenaByName, so picker strings and '@' names also resolve, but any
        // result not hosted on this server yields null.
        final RemoteArena arena = getArenaByName(name);
        
        return arena != null && arena.isLocal() ? ((Arena2) arena.getLocal().getNative()) : null;
    }

    /**
     * Without a condition every arena the supplier yields is a candidate. With a
     * condition, every arena the supplier yields is checked. Returns null before the selector runs
     * when no candidate is left.
     */
    @Nullable
    private RemoteArena pickArena(ArenaPicker picker, Supplier<Collection<? extends RemoteArena>> arenasSupplier){
        final List<RemoteArena> list;

        // The list is a fresh copy in both branches, so the supplier's own collection is never
        // passed to the selector.
        if(picker.getCondition() != null){
            list = new ArrayList<>();

            for(RemoteArena arena : arenasSupplier.get()){
                if(picker.getCondition().check(arena))
                    list.add(arena);
            }
        }else
            list = new ArrayList<>(arenasSupplier.get());

        if(list.isEmpty())
            return null;

        return picker.getSelector().run(list, null);
    }
    
    /**
     * Resolves a name three ways: text wrapped in '%' at both ends is parsed as an arena picker
     * and run over every arena the remote API lists; a name starting with '@' is forwarded to the
     * remote API unless it runs local-only; anything else is looked up in the local name index. An
     * empty name returns null.
     */
    @Nullable
    public RemoteArena getArenaByName(final String name){
        if(name.isEmpty())
            return null;

        if(name.charAt(0) == '%' && name.charAt(name.length()-1) == '%') { // is conditional arena picker
            try {
                final ArenaPicker picker = new ArenaPickerParser().parseString(name);

                return pickArena(picker, LazyReference.of(() -> RemoteAPI.get().getArenas()));
            }catch(Exception e){
                e.printStackTrace();
                return null;
            }
        }
        
        if(!RemoteAPI.get().isLocalOnly() && name.charAt(0) == '@')
            return RemoteAPI.get().getArenaByName(name); // just forward it
        
        // look up local arenas by their lowercase name
        final Arena2[] arenasWithSameName = this.arenasByName.get(name.toLowerCase(Locale.ENGLISH));
        
        if(arenasWithSameName == null)
            return null;
        
        // check exact name match
        for(Arena2 arena: arenasWithSameName){
            if(arena.getName().equals(name))
                return arena.asRemote();
        }
        
        // there is no exact match, thus just return the first case-insensitive one
        return arenasWithSameName[0].asRemote();
    }

    /**
     * Exact, case-sensitive match among local arenas only; never parsed as a picker or forwarded
     * remotely. registerArena relies on it for its duplicate check.
     */
    @Nullable
    public Arena2 findLocalArena(String name){
        final Arena2[] arenasWithSameName = this.arenasByName.get(name.toLowerCase(Locale.ENGLISH));

        if(arenasWithSameName == null)
            return null;

        for(Arena2 arena: arenasWithSameName){
            if(arena.getName().equals(name))
                return arena;
        }

        return null;
    }

    /**
     * Returns the first arena other than ignoredArena whose name equals name ignoring case; exact
     * case is not compared.
     */
    @Nullable
    public Arena2 findOtherArenaWithName(String name, Arena2 ignoredArena) {
        final Arena2[] arenasWithSameName = this.arenasByName.get(name.toLowerCase(Locale.ENGLISH));

        if(arenasWithSameName == null)
            return null;

        for(Arena2 arena: arenasWithSameName){
            if(!arena.equals(ignoredArena))
                return arena;
        }

        return null;
    }
    
    /**
     * Works with any String input. Internally parses it if needed.
     * This will directly send messages to the given sendingPlayer
     */
    public void joinArenaByName(final CommandSenderWrapper sendingPlayer, final String name, final AddPlayerCause cause){
        // An exact name hit takes priority; the parser is told whether one exists.
        final RemoteArena arena = RemoteAPI.get().getArenaByExactName(name);
        // Parser exceptions are rethrown unchecked wherever the supplier is first read, including
        // inside the party callback.
        final Supplier<ArenaPicker> pickerSupplier = LazyReference.of(() -> {
            try {
                return new ArenaPickerParser().parse(name, arena != null);
            }catch (Exception e){
                throw new RuntimeException(e);
            }
        });

        // Reported as not found only when there is no exact arena and the parser yields no picker.
        if(arena == null && pickerSupplier.get() == null){
            Message.sendArenaNotFound(sendingPlayer, name);
            return;
        }

        joinArenaFlow(sendingPlayer, cause, arena, pickerSupplier, name);
    }

    /**
     * Always picks through the BEST selector with the given condition; since chosenName is null, a
     * failed pick sends no message.
     */
    public void joinBestArena(final CommandSenderWrapper sendingPlayer, ArenaConditionGroup condition, final AddPlayerCause cause) {
        final Supplier<ArenaPicker> pickerSupplier = LazyReference.of(() ->
            new ArenaPicker(ArenaSelectorType.BEST.getInstance(), condition)
        );

        joinArenaFlow(sendingPlayer, cause, null, pickerSupplier, null);
    }

    /**
     * The target is the given arena or else the picker's choice. If a parties hook is registered
     * and the target is in LOBBY, membership is looked up through the hook's callback: non-members
     * and non-leaders join alone on the main thread, while a leader triggers a new pick sized for
     * the whole party.
     */
    private void joinArenaFlow(final CommandSenderWrapper sendingPlayer, final AddPlayerCause cause, @Nullable RemoteArena arena, Supplier<ArenaPicker> pickerSupplier, @Nullable String chosenName) {
        final Supplier<Collection<? extends RemoteArena>> arenasSupplier = LazyReference.of(() -> RemoteAPI.get().getArenas());
        final RemoteArena finalArena = (arena != null ? arena : pickArena(pickerSupplier.get(), arenasSupplier));
        // Joins the sender alone, without other players.
        final Runnable defaultAction = () -> addPlayersToArena(sendingPlayer, finalArena, cause, null);

        if(finalArena == null) {
            if(chosenName != null)
                Message.sendArenaNotFound(sendingPlayer, chosenName);
            return; // no arena left matching the condition or havnt found an arena by its name
        }

        // check for party
        if(Registries.partiesHookRunnables.size() != 0 && finalArena.getStatus() == ArenaStatus.LOBBY){
            // Only the first registered hook is consulted.
            final PartiesHook partiesHook = (PartiesHook) Registries.partiesHookRunnables.getKeys().iterator().next();

            partiesHook.getMember(sendingPlayer.getUniqueId(), member -> {
                if(!member.isPresent()
                        || !member.get().isLeader()){ // not in a party or we're not party leader
                    Scheduler.runOnMainThread(defaultAction);
                    return;
                }

                // Members the remote API does not report as online are dropped, so the slot check
                // counts only reachable players.
                final Collection<RemotePlayer> partyPlayers = member.get().getParty()
                        .getMembers(true)
                        .stream()
                        .map(m -> RemoteAPI.get().getOnlinePlayer(m.getUniqueId()))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
                // Re-runs the picker's selector over all arenas, even when an exact arena was
                // named, with its condition combined with remaining slots of at least the party
                // size. Example: 4 online members need an arena with 4 or more free slots.
                final RemoteArena finalPartyArena = pickArena(
                        new ArenaPicker(
                                pickerSupplier.get().getSelector(),
                                new ArenaConditionGroup(Arrays.<ArenaCondition>asList(
                                        new ArenaConditionComparative(
                                                ArenaConditionVariableType.REMAINING_SLOTS.getInstance(),
                                                ArenaConditionComparisonOperator.GREATER_THAN_OR_EQUAL,
                                                new ArenaConditionVariableValueNumber(partyPlayers.size())
                                        ),
                                        pickerSupplier.get().getCondition()
                                ))
                        ),
                        arenasSupplier
                );

                // With no arena fitting the whole party, nobody joins, not even the leader alone.
                if(finalPartyArena == null){
                    MessageBuilder.ofConfig(Message.NoArenaForParty)
                            .send(sendingPlayer);
                    return;
                }

                Scheduler.runOnMainThread(() -> addPlayersToArena(sendingPlayer, finalPartyArena, cause, partyPlayers));
            });
        }else // no-party-hook installed or the chosen arena isnt in the state "lobby"
            defaultAction.run();
    }
    
    /**
     * Works with any RemoteArena input. Internally redirects it if needed.
     * This will directly send messages to the given sendingPlayer
     */
    public void joinGivenArena(final CommandSenderWrapper sendingPlayer, final RemoteArena arena, final AddPlayerCause cause){
        addPlayersToArena(sendingPlayer, arena, cause, null);
    }
    
    /**
     * Works with any RemoteArena input. Internally redirects it if needed.
     * This will directly send messages to the given sendingPlayer
     * 
     * Provide remaining players as player collection (optional)
     */
    public void addPlayersToArena(final CommandSenderWrapper sendingPlayer, final RemoteArena arena, final AddPlayerCause cause, final @Nullable Collection<RemotePlayer> otherPlayers){
        // check if player is inside of an arena
        if((sendingPlayer.isBukkitPlayer() && getArenaOfPlayer(sendingPlayer.getBukkitPlayer()) != null)
                || (sendingPlayer.isRemotePlayer() && sendingPlayer.getRemotePlayer().isPlaying())){
            MessageBuilder.ofConfig(Message.AlreadyInside_Arena)
                    .send(sendingPlayer);

            return;
        }
        
        // two types. either the Remote arena is an local-server one -> fetch arena straight.
        // otherwise connect with remote API
        if(sendingPlayer.isBukkitPlayer() && arena.isLocal()) {
            // joinPlayer returns an issue text to show, or null on success.
            final String issue = ((Arena2) arena.getLocal().getNative()).joinPlayer(sendingPlayer.getBukkitPlayer(), cause);
            
            if(issue != null)
                sendingPlayer.sendMessage(issue);
        }else{
            // Used for remote senders and for arenas not hosted here; the sender must be known to
            // the remote API, otherwise the method returns without any message.
            final AddRemotePlayerInfo info = new AddRemotePlayerInfo();
            RemotePlayer player = sendingPlayer.getRemotePlayer();

            if(player == null) // the sender isn't a remote player
                player = RemoteAPI.get().getOnlinePlayer(sendingPlayer.getBukkitPlayer()); // check if this player is registered in the RemoteAPI, if not we cant proceed

            if(player == null)
                return; // just abort

            info.setCause(cause);
            info.setSpectatorFallback(true);

            // With a party list the info carries those players instead of the sender alone, and
            // teams are assigned automatically.
            if(otherPlayers != null){
                info.addPlayers(otherPlayers);
                info.setAutoAssignTeam(true);
            }else
                info.addPlayers(player);

            // Success is silent. On failure, the sender's own issue hint wins; otherwise
            // ALREADY_MOVING sends a retry notice but does not return, so one of the messages
            // below still follows.
            arena.addPlayer(info, result -> {
                final RemotePlayerAddResult.GeneralResult generalResult = result.getGeneralResult();

                if(generalResult == RemotePlayerAddResult.GeneralResult.SUCCESS)
                    return;

                // join failure
                final RemotePlayerAddResult.PlayerResult playerResult = result.getPlayerResult(sendingPlayer.getUniqueId());

                if(playerResult == RemotePlayerAddResult.PlayerResult.HAS_ISSUE){
                    final MessageBuilder hintMessage = (MessageBuilder) result.getPlayerIssue(sendingPlayer.getUniqueId())
                            .getHintMessage(arena.getLocal());

                    if(hintMessage != null)
                        hintMessage.send(sendingPlayer);
                    return;
                }

                if(playerResult == RemotePlayerAddResult.PlayerResult.ALREADY_MOVING)
                    MessageBuilder.ofConfig(Message.Try_Again_Shortly).send(sendingPlayer);

                if(generalResult == RemotePlayerAddResult.GeneralResult.ARENA_NOT_LOBBY){
                    final ArenaStatus status = arena.getStatus();

                    // END_LOBBY and RESETTING get the resetting text; every other non-lobby status
                    // gets the stopped text.
                    if(status == ArenaStatus.END_LOBBY || status == ArenaStatus.RESETTING) {
                        MessageBuilder.ofConfig(Message.JoinMessage_reseting)
                                .setPlaceholder("arena", arena.getDisplayName())
                                .send(sendingPlayer);
                    }else {
                        MessageBuilder.ofConfig(Message.JoinMessage_stopped)
                                .setPlaceholder("arena", arena.getDisplayName())
                                .send(sendingPlayer);
                    }
                }else {
                    // The reason placeholder shows both enum names in brackets, general result
                    // first.
                    MessageBuilder.ofConfig(Message.Join_Fail)
                            .setPlaceholder("reason", "[" + generalResult.name() + ", " + playerResult.name() + "]")
                            .send(sendingPlayer);
                }
            });
        }
    }
    
    public void removeAllArenas(){
        // Each arena is removed with a null sender over a copied list, and all four collections
        // are then cleared so nothing lingers whatever the removals did.
        for(Arena2 arena: new ArrayList<>(arenas))
            arena.remove((CommandSenderWrapper) null, false);
        
        this.arenas.clear();
        this.arenasByName.clear();
        this.runningArenas.clear();
        this.playerArenas.clear();
    }
    
    public void addListener(ArenaEvent listener){
        this.listeners.add(listener);
    }
    
    public void removeListener(ArenaEvent listener){
        this.listeners.remove(listener);
    }
    
    /**
     * Does nothing if a timer already exists or no arena is running; the timer starts after one
     * tick and repeats every tick.
     */
    private void startUpdateTask(){
        if(this.updateTask != null || this.runningArenas.isEmpty())
            return;
        
        this.updateTask = Bukkit.getScheduler().runTaskTimer(this.plugin, () -> {
            // Walks by index from the end, so an arena that removes itself from runningArenas
            // during its tick leaves the lower indexes in place; a Throwable from one arena is
            // printed and the loop goes on with the rest.
            for(int i = this.runningArenas.size()-1; i >= 0; --i) {
                try {
                    this.runningArenas.get(i).getTicker().tick();
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }
        }, 1, 1);
    }
    
    private void stopUpdateTask(){
        // Cancels only once no arena is running.
        if(this.updateTask == null || !this.runningArenas.isEmpty())
            return;
        
        this.updateTask.cancel();
        this.updateTask = null;
    }
    
    // internal
    
    void bindPlayer(Player player, Arena2 arena){
        this.playerArenas.put(player, arena);
    }
    
    void unbindPlayer(Player player, Arena2 arena){
        // The two-argument remove unbinds only while the player is still mapped to this arena, so
        // an unbind from an old arena cannot drop a newer binding.
        this.playerArenas.remove(player, arena);
    }
    
    void removeRunningArena(Arena2 arena){
        this.runningArenas.remove(arena);
        stopUpdateTask();
    }
    
    void addRunningArena(Arena2 arena){
        this.runningArenas.add(arena);
        startUpdateTask();
    }

    void deactivateArena(Arena2 arena) {
        arena.active = false;

        removeArenaIndex(arena);
    }

    /**
     * removeArenaIndex looks up the arena's current name, so this must run before the arena's name
     * changes to newName; otherwise the old key keeps it.
     */
    void renameArena(Arena2 arena, String newName) {
        removeArenaIndex(arena);
        indexArena(arena, newName);
    }

    private void indexArenaByName(Arena2 arena){
        indexArena(arena, arena.getName());
    }

    /**
     * Also appends to arenas, so each call must be matched by removeArenaIndex to avoid
     * duplicates. The array is replaced rather than mutated, so a reader already holding the old
     * array is unaffected. Example: indexing "Alpha" then "ALPHA" gives "alpha" mapped to [Alpha,
     * ALPHA].
     */
    private void indexArena(Arena2 arena, String name) {
        this.arenas.add(arena);
        this.arenasByName.compute(name.toLowerCase(Locale.ENGLISH), (k, arenasWithSameName) -> {
            if(arenasWithSameName == null)
                return new Arena2[] { arena };

            final Arena2[] n = Arrays.copyOf(arenasWithSameName, arenasWithSameName.length + 1);

            n[arenasWithSameName.length] = arena;

            return n;
        });
    }

    /**
     * Returning null from computeIfPresent deletes the key; otherwise a new array without this
     * arena, compared by equals, replaces the old one.
     */
    private void removeArenaIndex(Arena2 arena) {
        this.arenas.remove(arena);
        this.arenasByName.computeIfPresent(arena.getName().toLowerCase(Locale.ENGLISH), (k, arenasWithSameName) -> {
            if(arenasWithSameName.length == 1)
                return null;

            return Arrays.stream(arenasWithSameName)
                    .filter(a -> !a.equals(arena)) // remove from map
                    .toArray(Arena2[]::new);
        });
    }
}

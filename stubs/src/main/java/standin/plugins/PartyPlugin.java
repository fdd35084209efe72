// Stand-in for the party plug-ins (not served here): what they share. A player founds a party with
// /party create NAME (he leads it), others join it with /party join NAME, and /party leave leaves it (the next
// member leads when the leader leaves). The plug-in keeps the parties and their members; its API answers from them.
package standin.plugins;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class PartyPlugin extends JavaPlugin {

    /** A party: its id, name, leader and members (the leader among them). */
    public static final class Party {
        public final UUID id = UUID.randomUUID();
        public final String name;
        private volatile UUID leader;
        private final Set<UUID> members = new LinkedHashSet<>();

        Party(String name, UUID leader) {
            this.name = name;
            this.leader = leader;
            members.add(leader);
        }

        public UUID getLeader() {
            return leader;
        }

        /** The members, the leader first. */
        public synchronized List<UUID> getMembers() {
            final List<UUID> list = new ArrayList<>(members);
            list.remove(leader);
            list.add(0, leader);
            return list;
        }

        /** The members but the leader. */
        public synchronized List<UUID> getOthers() {
            final List<UUID> list = new ArrayList<>(members);
            list.remove(leader);
            return list;
        }
    }

    private final Map<String, Party> parties = new ConcurrentHashMap<>();
    private final Map<UUID, Party> partyOf = new ConcurrentHashMap<>();

    /** The player's party, or null. */
    public Party getParty(UUID player) {
        return partyOf.get(player);
    }

    public Party getPartyById(UUID id) {
        for (Party party : parties.values())
            if (party.id.equals(id))
                return party;
        return null;
    }

    public Party getPartyByName(String name) {
        return parties.get(name.toLowerCase());
    }

    /** The name the server knows the player by. */
    public static String nameOf(UUID player) {
        final OfflinePlayer known = Bukkit.getOfflinePlayer(player);
        return known != null && known.getName() != null ? known.getName() : player.toString();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player) || args.length == 0)
            return false;
        final UUID player = ((Player) sender).getUniqueId();
        switch (args[0].toLowerCase()) {
        case "create":
        case "join": {
            if (args.length < 2)
                return false;
            if (partyOf.containsKey(player)) {
                sender.sendMessage("You are in a party already");
                return true;
            }
            final String key = args[1].toLowerCase();
            Party party = parties.get(key);
            if (args[0].equalsIgnoreCase("create")) {
                if (party != null) {
                    sender.sendMessage("The party " + args[1] + " exists already");
                    return true;
                }
                party = new Party(args[1], player);
                parties.put(key, party);
            } else {
                if (party == null) {
                    sender.sendMessage("There is no party " + args[1]);
                    return true;
                }
                synchronized (party) {
                    party.members.add(player);
                }
            }
            partyOf.put(player, party);
            sender.sendMessage("You are in the party " + party.name + " (" + party.getMembers().size() + " members)");
            return true;
        }
        case "leave": {
            final Party party = partyOf.remove(player);
            if (party == null) {
                sender.sendMessage("You are in no party");
                return true;
            }
            synchronized (party) {
                party.members.remove(player);
                if (party.members.isEmpty())
                    parties.remove(party.name.toLowerCase());
                else if (player.equals(party.leader))
                    party.leader = party.members.iterator().next();
            }
            sender.sendMessage("You left the party " + party.name);
            return true;
        }
        default:
            return false;
        }
    }
}

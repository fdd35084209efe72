/*
 * Puts an arena's players into teams, with the teambalance setting choosing the strategy. Without
 * it, each unassigned player joins the smallest occupied team below the per-team limit, or else
 * the smallest of all teams. With it, a target team count comes from the player total, random
 * unoccupied teams are opened, oversized teams hand random players to the smallest team, and
 * unassigned players fill the smallest teams. Local size counts are kept in step with each setTeam
 * call.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang.mutable.MutableInt;
import org.bukkit.entity.Player;

public class TeamBalancer {

	public static void balanceTeams(final Arena2 arena){
		if(Config2.teambalance)
			balanceTeamsEvenly(arena);
		else
			assignPlayersInOrder(arena);
	}

	private static void assignPlayersInOrder(final Arena2 arena){
		// Sizes start from each enabled team's players and grow locally per assignment, so later
		// picks see earlier ones.
		final Map<Team, MutableInt> teamSizes = new EnumMap<>(Team.class);

		for(Team team: arena.getTeamData().getEnabledTeams()){
			final List<Player> teamPlayers = arena.getPlayersHandler().getTeamPlayers(team);

			teamSizes.put(team, new MutableInt(teamPlayers.size()));
		}

		for(ArenaPlayersHandler.PlayerRecord record: arena.getPlayersHandler().getRecords()){
			if(record.getTeam() != null)
				continue;

			// The first pass takes an occupied team below the limit. The second ignores the limit
			// and picks an empty team whenever one exists, e.g. with 2 per team and sizes A 2, B
			// 0, the player goes to B.
			if(!assignToSmallestTeam(arena, record, teamSizes, false))
				assignToSmallestTeam(arena, record, teamSizes, true);
		}
	}

	private static boolean assignToSmallestTeam(final Arena2 arena, final ArenaPlayersHandler.PlayerRecord record, final Map<Team, MutableInt> teamSizes, final boolean ignoreMaxPlayers){
		// -1 marks that no team passed the filter, e.g. all teams empty on the first pass, which
		// then returns false.
		final int minTeamCount = teamSizes.values().stream()
				.filter(count -> ignoreMaxPlayers || count.intValue() >= 1)
				.mapToInt(MutableInt::intValue)
				.min()
				.orElse(-1);

		if(ignoreMaxPlayers || (minTeamCount != -1 && minTeamCount < arena.getPlayersPerTeam())){
			// Ties between equally small teams are broken at random.
			final Team team = ConfigUtil.randomListElement(
					teamSizes.entrySet().stream()
							.filter(e -> e.getValue().intValue() == minTeamCount)
							.map(Map.Entry::getKey)
							.collect(Collectors.toList())
			);

			teamSizes.get(team)
					.increment();
			arena.getPlayersHandler()
					.setTeam(record.getPlayer(), team);

			return true;
		}

		return false;
	}


	private static void balanceTeamsEvenly(final Arena2 arena){
		final Collection<Team> gameTeams = arena.getTeamData().getEnabledTeams();
		final Collection<Player> allPlayers = arena.getPlayersHandler().getAll();
		final int maxPlayers = arena.getPlayersPerTeam();
		// Only teams that already hold players enter the map here, so its size is the occupied
		// team count used below.
		final Map<Team, List<Player>> teamPlayerMap = new EnumMap<>(Team.class);

		for(Team team: gameTeams){
			final List<Player> teamPlayers = arena.getPlayersHandler().getTeamPlayers(team);

			if(!teamPlayers.isEmpty())
				teamPlayerMap.put(team, new ArrayList<>(teamPlayers));
		}

		int teams;
		{
			final int finalSize = allPlayers.size(); // for lambda
			// Keeps counts that split all players evenly within maxPlayers each, e.g. 12 players,
			// 8 teams and 4 per team give 3, 4 and 6.
			final int[] possibleTeams = IntStream.range(2, gameTeams.size()) /* top = highest possible amount - 1 */
					.filter(c -> finalSize % c == 0 && Math.ceil(finalSize / (double) c) <= maxPlayers)
					.toArray();

			if(possibleTeams.length == 0){
				// With no even split, the count holds everyone at maxPlayers but is at least the
				// occupied count and at least 2, e.g. 7 players at 4 per team give 2.
				teams = (int) Math.max(Math.ceil(allPlayers.size() / (double) maxPlayers), Math.max(teamPlayerMap.size(), 2));
			}else{
				teams = possibleTeams[possibleTeams.length - 1]; // get highest possible amount of teams as default

				// In the 3, 4, 6 example with 2 occupied teams this gives 3. With 7 occupied no
				// candidate fits and the highest, 6, stays.
				if(possibleTeams.length >= 2){
					for(int i: possibleTeams){
						if(i >= teamPlayerMap.size()){ // get lowest amount of teams that isn't below the already occupied ones
							teams = i;
							break;
						}
					}
				}
			}
		}

		// create new empty teams which haven't been occupied yet
		if(teamPlayerMap.size() < teams){
			final List<Team> remainingTeams = arena.getTeamData()
					.getEnabledTeams().stream()
					.filter(t -> !teamPlayerMap.containsKey(t))
					.collect(Collectors.toList());

			// the added teams are picked randomly
			Collections.shuffle(remainingTeams);

			// Opens exactly the missing number of teams from the shuffled unoccupied ones, each
			// starting empty.
			final int add = teams - teamPlayerMap.size();

			for(int i = 0; i < add; ++i)
				teamPlayerMap.put(remainingTeams.get(i), new ArrayList<>(arena.getPlayersPerTeam()));
		}

		// sort players
		{
			// calculate how many players per team it should be
			final int playersPerTeam = (int) Math.ceil(allPlayers.size() / (double) teamPlayerMap.size());

			// move exceeding players from the teams into the smaller ones
			for(Map.Entry<Team, List<Player>> entry: teamPlayerMap.entrySet()){
				// A random player from an oversized team moves to the team smallest at that
				// moment, which may be a newly opened one.
				while(entry.getValue()
						.size() > playersPerTeam){
					// choose a random player from the team
					final Player player = entry.getValue()
							.remove(ThreadLocalRandom.current().nextInt(entry.getValue()
									.size()));

					// move the players into the team with the lowest amount of players
					final Map.Entry<Team, List<Player>> lowestEntry = teamPlayerMap.entrySet()
							.stream()
							.min(Comparator.comparingInt(o -> o.getValue()
									.size()))
							.get();

					lowestEntry.getValue()
							.add(player);
					arena.getPlayersHandler()
							.setTeam(player, lowestEntry.getKey());
				}
			}

			// assign all unassigned players into teams
			for(ArenaPlayersHandler.PlayerRecord playerRecord: arena.getPlayersHandler().getRecords()){
				// Players still without a team each go to the currently smallest team, so team
				// sizes stay within one of each other as they fill.
				if(playerRecord.getTeam() != null)
					continue;

				final Player player = playerRecord.getPlayer();
				final Map.Entry<Team, List<Player>> lowestEntry = teamPlayerMap.entrySet()
						.stream()
						.min(Comparator.comparingInt(o -> o.getValue()
								.size()))
						.get();

				lowestEntry.getValue()
						.add(player);
				arena.getPlayersHandler()
						.setTeam(player, lowestEntry.getKey());
			}
		}
	}
}

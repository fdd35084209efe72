package de.ralvoria.bedwars.api.arena.picker.condition;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.remote.RemoteArena;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * Several conditions of which all (AND, the default) or at least one (OR) must be met. An empty
 * group is met by every arena.
 */
public class ArenaConditionGroup extends ArenaCondition {

	private final List<ArenaCondition> conditions;
	/**
	 * There is no way back: once setOR is called, the group stays OR.
	 */
	private boolean or = false;

	public ArenaConditionGroup(List<? extends ArenaCondition> conditions){
		this.conditions = new ArrayList<>(conditions);
	}

	public List<ArenaCondition> getConditions(){
		return Collections.unmodifiableList(this.conditions);
	}

	public boolean isOR(){
		return this.or;
	}

	public void setOR(){
		this.or = true;
	}

	@Override
	public boolean check(Arena arena){
		return evaluate(condition -> condition.check(arena));
	}

	@Override
	public boolean check(RemoteArena arena){
		return evaluate(condition -> condition.check(arena));
	}

	private boolean evaluate(Predicate<ArenaCondition> test){
		// Checked first, so an empty OR group is met too, not only an empty AND group.
		if(this.conditions.isEmpty())
			return true;

		for(ArenaCondition condition : this.conditions){
			final boolean met = test.test(condition);

			// Stops at the first met condition (OR) or the first unmet one (AND); later conditions
			// are not checked.
			if(this.or && met)
				return true;
			if(!this.or && !met)
				return false;
		}

		// Reached only when no condition decided: all were met for AND, none was met for OR.
		return !this.or;
	}

	/**
	 * The group as it is written in a condition, e.g. {@code [status=1,players>=2]}; OR groups
	 * separate with {@code |}.
	 */
	@Override
	public String toString(){
		final StringBuilder builder = new StringBuilder("[");

		for(int i = 0; i < this.conditions.size(); i++){
			if(i != 0)
				builder.append(this.or ? '|' : ',');

			builder.append(this.conditions.get(i));
		}

		return builder.append(']').toString();
	}
}

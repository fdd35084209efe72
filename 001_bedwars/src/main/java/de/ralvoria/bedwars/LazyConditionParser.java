/*
 * Defers parsing of an arena condition expression until its group is first requested. The result,
 * including a failed parse, is cached for every later call.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionGroup;
import de.ralvoria.bedwars.api.exception.ArenaConditionParseException;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.function.Consumer;

public class LazyConditionParser {
	
	/**
	 * With a null expression it starts out parsed and has no group, so resolve() always returns
	 * null.
	 */
	public static final LazyConditionParser EMPTY = new LazyConditionParser(null, null);
	
	private final String expression;
	private final Consumer<ArenaConditionParseException> errorHandler;
	private ArenaConditionGroup group;
	private boolean parsed;
	
	public LazyConditionParser(String expression, Consumer<ArenaConditionParseException> errorHandler){
		this.expression = expression;
		this.errorHandler = errorHandler;
		// A null expression counts as already parsed; a non-null one also needs a non-null error
		// handler in case parsing fails.
		this.parsed = expression == null;
	}
	
	/**
	 * Wraps an existing group: the expression is null, so resolve() returns this group without
	 * parsing.
	 */
	public LazyConditionParser(ArenaConditionGroup group){
		this(null, null);
		this.group = group;
	}
	
	/**
	 * Synchronized so that concurrent first calls parse only once. After a failure, the finally
	 * block marks the parser as parsed while group stays null, so later calls return null without
	 * reporting the error again.
	 */
	public synchronized @Nullable ArenaConditionGroup resolve(){
		if(this.parsed)
			return this.group;
		
		try{
			return this.group = new ArenaConditionParser().parse(this.expression);
			
		}catch(ArenaConditionParseException e){
			this.errorHandler.accept(e);
			return null;
			
		}finally{
			this.parsed = true;
		}
	}
}

/*
 * Immutable description of a named function and the inclusive range of argument counts it accepts.
 */
package de.ralvoria.bedwars;

public class FunctionSignature {

	private String name;
	private int minArgs, maxArgs;

	/**
	 * Fixed arity: minimum and maximum both equal argCount.
	 */
	public FunctionSignature(String name, int argCount){
		this(name, argCount, argCount);
	}

	public FunctionSignature(String name, int minArgCount, int maxArgCount){
		// Rejects a negative minimum or a minimum above the maximum; equal values are allowed.
		if(minArgCount < 0 || minArgCount > maxArgCount)
			throw new IllegalArgumentException("Invalid argument count");

		if(name == null || name.length() == 0)
			throw new IllegalArgumentException("Invalid function name");


		this.name = name;
		this.minArgs = minArgCount;
		this.maxArgs = maxArgCount;
	}

	public String getName(){
		return this.name;
	}

	public int getMinArgs(){
		return this.minArgs;
	}

	public int getMaxArgs(){
		return this.maxArgs;
	}
}

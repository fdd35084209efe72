package de.ralvoria.bedwars.api;

/**
 * START_FAILED is not taskable either, so nothing may be scheduled after a failed start.
 */
public enum PluginState {
	LOADING,
	ENABLING,
	RUNNING,
	DISABLING,
	DISABLED,
	START_FAILED;

	/**
	 * Whether tasks may be scheduled and services used: only while enabling or running.
	 */
	public boolean isTaskable(){
		return this == ENABLING || this == RUNNING;
	}
}

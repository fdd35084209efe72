package de.ralvoria.bedwars;

/**
 * updateLineMode compares ordinals, so reordering these constants changes which mode overrides
 * which.
 */
public enum ScoreboardLineMode {

	// order from lowest influence to most influence, as in which mode can override which priority
	TITLE,
	PAPI_LINES,
	PLACEHOLDER_LINES,
	COMPLETE;

}

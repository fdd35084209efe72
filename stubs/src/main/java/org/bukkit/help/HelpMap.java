// Stand-in for the Bukkit API (no registry here serves it): the server's help topics (the plug-in only
// passes the map around and replaces it).
package org.bukkit.help;

/**
 * Unlike Bukkit's HelpMap, this declares no methods, such as getHelpTopic.
 */
public interface HelpMap {
}

// Stand-in for the CloudSystem plug-in's API (not served here).
package de.devcubehd.cloudsystem.api;

/** The answer to a ping; the plug-in that sets one gives it the method the cloud system calls. */
public interface Ping {
}

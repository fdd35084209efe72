// Stand-in for the ProtocolLib plug-in's API (not served here).
package com.comphenix.protocol;

public interface ProtocolManager {
}

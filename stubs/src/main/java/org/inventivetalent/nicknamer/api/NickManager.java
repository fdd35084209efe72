// Stand-in for the NickNamer plug-in's API (not served here).
package org.inventivetalent.nicknamer.api;

import java.util.UUID;

public interface NickManager {

    boolean isNicked(UUID uuid);

    String getNick(UUID uuid);
}

// Stand-in for the NickNamer plug-in's API (not served here).
package org.inventivetalent.nicknamer.api;

import java.util.UUID;

import org.inventivetalent.nicknamer.NickNamer;

public final class NickNamerAPI {

    private static final NickManager NICK_MANAGER = new NickManager() {
        @Override
        public boolean isNicked(UUID uuid) {
            return NickNamer.getInstance().isNicked(uuid);
        }

        @Override
        public String getNick(UUID uuid) {
            return NickNamer.getInstance().getNickname(uuid);
        }
    };

    private NickNamerAPI() {
    }

    public static NickManager getNickManager() {
        return NICK_MANAGER;
    }
}

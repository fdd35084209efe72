// Stand-in for the Advanced Slime Paper / Advanced SlimeWorldManager API (not served here).
package com.infernalsuite.aswm.api.exceptions;

public class UnknownWorldException extends Exception {

    public UnknownWorldException(String world) {
        super("Unknown world " + world);
    }
}

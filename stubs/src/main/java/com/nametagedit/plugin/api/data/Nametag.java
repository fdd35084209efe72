// Stand-in for the NametagEdit plug-in's API (not served here).
package com.nametagedit.plugin.api.data;

public class Nametag {

    private final String prefix;
    private final String suffix;

    public Nametag(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }
}

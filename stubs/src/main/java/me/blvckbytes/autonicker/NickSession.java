// Stand-in for the AutoNicker plug-in's API (not served here).
package me.blvckbytes.autonicker;

public class NickSession {

    public String current_nick;
    public String real_name;

    public boolean isNicked() {
        return current_nick != null;
    }
}

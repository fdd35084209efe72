// Stand-in for the PvPLevels plug-in's API (not served here).
package me.MathiasMC.PvPLevels.data;

public class PlayerConnect {

    private long xp;
    private long xpLast;

    public long getXp() {
        return xp;
    }

    public void setXp(long xp) {
        this.xp = xp;
    }

    public long getXpLast() {
        return xpLast;
    }

    public void setXpLast(long xpLast) {
        this.xpLast = xpLast;
    }
}

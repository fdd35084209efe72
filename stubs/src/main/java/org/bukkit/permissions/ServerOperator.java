// Stand-in for the Bukkit API (no registry here serves it): op status.
package org.bukkit.permissions;

public interface ServerOperator {

    boolean isOp();

    void setOp(boolean value);
}

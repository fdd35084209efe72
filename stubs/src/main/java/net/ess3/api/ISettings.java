// Stand-in for the EssentialsX plug-in's API (not served here).
package net.ess3.api;

public interface ISettings {

    long getTeleportInvulnerability();
}

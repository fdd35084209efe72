// Stand-in for the CloudSystem plug-in's API (not served here).
package de.devcubehd.cloudsystem.api;

public interface PingAPI {

    void setPing(Ping ping);
}

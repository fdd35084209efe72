// Stand-in for the CloudSystem plug-in's API (not served here).
package de.devcubehd.cloudsystem.api;

public interface BasicAPI {

    String getServerName();
}

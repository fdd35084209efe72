// Stand-in for the CloudNet 2 API (not served here).
package de.dytanic.cloudnet.lib.service;

public interface ServiceId {

    String getServerId();
}

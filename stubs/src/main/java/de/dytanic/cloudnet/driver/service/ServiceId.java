// Stand-in for the CloudNet 3 API (not served here).
package de.dytanic.cloudnet.driver.service;

public interface ServiceId {

    String getName();
}

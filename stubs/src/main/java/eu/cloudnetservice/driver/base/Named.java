// Stand-in for the CloudNet 4 API (not served here).
package eu.cloudnetservice.driver.base;

public interface Named {

    String name();
}

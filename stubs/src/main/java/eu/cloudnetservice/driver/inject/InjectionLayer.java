// Stand-in for the CloudNet 4 API (not served here).
package eu.cloudnetservice.driver.inject;

public interface InjectionLayer {

    <T> T instance(Class<T> type);
}

// Stand-in for the CloudNet 4 API (not served here).
package eu.cloudnetservice.modules.bridge;

public interface BridgeServiceHelper {

    Property<String> state();

    Property<String> extra();

    Property<Integer> maxPlayers();

    void changeToIngame();

    interface Property<T> {

        T get();

        void set(T value);
    }
}

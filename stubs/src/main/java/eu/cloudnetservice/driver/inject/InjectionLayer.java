// Stand-in for the CloudNet 4 API (not served here): the layer that hands out the bridge's services, kept by the
// bridge plug-in.
package eu.cloudnetservice.driver.inject;

import de.dytanic.cloudnet.ext.bridge.bukkit.BukkitCloudNetBridgePlugin;

import eu.cloudnetservice.driver.base.Named;
import eu.cloudnetservice.modules.bridge.BridgeServiceHelper;
import eu.cloudnetservice.wrapper.holder.ServiceInfoHolder;

import java.util.function.Consumer;
import java.util.function.Supplier;

public interface InjectionLayer {

    <T> T instance(Class<T> type);

    /** The layer of the running service; IllegalStateException when no bridge runs. */
    static InjectionLayer ext() {
        final BukkitCloudNetBridgePlugin bridge = BukkitCloudNetBridgePlugin.get();
        final BridgeServiceHelper helper = new BridgeServiceHelper() {
            @Override
            public Property<String> state() {
                return property(bridge::getState, bridge::setState);
            }

            @Override
            public Property<String> extra() {
                return property(bridge::getExtra, bridge::setExtra);
            }

            @Override
            public Property<Integer> maxPlayers() {
                return property(bridge::getMaxPlayers, bridge::setMaxPlayers);
            }

            @Override
            public void changeToIngame() {
                bridge.setState("ingame");
            }
        };
        final ServiceInfoHolder holder = new ServiceInfoHolder() {
            @Override
            public Object lastServiceInfo() {
                return new Named() {
                    @Override
                    public String name() {
                        return bridge.getServiceName();
                    }
                };
            }

            @Override
            public void publishServiceInfoUpdate() {
                bridge.publish();
            }
        };
        return new InjectionLayer() {
            @Override
            public <T> T instance(Class<T> type) {
                if (type == BridgeServiceHelper.class)
                    return type.cast(helper);
                if (type == ServiceInfoHolder.class)
                    return type.cast(holder);
                throw new IllegalArgumentException("No instance of " + type.getName());
            }
        };
    }

    private static <T> BridgeServiceHelper.Property<T> property(Supplier<T> getter, Consumer<T> setter) {
        return new BridgeServiceHelper.Property<T>() {
            @Override
            public T get() {
                return getter.get();
            }

            @Override
            public void set(T value) {
                setter.accept(value);
            }
        };
    }
}

// Stand-in for the CloudNet 4 API (not served here).
package eu.cloudnetservice.wrapper.holder;

public interface ServiceInfoHolder {

    Object lastServiceInfo();

    void publishServiceInfoUpdate();
}

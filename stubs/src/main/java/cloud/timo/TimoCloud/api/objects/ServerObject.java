// Stand-in for the TimoCloud API (not served here).
package cloud.timo.TimoCloud.api.objects;

public interface ServerObject {

    String getName();

    String getState();

    void setState(String state);

    String getExtra();

    void setExtra(String extra);
}

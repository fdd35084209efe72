// Stand-in for the ReformCloud API (not served here).
package systems.reformcloud.meta;

public interface CloudProcess {

    String getName();
}

// Stand-in for the ReformCloud API (not served here).
package systems.reformcloud.meta.enums;

public enum ServerState {
    READY,
    NOT_READY,
    HIDDEN
}

// Stand-in for the NickAPI plug-in's API (not served here).
package cloud.evaped.nickapi.api;

public final class APIManager {

    private APIManager() {
    }

    public static NickAPI getNickAPI() {
        return null;
    }

    public static CoinsAPI getCoinsAPI() {
        return null;
    }
}

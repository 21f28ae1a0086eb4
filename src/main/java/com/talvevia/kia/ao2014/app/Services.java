package com.talvevia.kia.ao2014.app;

/**
 * The game server's endpoints. Every url is the server's base address, read from the one setting
 * SERVER_PROPERTY, followed by the endpoint's path.
 */
public class Services {

    /**
     * System property naming the game server's base address, without a trailing slash.
     */
    public static final String SERVER_PROPERTY = "gameon.server";

    /**
     * Used when the property is not set: port 9800 on this machine, where the stand-in game server
     * listens (on a device, "adb reverse tcp:9800 tcp:9800" leads it to the computer's).
     */
    public static final String DEFAULT_SERVER = "http://127.0.0.1:9800/game-service";

    public static String getServer() {
        return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
    }

    public static enum Api {
        MESSAGE("message"),
        LEAGUE("league"),
        PRIZE_REMAIN("prize/remain"),
        MY_PRIZE("prize/mine"),
        RANK("rank"),
        FRIENDS("friends"),
        POST_REGISTER("register/social"),
        REGISTER("register"),
        SCORE("score"),
        COMP_TC("competition/terms");

        private final String path;

        private Api(String path) {
            this.path = path;
        }

        public String url() {
            return getServer() + "/" + path;
        }

        /**
         * An https server gets its public key pinned by RestApi.
         */
        public boolean useHttps() {
            return url().startsWith("https:");
        }
    }
}

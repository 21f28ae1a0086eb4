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
     * Used when the property is not set: the game service on the host that Constants.FB_APP_IMAGE_URL
     * names. The tests and the README start point the property at the stand-in game server.
     */
    public static final String DEFAULT_SERVER = "http://assets.example:9800/game-service";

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

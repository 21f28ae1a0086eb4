/*
 * Holds app-wide constants: web links, rating and message timing values, score type tags, keys for
 * game property values, analytics ids, and share-post text templates whose %s slots take a rank or
 * score.
 */
package com.talvevia.kia.ao2014.object;

public class Constants {

    public static final String BANNER_URL = "http://m.carmaker.example/offers";
    public static final String KIA_CERATO_HATCH = "http://www.carmaker.example/cars/small-cars/cerato-hatch/hatch";
    public static final String KIA_BOOK_TEST_DRIVE = "http://m.carmaker.example/Book-a-test-drive?app=android";
    public static final String KIA_FIND_DEALER = "http://m.carmaker.example/Dealers?app=android";

    public static final int RATE_AFTER_X_GAMES = 3;
    public static final int RATE_REMIND_ME_AFTER_X_GAMES = 15;
    /**
     * 10000 is ten seconds if read as milliseconds; 60 * 60 * 1000 below gives 3,600,000, one hour
     * in milliseconds.
     */
    public static final int MESSAGE_BANNER_INTERVAL = 10000;
    public static final int MESSAGE_DOWNLOAD_INTERVAL = 60 * 60 * 1000;

    /**
     * Score type tags; the quiz total itself is stored under the level value of QUIZ_CODE, not
     * under this tag.
     */
    public static final String SCORE_TYPE_GAME = "GAME";
    public static final String SCORE_TYPE_QUIZ = "QUIZ";

    // GAME PROPERTIES KEYS
    public static final String BEACON_TRIGGERED = "beacon_triggered";
    public static final String MY_RESULTS_BANNER = "ad_url_1";
    public static final String LEADERBOARD_BANNER = "ad_url_2";
    public static final String REGISTER_BANNER = "ad_url_3";
    public static final String REGISTRATION_BANNER = "ad_url_4";
    public static final String VALTENOR_TOKEN = "YOUR_VALTENOR_TOKEN";
    /**
     * Also used by DatabaseManager as the level of the single accumulated quiz row in myscore.
     */
    public static final String QUIZ_CODE = "quiz";
    public static final String COURT_USERNAME = "court_username";
    public static final String PANORAMA_CAMERA_INIT_YAW = "panorama_camera_init_yaw";
    public static final String PANORAMA_CAMERA_INIT_PITCH = "panorama_camera_init_pitch";
    public static final String SWING_SCORE = "swing_score";
    public static final String SWING_SCORE_ID = "swing_score_id";
    public static final String SWING_SCORE_MAX = "swing_score_max";
    public static final String SWING_SCORE_POWER = "swing_score_power";
    public static final String SWING_SCORE_TIMING = "swing_score_timing";
    public static final String SWING_SCORE_LEVEL = "swing_score_level";
    public static final String SCORE_STATUS_MESSAGE = "score_status_message";
    public static final String INSTANT_WIN_PRIZE_NAME = "instant_win_prize_name";
    public static final String INSTANT_WIN_PRIZE_QUANTITY = "instant_win_prize_quantity";
    public static final String INSTANT_WIN_PRIZE_ICON = "instant_win_icon";
    public static final String INSTANT_WIN_PRIZE_CODE = "instant_win_prize_code";
    public static final String SERVE_CODE = "serve_code";

    public static final String CONTAINER_ID = "GTM-XXXXXX";
    public static final String GOOGLE_CONVERSION_REMARKETING_ACCOUNT_ID = "YOUR_CONVERSION_ID";

    // constants related to post updates
    public static final String FB_APP_IMAGE_URL = "http://assets.example:9800/game-service/static/img/icon/fb-icon.png";
    /**
     * %s takes a profile id for String.format, giving a Facebook Graph profile picture address.
     */
    public static final String FB_PROFILE_IMAGE_URL = "https://graph.facebook.com/%s/picture?type=square";

    /**
     * Fixed text with no placeholder; each of the other templates below carries one %s for a rank
     * or score value.
     */
    public static final String POST_MESSAGE_RANK_OVERALL =
            "I just made it on the global scoreboard playing Acme Motors' Game On! Think you got what it takes? Play Game On: http://go.example/gameon";
    /**
     * %s is the player's rank as text.
     */
    public static final String POST_MESSAGE_RANK_FRIENDS =
            "I'm ranked %s on the Game On leaderboard for a chance to WIN an Acme Motors Cerato! Think you can knock me off my spot? Try: http://go.example/gameon";
    public static final String POST_MESSAGE_SHARE =
            "I'm playing Game On with Acme Motors for a chance to WIN an Acme Motors Cerato: Can you return Sam Groth's serve? Prove it: http://go.example/gameon";
    /**
     * %s is the game score, for example 1250 gives "a massive 1250 points".
     */
    public static final String POST_MESSAGE_SCORE_GAME =
            "I just scored a massive %s points playing Game On with Acme Motors! Think you can do better? Then play Game On now: http://go.example/gameon";
    public static final String POST_MESSAGE_SCORE_QUIZ =
            "I scored %s with Acme Motors Game On quiz, can you do better? Try here http://go.example/gameon";

    public static final boolean DEBUG_TVC = false;

    /**
     * The post templates embed this same link as literal text, so changing it here leaves their
     * links unchanged.
     */
    public static final String APP_LINK_URL = "http://go.example/gameon";
	
}

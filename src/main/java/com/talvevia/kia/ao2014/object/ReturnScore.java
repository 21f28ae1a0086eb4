package com.talvevia.kia.ao2014.object;

import com.lannetia.android.lib.util.Log;
import com.talvevia.kia.ao2014.Swing;

/**
 * Holds one return's power and timing offsets and the serve difficulty. Call calculateScore before
 * getPoint or getLevel; until then point is 0 and level is null.
 */
public class ReturnScore {

    private static final String TAG = ReturnScore.class.getSimpleName();

    // Property member variables
    private int power; // range [-100, 100]
    private int timing; // range [-100, 100]
    private int point;
    private ScoreLevel level;
    private Swing.ServeDifficulty difficulty;
    private boolean powershot;

    public enum ScoreLevel {
        LEVEL1,
        LEVEL2,
        LEVEL3,
        LEVEL4,
        LEVEL5,
        LEVEL6,
        LEVEL7,
        LEVEL8,
        LEVEL9,
        LEVEL10,
        LEVEL11,
        LEVEL12,
        LEVEL13, // Miss
        LEVEL14 // Power shot
    }

    /**
     * Basic constructor
     * 
     * @param power
     *            The power tuning in the range [-100, 100].
     * @param timing
     *            The timing tuning in the range [-100, 100].
     * @param difficulty
     *            The difficulty of the current level
     * @param powershot
     *            Whether the return is a power shot
     */
    public ReturnScore(int power, int timing, Swing.ServeDifficulty difficulty, boolean powershot) {
        this.power = power;
        this.timing = timing;
        this.powershot = powershot;
        this.difficulty = difficulty;
    }

    /**
     * Gets the player point.
     * 
     * @return the point of the return
     */
    public int getPoint() {
        return point;
    }

    /**
     * Gets the player score level.
     * 
     * @return the score level of the return
     */
    public ScoreLevel getLevel() {
        return level;
    }

    /**
     * Gets the power of the return
     * 
     * @return power
     */
    public int getPower() {
        return power;
    }

    /**
     * Gets the timing of the return
     * 
     * @return timing
     */
    public int getTiming() {
        return timing;
    }

    /**
     * Gets the maximum point that the player can earn
     * 
     * @return max point
     */
    public int getMaxPoints() {
        return this.difficulty.maxScore;
    }

    /**
     * Calculate player score
     */
    public void calculateScore() {
        // Default is a miss. It also stays the miss level when difficulty is none of HARD, MEDIUM
        // or EASY in the first two branches, or when nothing matches.
        level = ScoreLevel.LEVEL13;
        final int absPower = Math.abs(power);
        final int absTiming = Math.abs(timing);

        // Order matters because the first matching branch wins, so tighter windows must come
        // before wider ones. For example, power 3 and timing 3 gets LEVEL1 or LEVEL2, never
        // LEVEL6.
        if (absPower <= 5 && absTiming <= 5) {
            if (powershot) {
                // Exactly the point situation
                level = ScoreLevel.LEVEL14; // Power shot
            } else if (difficulty == Swing.ServeDifficulty.HARD) {
                level = ScoreLevel.LEVEL1;
            } else if (difficulty == Swing.ServeDifficulty.MEDIUM) {
                level = ScoreLevel.LEVEL2;
            } else if (difficulty == Swing.ServeDifficulty.EASY) {
                level = ScoreLevel.LEVEL2;
            }
        } else if (absPower <= 5 && absTiming <= 20) {
            if (difficulty == Swing.ServeDifficulty.HARD) {
                level = ScoreLevel.LEVEL3;
            } else if (difficulty == Swing.ServeDifficulty.MEDIUM) {
                level = ScoreLevel.LEVEL4;
            } else if (difficulty == Swing.ServeDifficulty.EASY) {
                level = ScoreLevel.LEVEL4;
            }
        } else if (absPower <= 20 && absTiming <= 5) {
            level = ScoreLevel.LEVEL5;
        } else if (absPower <= 40 && absTiming <= 40) {
            level = ScoreLevel.LEVEL6;
        } else if (absPower <= 60 && absTiming <= 60) {
            level = ScoreLevel.LEVEL7;
        } else if (absPower <= 100 && absPower >= 90 && absTiming <= 100 && absTiming >= 90) {
            // Missing the shot
            level = ScoreLevel.LEVEL13;
        } else if (timing <= 100 && timing >= 60) {
            // Reached only when power or timing is above 60 in magnitude. Timing is checked before
            // power, so timing 70 with power -90 gives LEVEL8.
            level = ScoreLevel.LEVEL8;
        } else if (timing <= -60 && timing >= -100) {
            level = ScoreLevel.LEVEL9;
        } else if (power <= -80 && power >= -100) {
            // A power of exactly -80 lands here, since this check runs before LEVEL11.
            level = ScoreLevel.LEVEL10;
        } else if (power <= -60 && power >= -80) {
            level = ScoreLevel.LEVEL11;
        } else if (power <= 100 && power >= 60) {
            level = ScoreLevel.LEVEL12;
        } else {
            // Reached only for values outside [-100, 100], such as power 150 with timing 0; level
            // stays LEVEL13.
            Log.e(TAG, "ERROR, DID NOT MATCH WITH ANY SCORE LEVEL");
        }

        // Points depend only on the offsets and difficulty, not on the level or the power shot
        // flag.
        point = calculatePoints(timing, power, difficulty);
    }

    /**
     * Calculates the total points the player will receive based on the timing and power values provided
     *
     * @param timing
     *            the timing of the return
     * @param power
     *            the power of the return
     * @param difficulty
     *            the difficulty that defines the maximum score
     * @return the points earned
     */
    public static int calculatePoints(int timing, int power, Swing.ServeDifficulty difficulty) {
        // Example: maxScore 100, timing 10, power 30 gives a deduction of 20 and 80 points. Both
        // at ±100 gives 0; values out of range go negative. The cast truncates toward zero.
        final float deduction = (Math.abs(timing) + Math.abs(power)) / 200.0f * difficulty.maxScore;
        return (int) (difficulty.maxScore - deduction);
    }
}

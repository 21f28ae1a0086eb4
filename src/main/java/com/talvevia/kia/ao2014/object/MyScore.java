package com.talvevia.kia.ao2014.object;

/**
 * One row of the myscore table: a game or the quiz total. The id is the ms timestamp of the
 * game, so it also gives its time.
 */
public class MyScore {
    private long id;
    private long time;
    private int score;
    private String level;
    private boolean shared;
    private boolean submitted;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /**
     * The serve code as a string, or Constants.QUIZ_CODE for the quiz row.
     */
    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }
}

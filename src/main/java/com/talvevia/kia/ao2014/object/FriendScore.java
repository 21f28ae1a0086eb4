/*
 * Holds one friend's league entry: display name, username, score and Facebook id, each set and
 * read through its own accessors.
 */
package com.talvevia.kia.ao2014.object;

/**
 * One entry of the friends league as the server lists it.
 */
public class FriendScore {
    private String name;
    private String username;
    /**
     * The score as the server lists it; it stays 0 until set.
     */
    private int score;
    /**
     * The Facebook id is kept as text.
     */
    private String facebookId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }
}

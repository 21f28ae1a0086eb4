/*
 * Plain mutable holder of a leaderboard entry's name, rank and score, set and read through
 * accessors with no checks; an unset rank or score reads 0.
 */
package com.talvevia.kia.ao2014.object;

/**
 * One row of the overall leaderboard.
 */
public class Player {
    private String name;
    private int rank;
    private int score;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}

package ru.NorneNia.HockeyTranslation.models;

/**
 * One ranked entry. rank and points start at 0 and both strings start empty, so an untouched
 * instance reads as blank rather than null.
 */
public class GameStats {

    private int rank   = 0;
    private int points = 0;

    private String name  = "";
    private String label = "";

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRank() {
        return this.rank;
    }

    public int getPoints() {
        return this.points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return this.name;
    }

    public String getLabel() {
        return this.label;
    }
}

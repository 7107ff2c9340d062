package ru.NorneNia.HockeyTranslation.models;

/**
 * One record of a game's translation. type and icon start at 0 and both strings start empty, so an
 * untouched instance reads as blank rather than null.
 */
public class GameStats {

    private int type = 0;
    private int icon = 0;

    private String section     = "";
    private String description = "";

    public void setType(int type) {
        this.type = type;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public int getType() {
        return this.type;
    }

    public int getIcon() {
        return this.icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSection() {
        return this.section;
    }

    public String getDescription() {
        return this.description;
    }
}

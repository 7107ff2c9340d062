/*
 * Holds one listed game as MainFragment builds it: a section heading (left empty unless the game
 * opens a new section), page URL, title, flattened details, and an enabled flag.
 */
package ru.NorneNia.HockeyTranslation.models;

public class GameInfo {

	private String section  = "";
	private String url      = "";
	private String title    = "";
	private String extra    = "";
	private String details  = "";

	/**
	 * False until set; MainFragment sets it from the link's "disabled" class.
	 */
	private Boolean enabled = false;

	public String getSection() {
		return this.section;
	}

    public void setEnabled(Boolean enabled) {
	    this.enabled = enabled;
    }

    public void setSection(String section) {
		this.section = section;
	}

	public String getUrl() {
		return this.url;
	}

    public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDetails() {
		return this.details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public Boolean getEnabled() {
	    return this.enabled;
    }
}

/*
 * Keeps the user's list of followed match pages and a few update settings in one settings JSON
 * object, and turns each followed page into a JSON summary of the match and its event records. The
 * constructor loads the settings, takes notification_list out of them and builds urlsById. Every
 * method that changes the list puts the array back into settings, rebuilds urlsById and saves, so
 * the three stay in step. Failures are not thrown; each method reports them with its own error
 * code and the last step reached, then returns a default.
 */
package ru.NorneNia.HockeyTranslation.notifications;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ru.NorneNia.HockeyTranslation.ConfigStrings;
import ru.NorneNia.HockeyTranslation.ErrorReporter;
import ru.NorneNia.HockeyTranslation.services.ServiceNotification;

public final class NotificationStore {
	
	private Context					context;
	private ErrorReporter			logger;
	private ConfigStrings			stringProvider;
	/**
	 * Whole settings object as loaded and saved by AppUtils; after any list change its
	 * notification_list key holds the same array as notificationList.
	 */
	private JSONObject				settings;
	/**
	 * Entries carry notification_id and notification_url, and may also carry notification_text and
	 * notification_index, which updateNotification sets.
	 */
	private JSONArray				notificationList;
	/**
	 * Derived index from id string to url, built only by rebuildUrlMap; hasNotification reads only
	 * this, so it must be rebuilt after every change to notificationList.
	 */
	private JSONObject				urlsById;
	/**
	 * Prefix for every error code; it is set before loadSettings because that method already
	 * builds its code from it.
	 */
	private String					logPrefix				= "";
	
	/**
	 * logger and stringProvider are created first because every later step, including
	 * loadSettings, needs them to build and report error codes.
	 */
	public NotificationStore(Context context) {
		String step = "";

		try {
			step = "1";
			this.context = context;
			logger = new ErrorReporter(this.context);
			stringProvider = new ConfigStrings(this.context);
			
			step = "2";
			this.logPrefix = this.stringProvider.getString2(16);
			
			step = "3";
			loadSettings();
			
		} catch (Exception e) {
			logger.reportError("011", step, e);
		}
	}
	
	/**
	 * A settings object without notification_list starts an empty list, so getCount and the loops
	 * never see a missing key.
	 */
	private void loadSettings() {
		String step = "";
		String errCode = logPrefix + stringProvider.getString2(3);

		try {
			step = "1";
			settings = AppUtils.loadSettings(context);

			step = "2";
			if (settings.has("notification_list"))
				notificationList = settings.getJSONArray("notification_list");
			else
				notificationList = new JSONArray();
			
			step = "3";
			rebuildUrlMap();
			
		} catch (Exception e) {
			logger.reportError(errCode, step, e);
		}
	}

	/**
	 * Rebuilds the map from scratch; for example an entry {notification_id: 5, notification_url:
	 * "u"} becomes "5" → "u". Entries without an id or url are left out, a repeated id keeps the
	 * later url, and an exception stops the loop and leaves a partly filled map.
	 */
	private void rebuildUrlMap() {
		String step = "";
		String errCode = logPrefix + stringProvider.getString2(32);

		try {
			step = "1";
			urlsById = new JSONObject();

			step = "2";

			for (int i = 0; i < notificationList.length(); i++) {
				step = "3";

				JSONObject item = notificationList.getJSONObject(i);
				String id = "";
				String url = "";

				step = "4";
				if (item.has("notification_id")) {
					id = String.valueOf(item.getInt("notification_id"));
				}

				step = "5";

				if (item.has("notification_url")) {
					url = item.getString("notification_url");
				}
				step = "6";

				if (AppUtils.isValidString(id) && AppUtils.isValidString(url))
					urlsById.put(id, url);
			}
		} catch (Exception e) {
			logger.reportError(errCode, step, e);
		}
	}
	
	/**
	 * Counts every stored entry, including ones without a url that getNotifications skips.
	 */
	public int getCount() {
		return notificationList.length();
	}
	
	/**
	 * Downloads the page and reads the header, title, score, place and event list into one JSON
	 * object. parser 2 turns bold tags into the app's bold markers, and any other value gives
	 * plain text with newlines. sort 2 reverses the record order. Any error stops parsing, and
	 * whatever was put so far is returned.
	 */
	public JSONObject fetchNotification(String url, int parser, int sort, String notificationText, int notificationIndex) {
		String step = "";
		String errCode = logPrefix + stringProvider.getString2(18);
		
		JSONObject result = new JSONObject();
		
		step = "1";
		
		try {
			JSONArray translation =  new JSONArray();
			
			step = "1.2";
			
			String boldTagOpen = "";
			String boldTagClose = "";
			if (parser == 2) {
				boldTagOpen = AppUtils.getBoldOpenTag(context);
				boldTagClose = AppUtils.getBoldCloseTag();
			}
			
			step = "2";
			
			Document document = null;
			
			try {
				document = org.jsoup.Jsoup.connect(url).get();
			} catch (Exception e) {
				// a page that cannot be loaded yields an empty result below
			}
			
			step = "3";
			// A page that cannot be loaded gives an object with no keys at all, not even
			// translation.
			if (document == null)
				return result;
			
			String pageTitle = document.title();
			
			step = "3.1";
			
			// get(0) throws when the selector matches nothing; the outer catch then reports the
			// step and returns what has been filled in so far.
			String page_date = document.select("div.container-fluid h3.page-header span.pull-right").get(0).html();
			String page_title = document.select("div.container-fluid h3.page-header").get(0).html();
			
			step = "3.2";
			
			page_title = page_title.replace("<br>\n", "");
			page_title = page_title.replace(page_date, "");
			// Keeps the text between the first colon and "<span"; for example "Match: Final <span"
			// gives "Final". If there is no "<span", the end index is -1 and substring throws.
			page_title = page_title.substring(page_title.indexOf(":") + 1, page_title.indexOf("<span")).trim();

			step = "3.3";
			
			result.put("page_title_mimi", page_title);
			
			step = "4";
			
			String game_title = document.select("div.col-xs-12 h1").get(0).html();
			game_title = game_title.replace("<b>", "");
			game_title = game_title.replace("</b>", "");
			// The dash and non-breaking space entities are written out by hand because the markup
			// is read as raw HTML, not decoded text.
			game_title = game_title.replace("&ndash;", " - ");
			game_title = game_title.replace("&nbsp;", "   ");
			
			step = "5";
			
			String score_sidebar = document.select("div.col-xs-12 p.lead").get(0).text();
			game_title += "\n" + score_sidebar;
			
			step = "6";
			
			// Needs at least two matching paragraphs; the first two are joined with a newline.
			String place_game = document.select("div.col-xs-12 p").get(0).text();
			place_game += "\n" + document.select("div.col-xs-12 p").get(1).text();
			
			step = "7";
			
			result.put("page_title", pageTitle);
			result.put("total_title", game_title);
			result.put("place_game", place_game);
			
			// The id comes from the url path through the same parse that hasNotification and
			// toggleNotification use.
			result.put("notification_id", AppUtils.parseIdFromPath(url));
			result.put("notification_url", url);
			result.put("notification_text", notificationText);
			result.put("notification_index", notificationIndex);
			
			step = "8";
			
			org.jsoup.select.Elements records = document.select("ul.list-group li.list-group-item");
			
			step = "9";
			
			for (Element row : records) {
				JSONObject item = new JSONObject();
				
				String title = "";
				String title_plain = "";
				String paragraph = "";
				String description = "";
				int recordType = 0;
				int icon = 0;
				
				step = "10";
				
				// Each row must have two div.col-sm-12 columns: the first holds the section title
				// and the icon, the second holds the text paragraphs.
				Element colTitle = row.select("div.col-sm-12").get(0);
				Element colText = row.select("div.col-sm-12").get(1);
				
				step = "11";
				
				// Record type is 0 by default, 1 for a success row and 2 for a danger row.
				if (row.hasClass("list-group-item-success")) recordType = 1;
				else if (row.hasClass("list-group-item-danger")) recordType = 2;
				
				step = "12";
				
				int iconCount = row.select("i.glyphicon").size();
				// The icon code is 1 for time, 2 for stats and 3 for pencil; any other glyph
				// leaves icon 0 and an empty label.
				if (iconCount > 0) {
					step = "13";
					Element iconObj = colTitle.select("i.glyphicon").get(0);
					
					if (iconObj.hasClass("glyphicon-time")) {
						icon = 1;
						title = "[Время]";
					} else if (iconObj.hasClass("glyphicon-stats")) {
						icon = 2;
						title = "[Статистика]";
					} else if (iconObj.hasClass("glyphicon-pencil")) {
						icon = 3;
						title = "[Метка]";
					}
				}
				
				step = "14";
				
				title_plain = colTitle.text();
				
				step = "15";
				
				org.jsoup.select.Elements paragraphs = colText.select("p");
				
				step = "15";
				
				for (Element p : paragraphs) {
					step = "16";
					
					paragraph = p.html();
					
					step = "16.1";
					
					// Every paragraph after the first non-empty one gets a "<br>" in front. For
					// paragraphs "A" and "B" the result is "A<br>B" with parser 2, and "A\nB"
					// otherwise, because that branch turns <br> into a newline.
					if (AppUtils.isValidString(description))
						paragraph = "<br>" + paragraph;
					
					paragraph = paragraph.replace("&nbsp;", "   ");
					// A badge such as <span class="badge">3</span> becomes "   [3]"; note that
					// every closing span becomes "]", not only those of badges.
					paragraph = paragraph.replace("<span class=\"badge\">", "   [");
					paragraph = paragraph.replace("</span>", "]");
					
					step = "17";
					
					if (parser == 2) {
						paragraph = paragraph.replace("<b>", boldTagOpen);
						paragraph = paragraph.replace("</b>", boldTagClose);
					} else {
						paragraph = paragraph.replace("<b>", ""); paragraph = paragraph.replace("</b>", "");
						paragraph = paragraph.replace("<br>", "\n");
					}
					
					
					step = "18";
					
					description += paragraph;
				}
	
				step = "19";
					
				item.put("record_type", recordType);
				item.put("record_icon", icon);
				item.put("record_icon_text", title);
				item.put("record_section", title_plain);
				item.put("record_description", description);
				
				translation.put(item);
				
				step = "19";
			}
			
			step = "20";
			
			// Builds a reversed copy; records [r0, r1, r2] come out as [r2, r1, r0].
			if (sort == 2) {
				JSONArray sortedRecords = new JSONArray();
				
				step = "21";
				
				for (int i = translation.length() - 1; i >= 0; i--) {
					
					step = "22";
					
					sortedRecords.put(translation.getJSONObject(i));
				}
				
				translation = sortedRecords;
			}
			
			step = "23";
			
			result.put("translation", translation);
		} catch (Exception e) {
			logger.reportError(errCode, step, e);
		}
		
		return result;
	}
	
	/**
	 * Unlike the other setters, this one writes to storage at once.
	 */
	public void setUpdateTime(int value) {
		String step = "";
		String errCode = logPrefix + stringProvider.getString2(29);

		try {
			step = "1";
			settings.put("setting_update_time", value);

			step = "2";
			save();
		} catch (Exception e) {
			logger.reportError(errCode, step, e);
		}
	}
	
	/**
	 * Changes the text of every entry whose id matches. An index of 0 means the stored index is
	 * left as it is. The list is copied into a new array, then put back, re-indexed and saved.
	 * Entries without an id are compared as -1.
	 */
	public void updateNotification(int notificationId, String notificationText, int notificationIndex) {
		String step = "";
		String errCode = logPrefix + stringProvider.getString2(49);

		try {
			step = "1";

			JSONArray tempNotifications = new JSONArray();

			for (int i = 0; i < notificationList.length(); i++) {
				step = "2";

				JSONObject item = notificationList.getJSONObject(i);
				int currentId = -1;

				step = "3";
				if (item.has("notification_id"))
					currentId = item.getInt("notification_id");

				step = "4";
				if (currentId == notificationId) {
					
					step = "5";
					item.put("notification_text", notificationText);
					
					if (notificationIndex != 0) {
						step = "6";
						item.put("notification_index", notificationIndex);
					}
				}
				
				step = "7";

				tempNotifications.put(item);
			}

			step = "8";

			notificationList = tempNotifications;

			step = "9";
			settings.put("notification_list", notificationList);

			step = "10";
			rebuildUrlMap();

			step = "11";
			save();
		} catch (Exception e) {
			logger.reportError(errCode, step, e);
		}
	}
	
	/**
	 * Changes only the in-memory settings; the value reaches storage on the next save().
	 */
	public void setUpdateEnabled(Boolean value) {
		String errCode = logPrefix + stringProvider.getString2(30);

		String step = null;

		try {
			step = "1";
			settings.put("setting_update", value);
		} catch (Exception e) {
			logger.reportError(errCode, step, e);
		}
	}
	
	/**
	 * Same as setUpdateEnabled: memory only until some later save().
	 */
	public void setEventAllInOne(boolean value) {
		String errCode = logPrefix + stringProvider.getString2(44);

		String step = null;

		try {
			step = "1";
			settings.put("setting_event_all_in_one", value);
		} catch (Exception e) {
			logger.reportError(errCode, step, e);
		}
	}
	
	/**
	 * Looks the id up in urlsById, so entries stored without a url count as not followed; an error
	 * gives false.
	 */
	public boolean hasNotification(String url) {
		String step = "";
		String errCode = logPrefix + stringProvider.getString2(31);

		try {
			step = "1";
			boolean isFavorite = false;
			int id = AppUtils.parseIdFromPath(url);

			step = "2";
			isFavorite = urlsById.has(String.valueOf(id));

			return isFavorite;
		} catch (Exception e) {
			logger.reportError(errCode, step, e);
		}

		return false;
	}
	
	public void clear() {
		String step = "";
		String errCode = logPrefix + stringProvider.getString2(35);

		try {
			step = "1";
			notificationList = new JSONArray();

			step = "2";
			settings.put("notification_list", notificationList);

			step = "3";
			rebuildUrlMap();

			step = "4";
			save();
		} catch (Exception e) {
			logger.reportError(errCode, step, e);
		}
	}

	/**
	 * Removes every entry with the page's id if it is followed, otherwise appends {id, url}; then
	 * it saves and starts ServiceNotification, as a foreground service on Oreo and later. It
	 * returns true when the page is now followed. A non-positive id returns true with nothing
	 * changed, and an error also returns true.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public boolean toggleNotification(String url) {
		String errCode = logPrefix + stringProvider.getString2(33);

		String step = null;
		
		boolean toggled = true;

		try {
			step = "1";
			boolean isFavorite = hasNotification(url);
			int currentId = AppUtils.parseIdFromPath(url);
			JSONObject item = new JSONObject();

			step = "2";
			if (currentId <= 0)
				return true;
			
			if (isFavorite) {
				step = "3";
				// rebuild the list without this notification
				JSONArray tempNotifications = new JSONArray();

				step = "4";
				for (int i = 0; i < notificationList.length(); i++) {
					step = "5";

					JSONObject currentItem = notificationList.getJSONObject(i);
					int tempGameId = -1;

					step = "6";
					if (currentItem.has("notification_id"))
						tempGameId = currentItem.getInt("notification_id");

					step = "7";
					if (tempGameId != currentId) {
						tempNotifications.put(currentItem);
					}
				}

				step = "8";
				notificationList = tempNotifications;
			} else {
				step = "9";
				item.put("notification_id", currentId);
				
				step = "10";
				item.put("notification_url", url);

				step = "111";
				notificationList.put(item);
			}

			step = "12";
			settings.put("notification_list", notificationList);

			step = "13";
			rebuildUrlMap();

			step = "14";
			save();
			
			step = "15";
			Intent serviceIntent = new Intent(context, ServiceNotification.class);
			
			if (AppUtils.isOreoOrLater()) {
				step = "15.1";
				context.startForegroundService(serviceIntent);
			} else {
				step = "15.2";
				context.startService(serviceIntent);
			}
			
			toggled = !isFavorite;
		} catch (Exception e) {
			logger.reportError(errCode, step, e);
		}

		return toggled;
	}
	
	/**
	 * When the key is missing, it writes true and saves, so the default becomes stored.
	 */
	public boolean isUpdateEnabled() {
		String step = "";
		String errCode = logPrefix + stringProvider.getString2(26);

		try {
			step = "1";
			boolean isEnabled = true;

			if (settings.has("setting_update")) {
				isEnabled = settings.getBoolean("setting_update");
			} else {
				step = "2";

				settings.put("setting_update", true);

				step = "3";
				save();
			}

			return isEnabled;
		} catch (Exception e) {
			logger.reportError(errCode, step, e);
		}

		return true;
	}
	
	/**
	 * A missing key counts as enabled, so the first toggle stores and returns false.
	 */
	public boolean toggleUpdateEnabled() {
		String step = "";
		String errCode = logPrefix + stringProvider.getString2(28);

		boolean toggled = true;

		try {
			step = "1";
			boolean isEnabled = true;

			step = "2";
			if (settings.has("setting_update")) {

				isEnabled = settings.getBoolean("setting_update");
			}

			toggled = !isEnabled;

			step = "3";
			settings.put("setting_update", toggled);

			step = "4";
			save();
		} catch (Exception e) {
			logger.reportError(errCode, step, e);
		}

		return toggled;
	}
	
	/**
	 * When the key is missing, it stores 30 through setUpdateTime, which saves, and returns 30.
	 */
	public int getUpdateTime() {
		String step = "";
		String errCode = logPrefix + stringProvider.getString2(27);

		try {
			step = "1";
			int updateTime = 30;

			if (settings.has("setting_update_time")) {
				updateTime = settings.getInt("setting_update_time");
			} else {
				step = "2";

				setUpdateTime(30);
			}

			return updateTime;
		} catch (Exception e) {
			logger.reportError(errCode, step, e);
		}

		return 30;
	}
	
	/**
	 * When the key is missing, it returns true and puts true only in memory, since
	 * setEventAllInOne does not save.
	 */
	public boolean isEventAllInOne() {
		String step = "";
		String errCode = logPrefix + stringProvider.getString2(43);

		try {
			step = "1";
			boolean isEnabled = true;

			if (settings.has("setting_event_all_in_one")) {
				isEnabled = settings.getBoolean("setting_event_all_in_one");
			} else {
				step = "2";

				setEventAllInOne(true);
			}

			return isEnabled;
		} catch (Exception e) {
			logger.reportError(errCode, step, e);
		}

		return true;
	}
	
	/**
	 * Writes the whole settings object, list included, in one call.
	 */
	public void save() {
		AppUtils.saveSettings(context, settings);
	}

	/**
	 * Fetches each followed page in list order with plain text (parser 1) and reversed records
	 * (sort 2), so this does one blocking download per entry. Entries without a url are skipped; a
	 * missing text becomes "*" and a missing index becomes 0. A page that fails to load adds an
	 * empty object.
	 */
	public JSONArray getNotifications() {
		String errCode = logPrefix + stringProvider.getString2(17);

		String step = "2";
		JSONArray result = new JSONArray();
		
		try {
			for (int i = 0; i < notificationList.length(); i++) {
				step = "3";

				JSONObject item = notificationList.getJSONObject(i);
				String url = "";
				String text = "*";
				int index = 0;

				step = "4";
				if (item.has("notification_url"))
					url = item.getString("notification_url");

				step = "5";
				if (item.has("notification_text"))
					text = item.getString("notification_text");
				
				step = "6";
				if (item.has("notification_index"))
					index = item.getInt("notification_index");
				
				step = "7";
				
				if (AppUtils.isValidString(url)) {
					JSONObject notification = fetchNotification(url, 1, 2, text, index);
					
					step = "8";
					result.put(notification);
				}
			}
		} catch (Exception e) {
			logger.reportError(errCode, step, e);
		}
		
		return result;
	}
	
}

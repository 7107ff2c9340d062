/*
 * Binds a list of GameInfo entries to cards in a RecyclerView. The holder looks up the card's
 * views once. bindHolder fills them, tints the card from the theme and wires two clicks: one opens
 * the game in ActivityNoNavigation mode 100, the other toggles a notification for the game's url
 * through NotificationStore. The constructor loads the string table, reporter and store into
 * fields that every holder and bind share, so it must finish before any holder is created. Each
 * stage sets a tag, and a failure is reported with its cause and the last tag reached.
 */
package ru.NorneNia.HockeyTranslation.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.NorneNia.HockeyTranslation.ConfigStrings;
import ru.NorneNia.HockeyTranslation.ErrorReporter;
import ru.NorneNia.HockeyTranslation.R;
import ru.NorneNia.HockeyTranslation.activities.ActivityNoNavigation;
import ru.NorneNia.HockeyTranslation.models.GameInfo;
import ru.NorneNia.HockeyTranslation.notifications.AppUtils;
import ru.NorneNia.HockeyTranslation.notifications.NotificationStore;

public class MainCardAdapter extends RecyclerView.Adapter {

    /**
     * Stored by reference, not copied. Changes made through the caller's list appear at the next
     * bind.
     */
    private List<GameInfo> items;
    private Context context;
    private Resources resources;
    private NotificationStore notificationToggler;
    private ConfigStrings stringTable;
    private ErrorReporter errorReporter;
    /**
     * Set from config string 10. The holder and bindHolder prefix their error causes with it, so
     * it stays empty if the constructor failed before that step.
     */
    private String tagPrefix = "";
    private String noDataText = "";
    /**
     * Extra names read from config keys 4 and 13. A card click passes the screen mode and the game
     * url to ActivityNoNavigation under these names.
     */
    private String extraScreenMode;
    private String extraGameUrl;

    /**
     * The config strings are read once here rather than on every bind. "step" tracks the stage
     * reached, and a failure is reported under cause "009" with that stage.
     */
    public MainCardAdapter(Context context, List<GameInfo> items) {
        String tag = "";
        String step = "1";                                                                          //Code 1
        try {
            this.context = context;
            this.items = items;
            stringTable = new ConfigStrings(context);
            errorReporter = new ErrorReporter(context);
            resources = context.getResources();
            step = "2";                                                                             //Code 2
            tagPrefix = stringTable.getString2(10);
            extraScreenMode = stringTable.getString2(4);
            extraGameUrl = stringTable.getString2(13);
            step = "3";                                                                             //Code 3
            notificationToggler = new NotificationStore(context);
            step = "4";                                                                             //Code 4
            noDataText = resources.getString(R.string.main_no_data_found);
        } catch (Exception e) {
            errorReporter.reportError("009", step, e);
        }
    }

    /**
     * Class for caching elements of a card item
     */
    class MainCardHolder extends RecyclerView.ViewHolder {
        private TextView headerView;
        private TextView titleView;
        private TextView timeView;
        private CardView cardView;
        private AppCompatImageView notificationIcon;

        /**
         * Constructor.
         * Fill field
         *
         * @param rowView view with custom layout
         */
        public MainCardHolder(View rowView) {
            super(rowView);
            // tagPrefix and stringTable belong to the outer adapter, so a holder relies on the
            // adapter constructor having completed.
            String cause = tagPrefix + stringTable.getString2(12);
            String tag = null;

            try {
                tag = "1";                                                                          //Code 1
                cardView = rowView.findViewById(R.id.translation_card_view);
                headerView = rowView.findViewById(R.id.translation_header);
                titleView = rowView.findViewById(R.id.translation_title);
                timeView = rowView.findViewById(R.id.translation_time);
                notificationIcon = rowView.findViewById(R.id.enabled_notification);
            } catch (Exception e) {
                errorReporter.reportError(cause, tag, e);
            }
        }
    }

    public MainCardHolder inflateHolder(ViewGroup viewGroup, int viewType){
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_card_main, viewGroup, false);
        return new MainCardHolder(view);
    }

    /**
     * Passes a view to the reporter as its anchor view. Nothing in this adapter calls it.
     */
    public void reportView(View view){
        errorReporter.setAnchorView(view);
    }

    public void bindHolder(final MainCardHolder mainCardHolder, final int position){
        String tag = "";
        String cause = tagPrefix + stringTable.getString2(11);

        try {
            tag = "1";                                                                              //Code 1
            // The item is fetched before the count check, so a position outside the list throws
            // here and is reported under tag 1.
            final GameInfo item = items.get(position);
            if (getItemCount() > 0) {
                tag = "2";                                                                          //Code 2
                final String section = item.getSection();
                final String url = item.getUrl();
                // A header appears only for items whose section passes AppUtils.isValidString.
                // Otherwise it is hidden, which also clears a header left visible by a recycled
                // row.
                if (AppUtils.isValidString(section)) {
                    mainCardHolder.headerView.setText(section);
                    mainCardHolder.headerView.setVisibility(View.VISIBLE);
                } else {
                    mainCardHolder.headerView.setVisibility(View.GONE);
                }
                // Made visible again because a recycled holder may have hidden the card in the
                // else branch.
                mainCardHolder.cardView.setVisibility(View.VISIBLE);
                tag = "3";                                                                          //Code 3
                mainCardHolder.titleView.setText(item.getTitle());
                mainCardHolder.timeView.setText(item.getDetails());
                tag = "4";                                                                          //Code 4
                // Unboxed in the check below, so a null value would throw and be reported under
                // tag 4.
                final Boolean enabled = item.getEnabled();
                int CardViewColor;
                if (enabled){
                    CardViewColor = R.attr.color300;
                } else {
                    CardViewColor = R.attr.colorDisabled;
                }
                tag = "5";                                                                          //Code 5
                TypedValue typedValue = new TypedValue();
                Resources.Theme theme = context.getTheme();
                // With resolveRefs true, the attribute is followed to its final value, so
                // typedValue.data is the color itself rather than a reference id.
                theme.resolveAttribute(CardViewColor, typedValue, true);
                final int color = typedValue.data;
                mainCardHolder.cardView.setCardBackgroundColor(color);
                tag = "6";                                                                          //Code 6
                // enabled, url and position are captured at this bind. A later bind of the same
                // holder replaces the listener with one holding the new item's values.
                mainCardHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GameInfo model = items.get(position);
                        if (enabled) {
                            Intent intent = new Intent(context, ActivityNoNavigation.class);
                            // Mode 100 makes ActivityNoNavigation show TranslationFragment. The
                            // url is passed under the game url extra.
                            intent.putExtra(extraScreenMode, 100);
                            intent.putExtra(extraGameUrl, url);
                            context.startActivity(intent);
                        } else {
                            errorReporter.showSnackbar(resources.getString(R.string.main_translation_disabled), 0);
                        }
                    }
                });
                tag = "7";                                                                          //Code 7
                mainCardHolder.notificationIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (enabled) {
                            int resId;
                            // A true result from toggleNotification is treated as notifications
                            // now on for this url: the enable message shows and the icon is tinted
                            // icon_enabled. A false result shows the disable message and tints the
                            // icon grey_700.
                            if (notificationToggler.toggleNotification(url)){
                                errorReporter.showSnackbar(resources.getString(R.string.main_notification_enable), 1);
                                resId = R.color.icon_enabled;
                            } else {
                                errorReporter.showSnackbar(resources.getString(R.string.main_notification_disable), 1);
                                resId = R.color.grey_700;
                            }
                            mainCardHolder.notificationIcon.setSupportBackgroundTintList(ContextCompat.getColorStateList(context, resId));
                        } else {
                            errorReporter.showSnackbar(resources.getString(R.string.main_translation_disabled), 0);
                        }
                    }
                });
                tag = "8";                                                                          //Code 8
                int resId;
                // The tint is set on every bind from the stored state, using the same two colors
                // as the click handler. A recycled holder therefore never keeps the tint of the
                // game it showed before.
                if (notificationToggler.hasNotification(url)){
                    resId = R.color.icon_enabled;
                } else {
                    resId = R.color.grey_700;
                }
                tag = "9";                                                                          //Code 9
                mainCardHolder.notificationIcon.setSupportBackgroundTintList(ContextCompat.getColorStateList(context, resId));
            } else {
                tag = "20";                                                                         //Code 20
                mainCardHolder.headerView.setText(noDataText);
                mainCardHolder.headerView.setVisibility(View.VISIBLE);
                mainCardHolder.cardView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // A failure stops binding at that stage. The row keeps what was already set, plus
            // anything left from the recycled holder.
            errorReporter.reportError(cause, tag, e);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates MainCardHolder instances.
        bindHolder((MainCardHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }
}

/*
 * Binds a list of GameStats entries to cards in a RecyclerView, one card per entry. The holder
 * caches the card, icon, title and value views. bindHolder picks the icon from the item's icon
 * code and the card color from its type, and sets the title from its section and the value from
 * its description parsed as HTML. The constructor stores the list, context, string table and
 * reporter that every holder and bind use. Each stage sets a tag, and a failure is reported with
 * its cause and the last tag reached.
 */
package ru.NorneNia.HockeyTranslation.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.NorneNia.HockeyTranslation.ConfigStrings;
import ru.NorneNia.HockeyTranslation.ErrorReporter;
import ru.NorneNia.HockeyTranslation.R;
import ru.NorneNia.HockeyTranslation.models.GameStats;
import ru.NorneNia.HockeyTranslation.notifications.AppUtils;

public class TranslationAdapter extends RecyclerView.Adapter {

    /**
     * Stored by reference, so getItemCount and bindHolder read the caller's list as it currently
     * is.
     */
    private List<GameStats> items;
    private Context context;
    private ConfigStrings stringTable;
    private ErrorReporter errorReporter;
    /**
     * Read from config string 19. It prefixes the causes built by the holder and by bindHolder,
     * and stays empty if the constructor failed before that step.
     */
    private String tagPrefix = "";

    public TranslationAdapter(Context context, List<GameStats> items) {
        String tag = "";
        try {
            tag = "1";                                                                              //Code 1
            this.context = context;
            this.items = items;
            stringTable = new ConfigStrings(context);
            errorReporter = new ErrorReporter(context);
            tag = "2";                                                                              //Code 2
            tagPrefix = stringTable.getString2(19);
        } catch (Exception e) {
            // Uses the literal cause "012" because tagPrefix may not have been read yet when this
            // runs.
            errorReporter.reportError("012", tag, e);
        }
    }

    /**
     * Class for caching elements of a card item
     */
    class TranslationHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView valueView;
        private CardView cardView;
        private AppCompatImageView iconView;

        /**
         * Constructor.
         * Fill field
         *
         * @param rowView view with custom layout
         */
        public TranslationHolder(View rowView) {
            super(rowView);
            // Uses the outer adapter's tagPrefix and stringTable, so the adapter constructor must
            // have completed first.
            String cause = tagPrefix + stringTable.getString2(12);
            String tag = null;

            try {
                tag = "1";                                                                          //Code 1
                cardView = rowView.findViewById(R.id.translation_card_view);
                iconView = rowView.findViewById(R.id.icon_preview);
                titleView = rowView.findViewById(R.id.translation_title);
                valueView = rowView.findViewById(R.id.translation_value);
            } catch (Exception e) {
                errorReporter.reportError(cause, tag, e);
            }
        }
    }

    public TranslationHolder inflateHolder(ViewGroup viewGroup, int viewType){
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_card_translation, viewGroup, false);
        return new TranslationHolder(view);
    }

    /**
     * Hands a view to the reporter as its anchor view. Nothing in this adapter calls it.
     */
    public void reportView(View view){
        errorReporter.setAnchorView(view);
    }

    public void bindHolder(final TranslationHolder adapterHolder, final int position){
        String tag = "";
        String cause = tagPrefix + stringTable.getString2(11);

        try {
            tag = "1";                                                                              //Code 1
            // Fetched before the count check, so a position past the end throws and is reported
            // under tag 1.
            final GameStats item = items.get(position);
            if (getItemCount() > 0) {
                // Set visible on every bind because the else branch may have hidden the card in a
                // recycled holder.
                adapterHolder.cardView.setVisibility(View.VISIBLE);
                tag = "2";                                                                          //Code 2
                int iconResId = 0;
                // Icon codes 1, 2 and 3 each pick an icon. Any other value, for example 0 or 4,
                // hides the icon. Each case sets VISIBLE again because a recycled row may still be
                // GONE.
                switch (item.getIcon()) {
                    case 1:
                        iconResId = R.drawable.icon_time;
                        adapterHolder.iconView.setBackgroundResource(iconResId);
                        adapterHolder.iconView.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        iconResId = R.drawable.icon_stats;
                        adapterHolder.iconView.setBackgroundResource(iconResId);
                        adapterHolder.iconView.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        iconResId = R.drawable.icon_pencil;
                        adapterHolder.iconView.setBackgroundResource(iconResId);
                        adapterHolder.iconView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        adapterHolder.iconView.setVisibility(View.GONE);
                        break;
                }
                tag = "3";                                                                          //Code 3
                int CardViewColor = 0;
                // Type 1 selects the success color and type 2 the disabled color. Every other
                // type, including 0 and negative values, falls back to color300.
                switch (item.getType()) {
                    case 1:
                        CardViewColor = R.attr.colorSuccess;
                        break;
                    case 2:
                        CardViewColor = R.attr.colorDisabled;
                        break;
                    default:
                        CardViewColor = R.attr.color300;
                        break;
                }
                tag = "4";                                                                          //Code 4
                TypedValue typedValue = new TypedValue();
                Resources.Theme theme = context.getTheme();
                // resolveRefs true follows the attribute to its value, so typedValue.data is the
                // color itself. For example, an item of type 1 resolves colorSuccess.
                theme.resolveAttribute(CardViewColor, typedValue, true);
                final int color = typedValue.data;
                adapterHolder.cardView.setCardBackgroundColor(color);
                tag = "5";                                                                          //Code 5
                adapterHolder.titleView.setText(item.getSection());
                tag = "6";                                                                          //Code 6
                // The description is rendered as HTML, so markup in it shows as styled text, not
                // raw tags.
                String content = item.getDescription();
                Spanned htmlText = null;
                //for non-deprecated method FROM_HTML_MODE_LEGACY need API 24, else use deprecated
                if (AppUtils.isNougatOrLater()){
                    htmlText = Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY);
                    tag = "6";
                } else {
                    tag = "7";
                    htmlText = Html.fromHtml(content);
                }
                tag = "7";                                                                          //Code 7
                // Setting the parsed text replaces whatever the recycled row showed for its
                // previous item.
                adapterHolder.valueView.setText(htmlText);
            } else {
                tag = "20";                                                                         //Code 20
                adapterHolder.cardView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // A failure leaves the later views unset for this bind, so a recycled row may still
            // show the previous item's icon, color or text.
            errorReporter.reportError(cause, tag, e);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates TranslationHolder instances.
        bindHolder((TranslationHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }
}

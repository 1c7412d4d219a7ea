/*
 * Binds directory rows (products, clients, contracts, partners and folders) into a RecyclerView
 * list, choosing for each row which of four extra text lines to show, its name style and colors,
 * and an optional product preview picture loaded through Picasso. The behaviour depends on the
 * screen type fixed at construction and on global AppSettings flags read on each bind. Selection
 * is held as a set of product ids that setSelectedIds fills, and matching rows get a bold name.
 * ItemHolder caches the row's views and forwards row taps, long presses and picture taps to the
 * ItemListener, together with the holder's current adapter position.
 */
package ua.calvemex.sync;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DirectoryAdapter extends RecyclerView.Adapter<DirectoryAdapter.ItemHolder> {

    /**
     * Fixed for the adapter's life; it decides which item fields fill the four addition lines, and
     * whether sale coloring and preview pictures apply.
     */
    private final DirectoryState.DirectoryType screenType;

    private final LayoutInflater inflater;
    /**
     * Kept as the list the caller passed, so the caller's later changes to it show up in
     * getItemCount and onBindViewHolder.
     */
    private final List<ListItem> items;

    /**
     * Rows whose item id is in this set get a bold name; it is filled only by setSelectedIds.
     */
    private final Set<Long> selectedIds = new HashSet<>();

    private final ItemListener listener;

    /**
     * Each callback receives the position the holder had when the event arrived; events arriving
     * while that position is NO_POSITION are dropped before they get here.
     */
    interface ItemListener {
        void onItemClick(ListItem lt, int oldListIndex);

        void onPictureClick(ListItem lt, int oldListIndex);

        void onItemLongClick(int index, View view);
    }

    DirectoryAdapter(Context context, ArrayList<ListItem> lITems, DirectoryState.DirectoryType screentype, ItemListener listener) {
        this.items = lITems;
        this.inflater = LayoutInflater.from(context);
        this.screenType = screentype;
        this.listener = listener;
    }

    /**
     * Null or empty text sets the view to GONE, so the row collapses instead of leaving a blank
     * line. The warning color is used only when both bold and exDebetitor are true; in every other
     * case the normal secondary color is set again, which clears a recycled view's red.
     */
    private void bindText(Context ctx, TextView tv, String text, boolean bold, boolean exDebetitor) {
        if (!TextUtils.isEmpty(text)) {
            tv.setText(text);
            tv.setVisibility(View.VISIBLE);
            if (bold && exDebetitor) {
                tv.setTextColor(ContextCompat.getColor(ctx, R.color.NegativeRest));
            } else {
                tv.setTextColor(ContextCompat.getColor(ctx, R.color.second_text_color));
            }
        } else
            tv.setVisibility(View.GONE);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        ListItem item = items.get(position);
        // A null entry leaves the recycled holder showing whatever it was last bound to.
        if (item == null) return;

        // The row and picture click handlers read the bound item back from this tag.
        holder.itemView.setTag(item);

        Context c = holder.itemView.getContext();
        holder.nameView.setText(item.name);

        // Both branches set the typeface, because a recycled holder may still carry the bold style
        // of an earlier selected row.
        if (selectedIds.contains(item.id)) {
            holder.nameView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else {
            holder.nameView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }

        // Starts as true so folder rows keep their folder icon visible; only the non-folder branch
        // can clear it.
        boolean hasImage = true;
        if (item.isFolder) {

            holder.addition1View.setVisibility(View.GONE);
            holder.addition2View.setVisibility(View.GONE);
            holder.addition3View.setVisibility(View.GONE);
            holder.addition4View.setVisibility(View.GONE);

        } else {

            // Any line left as an empty string is hidden by bindText.
            String addition1 = "";
            String addition2 = "";
            String addition3 = "";
            String addition4 = "";

            boolean exDebetitor = false;

            if (screenType == DirectoryState.DirectoryType.PRODUCTS) {

                if (AppSettings.showPriceGroup)
                    addition1 = item.priceGroupName;

                if (AppSettings.showArticle)
                    addition2 = c.getString(R.string.Article) + ": " + item.article;

                addition3 = item.restText;
                // a negative rest is shown in the warning color
                exDebetitor = (AppUtils.truncate(addition3, 1)).equals("-");

                if (AppSettings.showPrice)
                    addition4 = item.price + " ₴";


                // Product names are colored by sale status here, but a textColored item has this
                // color replaced further down by its own stored color.
                if (item.existsSales)
                    holder.nameView.setTextColor(ContextCompat.getColor(c, R.color.ExistsSales));
                else
                    holder.nameView.setTextColor(ContextCompat.getColor(c, R.color.RegularTitleColor));


            } else if (screenType == DirectoryState.DirectoryType.CLIENTS) {

                // Client and contract rows reuse the article field for their second line, and
                // client and partner rows reuse the price field for their fourth line.
                addition2 = item.article;

                if (AppSettings.showDept)
                    addition4 = item.price;
            } else if (screenType == DirectoryState.DirectoryType.CONTRACTS) {

                addition2 = item.article;

            } else if (screenType == DirectoryState.DirectoryType.PARTNERS) {

                if (AppSettings.showDept)
                    addition4 = item.price;
            }

            bindText(c, holder.addition1View, addition1, false, exDebetitor);
            bindText(c, holder.addition2View, addition2, false, exDebetitor);
            // Only the rest line is passed bold = true, so only it can turn NegativeRest.
            bindText(c, holder.addition3View, addition3, true, exDebetitor);
            bindText(c, holder.addition4View, addition4, false, exDebetitor);
        }

        if (item.isFolder) {

            // Cancels any Picasso load still pending from the product this holder showed before;
            // otherwise that load could finish later and replace the folder icon.
            Picasso.get().cancelRequest(holder.pictureView);
            holder.pictureView.setImageResource(R.drawable.folder_high_32);
            // Puts back the wrap-content size, because a product bind may have fixed the view at
            // previewImageSize.
            holder.pictureView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            if (item.columns.textColored || item.columns.hasExistsSales()) {
                holder.nameView.setTextColor(ContextCompat.getColor(c, R.color.RegularTitleColor));
            }

            if (item.columns.backgroundColored) {
                holder.mainLayout.setBackgroundColor(0x00000000);
            }

        } else {
            if (item.columns.textColored) {
                int db = item.sameFlag;
                int text_color;

                // stored colors carry no alpha, so make them opaque
                if (db != 0) {
                    // The stored color is an RGB value without alpha, so for example 0x336699
                    // becomes 0xFF336699. A stored 0 means no color, and then the default title
                    // color is used.
                    text_color = (0xff << 24) | db;
                } else {
                    text_color = ContextCompat.getColor(c, R.color.RegularTitleColor);
                }

                // Sets the color only when it differs from the current one.
                if ((holder.nameView.getCurrentTextColor() != text_color)) {
                    holder.nameView.setTextColor(text_color);
                }
            }

            if (item.columns.backgroundColored) {
                Drawable background = holder.mainLayout.getBackground();

                int rb = item.colorFlag;
                int background_color;

                if (rb != 0) {
                    background_color = 0xff << 24 | rb;
                } else {
                    background_color = 0x00000000;
                }

                // Any background that is not a plain ColorDrawable, including none, is always
                // replaced.
                if (background instanceof ColorDrawable) {
                    if (((ColorDrawable) background).getColor() != background_color) {
                        holder.mainLayout.setBackgroundColor(background_color);
                    }
                } else {
                    holder.mainLayout.setBackgroundColor(background_color);
                }
            }

            if (screenType == DirectoryState.DirectoryType.PRODUCTS && AppSettings.showFastImages) {
                // An empty URL hides the picture view rather than starting a load.
                String url = AppHelper.getPictureUrl(item.picture);

                if (!url.isEmpty()) {
                    Picasso.get().cancelRequest(holder.pictureView);

                    Picasso.get()
                            .load(url)
                            .resize(AppSettings.previewImageSize, AppSettings.previewImageSize)
                            .centerInside()
                            .into(holder.pictureView);

                    // Fixes the view to a square of previewImageSize, the same size the image is
                    // resized to.
                    ViewGroup.LayoutParams params = holder.pictureView.getLayoutParams();
                    params.height = AppSettings.previewImageSize;
                    params.width = AppSettings.previewImageSize;
                    holder.pictureView.setLayoutParams(params);
                } else
                    hasImage = false;

            } else
                hasImage = false;

        }

        // Folders stay visible with their icon, and product rows stay visible only when a load was
        // started.
        AppUtils.setVisibleOrGone(holder.pictureView, hasImage);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = inflater.inflate(R.layout.directory_items, viewGroup, false);
        return new DirectoryAdapter.ItemHolder(view, listener);
    }

    public static class ItemHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        final LinearLayout mainLayout;
        final TextView nameView;
        final TextView addition1View;
        final TextView addition2View;
        final TextView addition3View;
        final TextView addition4View;
        final ImageView pictureView;

        final ItemListener listener;

        // Not set by a long click: one that returns true gets no click after it, so setting this
        // would drop the next real tap on the row.
        boolean suppressClick = false;

        public ItemHolder(View view, ItemListener listener) {
            super(view);

            this.listener = listener;

            mainLayout = (LinearLayout)view.findViewById(R.id.llMain);
            nameView = (TextView)view.findViewById(R.id.tvName);
            addition1View = (TextView)view.findViewById(R.id.tvAddition1);
            addition2View = (TextView)view.findViewById(R.id.tvAddition2);
            addition3View = (TextView)view.findViewById(R.id.tvAddition3);
            addition4View = (TextView)view.findViewById(R.id.tvAddition4);
            pictureView = (ImageView)view.findViewById(R.id.ivPreviewPicture);

            // The setting is read once per holder, so a change only affects holders created after
            // it.
            if (!AppSettings.wrapDirectoryNames) {
                nameView.setMaxLines(1);
                nameView.setEllipsize(TextUtils.TruncateAt.END);
            }

            view.setOnLongClickListener(this);
            view.setOnClickListener(this::onRowClick);
            pictureView.setOnClickListener(this::onPictureClicked);

        }

        /**
         * Handles a tap on the row. suppressClick is cleared after every tap, whether or not the
         * tap was forwarded.
         */
        private void onRowClick(View v) {
            if (!suppressClick) {

                ListItem lt = (ListItem)v.getTag();
                if (lt == null)
                    return;

                // The holder's adapter position. NO_POSITION means the row is being removed or
                // rebound, so the click is dropped.
                int pos = getBindingAdapterPosition();
                if (pos !=  RecyclerView.NO_POSITION)
                    listener.onItemClick(lt, pos);
            }
            suppressClick = false;
        }

        /**
         * Forwards a tap on the preview picture, together with the bound item and the holder's
         * current position.
         */
        private void onPictureClicked(View v) {
            int pos = getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                ListItem lt = (ListItem) itemView.getTag();
                listener.onPictureClick(lt, pos);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int pos = getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION)
                listener.onItemLongClick(pos, v);
            // Returns true even when no callback was made, so the long press is always consumed.
            return true;
        }
    }

    /**
     * Collects the product dbId of every line into the selection set, so repeated products count
     * once. This method does not notify the adapter, so rows change to bold only when they are
     * next rebound.
     */
    public void setSelectedIds(ArrayList<Document.DocumentLine> lines) {
        selectedIds.clear();
        for (Document.DocumentLine line : lines) {
            selectedIds.add(line.product.dbId);
        }
    }
}

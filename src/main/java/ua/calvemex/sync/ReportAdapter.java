/*
 * Fills a ListView with the rows of a report. It uses two layouts, one for group rows and one for
 * all other rows, and reuses row views through a holder stored in each view's tag. For each row it
 * sets up to two name columns and up to four numeric value columns, formats each value by its
 * column's settings, and colors text and background from the row's kind, level and stored colors.
 * The report type DEPENDENCE overrides the background and indentation rules.
 */
package ua.calvemex.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Views are recycled per view type, so getView can assume that a reused view's tag holds a
 * RowHolder for a layout of the same type.
 */
class ReportAdapter extends BaseAdapter {

    private final Report report;
    private final LayoutInflater inflater;
    /**
     * A single LayoutParams instance built once from the report and set on every row's field
     * container. Its width of 0 means the weight from columnWidth sets the container's share of
     * the row.
     */
    private final LinearLayout.LayoutParams layoutParams;

    ReportAdapter(Context context, Report rep) {
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.report = rep;

        layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, Report.columnWidth(rep));
    }

    /**
     * Applies a stored RGB row color as an opaque background; 0 means transparent. It skips the
     * call when a ColorDrawable already has that color, and always sets the color over any other
     * background.
     */
    private void setRowBackground(RowHolder holder, int rb) {
        Drawable background = holder.rootLayout.getBackground();
        int background_color;

        // stored colors carry no alpha, so make them opaque
        if (rb != 0) {
            background_color = 0xff << 24 | rb;
        } else {
            background_color = 0x00000000;
        }

        if ((background instanceof ColorDrawable)) {
            if (((ColorDrawable) background).getColor() != background_color) {
                holder.rootLayout.setBackgroundColor(background_color);
            }
        } else {
            holder.rootLayout.setBackgroundColor(background_color);
        }
    }

    @Override
    public Report.ReportRow getItem(int position) {
        return report.rows.get(position);
    }

    @Override
    public int getCount() {
        return report.rows.size();
    }

    @Override
    public long getItemId(int position) {
        // Uses the row's orderKey as the stable item id.
        return getItem(position).orderKey;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, matching the two layouts, so ListView never hands a group view to a
        // detail row or the other way round.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is for group rows; every other kind, not only Detal, uses type 1.
        return (getItem(position).kind == Report.RowKind.Group ? 0 : 1);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Report.ReportRow row = getItem(position);
        int type = getItemViewType(position);
        RowHolder holder;

        // The views are looked up only when a layout is first inflated, and later binds reuse the
        // holder from the tag.
        if (view == null) {
            holder = new RowHolder();

            if (type == 0) {
                view = inflater.inflate(R.layout.report_item_group, parent, false);
            } else {
                view = inflater.inflate(R.layout.report_item_detail, parent, false);
            }

            holder.rootLayout = (LinearLayout)view.findViewById(R.id.llMain);
            holder.rowLayout = (LinearLayout)view.findViewById(R.id.llRow);

            holder.nameView = (TextView)view.findViewById(R.id.tvField);
            holder.nameView2 = (TextView)view.findViewById(R.id.tvField2);

            holder.separators[0] = view.findViewById(R.id.SeparatorResource1);
            holder.separators[1] = view.findViewById(R.id.SeparatorResource2);
            holder.separators[2] = view.findViewById(R.id.SeparatorResource3);
            holder.separators[3] = view.findViewById(R.id.SeparatorResource4);

            holder.resourceViews[0] = (TextView)view.findViewById(R.id.tvResource1);
            holder.resourceViews[1] = (TextView)view.findViewById(R.id.tvResource2);
            holder.resourceViews[2] = (TextView)view.findViewById(R.id.tvResource3);
            holder.resourceViews[3] = (TextView)view.findViewById(R.id.tvResource4);

            holder.fieldContainer = view.findViewById(R.id.llFields);
            holder.separator2 = view.findViewById(R.id.SeparatorField2);

            view.setTag(holder);

        } else {
            holder = (RowHolder)view.getTag();
        }

        Context context = view.getContext();

        holder.fieldContainer.setLayoutParams(layoutParams);

        // The name views take the layout params of the first two column headers, but only when the
        // report has that many visible headers.
        if (!report.getVisibleHeaders().isEmpty()) {
            holder.nameView.setLayoutParams(report.columnHeaders.get(0).layoutParams);
        }

        if (report.getVisibleHeaders().size() > 1) {
            holder.nameView2.setLayoutParams(report.columnHeaders.get(1).layoutParams);
        }

        holder.nameView.setText(row.title);
        holder.nameView2.setText(row.detail2Name);

        // Exactly four value slots. Slots beyond the report's value columns are hidden together
        // with their separators, so a report with two value columns shows slots 0 and 1.
        for (int i = 0; i < 4; i++) {
            if (report.valueColumns.size() <= i) {
                holder.separators[i].setVisibility(View.GONE);
                holder.resourceViews[i].setVisibility(View.GONE);
            } else {

                Report.ValueColumn col = report.valueColumns.get(i);
                double v1 = row.getValue(i);

                if (col.showInTotal) {
                    // The column's kind is concatenated into the format pattern, so a kind that
                    // prints as 2 gives "%.2f", and 3.14159 is shown as 3.14 with the device
                    // locale's decimal separator.
                    holder.resourceViews[i].setText(String.format("%." + col.kind + "f", v1));
                } else {
                    holder.resourceViews[i].setText(AppUtils.formatWithUnit(v1, ""));
                }

                // Values below zero are red only when the column asks for it; everything else is
                // reset to opaque black, since the view may be recycled.
                holder.resourceViews[i].setTextColor((col.negativeInRed && v1 < 0) ? ContextCompat.getColor(context, R.color.NegativeRest) : 0xff000000);
                holder.resourceViews[i].setLayoutParams(col.layoutParams);

                holder.separators[i].setVisibility(View.VISIBLE);
                holder.resourceViews[i].setVisibility(View.VISIBLE);
            }
        }

        // Text colors are set only for Detal rows, and they are applied to every direct TextView
        // child of the row layout.
        if (row.kind == Report.RowKind.Detal) {
            if (report.columns.hasTextColor()) {
                int db = row.textColor;
                int color;

                // The stored RGB value is made opaque, and 0 falls back to the default title
                // color.
                if (db != 0)
                    color = (0xff << 24) | db;
                else
                    color = ContextCompat.getColor(context, R.color.RegularTitleColor);

                for (int i = 0; i < holder.rowLayout.getChildCount(); i++) {
                    View childView = holder.rowLayout.getChildAt(i);
                    if (childView instanceof TextView) {
                        ((TextView)childView).setTextColor(color);
                    }
                }

            } else {
                for (int i = 0; i < holder.rowLayout.getChildCount(); i++) {
                    View childView = holder.rowLayout.getChildAt(i);
                    if (childView instanceof TextView) {
                        ((TextView)childView).setTextColor(0xff000000);
                    }
                }
            }
        }

        if (row.kind == Report.RowKind.Group) {

            // Group rows at level 2 get their own color, and every other group level shares the
            // general group color.
            if (row.level == 2) {
                holder.rootLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.GroupReportLevel2));
            } else {
                holder.rootLayout.setBackgroundResource(R.color.GroupReport);
            }

        } else if (row.kind == Report.RowKind.Detal) {
            if (report.columns.hasBackgroundColor()) {
                setRowBackground(holder, row.backgroundColor);
            } else {
                holder.rootLayout.setBackgroundColor(0x00000000);
            }
        }

        // Runs after the kind-based coloring, so every row of a DEPENDENCE report ends up with a
        // transparent background.
        if (report.type == Report.ReportType.DEPENDENCE)
            holder.rootLayout.setBackgroundColor(0x00000000);

        // The second name column and its separator appear only when at least two headers are
        // visible.
        if (report.getVisibleHeaders().size() < 2) {
            holder.separator2.setVisibility(View.GONE);
            holder.nameView2.setVisibility(View.GONE);
        } else {
            holder.separator2.setVisibility(View.VISIBLE);
            holder.nameView2.setVisibility(View.VISIBLE);
        }

        // indent the name according to the row level
        if (row.kind == Report.RowKind.Detal || report.type == Report.ReportType.DEPENDENCE) {
            // Left padding is (level - 1) times 50 px in DEPENDENCE reports and times 25 px
            // otherwise. For example, a level-3 row gets 100 px or 50 px, and a level-1 row gets
            // 0.
            int mult = (report.type == Report.ReportType.DEPENDENCE) ? 50 : 25;
            int pd = (row.level - 1) * mult;
            holder.nameView.setPadding(pd, 0, 0, 0);
        } else
            holder.nameView.setPadding(0, 0, 0, 0);

        return view;
    }

    /**
     * Caches one row's views. The four-slot arrays match the four resource and separator views
     * that getView loops over.
     */
    static class RowHolder {
        LinearLayout rootLayout;
        LinearLayout rowLayout;
        TextView nameView;
        TextView nameView2;

        View[] separators = new View[4];
        TextView[] resourceViews = new TextView[4];

        View fieldContainer;
        View separator2;
    }

}

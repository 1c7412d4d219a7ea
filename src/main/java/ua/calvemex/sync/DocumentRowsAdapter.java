/*
 * Binds the lines of one document to list rows and, when settings ask for it, colours product rows
 * by comparing their quantities with related documents. The constructor builds compareRows once,
 * from either the base document or the linked child documents, and getView then looks up each
 * row's product in that list. Row layout depends on the document type: visit plans show executed
 * state and outcome, table-line documents show a calculation view, and all others show count,
 * price and sum. Delete clicks are handed to the listener set through setActionListener.
 */
package ua.calvemex.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

@SuppressLint("DefaultLocale")
class DocumentRowsAdapter extends BaseAdapter {
	private final Document document;
	private final LayoutInflater inflater;
	private final ArrayList<Document.DocumentLine> rows;
	private OnRowActionListener actionListener;
	/**
	 * Stays an empty document unless the base-document comparison replaces it; it is only used to
	 * check whether the base document has a store.
	 */
	private Document tempDocument = new Document();
	/**
	 * Stays empty when no comparison applies, which makes getView skip all colouring; otherwise it
	 * holds per-product entries with two counts.
	 */
	ArrayList<Document.ProductCount> compareRows = new ArrayList<>();
	
	private static class RowViewHolder {
		LinearLayout root;
		TextView nameView;
		TextView countView;
		TextView priceView;
		TextView sumView;
		TextView additionView;
		ImageButton deleteButton;
		LinearLayout countPriceSumLayout;
		LinearLayout cashLayout;
		TextView calcView;
		TextView calcSumView;
	}

	interface OnRowActionListener {
		void onRowAction(Document.DocumentLine row);
	}

	DocumentRowsAdapter(Context context, Document document) {
		this.document = document;
		rows = document.lines;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// New documents and documents without a store get no comparison rows.
		if (document.isNew() || !document.hasStore()) {
			return;
		}
		boolean compareByBase = AppSettings.getBooleanPref("CompareProductsDocumentBase", false);
		Document.DocumentType compareDocumentType = null;
		// If the base comparison is off or the document has no base uuid, the else branch checks
		// the child-document setting instead.
		if (compareByBase && !document.baseUuid.isEmpty()) {
			tempDocument = Document.create(document.baseUuid,null,false);
			if (tempDocument.hasStore()) {
				Document baseDocument = Document.create(document.baseUuid,null,false);
				// This document's totals are compared with the base document together with the
				// base's linked documents of this document's type.
				compareRows = document.productTotals(baseDocument, baseDocument.linkedDocuments(document.type), document.type);
			}
		} else
			if (AppSettings.getBooleanPref("CompareProductsWithChildDocuments", false)) {
			// Only orders have a child type, sales; for any other type compareDocumentType stays
			// null and nothing is compared.
			if (document.type == Document.DocumentType.ORDER) {
				compareDocumentType = Document.DocumentType.SALE;
			}
			if (compareDocumentType != null) {
				compareRows = document.productTotals(document, document.linkedDocuments(compareDocumentType), compareDocumentType);
			}
		}
	}

	public void setActionListener(OnRowActionListener listener) {
		this.actionListener = listener;
	}

	/**
	 * Only the row is passed to the listener; with no listener set the click is dropped.
	 */
	private void onDeleteClicked(Document.DocumentLine line, View v) {
		if (this.actionListener != null) {
			this.actionListener.onRowAction(line);
		}
	}

	@Override
	public Document.DocumentLine getItem(int position) {
		return rows.get(position);
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public long getItemId(int position) {
		// Uses the line's rowId, so the id follows the data rather than the list position.
		return getItem(position).rowId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowViewHolder holder;
		View view = convertView;
		// Freshly inflated rows cache their child views in a RowViewHolder stored as the tag, so
		// recycled rows skip the findViewById calls.
		if (view == null) {
			view = inflater.inflate(R.layout.document_rows, parent, false);
			holder = new RowViewHolder();
			holder.root = (LinearLayout) view.findViewById(R.id.llMain);
			holder.nameView = (TextView) view.findViewById(R.id.tvName);
			holder.countView = (TextView) view.findViewById(R.id.tvCount);
			holder.priceView = (TextView) view.findViewById(R.id.tvPrice);
			holder.sumView = (TextView) view.findViewById(R.id.tvSum);
			holder.additionView = (TextView) view.findViewById(R.id.tvAddition);
			holder.deleteButton = (ImageButton) view.findViewById(R.id.btnDeleteLineDocument);
			holder.countPriceSumLayout = (LinearLayout) view.findViewById(R.id.llCountPriceSum);
			holder.cashLayout = (LinearLayout) view.findViewById(R.id.llCash);
			holder.calcView = (TextView) view.findViewById(R.id.tvDocumentCalc);
			holder.calcSumView = (TextView) view.findViewById(R.id.tvDocumentCalcSum);
			view.setTag(holder);
		} else {
			holder = (RowViewHolder) view.getTag();
		}
		final Document.DocumentLine row = getItem(position);
		Context context = view.getContext();
		if (this.document.type == Document.DocumentType.VISIT_PLAN) {
			holder.deleteButton.setVisibility(View.GONE);
		} else {
			// Keeping the button non-focusable leaves the list row itself able to receive item
			// clicks.
			holder.deleteButton.setFocusable(false);
			// The listener is replaced on every bind, so a recycled view reports the row it
			// currently shows.
			holder.deleteButton.setOnClickListener(v -> onDeleteClicked(row, v));
		}
		// Example: a price of 12.345 is rounded to 12.35; a positive discount appends a minus
		// sign, its value and %, and a negative one appends a plus sign and the absolute value.
		String price = "x "+AppUtils.formatAmount(AppUtils.roundHalfUp(row.price,2));
		if (row.discount != 0) {
			price += row.discount > 0 ? "-" : "+";
			price += Math.abs(row.discount) + "%";
		}
		// Numbering is one-based, taken from the list position.
		String docLineName = (position + 1) + ". " + row.displayName;
		if (this.document.type == Document.DocumentType.VISIT_PLAN) {
			holder.countPriceSumLayout.setVisibility(View.GONE);
			holder.cashLayout.setVisibility(View.GONE);
			holder.nameView.setText(docLineName);
			// Green for executed visits, red otherwise; the outcome is shown only when non-empty,
			// and INVISIBLE keeps its space in the layout.
			holder.nameView.setTextColor(ContextCompat.getColor(context, row.link.executed ? R.color.Green : R.color.Red));
			if (!row.link.outcome.isEmpty()) {
				holder.additionView.setText(row.link.outcome);
				holder.additionView.setVisibility(View.VISIBLE);
			} else {
				holder.additionView.setVisibility(View.INVISIBLE);
			}
		} else if (this.document.usesTableLines()) {
			holder.nameView.setVisibility(View.GONE);
			holder.countPriceSumLayout.setVisibility(View.GONE);
			holder.calcView.setText(docLineName);
			holder.calcSumView.setText(AppUtils.formatAmount(row.getAmount()));
			holder.additionView.setVisibility(View.GONE);
			// The linked document's sum is shown under the calculation only when it is non-zero.
			double qty = row.link.document.sum;
			if (qty != 0) {
				holder.additionView.setText(AppUtils.formatAmount(qty));
				holder.additionView.setVisibility(View.VISIBLE);
				holder.additionView.setTextColor(ContextCompat.getColor(context, R.color.second_text_color));
			} else {
				holder.additionView.setVisibility(View.GONE);
			}
		} else {
			holder.cashLayout.setVisibility(View.GONE);
			holder.nameView.setText(docLineName);
			holder.countView.setText(AppUtils.formatWithUnit(row.count, row.unitName));
			holder.priceView.setText(price);
			holder.sumView.setText("\u2211 " + AppUtils.formatAmount(row.getAmount()));
			// Price and sum are hidden for documents without sums and made visible again
			// otherwise, because a recycled view may still carry the hidden state.
			if (!row.getDocument().hasSum()) {
				holder.priceView.setVisibility(View.GONE);
				holder.sumView.setVisibility(View.GONE);
			} else {
				holder.priceView.setVisibility(View.VISIBLE);
				holder.sumView.setVisibility(View.VISIBLE);
			}
			holder.additionView.setVisibility(View.GONE);
			// Products are matched by uuid with a linear scan of compareRows, and the first match
			// is used.
			if (!compareRows.isEmpty()) {
				Document.ProductCount fnd = null;
				for (Document.ProductCount row2 : compareRows) {
					if (row.product.getUuid().equals(row2.product)) {
						fnd = row2;
						break;
					}
				}
				int colorId = 0;
				// The background is cleared first so that a recycled view does not keep a colour
				// from a previous row when this product has no match.
				holder.root.setBackground(null);
				if (fnd != null) {
					// Example: count1 5 and count2 3 give yellow, 5 and 7 give red, and 5 and 5
					// give green.
					if (fnd.count2 < fnd.count1) {
						colorId = R.color.CompareYellow;
					} else if (fnd.count2 > fnd.count1) {
						colorId = R.color.CompareRed;
					} else {
						colorId = R.color.CompareGreen;
					}
					holder.root.setBackgroundColor(ContextCompat.getColor(context, colorId));
					if (AppSettings.getBooleanPref("CompareProductsShowQuantity", false)) {
						// With the quantity setting on, both counts are shown as "count1 / count2"
						// without a unit.
						holder.additionView.setText(AppUtils.formatWithUnit(fnd.count1,"") + " / " + AppUtils.formatWithUnit(fnd.count2,""));
						holder.additionView.setVisibility(View.VISIBLE);
						return view;
					}
				}
			}
		}
		return view;
	}
}

/*
 * Shows a list of document rows in a RecyclerView, inflating one docs_items layout per row.
 * Binding fills a holder's status and posting icons, text fields and colours from a DocumentRow,
 * greys the text of protected rows, and sets the row background. Row clicks, delete-button clicks
 * and long clicks go to the DocumentActionListener passed to the constructor. Delete and long
 * clicks also pass the holder's current adapter position.
 */
package ua.calvemex.sync;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class DocumentsAdapter extends RecyclerView.Adapter<DocumentsAdapter.DocumentViewHolder> {
	final private LayoutInflater inflater;
	private final ArrayList<DocumentRow> documents;
	private final Document.DocumentType callback;
	private final DocumentActionListener listener;

	/**
	 * The list is kept by reference, so the caller's later changes to it are what getItemCount and
	 * binding see. The document type decides whether the sum column is shown.
	 */
	public DocumentsAdapter(Context context, ArrayList<DocumentRow> menuItems, Document.DocumentType callback,
							DocumentActionListener listener) {
		this.inflater = LayoutInflater.from(context);
		this.documents = menuItems;
		this.callback = callback;
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return documents.size();
	}

	/**
	 * Text and icons are bound first, then the background. The background is touched only on the
	 * own device or when the row's columns report that a background colour was set.
	 */
	@Override
	public void onBindViewHolder(DocumentViewHolder holder, int position) {
		DocumentRow state = documents.get(position);
		if (state != null)
			holder.bind(state, callback);

		// A null row at this position keeps its current background.
		if (state != null && (AppUtils.isOwnDevice() || state.columns.backgroundColorSet)) {
			Drawable background = holder.mainLayout.getBackground();
			int stateBgColor = 0x00000000;
			int intValue = state.backgroundColor;
			// A nonzero colour is forced opaque, so 0x336699 becomes 0xFF336699. Zero stays fully
			// transparent, which clears a colour left on a recycled view.
			if (intValue != 0)
				stateBgColor = intValue | 0xFF000000;
			// An identical colour is not set again, which avoids replacing the drawable on every
			// rebind. The early return is harmless because nothing follows it in the method.
			if (background instanceof ColorDrawable) {
				if (((ColorDrawable) background).getColor() == stateBgColor)
					return;
			}
			holder.mainLayout.setBackgroundColor(stateBgColor);
		}
	}

	@Override
	public DocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.docs_items, parent, false);
		return new DocumentViewHolder(view, listener);
	}

	/**
	 * Callbacks the hosting screen implements. Delete and long click also receive the holder's
	 * adapter position at the time of the click.
	 */
	public interface DocumentActionListener {
		void onItemClick(DocumentRow doc);

		void onDeleteClick(DocumentRow doc, int position);

		void onItemLongClick(int position, View v);
	}

	/**
	 * Holds the views of one row. The click handlers are rebound to the current row on each bind,
	 * while the long-click listener is set once and reports only a position.
	 */
	public static class DocumentViewHolder extends RecyclerView.ViewHolder
			implements View.OnLongClickListener {
		private final Context context;
		private final DocumentActionListener listener;
		private final LinearLayout mainLayout;
		private final TextView documentIdView;
		private final ImageView postingIcon;
		private final TextView property1View;
		private final TextView property2View;
		private final TextView property3View;
		private final TextView property4View;
		private final TextView commentView;
		private final TextView sumView;
		private final ImageView statusIcon;
		private final ImageButton deleteButton;

		public DocumentViewHolder(View itemView, DocumentActionListener listener) {
			super(itemView);
			this.context = itemView.getContext();
			this.listener = listener;

			itemView.setOnLongClickListener(this);
			mainLayout = itemView.findViewById(R.id.llMain);
			documentIdView = itemView.findViewById(R.id.tvDocumentId);
			property1View = itemView.findViewById(R.id.tvProperty1);
			property2View = itemView.findViewById(R.id.tvProperty2);
			property3View = itemView.findViewById(R.id.tvProperty3);
			property4View = itemView.findViewById(R.id.tvProperty4);
			commentView = itemView.findViewById(R.id.tvComment);
			sumView = itemView.findViewById(R.id.tvSum);
			postingIcon = itemView.findViewById(R.id.ivPosting);
			statusIcon = itemView.findViewById(R.id.ivStatus);
			deleteButton = itemView.findViewById(R.id.btnDeleteDocument);
		}

		private void onRowClick(DocumentRow doc, View v) {
			listener.onItemClick(doc);
		}

		private void onDeleteButtonClick(DocumentRow doc, View v) {
			// The holder's current adapter position is used; clicks during removal
			// animations, with no position, are ignored.
			int position = getBindingAdapterPosition();
			if (position != RecyclerView.NO_POSITION)
				listener.onDeleteClick(doc, position);
		}

		/**
		 * A holder with no adapter position is left as it was. The click listeners are set on
		 * every bind so their lambdas capture the row now shown, not a row from an earlier use of
		 * the recycled view.
		 */
		public void bind(final DocumentRow row, Document.DocumentType documentType) {
			if (getBindingAdapterPosition() == RecyclerView.NO_POSITION)
				return;

			DocumentViewHolder holder = this;

			itemView.setOnClickListener(v -> holder.onRowClick(row, v));

			switch (row.status) {
			case ExportedToCenter:
				statusIcon.setImageResource(R.drawable.doc_lock1);
				statusIcon.setVisibility(View.VISIBLE);
				break;
			case CreatedInCenter:
			case ExportedAndExistingInCenter:
				statusIcon.setImageResource(R.drawable.doc_lock2);
				statusIcon.setVisibility(View.VISIBLE);
				break;
			default:
				statusIcon.setVisibility(View.GONE);
			}

			// The posting icon appears only for the two in-center statuses. POSTED and DELETED get
			// their own images, and any other posting value shows the written image.
			MyApplication.ClientStatus clientStatus = row.status;
			if (clientStatus == MyApplication.ClientStatus.CreatedInCenter
					|| clientStatus == MyApplication.ClientStatus.ExportedAndExistingInCenter) {
				postingIcon.setVisibility(View.VISIBLE);
				switch (row.posting) {
				case POSTED:
					postingIcon.setImageResource(R.drawable.doc_posted);
					break;
				case DELETED:
					postingIcon.setImageResource(R.drawable.doc_deleted);
					break;
				default:
					postingIcon.setImageResource(R.drawable.doc_writed);
					break;
				}
			} else {
				postingIcon.setVisibility(View.GONE);
			}

			documentIdView.setText(row.title);
			setTextOrHide(property1View, row.property1);
			setTextOrHide(property2View, row.property2);
			setTextOrHide(property3View, row.property3);
			setTextOrHide(property4View, row.address);
			setTextOrHide(commentView, row.comment);
			sumView.setText(AppUtils.formatAmount(row.sum));

			// The sum text is always set but stays hidden unless the document type is a trade
			// document with cash.
			AppUtils.setVisibleOrGone(sumView, AppUtils.isTradeDocumentWithCash(documentType));

			deleteButton.setFocusable(false);

			documentIdView.setTextColor(ContextCompat.getColor(context,
					row.isProtected ? android.R.color.darker_gray : android.R.color.background_dark));
			// Colours are applied only to views left visible by setTextOrHide; views hidden for
			// empty text are skipped.
			if (property1View.getVisibility() == View.VISIBLE)
				property1View.setTextColor(ContextCompat.getColor(context,
						row.isProtected ? android.R.color.darker_gray : android.R.color.background_dark));
			if (property2View.getVisibility() == View.VISIBLE)
				property2View.setTextColor(ContextCompat.getColor(context,
						row.isProtected ? R.color.docs_client_textcolor_readonly : R.color.docs_client_textcolor));
			if (property3View.getVisibility() == View.VISIBLE)
				property3View.setTextColor(ContextCompat.getColor(context,
						row.isProtected ? R.color.docs_client_textcolor_readonly : R.color.docs_client_textcolor));
			if (commentView.getVisibility() == View.VISIBLE)
				commentView.setTextColor(ContextCompat.getColor(context,
						row.isProtected ? R.color.TextCommentDisable : R.color.TextComment));
			sumView.setTextColor(ContextCompat.getColor(context,
					row.isProtected ? android.R.color.darker_gray : android.R.color.background_dark));

			deleteButton.setOnClickListener(v -> holder.onDeleteButtonClick(row, v));
		}

		/**
		 * Text and visibility are changed only when they differ, which avoids needless relayouts.
		 * A null or empty value hides the view with GONE so it takes no space: "" gives GONE,
		 * while "x" gives VISIBLE with the text x.
		 */
		void setTextOrHide(TextView tv, String value) {
			if (!TextUtils.equals(tv.getText(), value))
				tv.setText(value);
			int visibility = TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE;
			if (tv.getVisibility() != visibility)
				tv.setVisibility(visibility);
		}

		/**
		 * The long click is consumed (true) only when the holder has a position. Otherwise false
		 * lets the event continue.
		 */
		@Override
		public boolean onLongClick(View v) {
			int position = getBindingAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				listener.onItemLongClick(position, v);
				return true;
			}
			return false;
		}
	}
}

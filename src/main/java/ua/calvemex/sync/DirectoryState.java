package ua.calvemex.sync;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import java.util.ArrayList;

import app.base.IntentExtras;

/**
 * What DirectoryActivity shows, read from its intent: the directory type, the open folder, the
 * selection and add-to-document modes and the document, client and partner they refer to.
 */
public class DirectoryState {

    /**
     * Each type is a directory table; only products, clients, partners and stores have folders.
     */
    public enum DirectoryType {
        /**
         * UNDEFINED has no table name and no title resource; getTitle gives "" for it and
         * isSelectable is false.
         */
        UNDEFINED("", 0, false),
        COMPANIES("companies", R.string.Companies, false),
        PRODUCTS("products", R.string.Products, true),
        UNITS("units", R.string.Units, false),
        DESCRIPTIONS("descriptions", R.string.Descriptions, false),
        CLIENTS("clients", R.string.Clients, true),
        CONTRACTS("contracts", R.string.Contracts, false),
        ADDRESSES("addresses", R.string.Addresses, false),
        PARTNER_SEGMENTS("partner_segments", R.string.PartnerSegments, false),
        PARTNERS("partners", R.string.Partners, true),
        AGREEMENTS("agreements", R.string.Agreements, false),
        STORES("stores", R.string.Stores, true),
        CURRENCIES("currencies", R.string.Currencies, false),
        PRICE_TYPES("pricetypes", R.string.PriceTypes, false);

        private final String key;
        private final int titleId;
        private final boolean folderBased;

        DirectoryType(String key, int titleId, boolean folderBased) {
            this.key = key;
            this.titleId = titleId;
            this.folderBased = folderBased;
        }

        /** The table name. */
        public String getKey() { return key; }

        /**
         * A title id of 0 means no string resource, so "" is returned instead of calling getString
         * with it.
         */
        public String getTitle() { return titleId == 0 ? "" : MyApplication.getInstance().getString(titleId); }

        public boolean isFolderBased() { return folderBased; }

        public boolean isSelectable() { return this != UNDEFINED; }
    }

    /** An extra put into the intent by start; the value is a String or a boolean. */
    public static class DirectoryExtra {
        final String key;
        final Object value;

        public DirectoryExtra(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public DirectoryExtra(String key, boolean value) {
            this.key = key;
            this.value = value;
        }
    }

    DirectoryType type;
    /** The uuid of the open folder, "" at the root. */
    String filter;
    boolean selectionMode;
    boolean allowChooseFolder;
    boolean addToDocument;
    boolean isBox;
    Document document;
    Client client;
    Partner partner;
    /** Hierarchy mode: the list shows one folder at a time. */
    boolean currentParentEnabled = true;
    /** Quick search mode. */
    boolean enabled;
    /** A reload was asked for; the next onResume loads the list again. */
    boolean visible;
    /** The price type whose prices are shown. */
    String currentParent = "";

    DirectoryState(Activity activity) {
        Intent intent = activity.getIntent();
        // The extra holds the enum constant's name, as start writes it with type.name().
        type = AppUtils.parseDirectoryType(IntentExtras.getStringExtra(intent, "AT.DirectoryType"));
        filter = IntentExtras.getStringExtra(intent, "AT.CurrentParent");
        selectionMode = IntentExtras.getBooleanExtra(intent, "AT.IsSelectionMode");
        allowChooseFolder = IntentExtras.getBooleanExtra(intent, "AT.AllowChooseFolder");
        addToDocument = IntentExtras.getBooleanExtra(intent, "AT.IsAddToDocument");
        isBox = IntentExtras.getBooleanExtra(intent, "AT.IsBox");
        String documentUuid = IntentExtras.getStringExtra(intent, "AT.Document");
        // Without a document uuid there is no document and this field stays null; callers must
        // check it.
        document = documentUuid.isEmpty() ? null :
                Document.create(documentUuid, Document.parseType(IntentExtras.getStringExtra(intent, "AT.DocumentType")), true);
        // A Client is always built, from whatever AT.Client holds, so this field is never null.
        client = new Client(IntentExtras.getStringExtra(intent, "AT.Client"));
        // The agreements picker passes its partner as the current parent.
        String partnerUuid = IntentExtras.getStringExtra(intent, "AT.Partner");
        partner = new Partner(partnerUuid.isEmpty() && type == DirectoryType.AGREEMENTS ? filter : partnerUuid);
    }

    /**
     * Folders can be picked only in hierarchy mode and only for the types that have folders.
     */
    boolean isParentSelectable() {
        return currentParentEnabled && type.isFolderBased();
    }

    void setParentEnabled(boolean enabled) {
        currentParentEnabled = enabled;
    }

    void updateCurrentParent(Document document) {
        // With no document, the default price type is used.
        currentParent = document != null ? document.priceType() : Database.getDefaultPriceTypeUuid();
    }

    /**
     * Opens the directory at the given folder. With a launcher it opens as a picker that returns
     * the chosen uuid in AT.Item.
     */
    public static void start(Activity activity, DirectoryType type, ArrayList<DirectoryExtra> extras, String currentParent,
                             ActivityResultLauncher<Intent> launcher) {
        Intent intent = new Intent(activity, DirectoryActivity.class);
        intent.putExtra("AT.DirectoryType", type.name());
        if (currentParent != null) intent.putExtra("AT.CurrentParent", currentParent);
        if (extras != null) {
            for (DirectoryExtra extra : extras) {
                // Booleans go in as boolean extras so getBooleanExtra reads them; anything else is
                // cast to String, which is all the two constructors allow.
                if (extra.value instanceof Boolean) intent.putExtra(extra.key, (boolean) (Boolean) extra.value);
                else intent.putExtra(extra.key, (String) extra.value);
            }
        }
        // This is put after the caller's extras, so a launcher always turns on selection mode,
        // whatever the extras said.
        if (launcher != null) {
            intent.putExtra("AT.IsSelectionMode", true);
            launcher.launch(intent);
        } else activity.startActivity(intent);
    }
}

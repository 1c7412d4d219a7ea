/*
 * Loads reference tables from the local database into in-memory maps and lists, then answers
 * lookups from them without querying again, except for prohibition descriptions and names missing
 * from the name cache. loadAll refreshes every part in sequence and then empties the name cache,
 * so lookups reflect the data as of the last loadAll. Print forms, view orders and the name cache
 * are static and shared by all instances. Prohibitions, folders, dependencies, filters and the
 * table lists belong to one instance. Folder lookups rebuild a subtree as DocumentRecord rows from
 * the parent-to-children map built during loading.
 */
package ua.calvemex.sync;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ua.calvemex.sync.Document.DocumentType;

import static ua.calvemex.sync.AppUtils.getCursorBoolean;
import static ua.calvemex.sync.AppUtils.getCursorLong;
import static ua.calvemex.sync.AppUtils.getCursorString;
import static ua.calvemex.sync.Document.typeByTableName;

public class ReferenceDataCache {
    /**
     * One row of view_order; viewOrders holds these in ascending _id order.
     */
    public static class ViewOrderItem {
        public final String page;
        public final String view;
        public final boolean visible;

        public ViewOrderItem(String page, String view, boolean visible) {
            this.page = page;
            this.view = view;
            this.visible = visible;
        }
    }

    /**
     * Result of checkProhibition: the description is empty whenever allowed is true, and holds the
     * stored text, or empty if none, when it is false.
     */
    public static class ProhibitionResult {
        public final boolean allowed;
        public final String description;

        public ProhibitionResult(boolean allowed, String description) {
            this.allowed = allowed;
            this.description = description;
        }
    }

    // structure:
    // doc_type -> object_type -> object_uuid -> _id
    private final HashMap<String, HashMap<String, HashMap<String, Long>>> prohibitions = new HashMap<>();
    /**
     * True when client_discounts or partner_discounts had at least one row at the last
     * loadHasDiscounts; it keeps its previous value if that query's cursor is null.
     */
    private boolean hasDiscounts;
    /**
     * Distinct client uuids from recommended_products; contains checks scan the whole list.
     */
    private final ArrayList<String> recommendedClients = new ArrayList<>();
    private final ArrayList<String> propertyTables = new ArrayList<>();
    private final ArrayList<String> categoryTables = new ArrayList<>();
    /**
     * Maps a document type to the child types that depend on it; getDependencies reads it forward
     * and getDependents searches it in reverse.
     */
    private final HashMap<Document.DocumentType, HashSet<Document.DocumentType>> documentDependencies = new HashMap<>();
    /**
     * Static and public, so it is shared across instances; loadViewOrder empties and refills this
     * same list instead of assigning a new one.
     */
    public static List<ViewOrderItem> viewOrders = new ArrayList<>();
    /**
     * Filter name to its params string, refilled by loadFilters.
     */
    HashMap<String, String> filters = new HashMap<>();

    /**
     * Page (table name) to an insertion-ordered map of print form id to name; static so
     * getPrintForms works without an instance.
     */
    private static final HashMap<String, LinkedHashMap<String, String>> printFormsByPage = new HashMap<>();

    /**
     * Returns the loaded map for the table itself, not a copy, so changes made by a caller alter
     * the cache. When nothing was loaded, it returns a new map that holds the default form under
     * key "0" only for known, non-cash document types; an unknown table yields an empty map.
     */
    public static LinkedHashMap<String, String> getPrintForms(String table) {
        LinkedHashMap<String, String> forms = printFormsByPage.get(table);
        if (forms == null) {
            forms = new LinkedHashMap<>();
            // fallback to standard
            DocumentType type = typeByTableName(table);
            if (type != DocumentType.UNDEFINED && !AppUtils.isCashOperation(type)) forms.put("0", "Стандартна");
        }
        return forms;
    }

    public static void loadPrintForms() {
        printFormsByPage.clear();
        // Because rows arrive sorted by name and LinkedHashMap keeps insertion order, each page's
        // forms stay sorted by name.
        Cursor cursor = Database.rawQuery("SELECT _id, name, pages FROM print_forms ORDER BY name");
        if (cursor != null) try {
            while (cursor.moveToNext()) {
                String id = String.valueOf(AppUtils.getCursorLong(cursor, "_id"));
                String name = AppUtils.getCursorString(cursor, "name");
                // Spaces are stripped so a value such as "orders, sales" splits into "orders" and
                // "sales"; a form listed for several pages goes into each page's map under the
                // same id.
                String pages = AppUtils.getCursorString(cursor, "pages").replace(" ", "");
                for (String page : pages.split(",")) {
                    printFormsByPage.computeIfAbsent(page, ReferenceDataCache::createPrintFormMap).put(id, name);
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds the doc_type, object_type, object_uuid map; if two rows share all three keys, the
     * later row's _id replaces the earlier one.
     */
    private void loadProhibitions() {
        prohibitions.clear();

        Cursor cursor = Database.rawQuery(
                "SELECT _id, doc_type, object_type, object_uuid FROM prohibitions");
        if (cursor != null) try {
            while (cursor.moveToNext()) {
                long    id      = getCursorLong  (cursor, "_id");
                String  doc     = getCursorString(cursor, "doc_type");
                String  type    = getCursorString(cursor, "object_type");
                String  uuid    = getCursorString(cursor, "object_uuid");
                prohibitions
                        .computeIfAbsent(doc,  ReferenceDataCache::createProhibitionMap)
                        .computeIfAbsent(type, ReferenceDataCache::createTypeMap)
                        .put(uuid, id);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * DISTINCT keeps each table name once, so the list holds no duplicates for isPropertyTable to
     * scan.
     */
    private void loadPropertyTables() {
        propertyTables.clear();

        Cursor cursor = Database.rawQuery(
                "SELECT DISTINCT table_name FROM properties");
        if (cursor != null) try {
            while (cursor.moveToNext()) {
                propertyTables.add(getCursorString(cursor, "table_name"));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * UNION with LIMIT 1 returns at most one row, so getCount is 0 or 1 and only whether any
     * discount exists is recorded.
     */
    private void loadHasDiscounts() {
        Cursor cursor = Database.rawQuery(
                "SELECT _id FROM `client_discounts` UNION SELECT _id FROM `partner_discounts` LIMIT 1");
        if (cursor != null) try {
            hasDiscounts = cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    private void loadCategoryTables() {
        categoryTables.clear();

        Cursor cursor = Database.rawQuery(
                "SELECT DISTINCT table_name FROM categories");
        if (cursor != null) try {
            while (cursor.moveToNext()) {
                categoryTables.add(getCursorString(cursor, "table_name"));
            }
        } finally {
            cursor.close();
        }
    }

    private void loadRecommendedClients() {
        recommendedClients.clear();

        Cursor cursor = Database.rawQuery(
                "SELECT DISTINCT client FROM recommended_products");
        if (cursor != null) try {
            while (cursor.moveToNext()) {
                recommendedClients.add(getCursorString(cursor, "client"));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Table names become DocumentType values through typeByTableName, and a set per parent type
     * drops repeated child rows.
     */
    private void loadDocumentDependencies() {
        documentDependencies.clear();

        Cursor cursor = Database.rawQuery(
                "SELECT document, child_document FROM document_dependencies");
        if (cursor != null) try {
            while (cursor.moveToNext()) {
                DocumentType document = typeByTableName(getCursorString(cursor, "document"));
                DocumentType childDocument = typeByTableName(getCursorString(cursor, "child_document"));
                documentDependencies
                        .computeIfAbsent(document, ReferenceDataCache::createDependencySet)
                        .add(childDocument);
            }
        } finally {
            cursor.close();
        }
    }

    // folder cache by directory type
    EnumMap<DirectoryState.DirectoryType, HashMap<String, FolderNode>> foldersByType = new EnumMap<>(DirectoryState.DirectoryType.class);
    /**
     * Parent uuid to its direct child folders in query order; root folders, whose parent is empty,
     * appear only in foldersByType.
     */
    EnumMap<DirectoryState.DirectoryType, HashMap<String, ArrayList<FolderNode>>> childFoldersByType = new EnumMap<>(DirectoryState.DirectoryType.class);

    /** Folder node stored in cache: uuid -> (name, parent). */
    public static class FolderNode {
        public final String uuid;
        public final String name;
        public final String parent;

        public FolderNode(String uuid, String name, String parent) {
            this.uuid = uuid;
            this.name = name;
            this.parent = parent;
        }
    }

    /**
     * For each folder-based directory type, reads folder rows from the table named by getKey. Both
     * maps for a type are registered before the query runs, so a type whose cursor is null still
     * has empty maps, and lookups then find no folders rather than no type.
     */
    private void loadFolders() {
        foldersByType.clear();
        childFoldersByType.clear();

        for (DirectoryState.DirectoryType type : DirectoryState.DirectoryType.values()) {
            if (!type.isFolderBased()) continue;
            HashMap<String, FolderNode> folders = new HashMap<>(128);
            HashMap<String, ArrayList<FolderNode>> childFolders = new HashMap<>(128);
            foldersByType.put(type, folders);
            childFoldersByType.put(type, childFolders);

            String table = type.getKey();
            String sql = "SELECT uuid, name, parent FROM `" + table + "` WHERE is_folder=1";
            Cursor cursor = Database.rawQuery(sql);
            if (cursor != null) try {
                while (cursor.moveToNext()) {
                    String uuid = getCursorString(cursor, "uuid");
                    String name = getCursorString(cursor, "name");
                    String parent = getCursorString(cursor, "parent");
                    FolderNode node = new FolderNode(uuid, name, parent);
                    folders.put(uuid, node);
                    if (!parent.isEmpty()) {
                        childFolders
                                .computeIfAbsent(parent, k -> new ArrayList<>())
                                .add(node);
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Depth-first pre-order walk: each child is appended, then all of its descendants, before the
     * next sibling. For example, if A has children B and C and B has child D, starting at A gives
     * B, D, C. The starting folder itself is not added.
     */
    private void addChildFolders(DirectoryState.DirectoryType type, HashMap<String, ArrayList<FolderNode>> childMap,
                                 String parentUuid, ArrayList<DocumentRecord> result) {
        ArrayList<FolderNode> orderings = childMap.get(parentUuid);
        if (orderings == null) return;
        for (int i = 0; i < orderings.size(); i++) {
            FolderNode node = orderings.get(i);
            DocumentRecord curr = new DocumentRecord(type);
            curr.setUuid(node.uuid);
            curr.name = node.name;
            curr.folder = true;
            curr.parentUuid = node.parent;
            result.add(curr);
            addChildFolders(type, childMap, node.uuid, result);
        }
    }

    /**
     * Factory for computeIfAbsent; the key argument is ignored and a fresh empty container is
     * returned, as with the three factories below.
     */
    private static HashSet createDependencySet(DocumentType k) {
        return new HashSet<>();
    }

    private static LinkedHashMap createPrintFormMap(String k) {
        return new LinkedHashMap<>();
    }

    private static HashMap<String, HashMap<String, Long>> createProhibitionMap(String k) {
        return new HashMap<>();
    }

    private static HashMap createTypeMap(String k) {
        return new HashMap<>();
    }

    /**
     * Looks up the document's table name, then the object type "clients", then the client uuid. A
     * document without a client, or a miss at any level, means allowed. Only a hit runs a database
     * query, which reads the description of that prohibition's _id.
     */
    public ProhibitionResult checkProhibition(Document doc) {
        if (!doc.hasClient()) return new ProhibitionResult(true, "");

        HashMap<String, HashMap<String, Long>> record =
                prohibitions.get(doc.type.getTableName());

        if (record == null) return new ProhibitionResult(true, "");
        String uuid = doc.client.getUuid();

        HashMap<String, Long> clients = record.get("clients");
        if (clients == null) return new ProhibitionResult(true, "");

        Long id = clients.get(uuid);
        if (id == null) return new ProhibitionResult(true, "");

        String description = Database.queryString("description", "prohibitions", "_id=" + id);
        return new ProhibitionResult(false, description != null ? description : "");
    }

    /**
     * Returns an empty list for a null or empty uuid or a type with no loaded folders. With
     * includeFolder, the folder itself comes first, but only if getFolder found it, which it
     * signals by a type other than UNDEFINED. All descendant folders follow in depth-first order.
     */
    public ArrayList<DocumentRecord> getFolderItems(DirectoryState.DirectoryType type,
                                                    String uuid, boolean includeFolder) {
        ArrayList<DocumentRecord> dataset = new ArrayList<>();
        if (uuid == null || uuid.isEmpty()) return dataset;

        HashMap<String, ArrayList<FolderNode>> childFolders = childFoldersByType.get(type);
        if (childFolders == null) return dataset;

        if (includeFolder) {
            DocumentRecord rec = getFolder(type, uuid);
            if (rec.type != DirectoryState.DirectoryType.UNDEFINED) dataset.add(rec);
        }

        addChildFolders(type, childFolders, uuid, dataset);

        return dataset;
    }

    /**
     * Returns a new list, so callers may change it freely; its order follows HashSet iteration,
     * not row order.
     */
    public ArrayList<DocumentType> getDependencies(DocumentType type) {
        HashSet<DocumentType> dependencies = documentDependencies.get(type);
        if (dependencies == null) return new ArrayList<>();
        return new ArrayList<>(dependencies);
    }

    /**
     * Unknown filter names give "".
     */
    public String getFilter(String filter) {
        return filters.getOrDefault(filter, "");
    }

    /**
     * Signals a miss with a record typed UNDEFINED instead of null, so callers test its type.
     */
    public DocumentRecord getFolder(DirectoryState.DirectoryType type, String uuid) {
        HashMap<String, FolderNode> folders = foldersByType.get(type);
        if (folders == null) return new DocumentRecord(DirectoryState.DirectoryType.UNDEFINED);

        FolderNode node = folders.get(uuid);
        if (node == null) return new DocumentRecord(DirectoryState.DirectoryType.UNDEFINED);

        DocumentRecord result = new DocumentRecord(type);
        result.setUuid(uuid);
        result.name       = node.name;
        result.folder     = true;
        result.parentUuid = node.parent;
        return result;
    }

    /**
     * Reverse lookup: collects every parent type whose child set contains doc, scanning all
     * entries; order follows HashMap iteration.
     */
    public ArrayList<DocumentType> getDependents(DocumentType doc) {
        ArrayList<DocumentType> dependents = new ArrayList<>();

        for (var i : documentDependencies.entrySet()) {
            if (i.getValue().contains(doc)) dependents.add(i.getKey());
        }

        return dependents;
    }

    public boolean hasDiscounts() {
        return hasDiscounts;
    }

    public boolean isCategoryTable(String name) {
        return categoryTables.contains(name);
    }

    public boolean isPropertyTable(String name) {
        return propertyTables.contains(name);
    }

    /**
     * Only orders and sales qualify. The contractor is the partner or the client depending on
     * AppSettings.usePartners, and it counts only if its non-empty uuid appears in
     * recommended_products.
     */
    public boolean isRecommended(Document type) {
        if (type.type != DocumentType.ORDER && type.type != DocumentType.SALE) return false;

        DocumentRecord contractor = AppSettings.usePartners ? type.partner : type.client;
        String uuid = contractor.getUuid();

        if (TextUtils.isEmpty(uuid)) return false;

        return recommendedClients.contains(uuid);
    }

    /**
     * Refreshes each cache from the database; loadPrintForms is static, so this reload also
     * replaces the forms seen through other instances.
     */
    public void loadAll() {
        loadProhibitions();
        loadRecommendedClients();
        loadPropertyTables();
        loadCategoryTables();
        loadDocumentDependencies();
        loadFilters();
        loadViewOrder();
        loadHasDiscounts();
        loadPrintForms();
        loadFolders();

        // Cleared last, so a name cached before the reload is not served after it.
        ReferenceDataCache.NameCache.clearCache();
    }

    /**
     * A later row with the same filter name overwrites the earlier params.
     */
    public void loadFilters() {
        filters.clear();

        Cursor cursor = Database.rawQuery("SELECT filter, params FROM filters");
        if (cursor != null) try {
            while (cursor.moveToNext()) {
                String filter = getCursorString(cursor, "filter");
                String params = getCursorString(cursor, "params");
                filters.put(filter, params);
            }
        } finally {
            cursor.close();
        }
    }

    private void loadViewOrder() {
        viewOrders.clear();
        Cursor cursor = Database.rawQuery("SELECT `page`, `view`, `visible` FROM `view_order` ORDER BY _id");
        if (cursor != null) try {
            while (cursor.moveToNext()) {
                viewOrders.add(new ViewOrderItem(getCursorString(cursor, "page"),
                        getCursorString(cursor, "view"), getCursorBoolean(cursor, "visible")));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Least-recently-used cache of display names keyed by table and uuid; static and guarded by
     * synchronizing on the map itself.
     */
    public class NameCache {
        /**
         * With access order set to true, each get moves its entry to the end, and
         * removeEldestEntry drops the least recently used entry once size passes 2000, so at most
         * 2000 entries remain after any put.
         */
        private static final LinkedHashMap<String, String> nameCache = new LinkedHashMap<>(256, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                return size() > 2000;
            }
        };

        /**
         * For example, table "clients" and uuid "abc" give the key "clients|abc".
         */
        private static String cacheKey(String table, String uuid) {
            return table + "|" + uuid;
        }

        public static void clearCache() {
            synchronized (nameCache) {
                nameCache.clear();
            }
        }

        /**
         * The lock is released during the database query, so two threads may both query and put
         * the same key. An empty result is not cached, so a name that is missing or empty is
         * queried again on every call. An empty table or uuid returns "" without querying.
         */
        public static String getName(String table, String uuid) {
            if (TextUtils.isEmpty(table) || TextUtils.isEmpty(uuid)) {
                return "";
            }

            String key = cacheKey(table, uuid);

            synchronized (nameCache) {
                String cached = nameCache.get(key);
                if (cached != null) {
                    return cached;
                }
            }

            String name = queryName(table, uuid);

            if (!name.isEmpty()) {
                synchronized (nameCache) {
                    nameCache.put(key, name);
                }
            }
            return name;
        }

        private static String queryName(String table, String uuid) {
            // quotes in the uuid are doubled so it stays a single SQL literal
            String sql = "SELECT name FROM `" + table + "` WHERE uuid='" + uuid.replace("'", "''") + "' LIMIT 1";
            // A null cursor or no matching row gives "".
            Cursor cursor = Database.rawQuery(sql);
            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        return getCursorString(cursor, "name");
                    }
                } finally {
                    cursor.close();
                }
            }
            return "";
        }

        /**
         * Lets callers add or refresh an entry without a query; any empty argument is ignored, so
         * an empty name never enters the cache.
         */
        public static void putName(String table, String uuid, String name) {
            if (TextUtils.isEmpty(table) || TextUtils.isEmpty(uuid) || TextUtils.isEmpty(name)) {
                return;
            }

            synchronized (nameCache) {
                nameCache.put(cacheKey(table, uuid), name);
            }
        }
    }

}

/*
 * Robolectric tests that open the client, partner, contract and agreement cards, the new-client
 * form and the picture viewer the way the app does: an item is opened from a live screen, the
 * intent it started is captured, and the next activity is built from that intent. Every test
 * starts from the demo database prepared by ReportsTest.startApp and adds its own rows with sql().
 * The TrackerServer and GoogleApis stubs are started once for the class and serve pictures, the
 * maps key and a geocoding answer from temp folders. Helpers search the view tree by its text and
 * run the main looper against a 5 s wall-clock limit, so asynchronous loads are waited for.
 */
package ua.calvemex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.calvemex.sync.ReportsTest.CITY_RETAIL;
import static ua.calvemex.sync.ReportsTest.COMPANY;
import static ua.calvemex.sync.ReportsTest.CONTRACT;
import static ua.calvemex.sync.ReportsTest.CORNER_SHOP;
import static ua.calvemex.sync.ReportsTest.GREEN_TEA;
import static ua.calvemex.sync.ReportsTest.choose;
import static ua.calvemex.sync.ReportsTest.rows;
import static ua.calvemex.sync.ReportsTest.sql;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageDecoder;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import stubs.GoogleApis;
import stubs.TrackerServer;

/** The client, partner and contract cards, the new-client form and the picture viewer, as the app opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class CardsTest extends AppTestBase {
    /**
     * Demo-database keys used here on top of those shared from ReportsTest. They are compared as
     * plain strings against table columns and intent extras.
     */
    static final String GREEN_MARKET = "510598b0-8d8e-4416-909d-d8614adeb36c", RETAIL_SHOPS = "2304e0b1-1537-46e9-9f6f-6d1e08edb776",
            WHOLESALE = "dbd4ac4e-44a5-11e3-b0b6-00e052c53041", BLACK_TEA = "cf7ac893-0c56-4102-83b2-7f33a8fea3f7";

    /**
     * Shared by every test in the class. They are created in startCardStandIns and closed in
     * stopCardStandIns, and while they run the tests drop picture files into tracker.pictures.
     */
    static TrackerServer tracker;
    static GoogleApis google;

    @BeforeClass
    public static void startCardStandIns() throws Exception {
        // Each stub gets its own fresh temp folder. The strings that follow are the server keys
        // handed to serve along with the stub.
        tracker = serve(new TrackerServer(Files.createTempDirectory("tracker").toFile()), "ServerPictures", "GPSTracker_HTTP");
        google = serve(new GoogleApis(Files.createTempDirectory("google").toFile()), "GoogleUrl");
        // Written before any test runs, so the maps key is already in the tracker's folder when a
        // card first asks for it.
        Files.writeString(new File(tracker.folder, "google_maps_api_key.txt").toPath(), "test-key");
        // The stub's single geocoding answer. callMapGeocodeAndSetCoordinates expects its 50.45
        // and 30.52 as the map point for a client that has no coordinates.
        Files.writeString(new File(google.folder, "places.txt").toPath(), "50.45;30.52;ROOFTOP;7 Park Avenue Springfield\n");
        // CORNER_SHOP gets a picture named <uuid>_1.png on the pictures server. This is the
        // picture the card test waits for.
        Files.write(new File(tracker.pictures, CORNER_SHOP + "_1.png").toPath(), Files.readAllBytes(png()));
        // Maps API requests are sent to the Google stub through the shared servers map of
        // HostApplication.
        HostApplication.servers.put("GoogleMapsApiUrl", google.mapsApiUrl());
    }

    @AfterClass
    public static void stopCardStandIns() {
        // Both stubs are closed once the whole class has finished, not after each test.
        tracker.close();
        google.close();
    }

    /** A small picture from the demo set. */
    static java.nio.file.Path png() throws Exception {
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.FileInputStream("src/main/assets/demo/images.zip"))) {
            // Entries are walked in archive order and the first name ending in .png is taken.
            // ZipInputStream.readAllBytes reads only the current entry's data.
            for (java.util.zip.ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                if (entry.getName().endsWith(".png")) {
                    // Each call writes a new temp file, so copying the result into a pictures
                    // folder never clashes with an earlier copy.
                    java.nio.file.Path file = Files.createTempFile("picture", ".png");
                    Files.write(file, zip.readAllBytes());
                    return file;
                }
        }
        // Reached only when the demo archive holds no .png entry at all.
        throw new IllegalStateException("no picture");
    }

    static MainActivity startApp() throws InterruptedException {
        // Delegates, so card tests start from the same prepared main screen and data as the report
        // tests.
        return ReportsTest.startApp();
    }

    static ActivityController<ClientActivity> card(Activity from, String type, String uuid) {
        // Opens the item as the directory would. The directory type is given by its enum name, for
        // example "CLIENTS" or "PARTNERS".
        AppUtils.openDirectoryItem(from, DirectoryState.DirectoryType.valueOf(type), uuid);
        // The card is built from the intent that the source activity just started. setup runs
        // create, start and resume, so the card is filled when it is returned. The controller is
        // returned so a test can pause and resume the card later.
        return Robolectric.buildActivity(ClientActivity.class, shadowOf(from).getNextStartedActivity()).setup();
    }

    /** The view showing that text, searched through the screen. */
    static View find(View view, String text) {
        // The text is trimmed before comparing, so labels with padding still match. The whole text
        // must be equal, so a substring does not match.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) return view;
        // Depth-first in child order. The first match wins, so when a label appears twice the
        // earlier view is returned.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        // No view in this subtree has the text. Callers wrap the result in assertNotNull or use it
        // directly.
        return null;
    }

    static View find(Activity activity, String text) {
        // Starts from the decor view, so every part of the window is searched.
        return find(activity.getWindow().getDecorView(), text);
    }

    static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both read as not shown. An id that is not on
        // the screen makes findViewById return null, which throws instead of giving false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void clientAndPartnerCardsShowTheirData() throws Exception {
        MainActivity main = startApp();
        // The description 'd1' is tied to GREEN_TEA. The next line refers to it, so the
        // recommended product is shown as "name (description)".
        sql("INSERT INTO descriptions (uuid, name, product) VALUES ('d1', 'Loose leaf', ?)", GREEN_TEA);
        sql("INSERT INTO recommended_products (client, product, description, count) VALUES (?, ?, 'd1', 2)", CORNER_SHOP, GREEN_TEA);
        // A partner calculation of 300. It is shown on the partner card and checked there in
        // formatted form.
        sql("INSERT INTO partner_calculations (company, partner, client, account) VALUES (?, ?, ?, 300)", COMPANY, CITY_RETAIL, CORNER_SHOP);
        // is_supplier = 1 puts 's1' into the supplier contracts table, apart from the buyer
        // contract of the demo data.
        sql("INSERT INTO contracts (uuid, name, company, client, is_supplier) VALUES ('s1', 'Supply contract', ?, ?, 1)", COMPANY, CORNER_SHOP);
        ClientActivity client = card(main, "CLIENTS", CORNER_SHOP).get();
        // The debt field is built through AppUtils.formatAmount, so the expected text follows the
        // same number formatting as the card. Here 1872 must be the figure shown in tvTotalDept.
        assertEquals("Corner Shop Ltd|C101|Retail shops|+380 44 555 0101|" + AppUtils.formatAmount(1872), text(client, R.id.tvName) + "|"
                + text(client, R.id.tvCode) + "|" + text(client, R.id.tvGroup) + "|" + text(client, R.id.tvTelephone) + "|" + text(client, R.id.tvTotalDept));
        assertNotNull(find(client, "Main contract"));
        assertNotNull(find(client, "Supply contract"));
        // each contracts table shows the price-type column of its own contracts
        View buyer = client.findViewById(R.id.tlContractsBuyer), supplier = client.findViewById(R.id.tlContractsSupplier);
        // Each contracts table shows its own price-type column: the buyer table's column is
        // visible and the supplier table's column is GONE.
        assertTrue(buyer.findViewById(R.id.tvPriceType).getVisibility() == View.VISIBLE && supplier.findViewById(R.id.tvPriceType).getVisibility() == View.GONE);
        assertNotNull(find(client, "Back store: 4 Mill Lane, Springfield"));
        assertNotNull(find(client, "Green tea 100 g (Loose leaf)"));
        // With the data of this test, the agreements, sub-clients and client-calculations tables
        // all stay hidden on a client card.
        assertFalse(shown(client, R.id.tlAgreements) || shown(client, R.id.tlClients) || shown(client, R.id.tlClientCalculations));
        // demo clients came from the centre: no edit or delete
        assertFalse(shown(client, R.id.btnEdit) || shown(client, R.id.btnDeleteClient));
        // The same ClientActivity shows partners. The title switches to the Partner string, the
        // partner's agreement and client are listed with the 300 calculation, and the buyer
        // contracts table is hidden.
        ClientActivity partner = card(main, "PARTNERS", CITY_RETAIL).get();
        assertEquals(partner.getString(R.string.Partner), text(partner, R.id.tvTitle));
        assertNotNull(find(partner, "Key account terms"));
        assertNotNull(find(partner, "Green Market LLC"));
        assertNotNull(find(partner, AppUtils.formatAmount(300)));
        assertFalse(shown(partner, R.id.tlContractsBuyer));
    }

    /** Runs the main looper until the screen starts another one, for at most 5 s. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        // Wall-clock bound of 5 s, with a 20 ms sleep between rounds so work on other threads can
        // post back to the main looper. Returns null if nothing was started in that time.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) return started;
        }
        return null;
    }

    /** Runs the main looper, moving its clock on, until done, for at most 5 s. */
    static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Unlike nextStarted, each round also moves the looper clock on by 50 ms, so delayed posts
        // run as well. On timeout it simply returns and leaves the failure to the caller's
        // assertion.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    @Test
    public void callMapGeocodeAndSetCoordinates() throws Exception {
        MainActivity main = startApp();
        // commit writes the rule at once, before the card below is created and reads its
        // preferences.
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("RuleAddClientCoordinates", true).commit();
        ClientActivity client = card(main, "CLIENTS", CORNER_SHOP).get();
        // The first tap only asks for CALL_PHONE. The call itself comes after the grant.
        client.btnClick(client.findViewById(R.id.btnCall));
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(client).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(client).getNextStartedActivity(); // the permission request
        shadowOf(client.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The grant is delivered by hand with request code 1. Robolectric records the request but
        // does not answer it.
        client.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The number is chosen from the telephones dialog without spaces. The resulting
        // ACTION_CALL intent has a tel: URI with that number.
        Intent call = choose(client, "telephones_dialog", "+380445550101");
        assertEquals(Intent.ACTION_CALL + " tel:+380445550101", call.getAction() + " " + call.getData());
        // no coordinates: the address is geocoded and the map opens at the place found
        ClientActivity market = card(main, "CLIENTS", GREEN_MARKET).get();
        // trCoordinates stays hidden while the client has no lat_lng.
        assertFalse(shown(market, R.id.trCoordinates));
        market.btnClick(market.findViewById(R.id.btnMap));
        // The map intent is not started at once after the tap, so nextStarted runs the looper
        // until it appears. The map point is the 50.45,30.52 that the geocoding stub returned.
        Intent map = nextStarted(market);
        assertEquals(MapActivity.class.getName() + " 50.45,30.52", map.getComponent().getClassName() + " " + map.getStringExtra("AT.PointOnMap"));
        // the last position becomes the client's coordinates
        shadowOf((LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The GPS provider is turned on and a last position is set before the tap, since the
        // set-coordinates path reads both.
        GPSTracker.LocationState.lastLatLng = new LatLng(50.1, 30.2);
        market.btnClick(market.findViewById(R.id.btnSetCoordinates));
        answerYes(market, "set_coordinates_dialog");
        // Saved as "lat, lng" text with five decimals, so 50.1 and 30.2 become "50.10000,
        // 30.20000". trCoordinates then shows.
        assertEquals("50.10000, 30.20000", Database.queryString("lat_lng", "clients", "uuid = '" + GREEN_MARKET + "'"));
        assertTrue(shown(market, R.id.trCoordinates));
        market.btnClick(market.findViewById(R.id.btnMap));
        // Now that lat_lng is stored, the map opens with the saved text as its point, and the
        // intent is there without running the looper.
        assertEquals("50.10000, 30.20000", shadowOf(market).getNextStartedActivity().getStringExtra("AT.PointOnMap"));
    }

    @Test
    public void documentsPrintAndCategoriesOfTheClient() throws Exception {
        MainActivity main = startApp();
        // The pages value 'clients' ties this print form to client cards. The print intent must
        // carry its _id, 3, in AT.PrintFormId.
        sql("INSERT INTO print_forms (_id, name, query, html, pages) VALUES (3, 'Client card', 'SELECT name FROM clients WHERE uuid = :uuid', '<p>{name}</p>', 'clients')");
        // Print forms are read into a cache, so the new row is seen only after this reload.
        ReferenceDataCache.loadPrintForms();
        // A category value for CORNER_SHOP makes its categories button show. GREEN_MARKET has
        // none, and its button is checked as hidden at the end.
        sql("INSERT INTO category_values (table_name, category, object) VALUES ('clients', 'c1', ?)", CORNER_SHOP);
        ClientActivity client = card(main, "CLIENTS", CORNER_SHOP).get();
        client.btnClick(client.findViewById(R.id.btnDocuments));
        assertFalse(ReportsTest.offered(client, "documents_dialog").contains("CHECK")); // receipts stay behind RETAIL
        // Choosing ORDER starts the document editor. Its properties name the type, and the label
        // of the first item is the client's uuid.
        Document.DocumentProperties order = (Document.DocumentProperties) choose(client, "documents_dialog", "ORDER").getSerializableExtra("AT.DocumentProperties");
        assertEquals("ORDER " + CORNER_SHOP, order.type + " " + order.items.get(0).label);
        client.btnClick(client.findViewById(R.id.btnPrint));
        Intent print = shadowOf(client).getNextStartedActivity();
        // The uuid extra has the form table/uuid, here "clients/" followed by CORNER_SHOP.
        assertEquals(PrintActivity.class.getName() + " clients/" + CORNER_SHOP + " 3", print.getComponent().getClassName() + " "
                + print.getStringExtra("AT.ExtraUuid") + " " + print.getStringExtra("AT.PrintFormId"));
        client.btnClick(client.findViewById(R.id.btnCategories));
        Intent categories = shadowOf(client).getNextStartedActivity();
        assertEquals(ChooseCategoriesActivity.class.getName(), categories.getComponent().getClassName());
        // Categories open read-only from the card. The extra defaults to false, so the assertion
        // needs the card to set it.
        assertTrue(categories.getBooleanExtra("AT.ReadOnly", false));
        assertFalse(shown(card(main, "CLIENTS", GREEN_MARKET).get(), R.id.btnCategories));
    }

    @Test
    public void newClientWithItsBasicContractThenEditAndDelete() throws Exception {
        MainActivity main = startApp();
        NewClientActivity form = Robolectric.buildActivity(NewClientActivity.class,
                new Intent(main, NewClientActivity.class).putExtra("AT.CurrentParent", RETAIL_SHOPS)).setup().get();
        fill(form, "Harbour Kiosk", "5");
        // fill has saved and closed the form, so the new client's uuid is looked up by its name.
        String uuid = Database.queryString("uuid", "clients", "name = 'Harbour Kiosk'");
        // The saved row has the folder as parent, status 0 and the typed address.
        assertEquals(RETAIL_SHOPS + " 0 Kiosk Lane 1", Database.queryString("parent || ' ' || status || ' ' || address", "clients", "uuid = '" + uuid + "'"));
        // Saving also makes one basic contract: the BaseContract name, the chosen company and
        // price type, discount 5.0, is_basic 1 and status 0.
        assertEquals(form.getString(R.string.BaseContract) + " " + COMPANY + " " + WHOLESALE + " 5.0 1 0", Database.queryString(
                "name || ' ' || company || ' ' || price_type || ' ' || discount || ' ' || is_basic || ' ' || status", "contracts", "client = '" + uuid + "'"));
        // a client made on the device can be edited and deleted from its card
        ActivityController<ClientActivity> controller = card(main, "CLIENTS", uuid);
        // The controller is kept so the card can be paused and resumed once the edit is done.
        ClientActivity client = controller.get();
        assertTrue(shown(client, R.id.btnEdit) && shown(client, R.id.btnDeleteClient));
        client.btnClick(client.findViewById(R.id.btnEdit));
        // Edit reopens NewClientActivity filled from the stored client and its contract. The
        // spinner gives a row id, which getUuidById turns back into a company uuid for the
        // comparison.
        NewClientActivity edit = Robolectric.buildActivity(NewClientActivity.class, shadowOf(client).getNextStartedActivity()).setup().get();
        assertEquals("Harbour Kiosk|5.0|" + COMPANY, text(edit, R.id.txtName) + "|" + text(edit, R.id.txtDiscount) + "|"
                + Database.getUuidById(((Spinner) edit.findViewById(R.id.spCompanies)).getSelectedItemId(), DirectoryState.DirectoryType.COMPANIES));
        fill(edit, "Harbour Kiosk 2", "7");
        // Pausing and resuming makes the card read the client again, so the new name shows without
        // rebuilding the card.
        controller.pause().resume();
        assertEquals("Harbour Kiosk 2", text(client, R.id.tvName));
        // The discount is stored on the contract, not on the client, so the edit must have updated
        // the contract: 7.0.
        assertEquals(7.0, Database.queryDouble("discount", "contracts", "client = '" + uuid + "'"), 0);
        // no delete while a document names the client
        sql("INSERT INTO doc_orders (uuid, code, date, client) VALUES ('o9', '9', '2026-05-22 10:00:00', ?)", uuid);
        // With a document naming the client, confirming the delete leaves the card open.
        client.btnClick(client.findViewById(R.id.btnDeleteClient));
        answerYes(client, "delete_client_dialog");
        assertFalse(client.isFinishing());
        sql("DELETE FROM doc_orders WHERE uuid = 'o9'");
        client.btnClick(client.findViewById(R.id.btnDeleteClient));
        answerYes(client, "delete_client_dialog");
        assertTrue(client.isFinishing());
        // The two counts are added and must total 0, so deleting the client also removes its
        // contract.
        assertEquals(0, Database.queryLong("COUNT(*)", "contracts", "client = '" + uuid + "'") + Database.queryLong("COUNT(*)", "clients", "uuid = '" + uuid + "'"));
    }

    /** Fills the form as the agent does and leaves it with Back, saving. */
    static void fill(NewClientActivity form, String name, String discount) {
        ((TextView) form.findViewById(R.id.txtName)).setText(name);
        ((TextView) form.findViewById(R.id.txtAddress)).setText("Kiosk Lane 1");
        ((TextView) form.findViewById(R.id.txtDiscount)).setText(discount);
        // Spinner items are selected by uuid, not by position.
        AppUtils.selectSpinnerItem(form.findViewById(R.id.spCompanies), COMPANY);
        AppUtils.selectSpinnerItem(form.findViewById(R.id.spPriceTypes), WHOLESALE);
        // Back on a form with changes asks through save_client_dialog. Answering yes saves the
        // form and finishes it.
        form.getOnBackPressedDispatcher().onBackPressed();
        answerYes(form, "save_client_dialog");
        assertTrue(form.isFinishing());
    }

    @Test
    public void contractAndAgreementCardsWithTheContractPrices() throws Exception {
        MainActivity main = startApp();
        // A price of 40 for GREEN_TEA under WHOLESALE on the demo contract. The contract-prices
        // report shows it as [40.0].
        sql("INSERT INTO contract_prices (contract, product, description, price_type, price) VALUES (?, ?, '', ?, 40)", CONTRACT, GREEN_TEA, WHOLESALE);
        ClientActivity client = card(main, "CLIENTS", CORNER_SHOP).get();
        // Tapping the contract's row on the client card starts ContractActivity.
        find(client, "Main contract").performClick();
        ContractActivity contract = Robolectric.buildActivity(ContractActivity.class, shadowOf(client).getNextStartedActivity()).setup().get();
        assertEquals("Contract|Main contract|Bright Foods Trading Ltd|Corner Shop Ltd|Wholesale", text(contract, R.id.tvTitle) + "|" + text(contract, R.id.tvName)
                + "|" + text(contract, R.id.tvCompany) + "|" + text(contract, R.id.tvClient) + "|" + text(contract, R.id.tvPriceType));
        contract.btnClick(contract.findViewById(R.id.tvShowContractPrices));
        // The report opened from the contract has one line for the one contract price.
        assertEquals("1 Green tea 100 g (Wholesale) [40.0]\n", rows(ReportsTest.open(shadowOf(contract).getNextStartedActivity()).report));
        // an agreement, from the partner's card, with its price groups
        sql("INSERT INTO pricegroups (uuid, name) VALUES ('g1', 'Tea')");
        // The agreement uuid must be the demo agreement shown as "Key account terms". The price
        // group 'g1' is then listed on its card by the name Tea.
        sql("INSERT INTO agreement_pricegroups (agreement, price_group, price_type) VALUES ('3bc7449c-27fd-4be9-84e7-5b35084b3073', 'g1', ?)", WHOLESALE);
        // Set before the partner card is built, so the card is made with partners in use.
        AppSettings.usePartners = true;
        ClientActivity partner = card(main, "PARTNERS", CITY_RETAIL).get();
        find(partner, "Key account terms").performClick();
        ContractActivity agreement = Robolectric.buildActivity(ContractActivity.class, shadowOf(partner).getNextStartedActivity()).setup().get();
        // On an agreement, the client field shows the partner and the discount has a percent sign.
        // trDept is hidden.
        assertEquals("Agreement|City Retail Group|5.0%", text(agreement, R.id.tvTitle) + "|" + text(agreement, R.id.tvClient) + "|" + text(agreement, R.id.tvDiscount));
        assertNotNull(find(agreement, "Tea"));
        assertFalse(shown(agreement, R.id.trDept));
    }

    @Test
    public void picturesFromThePicturesServerOnTheCardAndInTheViewer() throws Exception {
        MainActivity main = startApp();
        ClientActivity shop = card(main, "CLIENTS", CORNER_SHOP).get();
        // The card's picture comes from the pictures server in the background, so the looper runs
        // until llPicture shows.
        waitUntil(() -> shown(shop, R.id.llPicture));
        assertTrue(shown(shop, R.id.llPicture));
        // Tapping the card's picture opens the viewer for the client's uuid.
        shop.btnClick(shop.findViewById(R.id.ivPicture));
        Intent picture = shadowOf(shop).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName() + " " + CORNER_SHOP, picture.getComponent().getClassName() + " " + picture.getStringExtra("AT.Item"));
        // a product with no pictures of its own, outside a demo database: the server's list; tap for the next
        Database.isDemoMode(false);
        // Two server files, _1 and _2, give the viewer a count of 2. Outside demo mode the product
        // has no demo fallback.
        Files.copy(png(), new File(tracker.pictures, BLACK_TEA + "_1.png").toPath());
        Files.copy(png(), new File(tracker.pictures, BLACK_TEA + "_2.png").toPath());
        PictureActivity viewer = viewer(main, BLACK_TEA);
        // The viewer's list comes from the server in the background, so the test waits for the "1
        // of 2" title.
        waitUntil(() -> text(viewer, R.id.tvPicture).equals(pictureTitle(viewer, 1, 2)));
        assertEquals("Black tea 100 g|" + pictureTitle(viewer, 1, 2), text(viewer, R.id.tvName) + "|" + text(viewer, R.id.tvPicture));
        // Each tap moves to the next picture and wraps around: 1 of 2, then 2 of 2, then 1 of 2
        // again.
        viewer.btnClick(viewer.findViewById(R.id.ivPicture));
        assertEquals(pictureTitle(viewer, 2, 2), text(viewer, R.id.tvPicture));
        viewer.btnClick(viewer.findViewById(R.id.ivPicture));
        assertEquals(pictureTitle(viewer, 1, 2), text(viewer, R.id.tvPicture));
    }

    /** Robolectric's legacy graphics lack the file-descriptor decoder of SDK 31+, which ImageView.setImageURI takes for a file: picture. */
    @Implements(ImageDecoder.class)
    public static class FileImageDecoder extends ShadowImageDecoder {
        /**
         * Replaces the native file-descriptor constructor. The descriptor is read as a stream with
         * an 8 KB buffer, through the stream constructor that the legacy shadow already has.
         */
        @Implementation
        protected static ImageDecoder nCreate(java.io.FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) {
            return ImageDecoder_nCreateInputStream(new java.io.FileInputStream(fd), new byte[8192], source);
        }
    }

    @Test
    @Config(shadows = FileImageDecoder.class)
    public void localAndDemoPicturesInTheViewer() throws Exception {
        MainActivity main = startApp();
        // green tea's own two pictures, registered at the start from the images folder the demo set unpacks into; tap for the next
        PictureActivity viewer = viewer(main, GREEN_TEA);
        // shownFile shows which file was really decoded: first GREEN_TEA.png, then GREEN_TEA_2.png
        // after a tap.
        assertEquals(pictureTitle(viewer, 1, 2) + " " + GREEN_TEA + ".png", text(viewer, R.id.tvPicture) + " " + shownFile(viewer));
        viewer.btnClick(viewer.findViewById(R.id.ivPicture));
        assertEquals(pictureTitle(viewer, 2, 2) + " " + GREEN_TEA + "_2.png", text(viewer, R.id.tvPicture) + " " + shownFile(viewer));
        // a product with none of its own in a demo database: the five demo pictures
        PictureActivity demo = viewer(main, BLACK_TEA);
        // Demo mode is still on here, so BLACK_TEA, with no pictures of its own, shows the five
        // demo pictures, starting with demo_picture1.jpg.
        assertEquals(pictureTitle(demo, 1, 5) + " demo_picture1.jpg", text(demo, R.id.tvPicture) + " " + shownFile(demo));
    }

    @Test
    public void localPictureOnTheClientCard() throws Exception {
        MainActivity main = startApp();
        // The picture is named after the client's uuid in the local images folder.
        Files.copy(png(), new File(AppHelper.getImagesDir(), GREEN_MARKET + ".png").toPath());
        Database.reloadPictures(); // as after a download of pictures; the pictures server has none of this client
        ClientActivity market = card(main, "CLIENTS", GREEN_MARKET).get();
        System.gc(); // Picasso holds the card's loader weakly; the picture must come after a collection too
        // The picture arrives asynchronously, so the looper runs until llPicture shows or 5 s
        // pass.
        waitUntil(() -> shown(market, R.id.llPicture));
        assertTrue(shown(market, R.id.llPicture));
    }

    /** The name of the file the viewer shows, if its picture was read. */
    static String shownFile(PictureActivity viewer) {
        // Null when no drawable was set, meaning the picture was not read.
        ImageView view = viewer.findViewById(R.id.ivPicture);
        // ImageView keeps the URI given to setImageURI in its private mUri field. Reflection reads
        // it, and its last path segment is the file name.
        return view.getDrawable() == null ? null : ((android.net.Uri) ReflectionHelpers.getField(view, "mUri")).getLastPathSegment();
    }

    static PictureActivity viewer(Activity from, String product) {
        // Opening a product item starts PictureActivity, and the viewer is built from that intent.
        AppUtils.openDirectoryItem(from, DirectoryState.DirectoryType.PRODUCTS, product);
        return Robolectric.buildActivity(PictureActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    static String pictureTitle(Activity activity, int number, int count) {
        // Built from the same string resources as the screen, as "<Picture> n <OfThe> count". The
        // expected text therefore follows the app's strings, whatever their wording.
        return activity.getString(R.string.Picture) + " " + number + " " + activity.getString(R.string.OfThe) + " " + count;
    }
}

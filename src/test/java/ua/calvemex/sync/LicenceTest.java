/*
 * Drives the licence-key request screen, the vendor news screen and the update offers through
 * Robolectric against the vendorSite fixture. That fixture has a folder that can hold a news.json
 * reply, and its received(name) lists the JSON bodies posted under that name. The tests share a
 * few helpers: send clicks the form's send button and returns the alert text, news writes the
 * reply the site will give, and startedInfo catches the InfoActivity the application launches.
 * After each test, demoAgain restores the demo licence and deletes news.json, so no test sees
 * another test's licence or news.
 */
package ua.calvemex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The licence key request, and the news and update notices from the vendor site. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class LicenceTest extends AppTestBase {
    @After
    public void demoAgain() throws Exception {
        // Tests may switch to a standard licence, as the update test does, so the demo licence is
        // put back for the next test.
        SettingsTest.demoLicence();
        // deleteIfExists is used because tests that never call news leave no file to delete.
        Files.deleteIfExists(new File(vendorSite.folder, "news.json").toPath());
    }

    /** Sends the form and returns the message the screen shows for it. */
    private static String send(RequestKeyActivity screen) throws InterruptedException {
        screen.findViewById(R.id.btnSendRequestKey).performClick();
        // The message may appear only after the click is handled, so this polls until one is
        // present instead of reading it at once.
        SettingsTest.waitUntil(() -> !SettingsTest.lastMessage().isEmpty());
        String message = SettingsTest.lastMessage();
        // The alert is dismissed so the next send on the same screen starts with no dialog open.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return message;
    }

    @Test
    public void requestFormChecksItsFields() throws Exception {
        RequestKeyActivity screen = SettingsTest.open(startApp(), R.id.btnRequestKey, RequestKeyActivity.class).get();
        // The device-key field opens prefilled with the licence manager's key base.
        assertEquals(AppSettings.LicenseManager.getKeyBase(), ((TextView) screen.findViewById(R.id.txtDeviceKeyName)).getText().toString());
        String fill = screen.getString(R.string.ValueMustBeFilled) + ": ";
        // With every field empty the company name fails first, so these asserts also pin the order
        // of the checks: company, e-mail, e-mail format, telephone, old id.
        assertEquals(fill + "'Company and owner name'", send(screen));
        type(screen, R.id.txtCompany, "Shop");
        assertEquals(fill + "'E-mail'", send(screen));
        type(screen, R.id.txtEmail, "agent@");
        // "agent@" passes the filled check but not the e-mail format check.
        assertEquals(screen.getString(R.string.IncorrectEmail), send(screen));
        type(screen, R.id.txtEmail, "agent @shop.example");
        type(screen, R.id.txtTelephone, "12345");
        assertEquals(screen.getString(R.string.IncorrectTelephone), send(screen));

        // The old-id row is hidden until the exchange option is chosen.
        assertEquals(View.GONE, screen.findViewById(R.id.llOldId).getVisibility());
        screen.findViewById(R.id.rbExchange).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llOldId).getVisibility());
        // The old-id field is prefilled with "AT", and a field left at just that prefix still
        // counts as unfilled on send.
        assertEquals("AT", ((TextView) screen.findViewById(R.id.txtOldId)).getText().toString());
        assertEquals(fill + "'Previous device ID'", send(screen));
        // The typed id mixes look-alike characters, a space and a letter among the digits; the
        // send's result is not checked, only that the field afterwards holds "AT120406".
        type(screen, R.id.txtOldId, "\u0410\u0422 12O4\u041e6");
        send(screen);
        assertEquals("look-alike letters become the id's own", "AT120406", ((TextView) screen.findViewById(R.id.txtOldId)).getText().toString());
        assertEquals("the form is kept for the next visit", "agent@shop.example", AppSettings.getStringPref("RequestKey_Email", ""));
        assertEquals("exchange", AppSettings.getStringPref("RequestKey_Version", ""));
    }

    @Test
    public void requestGoesToTheLicenceServerWhichRefuses() throws Exception {
        MainActivity main = startApp();
        // Requests already posted are counted first so the indexes below refer only to this test's
        // posts: the screen posts one as it opens, and the form's post lands at index sent + 1.
        int sent = received("requests").size();
        RequestKeyActivity screen = SettingsTest.open(main, R.id.btnRequestKey, RequestKeyActivity.class).get();
        SettingsTest.waitUntil(() -> received("requests").size() == sent + 1); // the request mode is asked at the start
        assertEquals(screen.getString(R.string.RequestInfo), ((TextView) screen.findViewById(R.id.tvRequestInfoMode)).getText().toString());
        type(screen, R.id.txtCompany, "Shop");
        type(screen, R.id.txtEmail, "agent@shop.example");
        type(screen, R.id.txtTelephone, "+380441234567");
        assertEquals(screen.getString(R.string.FailRequestKey), send(screen));
        JSONObject request = new JSONObject(received("requests").get(sent + 1));
        // The request carries this device's id and the default "standard" version because the
        // exchange option was never chosen.
        assertEquals(AppSettings.LicenseManager.getDeviceId(), request.getString("device"));
        assertEquals("standard", request.getString("version"));
        assertFalse("the old id goes only with a key exchange", request.has("old_device"));
        // The server refuses, so the install stays on the demo licence and the form stays open for
        // another try.
        assertTrue(AppSettings.LicenseManager.isDemo());
        assertFalse(screen.isFinishing());
    }

    private static List<String> received(String name) {
        try {
            return vendorSite.received(name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void news(String json) throws Exception {
        Files.writeString(new File(vendorSite.folder, "news.json").toPath(), json);
    }

    /** Waits for the screen the application starts and builds it from that intent. */
    private static InfoActivity startedInfo() throws InterruptedException {
        Intent[] started = {null};
        // A one-element array holds the intent because a lambda cannot assign a local variable;
        // the poll ends at the first activity the application starts.
        SettingsTest.waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(InfoActivity.class.getName(), started[0].getComponent().getClassName());
        // The activity is built from the captured intent so it receives the same extras it would
        // on a device.
        return Robolectric.buildActivity(InfoActivity.class, started[0]).setup().get();
    }

    @Test
    public void newsFromTheVendorSiteIsShownWhenTheDemoUploads() throws Exception {
        MainActivity main = startApp();
        news("{\"status\":true,\"operation\":\"INFO\",\"message\":\"New price lists are out\"}");
        // btnClick is called directly with the upload button, as the button's own handler would.
        main.btnClick(main.findViewById(R.id.btnDataUpload));
        InfoActivity info = startedInfo();
        assertEquals("New price lists are out", ((TextView) info.findViewById(R.id.tvNews)).getText().toString());
        // An INFO reply shows only the message; both update buttons stay hidden.
        assertEquals(View.GONE, info.findViewById(R.id.btnUpdateFromGooglePlay).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.btnUpdateFromSite).getVisibility());
        List<String> asked = received("news");
        // The last news request recorded carries the action "testing".
        assertEquals("testing", new JSONObject(asked.get(asked.size() - 1)).getString("action"));
    }

    @Test
    public void checkForUpdatesOffersTheStorePageOrTheSiteDownload() throws Exception {
        MainActivity main = startApp();
        news("{\"status\":true,\"operation\":\"UPDATE\",\"message\":\"Version 2 is out\",\"exists_update\":true,"
                + "\"update_from_googleplay\":true,\"update_from_site\":true}");
        SettingsTest.standardLicence(); // the site download is offered to licensed installs only
        // Settings, then About, then Check updates is the path that asks the site for an update.
        PrefsActivity prefs = SettingsTest.open(main, R.id.btnSettings, PrefsActivity.class).get();
        prefs.findViewById(R.id.tvAbout).performClick();
        prefs.findViewById(R.id.btnCheckUpdates).performClick();
        InfoActivity info = startedInfo();
        assertEquals("Version 2 is out", ((TextView) info.findViewById(R.id.tvNews)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.btnUpdateFromGooglePlay).getVisibility());

        // The site button is clicked without first checking its visibility; the single download
        // request below shows that it acted.
        info.findViewById(R.id.btnUpdateFromSite).performClick();
        DownloadManager downloads = (DownloadManager) info.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // Takes the request at index 0 unless that slot is null, in which case index 1 is used.
        DownloadManager.Request download = shadowOf(downloads).getRequest(shadowOf(downloads).getRequest(0) == null ? 1 : 0);
        assertEquals(AppUtils.getSecureSiteUrl() + "/download/ua.calvemex.at.apk", shadowOf(download).getUri().toString());
        // Starting the download finishes the info screen.
        assertTrue(info.isFinishing());

        // Because the first screen is finishing, a new one is built from the same intent to try
        // the store button.
        info = Robolectric.buildActivity(InfoActivity.class, info.getIntent()).setup().get();
        info.findViewById(R.id.btnUpdateFromGooglePlay).performClick();
        // The store button opens a market: link for the package id "ua.calvemex.at".
        assertEquals("market://details?id=ua.calvemex.at", shadowOf(info).getNextStartedActivity().getDataString());
    }
}

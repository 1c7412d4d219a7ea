package ua.calvemex.sync;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.base.BaseEdgeToEdgeActivity;
import app.base.IntentExtras;

/**
 * Shows a news or update notice from the vendor site (AppHelper.requestNews). For an UPDATE
 * notice that reports a new version it offers the store page, the download from the site, or
 * both, as the server allows.
 */
public class InfoActivity extends BaseEdgeToEdgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
        AppUtils.hideActionBar(this);

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.tvNews)).setText(IntentExtras.getStringExtra(intent, "AT.NewsContent"));
        ((Button) findViewById(R.id.btnUpdateFromGooglePlay)).setText(R.string.UpdateFromGooglePlay);
        ((Button) findViewById(R.id.btnUpdateFromSite)).setText(R.string.UpdateFromSite);

        // The update buttons need both UPDATE as the operation and the enable flag. Each button
        // also needs its own flag, so either one, both or neither can show.
        boolean update = "UPDATE".equals(IntentExtras.getStringExtra(intent, "AT.InfoOperation"))
                && IntentExtras.getBooleanExtra(intent, "AT.InfoEnableUpdate");
        AppUtils.setVisibleOrGone(findViewById(R.id.btnUpdateFromGooglePlay),
                update && IntentExtras.getBooleanExtra(intent, "AT.InfoUpdateFromGoogleplay"));
        AppUtils.setVisibleOrGone(findViewById(R.id.btnUpdateFromSite),
                update && IntentExtras.getBooleanExtra(intent, "AT.InfoUpdateFromSite"));
    }

    /**
     * The site serves the installation file under the application id, in its download folder.
     */
    public void btnClick(View view) {
        int id = view.getId();
        if (id == R.id.btnUpdateFromGooglePlay) {
            AppUtils.openMarketPage(this);
        } else if (id == R.id.btnUpdateFromSite) {
            // For example, a package "a.b" gives "<site>/download/a.b.apk", saved under the name
            // a.b.apk.
            String fileName = getPackageName() + ".apk";
            AppHelper.downloadFileToDownloads(this, AppUtils.getSecureSiteUrl() + "/download/" + fileName, fileName);
        }
        // The screen closes after either button, and also after any other view wired to btnClick.
        finish();
    }
}

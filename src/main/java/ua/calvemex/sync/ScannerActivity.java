/*
 * Exposes the barcode library's capture screen unchanged as this app's activity.
 */
package ua.calvemex.sync;

import com.journeyapps.barcodescanner.CaptureActivity;

public class ScannerActivity extends CaptureActivity {

}

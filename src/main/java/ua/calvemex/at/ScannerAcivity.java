/*
 * Reuses the journeyapps barcode CaptureActivity unchanged under this package's own class name.
 */
package ua.calvemex.at;

import com.journeyapps.barcodescanner.CaptureActivity;

public class ScannerAcivity extends CaptureActivity {
}

package net.belvotia.rx_2_go;

import com.journeyapps.barcodescanner.CaptureActivity;

// the capture screen that Main's IntentIntegrator opens
public class ScanRx extends CaptureActivity {
}

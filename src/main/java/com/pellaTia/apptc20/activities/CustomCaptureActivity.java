package com.pellaTia.apptc20.activities;

import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.pellaTia.utils.GenericUtils;

/**
 * Barcode scanner screen opened by GenericUtils.startCamera; it shows GenericUtils.barcodeMessage
 * under the viewfinder.
 */
public class CustomCaptureActivity extends CaptureActivity {

	private DecoratedBarcodeView barcodeView;

	@Override
	protected DecoratedBarcodeView initializeContent() {
		// Kept so onCreate can set the prompt. It is already assigned when super.onCreate returns,
		// because the view is created inside it.
		barcodeView = super.initializeContent();
		return barcodeView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate, because the empty prompt of the intent is applied there.
		barcodeView.setStatusText(GenericUtils.barcodeMessage);
	}
}

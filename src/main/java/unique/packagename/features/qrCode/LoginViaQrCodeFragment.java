/*
 * Screen for signing in to a web portal by scanning a QR code. After the view is inflated, the
 * widgets are looked up, the intro text is set and the clicks are wired. The scan control opens a
 * barcode scanner set to autofocus, QR codes only and a bold-formatted info line. The scan result
 * comes back in onActivityResult, and the decoded text is handed to QrLoginConnector, which posts
 * it on a background thread.
 */
package unique.packagename.features.qrCode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.samples.vision.barcodereader.BarcodeHelper;
import com.jalvatra.vippie2.R;

import unique.packagename.VippieFragment;

/**
 * Fragment that lets the user log in to the web portal by scanning a QR code
 */
public class LoginViaQrCodeFragment extends VippieFragment implements View.OnClickListener{
	/**
	 * Both flags are passed to the scanner builder in doQrScan.
	 */
	private static final boolean USE_FOCUS = true;
	private static final boolean QR_CODE_ONLY = true;

	private View mScanCode;
	private View mLogOut;
	private TextView mConnectText;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.login_via_qr_code_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// initWidgets must run first, because the two following calls use the fields it assigns.
		initWidgets(view);
		setupWidgets();
		setupOnClicks();
	}

	private void setupOnClicks(){
		mScanCode.setOnClickListener(this);
		mLogOut.setOnClickListener(this);
	}

	private void initWidgets(View view){
		mScanCode = view.findViewById(R.id.web_scan_qr);
		mLogOut = view.findViewById(R.id.web_log_out);
		mConnectText = (TextView)view.findViewById(R.id.web_connect_text);
	}

	private void setupWidgets(){
		mConnectText.setText(Html.fromHtml(buildInfoMsg()));
	}

	@NonNull
	private String buildInfoMsg() {
		// The portal name is wrapped in HTML bold tags, which Html.fromHtml renders in
		// setupWidgets.
		return getString(R.string.web_connect) + " <b>" + getString(R.string.web_portal) + " </b>";
	}

	@NonNull
	private String buildQRInfoMsg() {
		// This uses the same bold pattern and is shown by the scanner as its info text.
		return getString(R.string.web_qr_msg_start) + " <b>" + getString(R.string.web_portal) + " </b> " + getString(R.string.web_qr_msg_end);
	}

	@Override
	public String getName(Context ctx){
		return ctx.getString(R.string.web_title);
	}

	@Override
	public void onClick(View v) {
		// Clicks on any other view id are ignored.
		switch (v.getId()){
			case R.id.web_scan_qr:
				doQrScan();
				break;
			case R.id.web_log_out:
				doLogOut();
				break;
		}
	}

	private void doQrScan() {
		// The fragment itself is given to the builder, and the scan outcome is read back in
		// onActivityResult below.
		BarcodeHelper.Builder builder = new BarcodeHelper.Builder(this);
		builder.withAutoFocus(USE_FOCUS).withQROnly(QR_CODE_ONLY).withInfo(buildQRInfoMsg());
		builder.build().startBarCodeForResult();
	}

	private void doLogOut(){
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// handleResult decides whether this result belongs to the scanner. Results it does not
		// claim go to the superclass.
		BarcodeHelper.BarcodeWrapper wrapper = BarcodeHelper.handleResult(requestCode, resultCode, data);
		if (wrapper.isHandled()) {
			// A claimed result without a barcode is dropped with no message.
			if (wrapper.hasBarcode()) {
				final String code = wrapper.getBarcode().displayValue;
				// A new connector is created for each scan. sendQRCode returns at once while the
				// request runs on its own thread.
				QrLoginConnector connector = new QrLoginConnector();
				connector.sendQRCode(code);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}

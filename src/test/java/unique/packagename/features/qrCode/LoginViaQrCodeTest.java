/*
 * Signs a portal web session in by scanning a QR code on the QR login screen. The test starts a
 * stub server, creates an account and stores its login, password and the server's URL as portal
 * address in settings. It then encodes the session code from newWebSession as a 200 by 200 QR PNG,
 * points the camera source at that file through a system property and grants the camera
 * permission. The scan starts from the screen, a capture activity is built from the started
 * intent, and its result is passed back; the server must then map the code to the login. The
 * finally block clears the property and stops the server.
 */
package unique.packagename.features.qrCode;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.AppFlow.waitFor;

import android.Manifest;

import com.google.android.gms.samples.vision.barcodereader.BarcodeCaptureActivity;
import com.google.android.gms.vision.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalvatra.vippie2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

/** The QR a portal page shows, scanned on the web screen, signs that page in as the user (the screen is tracked). */
@RunWith(RobolectricTestRunner.class)
public class LoginViaQrCodeTest {

	@Test
	public void scannedCodeSignsThePortalIn() throws Exception {
		WebApiServer server = AppFlow.startServer();
		try {
			WebApiServer.Account user = server.createAccount("44", "447700900778", "Pw123456c");
			SettingsEditor editor = VippieApplication.getSettings().getEditor();
			editor.setSetting(SettingsEditor.KEY_USER_NAME, user.login);
			editor.setSetting(SettingsEditor.KEY_PASSWORD, user.password);
			editor.setSetting(SettingsEditor.KEY_QR_PORTAL_URL, server.url());
			editor.commit();

			final String code = server.newWebSession();
			// Image and matrix are both 200 by 200, so each pixel copies one matrix cell.
			BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
			BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 200; x++) {
				for (int y = 0; y < 200; y++) {
					// Set cells become black and the rest white.
					image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
				}
			}
			File png = File.createTempFile("portal", ".png");
			ImageIO.write(image, "png", png);
			System.setProperty(CameraSource.IMAGE_PROPERTY, png.getPath());
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

			LoginViaQrCodeActivity screen = Robolectric.buildActivity(LoginViaQrCodeActivity.class).setup().get();
			screen.findViewById(R.id.web_scan_qr).performClick();
			ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
			// The scan intent is run as a real capture activity, which finishes once it has
			// decoded the image.
			final BarcodeCaptureActivity camera = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan.intent).setup().get();
			waitFor(() -> camera.isFinishing());
			// Hands the capture activity's result code and data back, as the system would on
			// return.
			shadowOf(screen).receiveResult(scan.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

			// The server's session map gets the user's login for this code once the app has signed
			// the page in.
			waitFor(() -> user.login.equals(server.webSessions.get(code)));
			// The screen reported its name to the tracker
			assertTrue(ShadowLog.getLogsForTag("Tracker").stream()
					.anyMatch(l -> l.msg.contains("&cd=" + LoginViaQrCodeFragment.class.getName())));
			// A true delete also proves the temp file was still there.
			assertTrue(png.delete());
		} finally {
			System.clearProperty(CameraSource.IMAGE_PROPERTY);
			server.stop();
		}
	}
}

package unique.packagename.attachement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

/**
 * J38 transport: a picture and its thumbnail go up in chunks to the attachment server for a chat's addressee, who
 * then downloads both; a third user gets neither.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentTransferTest {

	private WebApiServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void theAddresseeDownloadsWhatTheSenderUploadedAndNobodyElse() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		server = AppFlow.startServer();
		WebApiServer.Account sender = server.createAccount("44", "447700900777", "Pw123456b");
		WebApiServer.Account addressee = server.createAccount("44", "447700900123", "Pw123456a");
		WebApiServer.Account other = server.createAccount("44", "447700900555", "Pw123456c");
		byte[] picture = new byte[700 * 1024];
		new Random(1).nextBytes(picture);
		File file = write(new File(context.getCacheDir(), "picture.jpg"), picture);
		File thumb = write(new File(context.getCacheDir(), "picture_thumb.jpg"), new byte[] { 1, 2, 3, 4, 5 });

		signIn(sender);
		AttachmentUploader.Result sent = AttachmentUploader.uploadToServerSync(file.getPath(),
				sender.login + ";" + addressee.login, "image/jpeg", thumb.getPath(), null);
		assertTrue(sent.statusCode, sent.statusCode.length() > 3);
		assertEquals(picture.length, sent.size);

		signIn(addressee);
		File original = new File(context.getCacheDir(), "in/original.jpg");
		assertEquals(200, new AttachmentDownloader(context, AttachmentDownloader.Type.ORIG, original.getPath(), sent.statusCode, null).runInSyncMode().statusCode);
		assertArrayEquals(picture, Files.readAllBytes(original.toPath()));
		File thumbnail = new File(context.getCacheDir(), "in/thumb.jpg");
		new AttachmentDownloader(context, AttachmentDownloader.Type.THUMB, thumbnail.getPath(), sent.statusCode, null).runInSyncMode();
		assertArrayEquals(Files.readAllBytes(thumb.toPath()), Files.readAllBytes(thumbnail.toPath()));

		signIn(other);
		File stolen = new File(context.getCacheDir(), "other/original.jpg");
		assertEquals(403, new AttachmentDownloader(context, AttachmentDownloader.Type.ORIG, stolen.getPath(), sent.statusCode, null).runInSyncMode().statusCode);
		assertFalse(stolen.exists());
	}

	private static void signIn(WebApiServer.Account account) {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting(SettingsEditor.KEY_USER_NAME, account.login);
		editor.setSetting(SettingsEditor.KEY_PASSWORD, account.password);
		editor.commit();
	}

	private static File write(File file, byte[] bytes) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}
}

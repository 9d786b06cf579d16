package unique.packagename.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;

/**
 * The app's folders on the device storage and file helpers around them.
 */
public final class StorageUtils {

	/** PUBLIC: the shared pictures folder, seen by the gallery; HIDDEN: the app's own folder. */
	public enum StorageType {
		PUBLIC, HIDDEN
	}

	/** what a picked document is: where, its name and extension, its type and size */
	public static class FileMetadata {
		public Uri uri;
		public String filename;
		public String extension;
		public String contentType;
		public long size;
	}

	private StorageUtils() {
	}

	public static String getFolder(String subFolder) {
		return getFolder(subFolder, StorageType.HIDDEN);
	}

	/** the absolute path of the folder, ending in "/"; created when missing */
	public static String getFolder(String subFolder, StorageType type) {
		File base = type == StorageType.PUBLIC
				? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
						VippieApplication.getContext().getPackageName())
				: VippieApplication.getContext().getExternalFilesDir(null);
		File folder = new File(base, subFolder);
		folder.mkdirs();
		return folder.getAbsolutePath() + "/";
	}

	public static String getPublicMediaDirectory() {
		return getFolder("", StorageType.PUBLIC);
	}

	/** the file path behind a file: or media content: Uri, or null */
	public static String getPath(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	public static String getPathOld(Context context, Uri uri) {
		return getPath(context, uri);
	}

	/** a picked document's name, extension, type and size; null when it cannot be read */
	public static FileMetadata dumpImageMetaData(Context context, Uri uri, String type) {
		if (uri == null) {
			return null;
		}
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			FileMetadata metadata = new FileMetadata();
			metadata.uri = uri;
			metadata.filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
			int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
			metadata.size = sizeIndex < 0 || cursor.isNull(sizeIndex) ? 0 : cursor.getLong(sizeIndex);
			metadata.contentType = type != null ? type : context.getContentResolver().getType(uri);
			int dot = metadata.filename == null ? -1 : metadata.filename.lastIndexOf('.');
			metadata.extension = dot >= 0 ? metadata.filename.substring(dot + 1)
					: MimeTypeMap.getSingleton().getExtensionFromMimeType(metadata.contentType);
			return metadata;
		} finally {
			cursor.close();
		}
	}

	/** e.g. 1536 bytes -> "1.5 KiB" (binary) or "1.5 kB" (si) */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) {
			return bytes + " B";
		}
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	public static void copyFile(String source, String destination) throws IOException {
		copyFile(new File(source), new File(destination));
	}

	public static void copyFile(File source, File destination) throws IOException {
		copy(new FileInputStream(source), destination);
	}

	public static void copyFromUriToFile(Context context, Uri uri, File destination) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new IOException("cannot open " + uri);
		}
		copy(in, destination);
	}

	/** copies unless the destination exists; true when it copied */
	public static boolean copyFileIfNotExists(File source, File destination) {
		if (destination.exists()) {
			return false;
		}
		try {
			copyFile(source, destination);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean renameFile(String from, String to) {
		return new File(from).renameTo(new File(to));
	}

	public static boolean deleteFile(String path) {
		return path != null && new File(path).delete();
	}

	public static void saveStringInFile(File file, String text) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/** Lets the media store find the public copy of an image or video attachment, so galleries show it. */
	public static void updateMediaContentProvider(Context context, EventData data) {
		if (data instanceof ImageAttachmentEventData) {
			String name = new File(((ImageAttachmentEventData) data).getOrigPath()).getName();
			MediaScannerConnection.scanFile(context, new String[] { getFolder("attachments/", StorageType.PUBLIC) + name },
					null, null);
		}
	}

	private static void copy(InputStream in, File destination) throws IOException {
		try {
			OutputStream out = new FileOutputStream(destination);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}

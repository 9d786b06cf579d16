/*
 * Copies one picked content or file Uri into the attachments folder under a newly generated local
 * name, then records the copy's path, a derived thumbnail path, a type and an optional caption.
 * The type is 3 for video MIME types and 2 for image MIME types or when no MIME type is found, and
 * the copy's extension follows the type. The object is Parcelable, writing and reading type,
 * source Uri, full path, thumbnail path and caption in the same order.
 */
package unique.packagename.features.attachment;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

import unique.packagename.events.data.EventData;
import unique.packagename.util.StorageUtils;

public class MultiAttachmentModel implements Parcelable {

    private static final String TAG = "MultiAttachmentModel";
    private int type;
    private String caption;
    private Uri uri;
    private Uri fullPath;
    private Uri thumbPath;


    MultiAttachmentModel(Context context, Uri uri) {
        this.uri = uri;
        String format = null;
        String mimeType = getMimeType(context, uri);
        // type 3 is video, type 2 is image
        if (mimeType!=null) {
            if (mimeType.startsWith("video/")) {
                type = 3;
                format = ".mp4";
            }
            else if (mimeType.startsWith("image/")) {
                type = 2;
                format = ".jpg";
            }
        }
        else {
            type = 2;
            format = ".jpg";
        }

        // The copy is named with generateLocalAttId() plus the chosen extension.
        File output = new File(new File(StorageUtils.getFolder("attachments/"), EventData.generateLocalAttId() + format).getPath());
        // A failed copy is only logged; the paths below are still set, so fullPath may name a
        // missing or partial file.
        try {
            StorageUtils.copyFromUriToFile(context, uri, output);

        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
        fullPath = Uri.parse(output.getPath());
        StringBuilder sb = new StringBuilder(fullPath.getPath());
        // Puts "thumb_" before the file name, e.g. /a/attachments/123.mp4 becomes
        // /a/attachments/thumb_123.mp4, and for video the extension then becomes jpg, giving
        // thumb_123.jpg. Only the path is derived; no thumbnail is written here.
        sb.replace(fullPath.getPath().lastIndexOf("/"), fullPath.getPath().lastIndexOf("/") + 1, "/thumb_");
        if (type == 3){
            sb.replace(sb.lastIndexOf(".")+1, sb.length(), "jpg");
        }
        thumbPath = Uri.parse(sb.toString());
    }

    public String getMimeType(Context context, Uri uri) {
        String mimeType = null;
        // Content Uris ask the ContentResolver; other Uris look up the lowercased extension from
        // the Uri string, e.g. "photo.JPG" gives image/jpeg, and an unknown extension gives null.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    public int getType() {
        return type;
    }

    public Uri getFullPath() {
        return fullPath;
    }

    public Uri getThumbPath() {
        return thumbPath;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor.
        dest.writeInt(this.type);
        dest.writeParcelable(this.uri, flags);
        dest.writeParcelable(this.fullPath, flags);
        dest.writeParcelable(this.thumbPath, flags);
        dest.writeString(this.caption);
    }

    public static final Creator<MultiAttachmentModel> CREATOR = new Creator<MultiAttachmentModel>() {
        @Override
        public final MultiAttachmentModel createFromParcel(Parcel in) {
            return new MultiAttachmentModel(in);
        }

        @Override
        public final MultiAttachmentModel[] newArray(int size) {
            return new MultiAttachmentModel[size];
        }
    };

    protected MultiAttachmentModel(Parcel in) {
        this.type = in.readInt();
        this.uri = in.readParcelable(Uri.class.getClassLoader());
        this.fullPath = in.readParcelable(Uri.class.getClassLoader());
        this.thumbPath = in.readParcelable(Uri.class.getClassLoader());
        this.caption = in.readString();
    }
}

/*
 * Immutable holder for one media entry: its id, file path and bucket are set once in the
 * constructor and read through getters.
 */
package unique.packagename.features.gallery;

public class MediaContent {
    protected final String id;
    protected final String path;
    protected final String bucket;

    public MediaContent(String id, String path, String bucket) {
        this.id = id;
        this.path = path;
        this.bucket = bucket;
    }

    public String getId() {
        return id;
    }


    public String getPath() {
        return path;
    }

    public String getBucket() {
        return bucket;
    }
}

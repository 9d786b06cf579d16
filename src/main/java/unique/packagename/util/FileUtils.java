package unique.packagename.util;

import com.jalvatra.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils
{
    /**
     * Used both as the read chunk size and as the buffer size for each input stream.
     */
    static final int BUFFER = 2048;

    public static void zipfiles(Set<File> files, String zipFileName)
    {
        BufferedInputStream origin = null;
        FileOutputStream dest = null;
        ZipOutputStream out = null;
        try
        {
            dest = new FileOutputStream(zipFileName);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];

            for (File file : files)
            {
                Log.d(String.format("FileUtils Zipping file: %s into: %s", file.getAbsoluteFile(), zipFileName));

                FileInputStream fi = new FileInputStream(file);
                origin = new BufferedInputStream(fi, BUFFER);

                // Each entry is named by its absolute path, so the archive keeps the full
                // directory structure. The same path twice would make putNextEntry throw a
                // duplicate-entry ZipException, which the catch logs.
                ZipEntry entry = new ZipEntry(file.getAbsolutePath());
                out.putNextEntry(entry);
                int count;

                // read returns -1 at end of file. Only the count of bytes actually read is written
                // each time.
                while ((count = origin.read(data, 0, BUFFER)) != -1)
                    out.write(data, 0, count);

                origin.close();
            }
            // Closing the zip stream writes the archive's central directory. Without it, the zip
            // cannot be read.
            out.close();
            Log.d("FileUtils Zipping finished");
        }
        catch (Exception e)
        {
        	Log.e("FileUtils exception during zipping files", e);
        }
        finally
        {
            closeQuietly(origin);
            // Closing the zip stream also closes the file stream beneath it. The file stream is
            // closed directly only when the zip stream was never created.
            closeQuietly(out != null ? out : dest);
        }
    }

    public static String fixImagePath(String avatarPath)
    {
        return avatarPath.startsWith("file://") ? avatarPath : "file://" + avatarPath;
    }

    /**
     * Ignores null, and logs a close failure rather than letting it escape the finally block.
     */
    private static void closeQuietly(Closeable c)
    {
        if (c == null)
            return;
        try
        {
            c.close();
        }
        catch (IOException e)
        {
            Log.e("FileUtils exception during closing stream", e);
        }
    }
}

/*
 * Stand-in for the SiliCompressor video compression library (com.iceteck.silicompressorr), which
 * no registry serves: it has only the members that the app calls, and it does no compression; it
 * copies the video into the destination folder under a new name and returns the copy's path.
 */
package com.iceteck.silicompressorr;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;

public class SiliCompressor {

    private SiliCompressor() {
    }

    public static SiliCompressor with(Context context) {
        return new SiliCompressor();
    }

    /** The "compressed" copy of the video at videoFilePath, made in destinationDir. */
    public String compressVideo(String videoFilePath, String destinationDir) throws URISyntaxException {
        File copy = new File(destinationDir, "VIDEO_" + System.currentTimeMillis() + ".mp4");
        try (InputStream in = new FileInputStream(videoFilePath); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return copy.getPath();
    }
}

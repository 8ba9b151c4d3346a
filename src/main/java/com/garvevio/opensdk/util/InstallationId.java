/*
 * Gives the installation a persistent random identifier: the first call writes a UUID into a file
 * in the app's files directory, reads it back and caches the text, and later calls return the
 * cache. The method is synchronized, so concurrent first calls cannot both create the file.
 */
package com.garvevio.opensdk.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {
    private static String cachedId;
    private static final String FILE_NAME = "GARVEVIO_SDK_INSTALLATION";

    public synchronized static String getInstallationId() {
        if (cachedId == null) {
            Context context = SdkConfig.getAppContext();
            File installation = new File(context.getFilesDir(), FILE_NAME);
            try {
                if (!installation.exists()) {
                    writeNewId(installation);
                }
                cachedId = readFile(installation);
            } catch (Exception e) {
                // Any failure, including an unset context in SdkConfig, caches [null], which is
                // then returned for the rest of the process without another attempt.
                cachedId = "[null]";
            }
        }
        return cachedId;
    }

    private static String readFile(File file) throws IOException {
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) randomAccessFile.length()];
            randomAccessFile.readFully(bytes);
            return new String(bytes);
        }
    }

    private static void writeNewId(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            String id = UUID.randomUUID().toString();
            out.write(id.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            // A partly written id is not kept; the next start writes a new one.
            file.delete();
            throw e;
        }
    }
}

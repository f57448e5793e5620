/*
 * Static file helpers: a byte-for-byte copy from one file to another, and lookup or creation of a
 * named file under the app's internal images directory.
 */
package com.melvovio.app.utils;

import com.melvovio.app.TCApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    public static boolean copyFile(File inOrgin, File outDestination) throws IOException {

        // Copying a file onto itself returns success at once; opening a FileOutputStream on the
        // source would truncate it first.
        if(inOrgin.getAbsolutePath().equals(outDestination.getAbsolutePath())) {
            return true;
        }

        InputStream fis = new FileInputStream(inOrgin);
        OutputStream fos = new FileOutputStream(outDestination);

        byte[] buffer = new byte[1024];
        int read = 0;
        // read returns -1 at end of stream. Each pass writes only the bytes actually read into the
        // 1024-byte buffer.
        while ((read = fis.read(buffer)) > 0) {
            fos.write(buffer, 0, read);
        }

        fis.close();
        fos.close();
        return true;
    }

    public static String getImageFilePath(String filename){
        String path = TCApplication.getInstance().getFilesDir() + "/images";
        File folderPath = new File(path);
        folderPath.mkdirs();
        File directory = new File(folderPath,filename);
        // An existing file is returned with its contents kept. Otherwise an empty file is created
        // so that the returned path exists.
        if(directory.exists()) {
            return directory.getAbsolutePath();
        }

        try {
            directory.createNewFile();
        } catch (IOException e) {
            AppConfig.DebugLog.log("FileUtil", "Error while creating the file : " + e.getMessage());
            // An empty string tells callers that creation failed, instead of an exception.
            return "";
        }


        return directory.getAbsolutePath();
    }

    public static String encodedToken = "VWuFWQ7/QtJpScLgWiZs";
    public static String encodedSuffix = "QJZyDn";

}

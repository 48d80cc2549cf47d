/*
 * Writes each path in files as one entry of a zip archive at outputPath, copying every file
 * through the same 2048-byte buffer. zip() opens the archive and then, for each path in turn,
 * opens the file, adds an entry and streams its bytes into it. Any exception is printed and makes
 * zip() return false, and the finally block closes the streams that are still referenced.
 */
package cz.ixvovo.TraceMe;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs every path in files into one archive at outputPath. Each entry is named after the text
 * following the last '/'. zip() returns false when the archive could not be written whole.
 */
public class FileZipper {
    private String files[];
    private String outputPath;

    public FileZipper(String files[], String outputPath) {
      this.files = files;
      this.outputPath = outputPath;
    }

    public boolean zip() {
      ZipOutputStream out = null;
      BufferedInputStream origin = null;
      try  {
        FileOutputStream dest = new FileOutputStream(outputPath);
        out = new ZipOutputStream(new BufferedOutputStream(dest));

        int BUFFER = 2048;
        byte data[] = new byte[BUFFER];

        for(int i = 0; i < files.length; i++) {
          FileInputStream fi = new FileInputStream(files[i]);
          origin = new BufferedInputStream(fi, BUFFER);

          // Example: "/sdcard/logs/gps.txt" becomes the entry "gps.txt". A path with no '/' gives
          // lastIndexOf -1, so substring(0) keeps the whole path. Two paths with the same final
          // name make putNextEntry throw, so zip() returns false.
          ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
          out.putNextEntry(entry);

          int count;
          // read returns -1 at the end of the file, and the last chunk can be shorter than BUFFER,
          // so only count bytes are written.
          while((count = origin.read(data, 0, BUFFER)) != -1) {
            out.write(data, 0, count);
          }
          origin.close();
        }
        out.close();
        return true;
      } catch(Exception e) {
        e.printStackTrace();
        return false;
      } finally {
        try {
          if (origin != null)
            origin.close();
          if (out != null)
            out.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
}

/*
 * Reads and writes whole files as strings, either plain or as entries of a zip archive. Zip
 * writers encode each string with the given charset, UTF-8 in the shorter overloads, and zip
 * readers decode with it, so a round trip needs matching charsets; the plain text methods use the
 * platform default charset of FileReader and FileWriter. Every stream and zip file is closed in a
 * finally block, and each write replaces any existing file rather than appending.
 */
package ch.dunes.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileContentHelper {

    public static String getContentOfFile(String fileName) throws FileNotFoundException, IOException {
        File file = new File(fileName);
        // The File above is used only for its length; the reader opens the path itself.
        FileReader fileReader = new FileReader(fileName);
        try {
            // the byte length is an upper bound of the char count
            char[] buff = new char[(int)file.length()];
            int total = 0;
            int count;
            // Loops because one read may return fewer chars than asked, stopping when the buffer
            // is full or at end of stream; total trims the string when fewer chars than bytes were
            // decoded, e.g. with a UTF-8 default a 5-byte file holding 'é' and three letters
            // yields 4 chars.
            while (total < buff.length && (count = fileReader.read(buff, total, buff.length - total)) != -1) {
                total += count;
            }
            return new String(buff, 0, total);
        } finally {
            fileReader.close();
        }
    }

    public static void writeContentToFile(String fileName, String content) throws IOException {
        File file = new File(fileName);
        FileWriter fileWriter = new FileWriter(file);
        try {
            // A null content still creates or truncates the file, leaving it empty.
            if (content != null) {
                fileWriter.write(content);
            }
            fileWriter.flush();
        } finally {
            fileWriter.close();
        }
    }

    public static void zipContentToFile(String zipFileName, String entryName, String content) throws FileNotFoundException, IOException {
        zipContentToFile(zipFileName, entryName, content, "UTF-8");
    }

    public static void zipContentToFile(String zipFileName, String entryName, String content, String encoding) throws FileNotFoundException, IOException {
        FileOutputStream fos = new FileOutputStream(zipFileName);
        // Closing the zip stream in finally writes the archive's central directory and also closes
        // the buffered and file streams beneath it.
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
        try {
            ZipEntry entry = new ZipEntry(entryName);
            zos.putNextEntry(entry);

            // A null content gives an entry with zero bytes instead of skipping the entry.
            if (content != null) {
                byte[] data = content.getBytes(encoding);
                zos.write(data);
            }
            zos.flush();
        } finally {
            zos.close();
        }
    }

    public static void zipContentsToFile(String zipFileName, Map<String, String> entryNameToContentMap) throws FileNotFoundException, IOException {
        zipContentsToFile(zipFileName, entryNameToContentMap, "UTF-8");
    }

    public static void zipContentsToFile(String zipFileName, Map<String, String> entryNameToContentMap, String encoding) throws FileNotFoundException, IOException {
        FileOutputStream fos = new FileOutputStream(zipFileName);
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
        try {
            // Entries are written in the map's iteration order, and each putNextEntry closes the
            // previous entry.
            for(Map.Entry<String, String> entryToContent : entryNameToContentMap.entrySet()) {
                String entryName = entryToContent.getKey();
                String content = entryToContent.getValue();
                ZipEntry entry = new ZipEntry(entryName);
                zos.putNextEntry(entry);

                if (content != null) {
                    byte[] data = content.getBytes(encoding);
                    zos.write(data);
                }
            }
            zos.flush();
        } finally {
            zos.close();
        }
    }

    public static String unzipContentOfFile(String fileName, String entryName) throws IOException {
        return unzipContentOfFile(fileName, entryName, "UTF-8");
    }

    public static String unzipContentOfFile(String fileName, String entryName, String encoding) throws IOException {
        ZipFile zf = new ZipFile(fileName);
        try {
            ZipEntry entry = zf.getEntry(entryName);
            InputStream zis = zf.getInputStream(entry);
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int len;
                int BUFFER_SIZE = 4096;
                byte[] buffer = new byte[BUFFER_SIZE];
                // The whole decompressed entry is gathered in memory in 4096-byte chunks before
                // decoding.
                while ((len = zis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    bos.write(buffer, 0, len);
                }
                bos.flush();

                // Decoding once over all bytes keeps multi-byte characters intact even when they
                // span chunk boundaries.
                return new String(bos.toByteArray(), encoding);
            } finally {
                zis.close();
            }
        } finally {
            zf.close();
        }
    }

    public static Map<String, String> unzipContentsOfFile(String fileName) throws IOException {
        return unzipContentsOfFile(fileName, "UTF-8");
    }

    public static Map<String, String> unzipContentsOfFile(String fileName, String encoding) throws IOException {
        ZipFile zf = new ZipFile(fileName);
        // Created before the try so it can be returned after the finally closes the archive; a
        // HashMap does not keep the archive's entry order.
        Map<String, String> contents = new HashMap<String, String>();
        try {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                InputStream zis = zf.getInputStream(entry);
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int len;
                    int BUFFER_SIZE = 4096;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    while ((len = zis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        bos.write(buffer, 0, len);
                    }
                    bos.flush();

                    // Keys are the entry names as stored in the archive, including any folder
                    // path.
                    contents.put(entry.getName() , new String(bos.toByteArray(), encoding));
                } finally {
                    zis.close();
                }
            }
        } finally {
            zf.close();
        }

        return contents;
    }

}

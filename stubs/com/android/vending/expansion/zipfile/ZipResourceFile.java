/* Stand-in for the Play APK expansion zip library (shipped as source with the old SDK, not
 * served by any registry): reads entries out of one or more zip files (the expansion .obb files)
 * straight from their central directories. When several files hold the same entry, the file added
 * last (the patch) wins. Stored entries can be handed out as AssetFileDescriptors over the zip
 * file itself; stored and deflated entries can be read as streams. Zip64 is not supported. */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ZipResourceFile {
    private static final int LOCAL_HEADER_SIGNATURE = 0x04034b50;
    private static final int CENTRAL_HEADER_SIGNATURE = 0x02014b50;
    private static final int END_OF_CENTRAL_DIRECTORY_SIGNATURE = 0x06054b50;
    private static final int LOCAL_HEADER_SIZE = 30;
    private static final int CENTRAL_HEADER_SIZE = 46;
    private static final int END_OF_CENTRAL_DIRECTORY_SIZE = 22;
    private static final int METHOD_STORED = 0;
    private static final int METHOD_DEFLATED = 8;

    private final Map<String, Entry> entries = new HashMap<String, Entry>();

    /** One entry of one zip file, as its central directory describes it. */
    private static class Entry {
        final File zipFile;
        final int method;
        final long compressedSize;
        final long localHeaderOffset;
        long dataOffset = -1;

        Entry(File zipFile, int method, long compressedSize, long localHeaderOffset) {
            this.zipFile = zipFile;
            this.method = method;
            this.compressedSize = compressedSize;
            this.localHeaderOffset = localHeaderOffset;
        }

        /** Where the entry's data starts: after the LOCAL header, whose extra field may differ. */
        synchronized long getDataOffset() throws IOException {
            if (dataOffset < 0) {
                RandomAccessFile file = new RandomAccessFile(zipFile, "r");
                try {
                    byte[] header = new byte[LOCAL_HEADER_SIZE];
                    file.seek(localHeaderOffset);
                    file.readFully(header);
                    if (readInt(header, 0) != LOCAL_HEADER_SIGNATURE) {
                        throw new IOException("Bad local header at " + localHeaderOffset + " in " + zipFile);
                    }
                    dataOffset = localHeaderOffset + LOCAL_HEADER_SIZE
                            + readShort(header, 26) + readShort(header, 28);
                } finally {
                    file.close();
                }
            }
            return dataOffset;
        }
    }

    public ZipResourceFile(String... zipFileNames) throws IOException {
        for (String zipFileName : zipFileNames) {
            addPatchFile(zipFileName);
        }
    }

    /** Adds a zip file; its entries replace same-named entries of the files added before. */
    public void addPatchFile(String zipFileName) throws IOException {
        File zipFile = new File(zipFileName);
        RandomAccessFile file = new RandomAccessFile(zipFile, "r");
        try {
            readCentralDirectory(zipFile, file);
        } finally {
            file.close();
        }
    }

    private void readCentralDirectory(File zipFile, RandomAccessFile file) throws IOException {
        long length = file.length();
        if (length < END_OF_CENTRAL_DIRECTORY_SIZE) {
            throw new IOException("Not a zip file: " + zipFile);
        }
        // The end record sits at the very end, followed only by a comment of up to 64K.
        int tailSize = (int) Math.min(length, END_OF_CENTRAL_DIRECTORY_SIZE + 0xffff);
        byte[] tail = new byte[tailSize];
        file.seek(length - tailSize);
        file.readFully(tail);
        int end = -1;
        for (int i = tailSize - END_OF_CENTRAL_DIRECTORY_SIZE; i >= 0; i--) {
            if (readInt(tail, i) == END_OF_CENTRAL_DIRECTORY_SIGNATURE) {
                end = i;
                break;
            }
        }
        if (end < 0) {
            throw new IOException("No end of central directory in " + zipFile);
        }
        long directorySize = readUnsignedInt(tail, end + 12);
        long directoryOffset = readUnsignedInt(tail, end + 16);
        if (directorySize == 0xffffffffL || directoryOffset == 0xffffffffL
                || directoryOffset + directorySize > length) {
            throw new IOException("Unsupported or broken central directory in " + zipFile);
        }

        byte[] directory = new byte[(int) directorySize];
        file.seek(directoryOffset);
        file.readFully(directory);
        Map<String, Entry> found = new HashMap<String, Entry>();
        int pos = 0;
        while (pos + CENTRAL_HEADER_SIZE <= directory.length
                && readInt(directory, pos) == CENTRAL_HEADER_SIGNATURE) {
            int method = readShort(directory, pos + 10);
            long compressedSize = readUnsignedInt(directory, pos + 20);
            long size = readUnsignedInt(directory, pos + 24);
            int nameLength = readShort(directory, pos + 28);
            int extraLength = readShort(directory, pos + 30);
            int commentLength = readShort(directory, pos + 32);
            long localHeaderOffset = readUnsignedInt(directory, pos + 42);
            if (pos + CENTRAL_HEADER_SIZE + nameLength > directory.length) {
                throw new IOException("Truncated central directory in " + zipFile);
            }
            if (compressedSize == 0xffffffffL || size == 0xffffffffL || localHeaderOffset == 0xffffffffL) {
                throw new IOException("Zip64 entries are not supported: " + zipFile);
            }
            String name = new String(directory, pos + CENTRAL_HEADER_SIZE, nameLength, StandardCharsets.UTF_8);
            found.put(name, new Entry(zipFile, method, compressedSize, localHeaderOffset));
            pos += CENTRAL_HEADER_SIZE + nameLength + extraLength + commentLength;
        }
        synchronized (entries) {
            entries.putAll(found);
        }
    }

    private Entry find(String entryPath) {
        synchronized (entries) {
            return entries.get(entryPath);
        }
    }

    /**
     * The entry's contents, or null when no file has the entry.
     */
    public InputStream getInputStream(String entryPath) throws IOException {
        Entry entry = find(entryPath);
        if (entry == null) {
            return null;
        }
        if (entry.method != METHOD_STORED && entry.method != METHOD_DEFLATED) {
            throw new IOException("Unsupported compression method " + entry.method + " for " + entryPath);
        }
        InputStream data = new RegionInputStream(entry.zipFile, entry.getDataOffset(), entry.compressedSize);
        if (entry.method == METHOD_STORED) {
            return data;
        }
        return new RawInflaterInputStream(data);
    }

    /**
     * A descriptor over the zip file at the entry's data, or null when the entry is missing or
     * compressed (only stored entries can be read in place).
     */
    public AssetFileDescriptor getAssetFileDescriptor(String entryPath) {
        Entry entry = find(entryPath);
        if (entry == null || entry.method != METHOD_STORED) {
            return null;
        }
        try {
            long offset = entry.getDataOffset();
            ParcelFileDescriptor descriptor =
                    ParcelFileDescriptor.open(entry.zipFile, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(descriptor, offset, entry.compressedSize);
        } catch (IOException e) {
            return null;
        }
    }

    private static int readShort(byte[] buffer, int pos) {
        return (buffer[pos] & 0xff) | (buffer[pos + 1] & 0xff) << 8;
    }

    private static int readInt(byte[] buffer, int pos) {
        return readShort(buffer, pos) | readShort(buffer, pos + 2) << 16;
    }

    private static long readUnsignedInt(byte[] buffer, int pos) {
        return readInt(buffer, pos) & 0xffffffffL;
    }

    /** Reads length bytes of a file from offset on. */
    private static class RegionInputStream extends InputStream {
        private final RandomAccessFile file;
        private long remaining;

        RegionInputStream(File zipFile, long offset, long length) throws IOException {
            file = new RandomAccessFile(zipFile, "r");
            try {
                file.seek(offset);
            } catch (IOException e) {
                file.close();
                throw e;
            }
            remaining = length;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            if (count == 0) {
                return 0;
            }
            if (remaining <= 0) {
                return -1;
            }
            int read = file.read(buffer, offset, (int) Math.min(count, remaining));
            if (read == -1) {
                throw new IOException("Zip entry ends past the end of the file");
            }
            remaining -= read;
            return read;
        }

        @Override
        public int available() {
            return (int) Math.min(remaining, Integer.MAX_VALUE);
        }

        @Override
        public void close() throws IOException {
            file.close();
        }
    }

    /** Inflates raw deflate data (no zlib header), as zip entries hold it. */
    private static class RawInflaterInputStream extends InflaterInputStream {
        private boolean eof;

        RawInflaterInputStream(InputStream in) {
            super(in, new Inflater(true));
        }

        @Override
        protected void fill() throws IOException {
            if (eof) {
                throw new IOException("Unexpected end of deflated zip entry");
            }
            len = in.read(buf, 0, buf.length);
            if (len == -1) {
                // A raw inflater may want one byte past the data to finish.
                buf[0] = 0;
                len = 1;
                eof = true;
            }
            inf.setInput(buf, 0, len);
        }

        @Override
        public void close() throws IOException {
            super.close();
            inf.end();
        }
    }
}

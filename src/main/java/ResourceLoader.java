/*
 * Reads game data by name, either as plain JAR resources or from packed .cat archives, and stores
 * small blobs in RMS record stores. init must run first. It keeps the MIDlet used for resource
 * lookups, reads the text index /flen.txt of "name size" lines, then builds a hash and size table
 * for each .cat file listed there. findSize and openStream try the plain name first and fall back
 * to a hash lookup in those tables. skipToEntry moves an archive stream to an entry's first byte
 * so readBytes can read exactly that entry's size.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class ResourceLoader {

    /**
     * Archive names in index order; resourceTables[t] belongs to resourceNames[t].
     */
    private static String[] resourceNames;
    /**
     * For each archive, int pairs in file order: the hash at even slots and the entry size in the
     * slot after it.
     */
    private static int[][] resourceTables;
    private static MIDlet midlet;
    /**
     * Text of /flen.txt. It stays empty if the file cannot be read, which leaves no archives and
     * makes findSize return -1.
     */
    private static String indexText = "";
    /**
     * Six-byte buffer for archive headers and entries.
     */
    private static byte[] scratch;

    public static void init(MIDlet midlet) {
        ResourceLoader.midlet = midlet;
        scratch = new byte[6];
        // loadTables reads indexText and scratch, so the index and the buffer must be ready before
        // it runs.
        loadIndex();
        loadTables();
    }

    /**
     * Looks for an index line whose name matches the start of name over that entry's length,
     * ignoring case, and parses the number after the space. If no line matches, it asks the
     * archive tables, and returns -1 when neither knows the name.
     */
    public static int findSize(String name) {
        int pos = 0;
        while (true) {
            int space = indexText.indexOf(' ', pos);
            if (space > 0 && name.regionMatches(true, 0, indexText, pos, space - pos)) {
                int lineStart = space + 1;
                // The size ends one character before '\n', so each index line must end in a
                // two-character terminator such as "\r\n". A bare '\n' would cut off the last
                // digit. The last line may have no terminator.
                int lineEnd = indexText.indexOf('\n', lineStart) - 1;
                if (lineEnd < 0) lineEnd = indexText.length();
                return Integer.parseInt(indexText.substring(lineStart, lineEnd));
            }
            // When indexOf finds no newline, pos becomes 0 and the scan ends.
            pos = indexText.indexOf('\n', pos) + 1;
            if (pos <= 0) {
                break;
            }
        }
        int found = hashLookup(name);
        // found holds the archive number in its high 16 bits and the hash slot in its low 16; the
        // size is in the next slot.
        return found >= 0 ? resourceTables[found >> 16][(found & 0xFFFF) + 1] : -1;
    }

    /**
     * If createImage cannot open the name directly, the bytes are read, possibly from an archive,
     * and decoded. The result is null when no bytes are found.
     */
    public static Image loadImage(String name) {
        Image image = null;
        try {
            image = Image.createImage(name);
        } catch (Exception e) {
            int size = findSize(name);
            if (size > 0) {
                byte[] data = readBytes(name, size);
                if (data != null) {
                    image = Image.createImage(data, 0, size);
                }
            }
        }
        return image;
    }

    /**
     * If the stream ends early, the rest of the array stays zero. Returns null only when no stream
     * opens.
     */
    public static byte[] readBytes(String name, int size) {
        byte[] data = null;
        InputStream is = openStream(name);
        if (is != null) {
            data = new byte[size];
            readFully(is, data, 0, size);
            closeStream(is);
        }
        return data;
    }

    /**
     * Null when the size is unknown (-1) or 0.
     */
    public static byte[] readResource(String name) {
        byte[] data = null;
        int size = findSize(name);
        if (size > 0) {
            data = readBytes(name, size);
        }
        return data;
    }

    /**
     * Opens the store without creating it and returns the first record in enumeration order. The
     * result is null if the store is missing or empty, or if any call fails.
     */
    public static byte[] readRecord(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            int recordId = enumeration.nextRecordId();
            data = store.getRecord(recordId);
        } catch (Exception e) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return data;
    }

    /**
     * Stores data as the first record in enumeration order, the one readRecord returns, creating
     * the store if needed. Failures are ignored. The store is closed either way.
     */
    public static void writeRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each byte becomes one char, so the index is read as single-byte text. A missing file gives a
     * null stream, which throws inside the try and leaves indexText empty.
     */
    private static void loadIndex() {
        try {
            InputStream is = midlet.getClass().getResourceAsStream("/flen.txt");
            int len = 0;
            int capacity = 256;
            StringBuffer sb = new StringBuffer(capacity);

            int ch;
            while ((ch = is.read()) >= 0) {
                if (len > capacity) {
                    capacity += 64;
                    sb.ensureCapacity(capacity);
                }
                sb.append((char) ch);
                ++len;
            }
            indexText = sb.toString();
            is.close();
        } catch (Exception e) {
        }

    }

    /**
     * Loops because read may return fewer bytes than asked. It stops at end of stream or on an
     * exception without reporting the count read.
     */
    private static void readFully(InputStream is, byte[] buffer, int offset, int length) {
        try {
            int read;
            while (length > 0 && (read = is.read(buffer, offset, length)) >= 0) {
                offset += read;
                length -= read;
            }
        } catch (Exception e) {
        }

    }

    /**
     * The fallback returns an archive stream already moved to the entry, so the caller reads from
     * its first byte.
     */
    private static InputStream openStream(String name) {
        InputStream is = null;
        try {
            is = midlet.getClass().getResourceAsStream(name);
        } catch (Exception e) {
        }
        if (is == null) {
            is = skipToEntry(name);
        }
        return is;
    }

    private static void closeStream(InputStream is) {
        try {
            is.close();
        } catch (Exception e) {
        }

    }

    /**
     * Pass 0 counts index lines whose name ends in .cat and sizes both arrays when the index ends.
     * Pass 1 opens each archive and reads its header: two magic bytes, a little-endian 16-bit
     * entry count, then six bytes per entry, a 32-bit hash and a 16-bit size, both little-endian.
     */
    private static void loadTables() {
        String cat = ".cat";
        for (int pass = 0; pass < 2; ++pass) {
            int count = 0;
            int pos = 0;
            while (true) {
                int space = indexText.indexOf(' ', pos);
                // Compares the four characters before the space, ignoring case.
                if (space > 0 && cat.regionMatches(true, 0, indexText, space - 4, 4)) {
                    if (pass == 1) {
                        resourceNames[count] = indexText.substring(pos, space);
                        try {
                            InputStream is = midlet.getClass().getResourceAsStream(resourceNames[count]);
                            readFully(is, scratch, 0, 4);
                            if (scratch[0] == 68 && scratch[1] == 33) {
                                resourceTables[count] = new int[((scratch[2] & 255) | (scratch[3] & 255) << 8) * 2];
                                // each entry fills two slots: hash, then size
                                for (int j = 0; j < resourceTables[count].length / 2; ++j) {
                                    readFully(is, scratch, 0, 6);
                                    resourceTables[count][j * 2 + 0] =
                                            (scratch[0] & 255) << 0
                                            | (scratch[1] & 255) << 8
                                            | (scratch[2] & 255) << 16
                                            | (scratch[3] & 255) << 24;
                                    resourceTables[count][j * 2 + 1] =
                                            (scratch[4] & 255) << 0
                                            | (scratch[5] & 255) << 8;
                                }
                            }
                            is.close();
                        } catch (Exception e) {
                        }
                    }
                    ++count;
                }
                pos = indexText.indexOf('\n', pos) + 1;
                if (pos <= 0) {
                    if (pass == 0) {
                        resourceNames = new String[count];
                        resourceTables = new int[count][];
                    }
                    break;
                }
            }
        }
    }

    /**
     * Entry data follows the 4-byte header and 6 bytes per entry; the table holds two ints per
     * entry, so length * 3 gives those bytes. The sizes of earlier entries are then added, so with
     * sizes 10, 20, 30 the third entry starts at 4 + 18 + 30 = 52.
     */
    private static InputStream skipToEntry(String name) {
        InputStream is = null;
        int found = hashLookup(name);
        if (found >= 0) {
            int index = found & 0xFFFF;
            int table = found >> 16;
            try {
                is = midlet.getClass().getResourceAsStream(resourceNames[table]);
                int skip = 4 + resourceTables[table].length * 3;
                for (int j = 0; j < index; j += 2) {
                    skip += resourceTables[table][j + 1];
                }
                // skip may move fewer bytes than asked, so it repeats until the offset is reached.
                while (skip > 0) {
                    int skipped = (int) is.skip(skip);
                    if (skipped < 0) {
                        break;
                    }
                    skip -= skipped;
                }
            } catch (Exception e) {
            }
        }
        return is;
    }

    /**
     * Multiply-by-33 string hash seeded with 5381 over every character except the first. Returns
     * archive << 16 | slot for the first table entry with that hash, or -1.
     */
    private static int hashLookup(String name) {
        int hash = 5381;
        for (int j = 1; j < name.length(); ++j) {
            hash = hash * 33 + name.charAt(j);
        }
        for (int t = 0; t < resourceTables.length; ++t) {
            for (int index = 0; index < resourceTables[t].length; index += 2) {
                if (resourceTables[t][index + 0] == hash) {
                    return t << 16 | index;
                }
            }
        }
        return -1;
    }

    /**
     * Two bytes in the chosen order, sign-extended by the cast; 0xFE, 0xFF read little-endian give
     * -2.
     */
    public static short readShort(byte[] data, int offset, boolean littleEndian) {
        if (littleEndian) {
            return (short) ((data[offset + 1] & 255) << 8 | (data[offset + 0] & 255) << 0);
        }
        return (short) ((data[offset + 0] & 255) << 8 | (data[offset + 1] & 255) << 0);
    }
}

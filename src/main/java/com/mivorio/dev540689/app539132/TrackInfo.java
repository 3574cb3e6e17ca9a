package com.mivorio.dev540689.app539132;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The tags of one audio file, as the track-info dialog shows them: title, artist, album and year,
 * read from the file's ID3v2 tag (v2.2, v2.3 or v2.4) at its start and its ID3v1 tag in its last
 * 128 bytes. A field the tags do not give is "", never null.
 */
public class TrackInfo {

    /** Size of the ID3v2 header (and of its optional footer). */
    static final int ID3V2_HEADER_SIZE = 10;
    /** Size of an ID3v1 tag, which fills the last bytes of a file. */
    static final int ID3V1_SIZE = 128;

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /**
     * True when every field is filled, so no other tag needs to be read.
     */
    boolean isComplete() {
        return title.length() > 0 && artist.length() > 0 && album.length() > 0 && year.length() > 0;
    }

    private boolean isEmpty() {
        return title.length() == 0 && artist.length() == 0 && album.length() == 0 && year.length() == 0;
    }

    /**
     * The whole size of the ID3v2 tag that starts with these 10 header bytes (header, frames,
     * padding and footer), or -1 when they are not an ID3v2 header.
     */
    static int id3v2Size(byte[] header) {
        if (header == null || header.length < ID3V2_HEADER_SIZE
                || header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return -1;
        }
        int major = header[3] & 0xff;
        if (major < 2 || major > 4 || (header[4] & 0xff) == 0xff) {
            return -1;
        }
        int size = syncSafe(header, 6);
        if (size < 0) {
            return -1;
        }
        boolean footer = major == 4 && (header[5] & 0x10) != 0;
        return ID3V2_HEADER_SIZE + size + (footer ? ID3V2_HEADER_SIZE : 0);
    }

    /**
     * Reads the text frames of an ID3v2 tag. {@code tag} starts with the 10-byte header; a tag cut
     * short gives the frames that are whole. Null when it is no ID3v2 tag or names none of the
     * four fields.
     */
    static TrackInfo parseId3v2(byte[] tag, int length) {
        if (id3v2Size(tag) < 0) {
            return null;
        }
        final int major = tag[3] & 0xff;
        final int flags = tag[5] & 0xff;
        // v2.2 compression was never defined; such a tag can't be read.
        if (major == 2 && (flags & 0x40) != 0) {
            return null;
        }
        // The frames and padding end where the footer, if any, begins.
        int end = Math.min(Math.min(length, tag.length), ID3V2_HEADER_SIZE + syncSafe(tag, 6));
        byte[] data = tag;
        int pos = ID3V2_HEADER_SIZE;
        // Before v2.4 the unsynchronisation flag covers the whole tag after its header.
        if (major < 4 && (flags & 0x80) != 0) {
            data = resync(tag, ID3V2_HEADER_SIZE, end - ID3V2_HEADER_SIZE);
            pos = 0;
            end = data.length;
        }
        if (major >= 3 && (flags & 0x40) != 0) {
            // Extended header: in v2.3 its size leaves out its own 4 size bytes, in v2.4 it is a
            // sync-safe size that counts them.
            if (pos + 4 > end) {
                return null;
            }
            int extended = major == 3 ? int32(data, pos) + 4 : syncSafe(data, pos);
            if (extended < 4) {
                return null;
            }
            pos += extended;
        }

        String title = "";
        String artist = "";
        String album = "";
        String year = "";
        final int idLength = major == 2 ? 3 : 4;
        final int frameHeader = major == 2 ? 6 : 10;
        while (pos + frameHeader <= end) {
            if (data[pos] == 0) {
                break; // padding
            }
            String id = new String(data, pos, idLength, StandardCharsets.ISO_8859_1);
            if (!isFrameId(id)) {
                break;
            }
            int size;
            int formatFlags = 0;
            if (major == 2) {
                size = ((data[pos + 3] & 0xff) << 16) | ((data[pos + 4] & 0xff) << 8) | (data[pos + 5] & 0xff);
            } else if (major == 3) {
                size = int32(data, pos + 4);
                formatFlags = data[pos + 9] & 0xff;
            } else {
                // Some v2.4 writers put a plain size here; a byte with its high bit set shows it.
                size = syncSafe(data, pos + 4);
                if (size < 0) {
                    size = int32(data, pos + 4);
                }
                formatFlags = data[pos + 9] & 0xff;
            }
            pos += frameHeader;
            if (size < 0 || size > end - pos) {
                break;
            }
            int start = pos;
            int count = size;
            pos += size;

            boolean compressed;
            boolean encrypted;
            boolean grouped;
            boolean lengthIndicator = false;
            boolean unsync = false;
            if (major == 3) {
                compressed = (formatFlags & 0x80) != 0;
                encrypted = (formatFlags & 0x40) != 0;
                grouped = (formatFlags & 0x20) != 0;
            } else {
                grouped = (formatFlags & 0x40) != 0;
                compressed = (formatFlags & 0x08) != 0;
                encrypted = (formatFlags & 0x04) != 0;
                unsync = major == 4 && ((formatFlags & 0x02) != 0 || (flags & 0x80) != 0);
                lengthIndicator = (formatFlags & 0x01) != 0;
            }
            if (compressed || encrypted) {
                continue;
            }
            if (grouped) {
                start++;
                count--;
            }
            if (lengthIndicator) {
                start += 4;
                count -= 4;
            }
            if (count <= 0) {
                continue;
            }
            byte[] body = data;
            if (unsync) {
                body = resync(data, start, count);
                start = 0;
                count = body.length;
            }

            if ("TIT2".equals(id) || "TT2".equals(id)) {
                title = text(body, start, count);
            } else if ("TPE1".equals(id) || "TP1".equals(id)) {
                artist = text(body, start, count);
            } else if ("TALB".equals(id) || "TAL".equals(id)) {
                album = text(body, start, count);
            } else if ("TYER".equals(id) || "TYE".equals(id) || ("TDRC".equals(id) && year.length() == 0)) {
                year = year(text(body, start, count));
            }
        }
        TrackInfo info = new TrackInfo(title, artist, album, year);
        return info.isEmpty() ? null : info;
    }

    /**
     * Reads an ID3v1 (or v1.1) tag: the last 128 bytes of a file, from {@code offset} in
     * {@code tail}. Null when they are no ID3v1 tag or name none of the four fields.
     */
    static TrackInfo parseId3v1(byte[] tail, int offset) {
        if (tail == null || offset < 0 || offset + ID3V1_SIZE > tail.length
                || tail[offset] != 'T' || tail[offset + 1] != 'A' || tail[offset + 2] != 'G') {
            return null;
        }
        TrackInfo info = new TrackInfo(
                latin1Field(tail, offset + 3, 30),
                latin1Field(tail, offset + 33, 30),
                latin1Field(tail, offset + 63, 30),
                year(latin1Field(tail, offset + 93, 4)));
        return info.isEmpty() ? null : info;
    }

    /**
     * The ID3v2 fields, each empty one taken from ID3v1; either may be null.
     */
    static TrackInfo merge(TrackInfo v2, TrackInfo v1) {
        if (v2 == null || v1 == null) {
            return v2 != null ? v2 : v1;
        }
        return new TrackInfo(
                v2.title.length() > 0 ? v2.title : v1.title,
                v2.artist.length() > 0 ? v2.artist : v1.artist,
                v2.album.length() > 0 ? v2.album : v1.album,
                v2.year.length() > 0 ? v2.year : v1.year);
    }

    /**
     * A text frame's first value: an encoding byte (0 ISO-8859-1, 1 UTF-16 with BOM, 2 UTF-16BE,
     * 3 UTF-8), then the text, ended by a null of the encoding's width or by the frame's end.
     */
    private static String text(byte[] data, int start, int count) {
        int encoding = data[start] & 0xff;
        int from = start + 1;
        int to = start + count;
        Charset charset;
        boolean wide = encoding == 1 || encoding == 2;
        switch (encoding) {
            case 0:
                charset = StandardCharsets.ISO_8859_1;
                break;
            case 1:
                charset = StandardCharsets.UTF_16;
                break;
            case 2:
                charset = StandardCharsets.UTF_16BE;
                break;
            case 3:
                charset = StandardCharsets.UTF_8;
                break;
            default:
                return "";
        }
        int stop = from;
        if (wide) {
            while (stop + 1 < to && (data[stop] != 0 || data[stop + 1] != 0)) {
                stop += 2;
            }
            if (stop + 1 >= to) {
                stop = from + ((to - from) & ~1);
            }
        } else {
            while (stop < to && data[stop] != 0) {
                stop++;
            }
        }
        return new String(data, from, stop - from, charset).replace("\uFEFF", "").trim();
    }

    /**
     * The year of a year field or an ID3v2.4 timestamp ("2019", "2019-05-01T10:00" -> "2019").
     */
    private static String year(String text) {
        if (text.length() >= 4 && Character.isDigit(text.charAt(0)) && Character.isDigit(text.charAt(1))
                && Character.isDigit(text.charAt(2)) && Character.isDigit(text.charAt(3))) {
            return text.substring(0, 4);
        }
        return text;
    }

    private static String latin1Field(byte[] data, int start, int count) {
        int stop = start;
        while (stop < start + count && data[stop] != 0) {
            stop++;
        }
        return new String(data, start, stop - start, StandardCharsets.ISO_8859_1).trim();
    }

    private static boolean isFrameId(String id) {
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (!((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) {
                return false;
            }
        }
        return true;
    }

    /** A sync-safe integer (7 bits a byte), or -1 when a byte has its high bit set. */
    private static int syncSafe(byte[] data, int pos) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int b = data[pos + i] & 0xff;
            if ((b & 0x80) != 0) {
                return -1;
            }
            value = (value << 7) | b;
        }
        return value;
    }

    private static int int32(byte[] data, int pos) {
        return ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16)
                | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
    }

    /** Undoes unsynchronisation: each 0xFF 0x00 pair becomes 0xFF. */
    private static byte[] resync(byte[] data, int start, int count) {
        byte[] out = new byte[count];
        int n = 0;
        for (int i = start; i < start + count; i++) {
            out[n++] = data[i];
            if ((data[i] & 0xff) == 0xff && i + 1 < start + count && data[i + 1] == 0) {
                i++;
            }
        }
        byte[] result = new byte[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }
}

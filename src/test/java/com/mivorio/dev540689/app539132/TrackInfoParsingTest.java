package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/**
 * The rules of the tag and status-page reading: ID3v2 (v2.2, v2.3, v2.4) and ID3v1 tags, and the
 * Shoutcast v1 7.html page.
 */
public class TrackInfoParsingTest {

    @Test
    public void id3v2TextFramesInEachVersionAndEncoding() {
        // v2.3: UTF-16 with either byte order mark, ISO-8859-1, a padded tag whose sync-safe size
        // needs two bytes.
        byte[] v23 = tag(3, 0, 300,
                frame(3, "TIT2", 0, text(1, "Café Noir", "UTF-16LE", true)),
                frame(3, "TPE1", 0, text(1, "Ünïcode", "UTF-16BE", true)),
                frame(3, "TALB", 0, text(0, "Sessions", "ISO-8859-1", false)),
                frame(3, "TYER", 0, text(0, "1999", "ISO-8859-1", false)));
        assertTags(v23, "Café Noir", "Ünïcode", "Sessions", "1999");

        // v2.4: UTF-8 and UTF-16BE, a recording time for the year, sync-safe frame sizes over 127,
        // the first of several null-separated values, a footer.
        String longTitle = new String(new char[200]).replace('\0', 'x');
        byte[] v24 = tag(4, 0x10, 0,
                frame(4, "TIT2", 0, text(3, longTitle, "UTF-8", false)),
                frame(4, "TPE1", 0, text(2, "Björk\u0000Other", "UTF-16BE", false)),
                frame(4, "TALB", 0, text(3, "日本語", "UTF-8", true)),
                frame(4, "TDRC", 0, text(0, "2019-05-01T10:00", "ISO-8859-1", false)));
        assertTags(v24, longTitle, "Björk", "日本語", "2019");

        // v2.2: three-letter ids and three-byte sizes.
        byte[] v22 = tag(2, 0, 10,
                frame(2, "TT2", 0, text(0, "Old", "ISO-8859-1", true)),
                frame(2, "TP1", 0, text(0, "Band", "ISO-8859-1", true)),
                frame(2, "TAL", 0, text(0, "LP", "ISO-8859-1", true)),
                frame(2, "TYE", 0, text(0, "1987", "ISO-8859-1", true)));
        assertTags(v22, "Old", "Band", "LP", "1987");
    }

    @Test
    public void id3v2HeaderAndFrameFlags() {
        // v2.3 unsynchronisation: each FF 00 in the tag stands for FF; an extended header is
        // skipped.
        byte[] frames = concat(extendedHeader3(),
                frame(3, "TIT2", 0, text(0, "A\u00ffB", "ISO-8859-1", false)),
                frame(3, "TPE1", 0, text(0, "C", "ISO-8859-1", false)));
        byte[] unsync = unsynchronise(frames);
        byte[] v23 = concat(header(3, 0x80 | 0x40, unsync.length), unsync);
        assertTags(v23, "A\u00ffB", "C", "", "");

        // v2.4: a compressed or encrypted frame is skipped, a grouped one or one with a data length
        // indicator is read past its extra bytes, an unsynchronised frame is resynced, and a frame
        // size written as a plain integer is still read.
        byte[] v24 = tag(4, 0, 0,
                frame(4, "TIT2", 0x08, text(0, "compressed", "ISO-8859-1", false)),
                frame(4, "TALB", 0x04, text(0, "encrypted", "ISO-8859-1", false)),
                frame(4, "TIT2", 0x40, concat(new byte[] {7}, text(0, "Grouped", "ISO-8859-1", false))),
                frame(4, "TPE1", 0x01 | 0x02, concat(new byte[] {0, 0, 0, 4}, unsynchronise(text(0, "\u00ff\u0000x", "ISO-8859-1", false)))),
                plainSizeFrame("TALB", text(0, new String(new char[130]).replace('\0', 'a'), "ISO-8859-1", false)));
        TrackInfo info = TrackInfo.parseId3v2(v24, v24.length);
        assertEquals("Grouped", info.title);
        assertEquals("\u00ff", info.artist);
        assertEquals(130, info.album.length());

        // A tag cut short gives the frames that are whole.
        byte[] cut = Arrays.copyOf(v23, v23.length - 2);
        assertTags(cut, "A\u00ffB", "", "", "");
    }

    @Test
    public void noTagOrNoFieldsIsNull() {
        assertNull(TrackInfo.parseId3v2(new byte[] {(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x64, 0, 0, 0, 0, 0, 0}, 10));
        assertNull(TrackInfo.parseId3v2(tag(3, 0, 20, frame(3, "TSSE", 0, text(0, "LAME", "ISO-8859-1", false))), 60));
        byte[] badSize = header(3, 0, 10);
        badSize[8] = (byte) 0x80;
        assertEquals(-1, TrackInfo.id3v2Size(badSize));
        assertEquals(10 + 300 + 10, TrackInfo.id3v2Size(header(4, 0x10, 300)));
        assertNull(TrackInfo.parseId3v1(new byte[128], 0));
        assertNull(TrackInfo.parseId3v1(v1("", "", "", ""), 0));
    }

    @Test
    public void id3v1FieldsAndMerge() {
        byte[] file = concat(new byte[50], v1("Title padded   ", "Artist", "Album", "2001"));
        TrackInfo v1 = TrackInfo.parseId3v1(file, file.length - 128);
        assertEquals("Title padded", v1.title);
        assertEquals("Artist", v1.artist);
        assertEquals("Album", v1.album);
        assertEquals("2001", v1.year);

        TrackInfo v2 = TrackInfo.parseId3v2(tag(3, 0, 0, frame(3, "TIT2", 0, text(0, "V2 title", "ISO-8859-1", false))), 100);
        TrackInfo merged = TrackInfo.merge(v2, v1);
        assertEquals("V2 title", merged.title);
        assertEquals("Artist", merged.artist);
        assertEquals("2001", merged.year);
        assertSame(v1, TrackInfo.merge(null, v1));
    }

    @Test
    public void shoutcastStatusPage() {
        ShoutcastInfo info = ShoutcastInfo.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,500,9,128,Artist - Song, Part 2 &amp; &#233;dit</body></html>");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(500, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Part 2 & édit", info.getSongTitle());

        ShoutcastInfo offline = ShoutcastInfo.parse("<html><body> 0, 0, 3, 100, 0, 64, </body></html>");
        assertEquals(0, offline.status);
        assertEquals(64, offline.bitrate);
        assertEquals("", offline.getSongTitle());
        assertEquals("", ShoutcastInfo.empty().getSongTitle());

        assertNull(ShoutcastInfo.parse("<html><body><h1>It works!</h1></body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>1,1,2,3,4,Title only six</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>1,1,2,x,4,128,Song</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>1,-1,2,3,4,128,Song</body></html>"));
        assertNull(ShoutcastInfo.parse("404 Not Found"));
        assertNull(ShoutcastInfo.parse(""));

        assertEquals("http://localhost:8089/7.html", ShoutcastInfo.statusPageUrl("http://localhost:8089/stream"));
        assertEquals("http://radio.example/7.html", ShoutcastInfo.statusPageUrl("http://radio.example/live/a.mp3?x=1"));
        assertEquals("https://radio.example:8443/7.html", ShoutcastInfo.statusPageUrl("HTTPS://radio.example:8443/;"));
        assertNull(ShoutcastInfo.statusPageUrl("rtsp://radio.example/stream"));
        assertNull(ShoutcastInfo.statusPageUrl("sample_track.mp3"));
        assertNull(ShoutcastInfo.statusPageUrl(null));
    }

    // ---- tag builders

    static void assertTags(byte[] tag, String title, String artist, String album, String year) {
        TrackInfo info = TrackInfo.parseId3v2(tag, tag.length);
        assertEquals(title, info.title);
        assertEquals(artist, info.artist);
        assertEquals(album, info.album);
        assertEquals(year, info.year);
    }

    /** A whole ID3v2 tag: header, frames, padding bytes (and a footer when flagged). */
    static byte[] tag(int major, int flags, int padding, byte[]... frames) {
        byte[] body = concat(concat(frames), new byte[padding]);
        byte[] tag = concat(header(major, flags, body.length), body);
        if ((flags & 0x10) != 0) {
            byte[] footer = header(major, flags, body.length);
            footer[0] = '3';
            footer[1] = 'D';
            footer[2] = 'I';
            tag = concat(tag, footer);
        }
        return tag;
    }

    static byte[] header(int major, int flags, int size) {
        return concat("ID3".getBytes(StandardCharsets.ISO_8859_1),
                new byte[] {(byte) major, 0, (byte) flags}, syncSafe(size));
    }

    static byte[] frame(int major, String id, int formatFlags, byte[] body) {
        byte[] idBytes = id.getBytes(StandardCharsets.ISO_8859_1);
        if (major == 2) {
            int n = body.length;
            return concat(idBytes, new byte[] {(byte) (n >> 16), (byte) (n >> 8), (byte) n}, body);
        }
        byte[] size = major == 3 ? int32(body.length) : syncSafe(body.length);
        return concat(idBytes, size, new byte[] {0, (byte) formatFlags}, body);
    }

    static byte[] plainSizeFrame(String id, byte[] body) {
        return concat(id.getBytes(StandardCharsets.ISO_8859_1), int32(body.length), new byte[] {0, 0}, body);
    }

    static byte[] text(int encoding, String value, String charset, boolean terminated) {
        byte[] bom = new byte[0];
        if ("UTF-16LE".equals(charset) && encoding == 1) {
            bom = new byte[] {(byte) 0xff, (byte) 0xfe};
        } else if ("UTF-16BE".equals(charset) && encoding == 1) {
            bom = new byte[] {(byte) 0xfe, (byte) 0xff};
        }
        byte[] end = terminated ? new byte[charset.startsWith("UTF-16") ? 2 : 1] : new byte[0];
        return concat(new byte[] {(byte) encoding}, bom, value.getBytes(Charset.forName(charset)), end);
    }

    static byte[] extendedHeader3() {
        // size 6 (not counting its own four bytes), flags, padding size
        return new byte[] {0, 0, 0, 6, 0, 0, 0, 0, 0, 0};
    }

    static byte[] v1(String title, String artist, String album, String year) {
        byte[] tag = new byte[128];
        tag[0] = 'T';
        tag[1] = 'A';
        tag[2] = 'G';
        put(tag, 3, title, 30);
        put(tag, 33, artist, 30);
        put(tag, 63, album, 30);
        put(tag, 93, year, 4);
        tag[126] = 5; // ID3v1.1 track number
        return tag;
    }

    private static void put(byte[] tag, int at, String value, int max) {
        byte[] b = value.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, tag, at, Math.min(b.length, max));
    }

    static byte[] unsynchronise(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte b : data) {
            out.write(b);
            if ((b & 0xff) == 0xff) {
                out.write(0);
            }
        }
        return out.toByteArray();
    }

    static byte[] syncSafe(int n) {
        return new byte[] {(byte) ((n >> 21) & 0x7f), (byte) ((n >> 14) & 0x7f), (byte) ((n >> 7) & 0x7f), (byte) (n & 0x7f)};
    }

    static byte[] int32(int n) {
        return new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}

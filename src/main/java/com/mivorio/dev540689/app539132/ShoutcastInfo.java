package com.mivorio.dev540689.app539132;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * The status of a live stream, read from its Shoutcast v1 status page, the 7.html beside the
 * stream: {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** Nonzero while a source is connected, i.e. the stream is on the air. */
    public final int status;
    public final int currentListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for "no status": screens compare a result with it by identity
     * and then show the item's own title only.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title now playing, "" when the page names none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The status page of a stream: http://host:port/path gives http://host:port/7.html. Null for
     * a url that is not http or https.
     */
    static String statusPageUrl(String streamUrl) {
        if (streamUrl == null) {
            return null;
        }
        try {
            URL url = new URL(streamUrl.trim());
            String protocol = url.getProtocol().toLowerCase(Locale.US);
            if (!"http".equals(protocol) && !"https".equals(protocol) || url.getHost().length() == 0) {
                return null;
            }
            return new URL(protocol, url.getHost(), url.getPort(), "/7.html").toString();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Reads a status page. Its body (the text between {@code <body>} and {@code </body>}, or the
     * whole text when it has no body element) must hold no other markup and six whole numbers then
     * the song title, comma separated; the title may hold commas and HTML entities. Null for any
     * other page.
     */
    static ShoutcastInfo parse(String page) {
        if (page == null) {
            return null;
        }
        String body = page;
        String lower = page.toLowerCase(Locale.US);
        int open = lower.indexOf("<body");
        if (open >= 0) {
            int start = lower.indexOf('>', open);
            if (start < 0) {
                return null;
            }
            int close = lower.indexOf("</body", start);
            body = page.substring(start + 1, close >= 0 ? close : page.length());
        }
        body = body.trim();
        if (body.indexOf('<') >= 0) {
            return null;
        }
        String[] fields = body.split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        for (int i = 0; i < 6; i++) {
            String field = fields[i].trim();
            if (field.length() == 0 || field.length() > 9) {
                return null;
            }
            for (int c = 0; c < field.length(); c++) {
                if (field.charAt(c) < '0' || field.charAt(c) > '9') {
                    return null;
                }
            }
            numbers[i] = Integer.parseInt(field);
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                unescape(fields[6]).trim());
    }

    /** Decodes &amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; and numeric character references. */
    private static String unescape(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int semi = c == '&' ? text.indexOf(';', i) : -1;
            if (semi > i + 1 && semi - i <= 10) {
                String name = text.substring(i + 1, semi);
                String decoded = null;
                if ("amp".equals(name)) {
                    decoded = "&";
                } else if ("lt".equals(name)) {
                    decoded = "<";
                } else if ("gt".equals(name)) {
                    decoded = ">";
                } else if ("quot".equals(name)) {
                    decoded = "\"";
                } else if ("apos".equals(name)) {
                    decoded = "'";
                } else if (name.charAt(0) == '#') {
                    try {
                        int code = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X')
                                ? Integer.parseInt(name.substring(2), 16)
                                : Integer.parseInt(name.substring(1));
                        decoded = new String(Character.toChars(code));
                    } catch (IllegalArgumentException e) {
                        decoded = null;
                    }
                }
                if (decoded != null) {
                    out.append(decoded);
                    i = semi + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }
}

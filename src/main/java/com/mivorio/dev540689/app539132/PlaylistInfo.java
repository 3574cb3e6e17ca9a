package com.mivorio.dev540689.app539132;

/**
 * What a {@link PlaylistParser} finds about a playlist as a whole (as opposed to its songs).
 * Fields stay null where the source gives nothing.
 */
public class PlaylistInfo {
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
}

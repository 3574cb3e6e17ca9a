package com.mivorio.dev540689.app539132;

import java.io.ByteArrayInputStream;
import java.util.List;

/**
 * Interface for retrieving the state and content of a parser.
 */
public interface PlaylistParser {
    /**
     * Result of an individual parsing step.
     */
    final class ParseResult {
        /**
         * Fields are public and start unset: playlist and songs are null and complete is false
         * until a parser fills them, so callers must handle null.
         */
        public PlaylistInfo playlist;
        /**
         * Holds only the items produced by this one parsing step.
         */
        public List<AudioItem> songs;
        /** signals that parsing has reached its end-point */
        public boolean complete;
    }

    /**
     * Process a block of content parsing into a list of AudioItem data.
     *
     * @param iStream input content to be read
     * @param inputUri name for source of the content
     * @param refUri URI of base (top-level) resource
     * @param refTitle title of the playlist
     * @param refSort ordering for playlist items
     * @param refAuthor folder name for grouping
     * @return result representing the new items and whether parsing is complete
     */
    ParseResult parse(ByteArrayInputStream iStream, String inputUri, String refUri, String refTitle, AudioItem.SortOrder refSort, String refAuthor);

    /**
     * Names of available Parsers.
     * @return list of names
     */
    List<String> getNames();

    /**
     * Checks whether the Parsers are ready to process.
     * @return <code>true</code> if the parsers are available for processing
     */
    boolean isReady();

    /**
     * Reset state between different inputs.
     */
    void reset();
}

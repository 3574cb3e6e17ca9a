/*
 * Builds small playlists through PlaylistExpander and checks the rules of the Playlist model:
 * where advance and previous land under each repeat and shuffle mode, how a track's type string
 * becomes an AudioItem type, and that items and whole playlists come back unchanged from a Parcel
 * and from a saved file. Each test builds its own playlists, so the only state shared between
 * tests is the files written to the application's files directory. The file tests use the loader
 * in the order save, load, then getPlaylist.
 */
package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The playlist rules: moves under the repeat, shuffle and advance modes at both ends of the list,
 * the track types, and the playlist file's round trip.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {

    /**
     * Names the tracks track0.mp3 up to track(size-1).mp3. Size 3, for example, gives track0.mp3,
     * track1.mp3 and track2.mp3. The same array serves as files, titles and descriptions, because
     * the movement tests only look at indices.
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++)
            files[i] = "track" + i + ".mp3";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", "folder");
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        // The fourth argument holds the track types, and the empty array gives no entry a type of
        // its own.
        return expander.expand(files, files, files, new String[0]).build();
    }

    @Test
    public void sequentialMovesStopOrWrapAtBothEnds() {
        // With repeat OFF in sequential order, a three-track list starts at 0 and moves 0, 1, 2.
        // At 2, neither an automatic nor a manual advance moves, and both return false. Previous
        // at 0 also returns false.
        Playlist off = playlist(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertEquals(0, off.getCurrentIndex());
        assertTrue(off.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertTrue(off.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        assertFalse(off.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertFalse(off.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        // ALL_TRACKS wraps both ways: from 2 an advance goes to 0, and previous from 0 goes back
        // to 2.
        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        assertTrue(all.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        // ONE_TRACK: a track that ends plays again, a skip moves on and wraps like the whole list.
        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(2);
        assertTrue(one.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.previous());
        assertEquals(2, one.getCurrentIndex());

        // An empty list has nothing to move to, so even ALL_TRACKS with a manual skip reports
        // false.
        assertFalse(playlist(0, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL)
                .advance(Playlist.AdvanceMode.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenEndsOrStartsANewOrder() {
        Playlist off = playlist(6, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        // Starting from index 3 shows that the shuffled order begins at whatever track is current,
        // and the five advances must visit the other five tracks.
        off.setCurrentIndex(3);
        int[] order = new int[6];
        order[0] = 3;
        Set<Integer> played = new HashSet<Integer>();
        played.add(3);
        for (int i = 1; i < 6; i++) {
            assertTrue(off.advance(Playlist.AdvanceMode.AUTOMATIC));
            order[i] = off.getCurrentIndex();
            played.add(order[i]);
        }
        // Six distinct indices in six steps means no track played twice before all had played.
        assertEquals(6, played.size());
        // With repeat OFF the shuffled pass ends here: advance returns false and the last track
        // stays current.
        assertFalse(off.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(order[5], off.getCurrentIndex());
        // previous walks the same order back to its start, and stops there
        for (int i = 4; i >= 0; i--) {
            assertTrue(off.previous());
            assertEquals(order[i], off.getCurrentIndex());
        }
        // At the first track of the order, previous returns false and goes no further.
        assertFalse(off.previous());

        // This list starts at index 0, and the five advances finish its first pass.
        Playlist all = playlist(6, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        for (int i = 1; i < 6; i++)
            all.advance(Playlist.AdvanceMode.AUTOMATIC);
        int last = all.getCurrentIndex();
        assertTrue(all.advance(Playlist.AdvanceMode.AUTOMATIC));
        // Under ALL_TRACKS the sixth advance starts a new order, and its first track must differ
        // from the last one played, so no track plays twice in a row across the seam.
        assertNotEquals(last, all.getCurrentIndex());
    }

    @Test
    public void trackTypesDecideWhatAnItemIs() {
        String[] files = {"a.mp3", "http://localhost:8089/b.mp3", "http://localhost:8089/live", "http://localhost:8089/c.mp3", "d.mp3"};
        // Traced pairs: asset gives ASSET, remote gives REMOTE, stream gives STREAM, "Remote"
        // gives REMOTE (so case is ignored), and the empty type for an http address also gives
        // REMOTE.
        String[] types = {"asset", "remote", "stream", "", "Remote"};
        Playlist playlist = new Playlist.PlaylistExpander("owner", "folder").expand(files, files, files, types).build();
        AudioItem.Type[] expected = {AudioItem.Type.ASSET, AudioItem.Type.REMOTE, AudioItem.Type.STREAM, AudioItem.Type.REMOTE, AudioItem.Type.REMOTE};
        for (int i = 0; i < files.length; i++)
            assertEquals(files[i], expected[i], playlist.getItem(i).type);
        AudioItem asset = playlist.getItem(0), remote = playlist.getItem(1), stream = playlist.getItem(2);
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isDownloadable());
        assertTrue(remote.isRemote() && remote.isDownloadable() && !remote.type.isLiveStream());
        // A live stream counts as remote but not as downloadable, unlike a remote file.
        assertTrue(stream.isRemote() && !stream.isDownloadable() && stream.type.isLiveStream());
        // a "remote" entry that names no web address cannot be downloaded
        assertFalse(playlist.getItem(4).isDownloadable());
        // indexOf finds the item by the instance that getItem returned for the same position.
        assertEquals(3, playlist.indexOf(playlist.getItem(3)));
        // areSame treats two nulls as the same item, and a real item is never the same as
        // AudioItem.empty().
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(asset, AudioItem.empty()));
    }

    @Test
    public void onlyAListWithRemoteTracksIsExpandable() {
        Context context = RuntimeEnvironment.getApplication();
        // ScreenbaseTest finds a remote file and a live stream in Radio145000's arrays, and those
        // remote tracks make the list expandable.
        assertTrue(Playlist.isExpandable(context, R.array.Radio145000_track_types, R.array.Radio145000_track_files));
        // entries that are neither typed nor web addresses are assets
        assertFalse(Playlist.isExpandable(context, android.R.array.phoneTypes, android.R.array.phoneTypes));
        // Resource id 0 names no array, and the call answers false instead of throwing.
        assertFalse(Playlist.isExpandable(context, 0, 0));
    }

    @Test
    public void anItemSurvivesAParcel() {
        AudioItem item = fullItem();
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Writing leaves the parcel's position at its end, so it is rewound to 0 before the read.
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertItemEquals(item, back);
    }

    @Test
    public void thePlaylistFileKeepsEveryField() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.example.Screen", "Radio1/radio_playlist_1");
        expander.title = "Title";
        expander.description = "Description";
        expander.author = "Author";
        expander.imageUrl = "http://localhost/i.png";
        expander.baseUrl = "http://localhost/";
        expander.link = "http://localhost/link";
        expander.artist = "Artist";
        expander.album = "Album";
        expander.artwork = "art.png";
        expander.genre = "Jazz";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.loadMode = Playlist.LoadMode.MANUAL;
        Playlist playlist = expander.expand(new String[]{"a.mp3", "http://localhost/b"},
                new String[]{"A", "B"}, new String[]{"about a", "about b"}, new String[]{"asset", "stream"}).build();
        // Artist, album and year are set on the first item after build, so the file must carry
        // each item's metadata as well as the playlist's fields.
        AudioItem full = playlist.getItem(0);
        AudioItem filled = fullItem();
        full.artist = filled.artist;
        full.album = filled.album;
        full.year = filled.year;
        // A current index of 1 is saved, so the reload can show that the index is kept and not
        // reset to 0.
        playlist.setCurrentIndex(1);

        new Playlist.PlaylistLoader(playlist).save(context, "model_test.json");
        // A fresh loader with no playlist reads the file back, so nothing comes from the saving
        // loader.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "model_test.json");
        Playlist back = loader.getPlaylist(context);

        // Loading records the file's modification time in lastModified.
        assertEquals(new File(context.getFilesDir(), "model_test.json").lastModified(), loader.lastModified);
        assertEquals(playlist.size(), back.size());
        for (int i = 0; i < playlist.size(); i++)
            assertItemEquals(playlist.getItem(i), back.getItem(i));
        assertEquals(1, back.getCurrentIndex());
        String[] fields = {playlist.id, playlist.folder, playlist.title, playlist.description, playlist.author,
                playlist.imageUrl, playlist.baseUrl, playlist.link, playlist.artist, playlist.album, playlist.artwork, playlist.genre};
        String[] backFields = {back.id, back.folder, back.title, back.description, back.author,
                back.imageUrl, back.baseUrl, back.link, back.artist, back.album, back.artwork, back.genre};
        assertArrayEquals(fields, backFields);
        assertArrayEquals(playlist.trackTypes, back.trackTypes);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(Playlist.LoadMode.MANUAL, back.loadMode);
        // isSamePlaylist holds between the original and its reloaded copy.
        assertTrue(back.isSamePlaylist(playlist));
    }

    @Test
    public void aBrokenMissingOrCancelledFileGivesNoPlaylist() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // A missing file throws FileNotFoundException out of load, unlike the broken file
            // below, which does not throw.
            new Playlist.PlaylistLoader().load(context, "no_such_playlist.json");
            fail("a missing file must be reported");
        } catch (FileNotFoundException expected) {
        }

        FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "broken.json"));
        // The JSON array opens but never closes, so parsing fails. The loader then reports
        // hasFailed, and getPlaylist returns null.
        out.write("{\"items\": [".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        broken.load(context, "broken.json");
        assertTrue(broken.hasFailed());
        assertNull(broken.getPlaylist(context));

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader(playlist(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
        // A loader set to CANCELLED before save must throw IOException and leave no file under
        // that name.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        try {
            cancelled.save(context, "cancelled.json");
            fail("a cancelled save must not pass for saved");
        } catch (IOException expected) {
        }
        assertFalse(new File(context.getFilesDir(), "cancelled.json").exists());
    }

    /**
     * Gives a REMOTE item with an http address and all three metadata fields set, for the parcel
     * test and to fill the first item of the saved playlist.
     */
    private static AudioItem fullItem() {
        AudioItem item = new AudioItem("http://localhost:8089/x.mp3", "X", "about x", AudioItem.Type.REMOTE);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";
        return item;
    }

    /**
     * Compares, in one array, the seven fields that both the parcel and the file must keep, so a
     * mismatch shows both full lists.
     */
    private static void assertItemEquals(AudioItem expected, AudioItem actual) {
        assertArrayEquals(
                new Object[]{expected.uri, expected.title, expected.description, expected.type, expected.artist, expected.album, expected.year},
                new Object[]{actual.uri, actual.title, actual.description, actual.type, actual.artist, actual.album, actual.year});
    }
}

/*
 * Tests the package downloader and the audio handler while the game runs. Packages are described
 * to a mock server as JSON made by pkg. Each file is then served at /files/<name> and cached under
 * PackageDownloaderCache, while tests read the downloader's private state by reflection. The
 * package list, status and retry fields are read that way. Download requests come through the page
 * bridge or command URLs, and loading screens are watched as Robolectric dialogs. Audio tests make
 * each media player report the first 4 bytes of its source. This shows which cached file, asset or
 * expansion-file entry was opened.
 */
package com.galreto.android.titans;

import static com.galreto.android.titans.PackageDownloader.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PackagesAndAudioTest extends TitansTestBase {
    /**
     * Set by startGame from the singleton, so status, awaitStatus and awaitRetry work only after
     * it runs.
     */
    private PackageDownloader downloader;
    /**
     * Thread-safe lists, so the test thread can read them while observer callbacks add to them.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<Integer>();
    private final List<Float> progress = new CopyOnWriteArrayList<Float>();
    /**
     * Records every status and progress value, whatever the package name.
     */
    private final PackageObserver observer = new PackageObserver() {
        public void statusChanged(String name, int status) { statuses.add(status); }
        public void downloadProgress(String name, float value) { progress.add(value); }
    };

    /** Details JSON of one package (updated with its file) with one file served at /files/<file>. */
    private String pkg(String name, int order, String file, int bytes, long updatedAt) {
        // For example pkg("intro", 1, "intro.ogg", 4, 1000) gives
        // "intro":{"name":"intro","package_order":1,"updated_at":1000,"files":[{"name":"intro.ogg","bytes":4,"checksum":"c","updated_at":1000,"url":"<baseUrl>/files/intro.ogg"}]}.
        // It is a key and value only, so callers join entries with commas and wrap them in braces.
        return "\"" + name + "\":{\"name\":\"" + name + "\",\"package_order\":" + order + ",\"updated_at\":" + updatedAt
                + ",\"files\":[{\"name\":\"" + file + "\",\"bytes\":" + bytes + ",\"checksum\":\"c\",\"updated_at\":"
                + updatedAt + ",\"url\":\"" + baseUrl + "/files/" + file + "\"}]}";
    }

    /**
     * Robolectric keeps dismissed dialogs in its shown list, so only those still showing are
     * counted.
     */
    private static int screensShowing() {
        int showing = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) showing++;
        }
        return showing;
    }

    private static MockResponse body(String text) {
        return new MockResponse().setBody(text);
    }

    /** A file whose connection drops before its promised 8 bytes arrive. */
    private static MockResponse cutOff() {
        // Three bytes are sent against a promised eight, then the socket closes, so the client
        // reads a truncated file.
        return body("abc").setHeader("Content-Length", "8").setSocketPolicy(SocketPolicy.DISCONNECT_AT_END);
    }

    /** Starts the game and waits until the recommended packages have become the package list. */
    private void startGame() throws Exception {
        downloader = PackageDownloader.getInstance();
        final Object initialList = ReflectionHelpers.getField(downloader, "packageList");
        start();
        // Compares by reference, so the wait ends when the field holds a new list object, not when
        // its contents change.
        waitFor(() -> ReflectionHelpers.getField(downloader, "packageList") != initialList);
    }

    private int status(String name) {
        return ReflectionHelpers.callInstanceMethod(downloader, "getPackageStatus", ClassParameter.from(String.class, name));
    }

    private void awaitStatus(String name, int status) throws Exception {
        waitFor(() -> status(name) == status);
    }

    private NativeInterface page() {
        return (NativeInterface) webView().getJavascriptInterfaces().get("NativeInterface");
    }

    private File cached(String name) {
        // Same directory the first test fills by hand before the game starts.
        return new File(activity.getFilesDir(), "PackageDownloaderCache/" + name);
    }

    /** Lets the retry time pass on the wall clock, then on the main looper's clock. */
    private void awaitRetry() throws Exception {
        // The retry time is on the wall clock. Sleeping until then, plus a 5 ms margin and never a
        // negative time, lets it pass.
        long wait = ((Date) ReflectionHelpers.getField(downloader, "nextRetryDate")).getTime() - System.currentTimeMillis();
        Thread.sleep(Math.max(0, wait) + 5);
        // Then advances the paused main looper by retryDelay seconds, so the scheduled retry runs;
        // with retryDelay 2 that is 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds((int) ReflectionHelpers.getField(downloader, "retryDelay")));
    }

    private MediaPlayer music() {
        return ReflectionHelpers.getField(AudioHandler.getInstance(), "musicPlayer");
    }

    /** Media players report the first 4 bytes of their source as its name. */
    private static void mediaNamedByContent() {
        // Every source reports a 1000 ms duration and no preparation delay. This is why a one-shot
        // sound ends after idling 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Turns each file-descriptor source into the 4 bytes at its offset. For a zip entry, the
        // offset points at that entry's data, not the zip's start.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            ByteBuffer head = ByteBuffer.allocate(4);
            try {
                new FileInputStream(fd).getChannel().read(head, offset);
            } catch (Exception e) {
                // Any read failure fails the test at once.
                throw new AssertionError(e);
            }
            return new String(head.array());
        });
    }

    private static void assertSource(String head, MediaPlayer player) {
        // Robolectric data sources compare by name, so the expected one is built from the same 4
        // characters.
        assertEquals(DataSource.toDataSource(head), shadowOf(player).getDataSource());
    }

    private static File storedZip(File file, String entryName, String content) throws Exception {
        byte[] data = content.getBytes();
        ZipEntry entry = new ZipEntry(entryName);
        // STORED keeps the bytes uncompressed, so a descriptor with an offset can read them
        // directly. ZipOutputStream needs size and CRC set before putNextEntry for a stored entry,
        // or it throws.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setCrc(crc.getValue());
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        zip.putNextEntry(entry);
        zip.write(data);
        zip.close();
        return file;
    }

    @Test
    public void recommendedPackagesBecomeThePackageListAndCachedFilesCount() throws Exception {
        // This user id must appear in the recommended request's user_data, as checked below.
        AuthenticationInfo.setUserID(App.get(), "7");
        // Both files list 4 bytes. The map update time needs a long, and per the assertions it
        // makes map's cached copy count as older than its update.
        answer("/recommended", body("{" + pkg("intro", 1, "intro.ogg", 4, 1000) + "," + pkg("map", 2, "map.png", 4, 4000000000L) + "}"));
        File cache = new File(App.get().getFilesDir(), "PackageDownloaderCache");
        for (String name : new String[] {"intro.ogg", "map.png"}) {
            // Both cached files match their listed size of 4 bytes, so only update times tell them
            // apart.
            FileOutputStream out = new FileOutputStream(new File(cache, name));
            out.write("DATA".getBytes());
            out.close();
        }
        startGame();

        String sent = requestsTo("/recommended").get(0).getBody().readUtf8();
        assertTrue(sent, sent.contains("\"user_data\":{") && sent.contains("\"user_id\":\"7\""));
        // A cached file of the right size, not older than its update, is downloaded; an older one is not.
        awaitStatus("intro", PACKAGE_STATUS_DOWNLOADED);
        assertEquals(PACKAGE_STATUS_NOT_REQUIRED, status("map"));
        // The descriptor length is the cached file's 4 bytes.
        assertEquals(4, downloader.pathForFileAssetDescriptor("intro.ogg").getLength());
        assertNull(downloader.pathForFileAssetDescriptor("map.png"));
    }

    @Test
    public void downloadPackageCommandFetchesDetailsAndFilesAndTellsObservers() throws Exception {
        answer("/details", body("{" + pkg("music", 1, "theme.ogg", 64, 1000) + "}"));
        answer("/files/theme.ogg", body(new String(new char[64]).replace('\0', 'x')));
        // Asked for before the package server is known, a package is queued and asks nothing yet.
        PackageDownloader.getInstance().downloadPackage("early");
        startGame();
        // The observer is registered for music before its details are fetched, so its first status
        // is unknown package.
        downloader.registerObserver("music", observer);

        // Sends the command as a page request in URL form.
        pageRequests("command.download_package?name=music");
        awaitStatus("music", PACKAGE_STATUS_DOWNLOADED);

        // Only music is listed, so the earlier request for "early" was not sent along with it.
        assertEquals("{\"packages\":{\"music\":0}}", requestsTo("/details").get(0).getBody().readUtf8());
        assertEquals(PACKAGE_STATUS_UNKNOWN_PACKAGE, (int) statuses.get(0));
        // Only the statuses from the first QUEUED onward are checked, since earlier ones may vary.
        assertEquals(Arrays.asList(PACKAGE_STATUS_QUEUED, PACKAGE_STATUS_DOWNLOADING, PACKAGE_STATUS_DOWNLOADED),
                statuses.subList(statuses.indexOf(PACKAGE_STATUS_QUEUED), statuses.size()));
        // Progress starts at exactly 0 and ends at exactly 1.
        assertEquals(0f, progress.get(0), 0f);
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
        // The served body was 64 NUL characters turned into 'x', so the cache holds all 64 bytes.
        assertEquals(64, cached("theme.ogg").length());
        assertEquals(64, downloader.pathForFileAssetDescriptor("theme.ogg").getLength());
    }

    @Test
    public void anUpdatedPackageDropsTheFilesItNoLongerLists() throws Exception {
        answer("/details", body("{" + pkg("music", 1, "theme.ogg", 4, 1000) + "}"));
        answer("/files/theme.ogg", body("OLD!"));
        answer("/files/theme2.ogg", body("NEW!"));
        startGame();
        pageRequests("command.download_package?name=music");
        awaitStatus("music", PACKAGE_STATUS_DOWNLOADED);

        // The next details answer also brings a newer "music" whose file was replaced.
        answer("/details", body("{" + pkg("music", 1, "theme2.ogg", 4, 2000) + "," + pkg("extra", 2, "extra.png", 2, 1000) + "}"));
        pageRequests("command.download_package?name=extra");
        // Music's update time rose from 1000 to 2000, so it downloads again alongside extra.
        waitFor(() -> status("music") == PACKAGE_STATUS_DOWNLOADED && status("extra") == PACKAGE_STATUS_DOWNLOADED);
        assertEquals(4, cached("theme2.ogg").length());
        // theme.ogg is no longer listed for music, so the update removes it from the cache and
        // from lookups.
        assertFalse(cached("theme.ogg").exists());
        assertNull(downloader.pathForFileAssetDescriptor("theme.ogg"));
    }

    @Test
    public void loadingScreenShowsProgressAndClosesWhenDownloaded() throws Exception {
        answer("/details", body("{" + pkg("music", 1, "theme.ogg", 8, 1000) + "}"));
        // The 300 ms delay keeps the download running while the dialog is checked and the second
        // request is sent.
        answer("/files/theme.ogg", body("12345678").setBodyDelay(300, TimeUnit.MILLISECONDS));
        startGame();

        // The bridge call returns after the dialog exists; its "true" asks for the screen, as
        // loader=true does in the command form.
        page().download_package("music", "true", "1");
        ProgressDialog screen = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(screen.isShowing());
        // Asked for again while its screen shows, as a player tapping twice does: no second screen.
        pageRequests("command.download_package?name=music&loader=true");
        assertSame(screen, ShadowDialog.getLatestDialog());
        waitFor(() -> !screen.isShowing());
        assertEquals(PACKAGE_STATUS_DOWNLOADED, status("music"));
        // Progress on the screen is a percentage, so a whole download reads 100.
        assertEquals(100, screen.getProgress());
        assertEquals(0, screensShowing());
    }

    @Test
    public void loadingScreenClosesOnFailureAndAfterItsTimeout() throws Exception {
        answer("/details", body("{" + pkg("music", 1, "theme.ogg", 8, 1000) + "}"));
        // The slow, truncated file keeps the first attempt running while a second request arrives,
        // then ends in failure.
        answer("/files/theme.ogg", cutOff().setBodyDelay(300, TimeUnit.MILLISECONDS));
        startGame();

        pageRequests("command.download_package?name=music&loader=true");
        ProgressDialog failed = (ProgressDialog) ShadowDialog.getLatestDialog();
        pageRequests("command.download_package?name=music&loader=true");
        waitFor(() -> !failed.isShowing());
        assertEquals(PACKAGE_STATUS_ERROR, status("music"));
        assertEquals(0, screensShowing());

        // A package the server does not know keeps the screen until the timeout.
        page().set_package_screen_timeout("5");
        page().download_package("unknown", "true", "1");
        page().download_package("unknown", "true", "1");
        // At least two details requests: music's earlier one and at least one for the unknown
        // package.
        waitFor(() -> requestsTo("/details").size() >= 2);
        ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Only the looper clock moves here; 4900 ms is short of the 5000 ms timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(waiting.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, screensShowing());

        // Once closed, a new request shows a screen again.
        page().download_package("unknown", "true", "1");
        // The timed-out screen is not reused, and a new one is shown.
        assertNotSame(waiting, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void queuedPackagesDownloadHigherPriorityFirst() throws Exception {
        answer("/details", body("{" + pkg("low", 1, "low.png", 3, 1000) + "," + pkg("mid", 2, "mid.png", 3, 1000) + ","
                + pkg("high", 3, "high.png", 4, 1000) + "}"));
        answer("/files/low.png", body("low"));
        answer("/files/mid.png", body("mid"));
        answer("/files/high.png", body("high"));
        startGame();

        // The last argument is the priority: low 0, mid 1, high 2. Queuing does not start any
        // download, as the next assertion checks.
        page().queue_download_package("low", "false", "0");
        page().queue_download_package("mid", "false", "1");
        page().queue_download_package("high", "false", "2");
        for (String name : new String[] {"low", "mid", "high"}) {
            awaitStatus(name, PACKAGE_STATUS_QUEUED);
        }
        assertTrue(requestsTo("/files/low.png").isEmpty());
        // Asked for again at another priority, a queued package keeps its first one.
        page().queue_download_package("low", "false", "3");

        // Downloads start only here, after all three are queued.
        page().start_package_downloads();
        for (String name : new String[] {"low", "mid", "high"}) {
            awaitStatus(name, PACKAGE_STATUS_DOWNLOADED);
        }
        List<String> files = new ArrayList<String>();
        // requests holds every server request in arrival order, so filtering file paths gives the
        // download order.
        for (RecordedRequest request : requests) {
            if (request.getPath().startsWith("/files/")) {
                files.add(request.getPath());
            }
        }
        assertEquals(Arrays.asList("/files/high.png", "/files/mid.png", "/files/low.png"), files);
    }

    @Test
    public void failedOrShortFilesAreRetriedWithGrowingDelayUntilWhole() throws Exception {
        answer("/details", body("{" + pkg("music", 1, "theme.ogg", 8, 1000) + "}"));
        // "short" is 5 bytes against the listed 8, so the file is rejected and not kept.
        answer("/files/theme.ogg", body("short"));
        startGame();

        pageRequests("command.download_package?name=music");
        awaitStatus("music", PACKAGE_STATUS_ERROR);
        assertFalse(cached("theme.ogg").exists());
        assertNull(downloader.pathForFileAssetDescriptor("theme.ogg"));
        // 500 ms of looper time brings no second request, so the retry waits longer than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, requestsTo("/files/theme.ogg").size());

        answer("/files/theme.ogg", cutOff());
        awaitRetry();
        waitFor(() -> requestsTo("/files/theme.ogg").size() == 2
                && ReflectionHelpers.getField(downloader, "downloadInProgress") == null);
        assertEquals(PACKAGE_STATUS_ERROR, status("music"));
        // After the second failure the delay has grown to 2, which the next awaitRetry waits out.
        assertEquals(2, (int) ReflectionHelpers.getField(downloader, "retryDelay"));

        // Eight bytes match the listed size, so this retry succeeds.
        answer("/files/theme.ogg", body("12345678"));
        awaitRetry();
        awaitStatus("music", PACKAGE_STATUS_DOWNLOADED);
        assertEquals(8, cached("theme.ogg").length());
    }

    @Test
    public void musicFromADownloadedPackageLoopsAndFollowsStopMuteAndUnmute() throws Exception {
        mediaNamedByContent();
        answer("/details", body("{" + pkg("music", 1, "theme.ogg", 8, 1000) + "}"));
        // Eight bytes match the listed size, and the player reports the first four, "THEM".
        answer("/files/theme.ogg", body("THEME..."));
        startGame();
        pageRequests("command.download_package?name=music");
        awaitStatus("music", PACKAGE_STATUS_DOWNLOADED);

        pageRequests("command.play_music?file_name=theme.ogg");
        MediaPlayer playing = music();
        assertSource("THEM", playing);
        assertTrue(playing.isPlaying() && playing.isLooping());
        pageRequests("command.mute_music");
        assertFalse(playing.isPlaying());
        pageRequests("command.unmute_music");
        assertTrue(playing.isPlaying());
        pageRequests("command.stop_music");
        // Stopping releases the player, leaving it in END, and clears the music field.
        assertNull(music());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());

        // Music asked for while muted starts on unmute.
        pageRequests("command.mute_music");
        pageRequests("command.play_music?file_name=theme.ogg");
        // While muted, play_music creates no player; it starts on unmute.
        assertNull(music());
        pageRequests("command.unmute_music");
        assertTrue(music().isPlaying() && music().isLooping());
    }

    @Test
    public void soundsAndMusicFromAssetsAndExpansionFiles() throws Exception {
        mediaNamedByContent();
        // An app asset, and an expansion file with a stored entry under the obb's own name.
        File apk = storedZip(new File(App.get().getCacheDir(), "assets.apk"), "assets/beep.ogg", "BEEP");
        // Adding the zip as an asset path makes "assets/beep.ogg" readable as the asset
        // "beep.ogg".
        ReflectionHelpers.callInstanceMethod(App.get().getAssets(), "addAssetPath", ClassParameter.from(String.class, apk.getPath()));
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.galreto.android.titans");
        obbDir.mkdirs();
        // The obb's file name and its entry folder follow the app's package name with version 24.
        storedZip(new File(obbDir, "main.24.com.galreto.android.titans.obb"), "main.24.com.galreto.android.titans/sea.ogg", "SEA!");
        // The app looks for its expansion files when it starts.
        ReflectionHelpers.setStaticField(AssetRetriever.class, "instance", new AssetRetriever());
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Records every player created, including one-shot sounds that never become music().
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        startGame();

        // With "1", the file plays once as a sound: not looping and not held as music.
        page().play_music("beep.ogg", "1");
        MediaPlayer sound = players.get(0);
        assertSource("BEEP", sound);
        assertTrue(sound.isPlaying());
        assertFalse(sound.isLooping());
        assertNull(music());
        // After the 1000 ms reported duration the sound completes and its player is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());

        // With null it plays as music, looping, from the expansion file entry.
        page().play_music("sea.ogg", null);
        MediaPlayer playing = music();
        assertSource("SEA!", playing);
        assertTrue(playing.isPlaying() && playing.isLooping());
        page().mute_music();
        assertFalse(playing.isPlaying());
        page().unmute_music();
        assertTrue(playing.isPlaying());
        page().stop_music();
        assertNull(music());

        // A file found nowhere plays nothing.
        page().play_music("missing.ogg", null);
        assertNull(music());
        // Only the sound and the sea music created players; the missing file created none.
        assertEquals(2, players.size());
    }
}

/*
 * Checks how previews load: every supported link kind, GIF frame timing and the static-GIF option,
 * the blocklist and preview switch, retry on timeout, the download cache, the history record,
 * sound timing and the maxImages limit. A loopback HttpServer on a free port counts every request
 * in HITS; path /img.png returns Image1.png from TestHost.WEB, /slow waits 1.5 seconds first, and
 * every other path is a 404 with no body. The server runs for the whole class, while HITS is reset
 * to 0 before each test.
 */
package com.jallenex;

import static com.jallenex.TestHost.MC;
import static com.jallenex.TestHost.blits;
import static com.jallenex.TestHost.loaded;
import static com.jallenex.TestHost.nums;
import static com.jallenex.TestHost.say;
import static com.jallenex.TestHost.texture;
import static com.jallenex.TestHost.tick;
import static com.jallenex.TestHost.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

class LoadingTest {
    private static final ImagePopupRenderer POPUP = JalleNexMod.POPUP;
    /**
     * An AtomicInteger because the handler runs on the server's pool threads while the test thread
     * reads the count.
     */
    private static final AtomicInteger HITS = new AtomicInteger();
    private static HttpServer server;
    private static String base;

    /** 느린 서버와 요청 수를 세는 서버 */
    @BeforeAll
    static void localServer() throws Exception {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            HITS.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/img.png");
            // The /slow check is separate from found, so /slow sleeps and then answers 404.
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    // 1500 ms is longer than the one-second load timeout set in the retry test.
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {}
            }
            byte[] body = found ? Files.readAllBytes(TestHost.WEB.resolve("i.imgur.com/Image1.png")) : new byte[0];
            // A length of -1 tells HttpExchange that the 404 has no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void start() throws Exception {
        TestHost.start();
        HITS.set(0);
    }

    private static void assertSize(int w, int h, String blit) {
        NativeImage image = texture(blit);
        assertEquals(w + "x" + h, image.getWidth() + "x" + image.getHeight());
    }

    private static ImagePopupRenderer.ImageEntry entryOf(String blit) {
        // Adding 1 to the blit's x and y gives a point just inside its top-left corner, where
        // getClickedEntry finds the entry drawn there.
        return POPUP.getClickedEntry(nums(blit)[0] + 1, nums(blit)[1] + 1);
    }

    @Test
    void eachLinkKindLoadsItsImage() {
        assertSize(40, 40, loaded(() -> say("<Alex> see https://i.imgur.com/Image1.png")));
        String album = loaded(() -> say("<Alex> album imgur.com/a/Album1"));
        assertSize(24, 24, album);
        // The album link's entry records a direct image URL, not the album page.
        assertEquals("https://i.imgur.com/AlbumA.jpg?fb", entryOf(album).resolvedImageUrl);
        assertSize(48, 36, loaded(() -> MC.receiveSystem(Component.literal("[Bot] https://youtu.be/abcdefghijk"), false)));
        String tweet = loaded(() -> say("<Sam> https://x.com/someone/status/42"));
        assertSize(30, 50, tweet);
        assertEquals("https://pbs.twimg.com/media/P.jpg", entryOf(tweet).resolvedImageUrl);
        // The link here exists only as the click event of "click here", not in the visible text,
        // and still loads an image.
        assertSize(50, 40, loaded(() -> MC.receiveSystem(Component.literal("click here").withStyle(s ->
                s.withClickEvent(new ClickEvent.OpenUrl(URI.create("https://i.imgur.com/Image2.png")))), false)));
    }

    @Test
    void gifAnimatesFrameByFrameUnlessStatic() throws Exception {
        // Delays of 10 and 30 come back as frameDelays of 100 and 300 ms.
        TestHost.gif("i.imgur.com/Anim1l.gif", 10, 30);
        ImagePopupRenderer.ImageEntry gif = entryOf(loaded(() -> say("https://i.imgur.com/Anim1.gif")));
        assertTrue(gif.isAnimatedGif);
        assertEquals(List.of(100, 300), gif.frameDelays);
        long now = System.currentTimeMillis();
        // The cycle is 400 ms: age 50 is in frame 0 (0 to 99), 150 is in frame 1 (100 to 399), and
        // 450 wraps to 50, back in frame 0.
        for (long[] ageAndFrame : new long[][] {{50, 0}, {150, 1}, {450, 0}}) {
            gif.shownAt = now - ageAndFrame[0];
            assertEquals(gif.frameIds.get((int) ageAndFrame[1]), POPUP.getCurrentTextureId(gif));
        }
        POPUP.dismissEntry(gif);
        ImgurConfig.get().gifAsStatic = true;
        // The cache is cleared so the second load is fetched again rather than served from the
        // first result.
        POPUP.clearCache();
        String still = loaded(() -> say("https://i.imgur.com/Anim1.gif"));
        assertFalse(entryOf(still).isAnimatedGif);
        assertSize(16, 12, still);
    }

    @Test
    void blockedNameOrPreviewOffLoadsNothing() {
        int history = POPUP.getHistory().size();
        ImgurConfig.get().blockedUsers.add("Spammer");
        say("<Spammer> https://i.imgur.com/Image1.png");
        ImgurConfig.get().previewEnabled = false;
        say("<Alex> https://i.imgur.com/Image1.png");
        // Thirty ticks give any load time to appear before checking that nothing was drawn or
        // added to history.
        for (int i = 0; i < 30; i++) tick();
        assertEquals(0, blits().size());
        assertEquals(history, POPUP.getHistory().size());
    }

    @Test
    void slowServerIsRetriedOnlyUnderRetryOnce() {
        ImgurConfig.get().loadTimeoutSeconds = 1;
        assertThrows(SocketTimeoutException.class, () -> POPUP.downloadImage(base + "/slow"));
        // With the default timeout behaviour the slow path is requested twice, the first try and
        // one retry, before the timeout is thrown.
        assertEquals(2, HITS.getAndSet(0));
        ImgurConfig.get().timeoutBehavior = ImgurConfig.TimeoutBehavior.FAIL_IMMEDIATELY;
        assertThrows(SocketTimeoutException.class, () -> POPUP.downloadImage(base + "/slow"));
        // FAIL_IMMEDIATELY makes a single request before throwing.
        assertEquals(1, HITS.get());
    }

    @Test
    void cachedUrlIsNotDownloadedAgainUntilCleared() {
        // Loading the same URL twice leaves HITS at 1, so the second load comes from the cache.
        for (int expectedHits : new int[] {1, 1}) {
            loaded(() -> POPUP.loadImage(base + "/img.png", false, base + "/img.png", "cache"));
            assertEquals(expectedHits, HITS.get());
        }
        POPUP.clearCache();
        loaded(() -> POPUP.loadImage(base + "/img.png", false, base + "/img.png", "cache"));
        // After clearCache the same URL is downloaded again, making two requests.
        assertEquals(2, HITS.get());
        // 실패한 로드는 표시되지 않음
        int shown = blits().size();
        POPUP.loadImage(base + "/missing.png", false, base + "/missing.png", "missing");
        // Waits until the 404 request has been made, then ticks ten more times to show that a
        // failed load adds no image.
        tickUntil(() -> HITS.get() == 3);
        for (int i = 0; i < 10; i++) tick();
        assertEquals(shown, blits().size());
    }

    @Test
    void historyKeepsEachLoad() {
        loaded(() -> say("<Alex> https://i.imgur.com/Image3.png"));
        ImagePopupRenderer.HistoryEntry last = POPUP.getHistory().get(POPUP.getHistory().size() - 1);
        assertEquals("Test Server", last.serverName);
        assertEquals("<Alex> https://i.imgur.com/Image3.png", last.chatText);
        assertEquals("https://i.imgur.com/Image3.png", last.originalUrl);
        // The thumbnail URL adds "l" before the extension: Image3.png becomes Image3l.png.
        assertEquals("https://i.imgur.com/Image3l.png", last.thumbnailUrl);
        assertTrue(System.currentTimeMillis() - last.timestamp < 10_000);
    }

    @Test
    void soundPlaysOnDetectOrOnLoadWhenEnabled() {
        List<String> played = MC.getSoundManager().played;
        int before = played.size();
        say("https://i.imgur.com/Image1.png");
        // Under the default timing the sound is recorded as soon as the message arrives, with
        // pitch 1.5.
        assertEquals("minecraft:entity.item.pickup 1.5", played.get(before)); // 로드 전
        tickUntil(() -> blits().size() == 1);
        ImgurConfig.get().soundTiming = ImgurConfig.SoundTiming.ON_LOAD;
        // A soundPitch of 50 is played as 0.5, the setting divided by 100.
        ImgurConfig.get().soundPitch = 50;
        say("https://i.imgur.com/Image2.png");
        // With ON_LOAD nothing is played when the message arrives; the sound follows once the
        // image is drawn.
        assertEquals(before + 1, played.size());
        tickUntil(() -> blits().size() == 2);
        assertEquals("minecraft:entity.item.pickup 0.5", played.get(before + 1));
        ImgurConfig.get().soundEnabled = false;
        loaded(() -> say("https://i.imgur.com/Image3.png"));
        // With soundEnabled false a completed load adds no sound, so the count stays at before +
        // 2.
        assertEquals(before + 2, played.size());
    }

    @Test
    void maxImagesDropsTheOldest() {
        ImgurConfig.get().maxImages = 2;
        TestHost.loadImages("Image1", "Image2", "Image3");
        List<String> blits = blits();
        // Three loads with a limit of 2 leave the two newest, Image2 at 50x40 and Image3 at 60x40,
        // in that order.
        assertEquals(2, blits.size());
        assertSize(50, 40, blits.get(0));
        assertSize(60, 40, blits.get(1));
    }
}

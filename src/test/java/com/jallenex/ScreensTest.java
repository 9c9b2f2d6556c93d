/*
 * Checks the settings, blocklist, history and viewer screens by clicking, pressing keys and
 * typing, then reading results back from the saved config file or the rendered frame lines.
 * rowLabels scrolls the settings list to the top and then down until the frame stops changing,
 * gathering every row label drawn at x 100. typeInto clicks a row at 70% of its width, presses key
 * 259 the given number of times and types the text. waitFadeIn sleeps 250 ms and renders a frame,
 * and closeViewer uses it before clicking outside the buttons.
 */
package com.jallenex;

import static com.jallenex.TestHost.MC;
import static com.jallenex.TestHost.blits;
import static com.jallenex.TestHost.click;
import static com.jallenex.TestHost.clickRow;
import static com.jallenex.TestHost.frame;
import static com.jallenex.TestHost.loadImages;
import static com.jallenex.TestHost.loaded;
import static com.jallenex.TestHost.nums;
import static com.jallenex.TestHost.say;
import static com.jallenex.TestHost.tickUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.WebServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.util.Util;

class ScreensTest {

    @BeforeEach
    void start() throws Exception {
        TestHost.start();
    }

    private static JsonObject saved() throws Exception {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("imgur-preview.json");
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    private static boolean shows(String text) {
        // The leading space makes the text match the whole tail of a line rather than a part of a
        // longer word.
        return frame().stream().anyMatch(l -> l.endsWith(" " + text));
    }

    /** 설정 목록을 끝까지 내리며 모든 줄의 이름 */
    private static Set<String> rowLabels() {
        Set<String> labels = new HashSet<>();
        // Scrolling up by 100 first brings the list to its top before walking down.
        MC.scroll(240, 100, 100);
        // The loop stops when scrolling no longer changes the frame, which is the bottom of the
        // list.
        for (List<String> frame = null, next = frame(); !next.equals(frame); ) {
            frame = next;
            // The label is what follows the space after the y and colour fields.
            frame.stream().filter(l -> l.startsWith("text 100 ")).forEach(l -> labels.add(l.substring(l.indexOf(" ", 14) + 1)));
            MC.scroll(240, 100, -2);
            next = frame();
        }
        return labels;
    }

    private static void typeInto(String label, int backspaces, String text) {
        clickRow(label, 0.7);
        for (int i = 0; i < backspaces; i++) MC.pressKey(259, 0);
        MC.type(text);
    }

    @Test
    void settingsRowsChangeAndSaveTheirSettings() throws Exception {
        MC.sendChat("/imgur-preview-config");
        assertTrue(frame().contains("centeredText 240 13 FFFFFFFF Imgur Preview Settings"));
        clickRow("YouTube previews", 0.5);
        assertEquals(false, saved().get("youtubePreview").getAsBoolean());
        clickRow("Popup size", 0.525); // 257.5 → 10 단위 260
        assertEquals(260, saved().get("popupSize").getAsInt());
        clickRow("Stack direction", 0.5);
        assertEquals("S", saved().get("stackDirection").getAsString());
        clickRow("Spread mode", 0.5);
        assertTrue(rowLabels().contains("Spread from") && !rowLabels().contains("Stack direction"));
        // Each edit is saved as it happens, so clearing the field leaves the last non-empty value,
        // a single "m".
        typeInto("Sound ID", 40, "");
        assertEquals("m", saved().get("soundId").getAsString()); // 빈 값은 저장 안 함
        MC.type("a:b");
        assertEquals("a:b", saved().get("soundId").getAsString());
        typeInto("Border colour", 1, "Z");
        // Replacing the last digit with "Z" is refused and FFFFFF stays; typing "a" is accepted
        // and saved in upper case as FFFFFA.
        assertEquals("FFFFFF", saved().get("dashColor").getAsString()); // 6자리 16진수만
        typeInto("Border colour", 1, "a");
        assertEquals("FFFFFA", saved().get("dashColor").getAsString());
        clickRow("Display mode", 0.5);
        // In chat-embed mode the Image height row replaces the Popup size row.
        assertTrue(rowLabels().contains("Image height") && !rowLabels().contains("Popup size"));

        loaded(() -> say("https://i.imgur.com/Image3.png"));
        // The thumbnail URL, with "l" added, is what sits in the cache.
        assertTrue(JalleNexMod.POPUP.getCachedImage("https://i.imgur.com/Image3l.png") != null);
        click("Clear cache");
        assertNull(JalleNexMod.POPUP.getCachedImage("https://i.imgur.com/Image3l.png"));
        click("Manage blocklist");
        assertInstanceOf(BlockedUsersScreen.class, MC.gui.screen);
        click("Done");
        click("Reset to defaults");
        // Reset restores popupSize 250 and displayMode POPUP in the saved file.
        assertEquals(250, saved().get("popupSize").getAsInt());
        assertEquals("POPUP", saved().get("displayMode").getAsString());
        click("Done");
        assertNull(MC.gui.screen);
    }

    @Test
    void blocklistAddsNewNamesAndRemovesThem() {
        MC.gui.setScreen(new BlockedUsersScreen(null));
        assertTrue(frame().contains("centeredText 240 13 FFFFFFFF Blocklist"));
        // Add with an empty field adds nothing, and the second "Spammer" is not added again, so
        // the list holds one name.
        click("Add"); // 빈 이름은 무시
        MC.click(200, 40);
        MC.type("Spammer");
        click("Add");
        MC.click(200, 40);
        MC.type("Spammer");
        click("Add");
        assertEquals(List.of("Spammer"), ImgurConfig.get().blockedUsers);
        click("X");
        assertEquals(List.of(), ImgurConfig.get().blockedUsers);
    }

    @Test
    void historyListsNewestFirstSearchesAndOpensTheViewer() {
        JalleNexMod.POPUP.getHistory().clear();
        MC.gui.setScreen(new ChatScreen());
        frame();
        MC.click(10, 40); // 채팅 위 History 버튼
        assertInstanceOf(ImgurHistoryScreen.class, MC.gui.screen);
        assertTrue(shows("No images yet"));
        MC.gui.setScreen(null);
        loadImages("Image1");
        loaded(() -> say("<Sam> https://youtu.be/abcdefghijk"));
        JalleNexMod.POPUP.dismissLatest();
        JalleNexMod.POPUP.dismissLatest();
        MC.gui.setScreen(new ImgurHistoryScreen());
        // The history screen draws the cached thumbnails, so two blits appear once they are ready.
        tickUntil(() -> blits().size() == 2); // 캐시된 썸네일
        assertEquals(List.of("<Sam> https://youtu.be/abcdefghijk", "<Alex> https://i.imgur.com/Image1.png"), chatRows());
        List<String> frame = frame();
        // The first row's thumbnail is drawn 48x36 at 35,63, using the same texture as the first
        // blit.
        assertTrue(frame.contains("blit " + blits().get(0).split(" ")[1] + " 35 63 48 36 FFFFFFFF"));
        // The time is shown as two-digit hours and minutes in brackets.
        assertTrue(frame.stream().anyMatch(l -> l.matches("text 92 60 FF888888 \\[\\d\\d:\\d\\d]")));
        assertTrue(frame.contains("text 140 60 FF55FFFF Test Server"));
        assertTrue(frame.contains("text 92 160 FF6688AA https://i.imgur.com/Image1.png"));
        MC.click(240, 36);
        // "maxres" does not occur in either chat text, so the remaining match is found through the
        // YouTube row's URL.
        MC.type("maxres"); // URL로 찾기
        assertEquals(List.of("<Sam> https://youtu.be/abcdefghijk"), chatRows());
        MC.click(250, 80);
        assertInstanceOf(ImageViewerScreen.class, MC.gui.screen);
        closeViewer();
        assertInstanceOf(ImgurHistoryScreen.class, MC.gui.screen);
    }

    private static void openViewerOn(String blit) {
        MC.gui.setScreen(new ChatScreen());
        MC.click(nums(blit)[0] + 5, nums(blit)[1] + 5);
        assertInstanceOf(ImageViewerScreen.class, MC.gui.screen);
    }

    @Test
    void viewerShowsTheOriginalSavesItOpensTheLinkAndCloses() throws Exception {
        openViewerOn(loaded(() -> say("https://i.imgur.com/Image1.png")));
        // The viewer shows the full original at 80x60, not the 40x40 preview.
        tickUntil(() -> shows("80x60")); // 원본 크기
        waitFadeIn();
        click("Save");
        tickUntil(() -> shows("Saved"));
        Path dir = FabricLoader.getInstance().getGameDir().resolve("imgur-downloads");
        try (Stream<Path> files = Files.list(dir)) {
            // The saved file is named imgur_ followed by digits and has exactly the bytes served
            // for Image1.png.
            Path file = files.filter(f -> f.getFileName().toString().matches("imgur_\\d+\\.png")).findFirst().orElseThrow();
            assertArrayEquals(Files.readAllBytes(TestHost.WEB.resolve("i.imgur.com/Image1.png")), Files.readAllBytes(file));
        }
        List<URI> opened = Util.getPlatform().opened;
        click("Open link");
        assertEquals(URI.create("https://i.imgur.com/Image1.png"), opened.get(opened.size() - 1));
        closeViewer();
        assertNull(MC.gui.screen);

        openViewerOn(loaded(() -> say("https://youtu.be/abcdefghijk")));
        waitFadeIn();
        click("Open link");
        // A youtu.be short link opens as the full watch URL.
        assertEquals(URI.create("https://www.youtube.com/watch?v=abcdefghijk"), opened.get(opened.size() - 1));
    }

    @Test
    void viewerSaveAndCopyDoNotWaitForAnOriginalStillLoading() throws Exception {
        String blit = loaded(() -> say("https://i.imgur.com/Image2.png"));
        ImgurConfig.get().loadTimeoutSeconds = 1;
        // With the web server stopped, a socket on loopback port 443 that never accepts lets
        // requests connect but get no answer, so the original's load hangs until the timeout.
        WebServer.stop();
        try (ServerSocket silent = new ServerSocket(443, 50, InetAddress.getLoopbackAddress())) {
            openViewerOn(blit);
            waitFadeIn();
            long start = System.currentTimeMillis();
            click("Save");
            MC.pressKey(GLFW.GLFW_KEY_C, GLFW.GLFW_MOD_CONTROL);
            // Save and Ctrl+C together must return within 500 ms while the original is still
            // loading.
            assertTrue(System.currentTimeMillis() - start < 500);
        } finally {
            // The web server is restarted in finally so later tests can load again.
            WebServer.start(TestHost.WEB);
        }
    }

    @Test
    void viewerAnimatesAGifOriginal() throws Exception {
        TestHost.gif("i.imgur.com/Anim2l.gif", 5, 5);
        TestHost.gif("i.imgur.com/Anim2.gif", 5, 5);
        openViewerOn(loaded(() -> say("https://i.imgur.com/Anim2.gif")));
        Set<String> frames = new HashSet<>();
        tickUntil(() -> {
            // Viewer GIF frames are separate textures; seeing two distinct ids shows the frame
            // changing.
            frame().stream().filter(l -> l.contains(":viewer_gif_")).forEach(l -> frames.add(l.split(" ")[1]));
            return frames.size() == 2;
        });
    }

    private static List<String> chatRows() {
        // History chat rows are drawn in colour FFCCCCCC; the text after that field is the row's
        // chat line.
        return frame().stream().filter(l -> l.contains(" FFCCCCCC ")).map(l -> l.substring(l.indexOf(" FFCCCCCC ") + 10)).toList();
    }

    /** 페이드 인이 끝난 뒤 버튼 밖을 눌러 닫기 */
    private static void closeViewer() {
        waitFadeIn();
        // The point 5,150 lies outside the viewer's buttons, so the click closes it.
        MC.click(5, 150);
    }

    private static void waitFadeIn() {
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        frame();
    }
}

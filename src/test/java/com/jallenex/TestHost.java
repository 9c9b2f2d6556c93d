/*
 * Sets up one shared test world per JVM and offers helpers that drive it and read what it draws.
 * The first start() wipes the game directory, writes fixture images, pages and JSON under WEB with
 * host/path names, and starts WebServer on that folder. It then boots the client, records the chat
 * shown before joining, joins a world and waits for the first-join image. Every later start() only
 * closes any screen, resets the config, clears blocked users and dismisses up to 25 popups. Tests
 * tick the host, send chat and click, then read the frame as text lines ("blit ...", "fill ...",
 * "text ...") whose fields the helpers split on spaces.
 */
package com.jallenex;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;

import host.WebServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** 테스트 도우미: 웹 대역과 모드를 한 번 시작하고, 프레임을 읽고, 화면을 누름 */
final class TestHost {
    static final Minecraft MC = Minecraft.getInstance();
    /**
     * Resolved against the working directory when the class loads; fixtures sit under it as
     * host/path, such as i.imgur.com/Image1.png.
     */
    static final Path WEB = Path.of("target", "test-web").toAbsolutePath();
    static final String VERSIONS = "api.modrinth.com/v2/project/imgur-preview/version";
    /**
     * Filled only by the first start(), with the chat text present after 1.5 s of ticks but before
     * joinWorld.
     */
    static final List<String> CHAT_BEFORE_JOIN = new ArrayList<>();
    private static boolean started;

    static synchronized void start() throws Exception {
        // The flag is set before setup runs, so if setup throws, later calls skip it instead of
        // trying again.
        if (!started) {
            started = true;
            // Deletes the whole game directory before the client starts, so the run begins without
            // files left by an earlier run.
            deleteTree(FabricLoader.getInstance().getGameDir());
            image("i.imgur.com/aAlAq8x.png", 32, 20);   // 첫 접속 안내
            // Width is 10*(i+3): Image1l.png is 40x40, Image2l.png is 50x40 and Image3l.png is
            // 60x40.
            for (int i = 1; i <= 3; i++) image("i.imgur.com/Image" + i + "l.png", 10 * (i + 3), 40);
            image("i.imgur.com/Image1.png", 80, 60);    // 원본
            file("imgur.com/a/Album1", "<meta property=\"og:image\" content=\"https://i.imgur.com/AlbumA.jpg?fb\">");
            image("i.imgur.com/AlbumA.jpg", 24, 24);
            image("img.youtube.com/vi/abcdefghijk/hqdefault.jpg", 48, 36);
            file("api.fxtwitter.com/someone/status/42", "{\"tweet\":{\"media\":{\"photos\":[{\"url\":\"https://pbs.twimg.com/media/P.jpg\"}]}}}");
            image("pbs.twimg.com/media/P.jpg", 30, 50);
            // The served latest version is 2.0.0, which UpdateCheckerTest expects in its chat
            // lines.
            file(VERSIONS, "[{\"version_number\":\"2.0.0\"}]");
            // Started before the client, so requests made during client startup can reach the
            // fixtures.
            WebServer.start(WEB);
            FabricLoader.getInstance().startClient();
            // Ticks for 1.5 s of wall time, about 150 ticks at 10 ms sleep each, before reading
            // the chat.
            long end = System.currentTimeMillis() + 1500;
            while (System.currentTimeMillis() < end) tick();
            for (Component line : MC.gui.hud.getChat().messages) CHAT_BEFORE_JOIN.add(line.getString());
            MC.joinWorld("Test Server");
            // Exactly one blit means only the first-join notice written above is on screen.
            tickUntil(() -> blits().size() == 1); // 안내 이미지
        }
        // Runs on every call, so each test starts with no screen, default config and no blocked
        // users.
        MC.gui.setScreen(null);
        ImgurConfig.get().resetToDefaults();
        ImgurConfig.get().blockedUsers.clear();
        for (int i = 0; i < 25; i++) JalleNexMod.POPUP.dismissOldest();
    }

    static void image(String path, int w, int h) throws Exception {
        Path file = WEB.resolve(path);
        Files.createDirectories(file.getParent());
        // The image is left all black because only its size matters; it is written as png only
        // when the path ends with png, otherwise as jpg.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), path.endsWith("png") ? "png" : "jpg", file.toFile());
    }

    /** 프레임마다 지연(1/100초)이 다른 GIF */
    static void gif(String path, int... delays) throws Exception {
        // Uses the first GIF writer ImageIO offers; every frame is a black 16x12 image.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        File file = WEB.resolve(path).toFile();
        file.getParentFile().mkdirs();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int delay : delays) {
                BufferedImage frame = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
                IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(frame), null);
                // The delay is edited in the frame's native metadata tree, which takes effect only
                // once set back through setFromTree; for example, gif(p, 10, 50) gives frames of
                // 0.1 s and 0.5 s.
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree("javax_imageio_gif_image_1.0");
                ((IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0))
                        .setAttribute("delayTime", String.valueOf(delay));
                meta.setFromTree("javax_imageio_gif_image_1.0", root);
                writer.writeToSequence(new IIOImage(frame, null, meta), null);
            }
            writer.endWriteSequence();
        }
    }

    static void file(String path, String text) throws Exception {
        Path file = WEB.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    static void deleteTree(Path dir) throws Exception {
        if (!Files.exists(dir)) return;
        try (Stream<Path> paths = Files.walk(dir)) {
            // Reverse order puts each child path before its parent, so files are deleted before
            // the folders that hold them.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    static void tick() {
        // Each tick is followed by a 10 ms sleep, so tickUntil's 5 s limit allows roughly 500
        // ticks at most.
        MC.tick();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void tickUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            // Fails with "timed out" once 5 s of wall time pass; a condition that is already true
            // returns without a tick.
            assertTrue(System.currentTimeMillis() < end, "timed out");
            tick();
        }
    }

    static void say(String message) {
        // Arrives as received chat, so tests put the sender into the text themselves, as in
        // "<Alex> ...".
        MC.receiveChat(Component.literal(message));
    }

    /** 보내고 새 이미지가 맨 앞에 그려질 때까지; 그 blit 줄 */
    static String loaded(Runnable send) {
        String before = lastBlit();
        send.run();
        // Compares field 1, the texture id, of the last blit with the id drawn last before send; a
        // null before counts as empty. Redrawing the same id never ends the wait.
        tickUntil(() -> lastBlit() != null && !lastBlit().split(" ")[1].equals(before == null ? "" : before.split(" ")[1]));
        return lastBlit();
    }

    private static String lastBlit() {
        List<String> blits = blits();
        return blits.isEmpty() ? null : blits.get(blits.size() - 1);
    }

    /** 링크 한 개씩 받아 로드될 때까지 (로드 순서를 고정) */
    static void loadImages(String... codes) {
        // Each link must load before the next is sent, so the texture for a later code is always
        // drawn after the one for an earlier code.
        for (String code : codes) loaded(() -> say("<Alex> https://i.imgur.com/" + code + ".png"));
    }

    static List<String> frame() {
        return MC.frame();
    }

    static List<String> lines(String kind) {
        // The trailing space stops a kind from matching a longer kind that begins with it.
        return frame().stream().filter(l -> l.startsWith(kind + " ")).toList();
    }

    static List<String> blits() {
        return lines("blit");
    }

    /** 줄의 첫 네 숫자: blit은 x y w h, fill은 x1 y1 x2 y2 */
    static int[] nums(String line) {
        // Skips the kind and keeps whole integer tokens, so "blit ns:id 10 20 30 40 ..." gives
        // [10, 20, 30, 40]; a line with fewer numbers gives a shorter array.
        return Stream.of(line.split(" ")).skip(1).filter(t -> t.matches("-?\\d+")).limit(4).mapToInt(Integer::parseInt).toArray();
    }

    static NativeImage texture(String blitLine) {
        // A texture id that is not registered gives null from the map, so getPixels throws
        // NullPointerException.
        return MC.getTextureManager().textures.get(Identifier.parse(blitLine.split(" ")[1])).getPixels();
    }

    static int alpha(String line) {
        String[] parts = line.split(" ");
        // Alpha is the first two hex digits of field 6 for blits and field 5 otherwise; "80FFFFFF"
        // gives 128.
        return Integer.parseInt(parts[line.startsWith("blit") ? 6 : 5].substring(0, 2), 16);
    }

    static String textLine(List<String> frame, String text) {
        return frame.stream().filter(l -> l.startsWith("text ") || l.startsWith("centeredText "))
                .filter(l -> l.endsWith(" " + text)).findFirst().orElse(null);
    }

    /** 글자를 찾아 누름: 가운데 글자(버튼)는 그 자리, 왼쪽 글자(설정 줄)는 오른쪽 위젯의 fraction 위치.
     *  목록 안에서 다 보일 때까지, 또는 더 스크롤되지 않을 때까지 내림 */
    static void clickRow(String label, double fraction) {
        // A large upward scroll first makes every search start from the top of the list.
        MC.scroll(240, 100, 100);
        List<String> frame = frame();
        for (int i = 0; i < 60; i++) {
            String line = textLine(frame, label);
            // A row counts as visible when its y (field 2) is at most 220.
            boolean shown = line != null && Integer.parseInt(line.split(" ")[2]) <= 220;
            List<String> next = shown ? frame : scrolled();
            // A visible row is clicked at once. A hidden row is clicked only when one more scroll
            // leaves its line unchanged, meaning the list is at its end. Otherwise scrolling goes
            // on for up to 60 steps.
            if (line != null && line.equals(textLine(next, label))) {
                int[] xy = nums(line);
                // Centered text is a button and is clicked at its own x; a setting row is clicked
                // at 260 + fraction*120, so 0.5 gives 320; y is the text top plus 4.
                MC.click(line.startsWith("centered") ? xy[0] : (int) (260 + fraction * 120), xy[1] + 4);
                return;
            }
            frame = next;
        }
        // assertNotNull(null) always fails, here with the missing label in its message.
        assertNotNull(null, "no row " + label);
    }

    private static List<String> scrolled() {
        // Scrolls down by two steps at (240, 100) and returns the frame drawn after it.
        MC.scroll(240, 100, -2);
        return frame();
    }

    static void click(String label) {
        clickRow(label, 0.5);
    }
}

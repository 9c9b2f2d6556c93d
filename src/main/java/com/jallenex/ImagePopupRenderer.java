/*
 * Downloads images for chat links on a daemon thread, decodes them (GIFs into fully composited
 * frames) and queues texture registration on the game thread, where show adds an ImageEntry to the
 * oldest-first display list. Each frame, renderAfterScreen (popup mode, through layoutPopups,
 * fadeAlpha and drawDashedBorder) or renderHudTail (chat-embed mode) computes each entry's
 * rectangle, draws it and stores the drawn order in lastDrawn. Mouse hit tests, closing and
 * dragging read lastDrawn, so they act on what the previous frame drew. Image bytes may be cached
 * by final image URL, and each loaded URL, cached or downloaded, is added to history before
 * decoding. Entries leave the list through dismissEntry, which frees their textures: on expiry, on
 * overflow of maxImages, or on request.
 */
package com.jallenex;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * 이미지 미리보기 렌더러
 * - 링크 이미지를 백그라운드에서 다운로드/디코딩하고 게임 스레드에서 텍스처 등록
 * - 팝업 모드: 화면 위 창 (스택/나란히 배치, 페이드, 점선 테두리, 닫기, 드래그)
 * - 채팅 삽입 모드: 채팅 영역의 메시지 위치에 이미지 표시
 * - 다운로드 캐시와 히스토리
 */
public class ImagePopupRenderer {

    private static final int HEADER_HEIGHT = 12;  // 팝업 헤더 (닫기 버튼, 드래그)
    private static final int STACK_STEP = 20;     // 스택 시 창 사이 간격
    private static final int SPREAD_GAP = 4;      // 나란히 배치 시 창 사이 간격
    private static final int LINE_HEIGHT = 9;     // 채팅 한 줄 높이
    private static final int CHAT_BOTTOM = 40;    // 채팅 입력창 높이
    /**
     * Captures only tags where property comes before content; group 1 is the image URL that
     * resolveImageUrl returns.
     */
    private static final Pattern OG_IMAGE_PATTERN = Pattern.compile(
            "<meta[^>]*property=\"og:image\"[^>]*content=\"([^\"]+)\"");

    /**
     * layoutPopups calls dismissEntry while iterating this list, which works because a
     * CopyOnWriteArrayList iterator walks a snapshot.
     */
    private final List<ImageEntry> entries = new CopyOnWriteArrayList<>(); // 표시 중 (오래된 순)
    /**
     * Written from loader threads. Keyed by the final image URL, so a link that needs resolving
     * still downloads its page before the cache is checked.
     */
    private final Map<String, byte[]> cache = new ConcurrentHashMap<>();
    /**
     * Appended by loader threads; getHistory hands out this live list itself.
     */
    private final List<HistoryEntry> history = new CopyOnWriteArrayList<>();
    private List<ImageEntry> lastDrawn = List.of(); // 마지막 프레임에 그린 순서 (클릭 판정용)
    /**
     * loadImage stamps the current value into each entry, and renderHudTail subtracts to count the
     * messages that arrived after the link.
     */
    private int messageCount = 0;                   // 받은 채팅 메시지 수
    /**
     * Set by startDragIfOnHeader; cleared by endDrag or when the dragged entry is dismissed.
     */
    private ImageEntry dragging;
    private double dragOffsetX, dragOffsetY;

    /**
     * Text fields are set before loading, texture and size fields by show on the game thread, and
     * x, y, width, height are overwritten by the layout code on every frame.
     */
    public static class ImageEntry {
        public String originalUrl;
        public String chatText;
        public String resolvedImageUrl;
        public Identifier textureId;
        public int imageWidth;
        public int imageHeight;
        public boolean isAnimatedGif;

        /**
         * For animated GIFs, show receives the first of these as textureId.
         */
        final List<Identifier> frameIds = new ArrayList<>();
        /**
         * Delays in ms, parallel to frameIds.
         */
        List<Integer> frameDelays;
        int totalDuration;
        long shownAt;             // 표시 시작 시각
        int messageIndex;         // 링크가 온 메시지 번호
        Integer customX, customY; // 드래그로 옮긴 위치
        int x, y, width, height;  // 마지막으로 그린 이미지 영역

        public Identifier getTextureId() { return textureId; }
        public int getImageWidth() { return imageWidth; }
        public int getImageHeight() { return imageHeight; }
        public String getOriginalUrl() { return originalUrl; }
        public String getResolvedImageUrl() { return resolvedImageUrl; }
        public String getChatText() { return chatText; }
    }

    public static class HistoryEntry {
        public long timestamp;
        public String serverName;
        public String chatText;
        public String originalUrl;
        public String thumbnailUrl;
    }

    /**
     * One composited frame per GIF image, with delays in ms, their sum, and the GIF's logical
     * screen size.
     */
    public static class GifData {
        public final List<NativeImage> frameImages = new ArrayList<>();
        public final List<Integer> frameDelays = new ArrayList<>();
        public int totalDuration;
        public int width;
        public int height;
    }

    // ===== 로딩 =====

    /**
     * 이미지 로드 시작. resolve이면 url은 먼저 읽을 페이지 (fxtwitter JSON, Imgur 앨범).
     */
    public void loadImage(String url, boolean resolve, String originalUrl, String chatText) {
        // Depending on soundTiming, the sound plays here before any download or later in show.
        if (ImgurConfig.get().soundTiming == ImgurConfig.SoundTiming.ON_DETECT) playSound();
        ImageEntry entry = new ImageEntry();
        entry.originalUrl = originalUrl;
        entry.chatText = chatText;
        // Stamped on the calling thread, so the embedded image is tied to the message that carried
        // the link even if loading is slow.
        entry.messageIndex = messageCount;
        Thread thread = new Thread(() -> {
            try {
                String imageUrl = resolve ? resolveImageUrl(url) : url;
                if (resolve) entry.resolvedImageUrl = imageUrl;
                byte[] bytes = getCachedImage(imageUrl);
                if (bytes == null) {
                    bytes = downloadImage(imageUrl);
                    // Only complete downloads reach the cache; a failed download throws before
                    // this line.
                    if (ImgurConfig.get().cacheEnabled) cache.put(imageUrl, bytes);
                }
                addHistory(entry, imageUrl);
                // With gifAsStatic on, a GIF takes the else branch, where ImageIO re-encodes it to
                // PNG as a single still image.
                if (isGif(bytes) && !ImgurConfig.get().gifAsStatic) {
                    GifData gif = parseGifFrames(bytes);
                    // Texture registration and show are queued to the game thread; decoding stays
                    // on this loader thread.
                    Minecraft.getInstance().execute(() -> {
                        for (NativeImage frame : gif.frameImages) entry.frameIds.add(registerTexture(frame));
                        entry.isAnimatedGif = true;
                        entry.frameDelays = gif.frameDelays;
                        entry.totalDuration = gif.totalDuration;
                        show(entry, entry.frameIds.get(0), gif.width, gif.height);
                    });
                } else {
                    NativeImage image = NativeImage.read(new ByteArrayInputStream(ensurePng(bytes)));
                    Minecraft.getInstance().execute(() ->
                            show(entry, registerTexture(image), image.getWidth(), image.getHeight()));
                }
            } catch (Exception e) {
                // Any failure in resolving, downloading or decoding is only logged and no entry is
                // shown; history may already hold the URL if decoding failed.
                JalleNexMod.LOGGER.error("[JalleNex] 이미지 로드 실패: {}", url, e);
            }
        }, "Imgur-Loader");
        thread.setDaemon(true);
        thread.start();
    }

    /** 페이지에서 이미지 URL 찾기: fxtwitter JSON 또는 Imgur 앨범의 og:image */
    private String resolveImageUrl(String pageUrl) throws IOException {
        // The page is fetched through downloadImage, so it gets the same timeout and retry rules.
        String page = new String(downloadImage(pageUrl), StandardCharsets.UTF_8);
        // Prefers the first photo's url, else the first video's thumbnail_url; a missing key ends
        // in an exception that loadImage logs.
        if (pageUrl.contains("api.fxtwitter.com")) {
            JsonObject media = JsonParser.parseString(page).getAsJsonObject()
                    .getAsJsonObject("tweet").getAsJsonObject("media");
            if (media.has("photos")) {
                return media.getAsJsonArray("photos").get(0).getAsJsonObject().get("url").getAsString();
            }
            return media.getAsJsonArray("videos").get(0).getAsJsonObject().get("thumbnail_url").getAsString();
        }
        // Any other page uses the first og:image match.
        Matcher m = OG_IMAGE_PATTERN.matcher(page);
        if (!m.find()) throw new IOException("og:image 없음: " + pageUrl);
        return m.group(1);
    }

    /** 다운로드 (loadTimeoutSeconds 제한, RETRY_ONCE이면 시간 초과 시 한 번 더) */
    public byte[] downloadImage(String url) throws IOException {
        ImgurConfig config = ImgurConfig.get();
        // Only SocketTimeoutException is retried: RETRY_ONCE gives two attempts, while HTTP errors
        // and other IOExceptions propagate at once.
        int attempts = config.timeoutBehavior == ImgurConfig.TimeoutBehavior.RETRY_ONCE ? 2 : 1;
        for (int attempt = 1; ; attempt++) {
            try {
                HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
                // The limit applies to connecting and to each read separately, e.g. 5 seconds
                // gives 5000 ms each, so a whole download can take longer.
                conn.setConnectTimeout(config.loadTimeoutSeconds * 1000);
                conn.setReadTimeout(config.loadTimeoutSeconds * 1000);
                conn.setRequestProperty("User-Agent", "JalleNex-ImgurPreview");
                if (conn.getResponseCode() != 200) throw new IOException("HTTP " + conn.getResponseCode() + ": " + url);
                try (InputStream in = conn.getInputStream()) {
                    return in.readAllBytes();
                }
            } catch (SocketTimeoutException e) {
                if (attempt >= attempts) throw e;
                JalleNexMod.LOGGER.warn("[JalleNex] 시간 초과, 다시 시도: {}", url);
            }
        }
    }

    public byte[] getCachedImage(String url) {
        // A null url gives null here; ConcurrentHashMap.get would throw on it.
        return url == null ? null : cache.get(url);
    }

    public void clearCache() {
        cache.clear();
        JalleNexMod.LOGGER.info("[JalleNex] 캐시 삭제");
    }

    public List<HistoryEntry> getHistory() {
        return history;
    }

    private void addHistory(ImageEntry entry, String imageUrl) {
        ServerData server = Minecraft.getInstance().getCurrentServer();
        HistoryEntry h = new HistoryEntry();
        h.timestamp = System.currentTimeMillis();
        // null when getCurrentServer returns none.
        h.serverName = server != null ? server.name : null;
        h.chatText = entry.chatText;
        h.originalUrl = entry.originalUrl;
        // Holds the final image URL, not a separate thumbnail.
        h.thumbnailUrl = imageUrl;
        history.add(h);
    }

    private static boolean isGif(byte[] bytes) {
        // Checks only the first three signature bytes, so any GIF version matches.
        return bytes.length >= 3 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F';
    }

    /** PNG는 그대로, 다른 형식은 PNG로 다시 인코딩 */
    public byte[] ensurePng(byte[] bytes) throws IOException {
        if (bytes.length >= 4 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            return bytes;
        }
        // ImageIO.read returns null when no installed reader knows the format, which becomes the
        // IOException below.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) throw new IOException("지원하지 않는 이미지 형식");
        return toPng(image);
    }

    private static byte[] toPng(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** GIF 프레임을 논리 화면 크기의 캔버스에 합성하고 프레임별 지연(ms)을 읽음 */
    public GifData parseGifFrames(byte[] bytes) throws IOException {
        // Uses the first GIF reader ImageIO offers; it is disposed in finally.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            reader.setInput(in);
            GifData gif = new GifData();
            IIOMetadataNode screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"),
                    "LogicalScreenDescriptor");
            gif.width = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
            gif.height = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
            // The canvas has the logical screen size, so frames smaller than it are placed at
            // their own offsets.
            BufferedImage canvas = new BufferedImage(gif.width, gif.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = canvas.createGraphics();
            // Passing true makes the reader scan the whole stream to count the frames.
            int count = reader.getNumImages(true);
            for (int i = 0; i < count; i++) {
                BufferedImage frame = reader.read(i);
                var meta = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode desc = child(meta, "ImageDescriptor");
                IIOMetadataNode control = child(meta, "GraphicControlExtension");
                int fx = Integer.parseInt(desc.getAttribute("imageLeftPosition"));
                int fy = Integer.parseInt(desc.getAttribute("imageTopPosition"));
                // Each frame is drawn over what earlier frames left, then the whole canvas is
                // snapshotted through PNG, so a partial frame still yields a full picture.
                g.drawImage(frame, fx, fy, null);
                gif.frameImages.add(NativeImage.read(new ByteArrayInputStream(toPng(canvas))));
                // delayTime is in hundredths of a second: 7 becomes 70 ms, while 0 or a missing
                // control block becomes 100 ms.
                int delay = control != null ? Integer.parseInt(control.getAttribute("delayTime")) * 10 : 0;
                gif.frameDelays.add(delay > 0 ? delay : 100); // 지연 0은 100ms
                // Because every delay is at least 100 ms, a GIF with frames has a positive total,
                // which getCurrentTextureId uses as a modulus.
                gif.totalDuration += gif.frameDelays.get(i);
                // Clears this frame's rectangle to transparent after its snapshot; any other
                // disposal method leaves the pixels in place for the next frame.
                if (control != null && "restoreToBackgroundColor".equals(control.getAttribute("disposalMethod"))) {
                    g.setComposite(AlphaComposite.Clear);
                    g.fillRect(fx, fy, frame.getWidth(), frame.getHeight());
                    g.setComposite(AlphaComposite.SrcOver);
                }
            }
            g.dispose();
            return gif;
        } finally {
            reader.dispose();
        }
    }

    private static IIOMetadataNode child(Node tree, String name) {
        // Returns the first descendant with that name, or null when there is none, since
        // NodeList.item(0) on an empty list gives null.
        return (IIOMetadataNode) ((IIOMetadataNode) tree).getElementsByTagName(name).item(0);
    }

    private Identifier registerTexture(NativeImage image) {
        // nanoTime gives each texture its own path, e.g. jallenex:preview_ followed by the current
        // nanosecond count.
        Identifier id = Identifier.fromNamespaceAndPath("jallenex", "preview_" + System.nanoTime());
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(() -> "imgur_preview", image));
        return id;
    }

    /** 게임 스레드: 로드된 이미지를 표시 목록에 추가 (maxImages 초과 시 오래된 것부터 제거) */
    private void show(ImageEntry entry, Identifier textureId, int width, int height) {
        entry.textureId = textureId;
        entry.imageWidth = width;
        entry.imageHeight = height;
        // Fade, lifetime and GIF animation all count from this display time, not from the request.
        entry.shownAt = System.currentTimeMillis();
        entries.add(entry);
        while (entries.size() > ImgurConfig.get().maxImages) dismissEntry(entries.get(0));
        if (ImgurConfig.get().soundTiming == ImgurConfig.SoundTiming.ON_LOAD) playSound();
    }

    public void dismissEntry(ImageEntry entry) {
        entries.remove(entry);
        // Clearing dragging stops updateDrag from moving an entry that is no longer listed.
        if (dragging == entry) dragging = null;
        var textures = Minecraft.getInstance().getTextureManager();
        textures.release(entry.textureId);
        entry.frameIds.forEach(textures::release);
    }

    private void playSound() {
        ImgurConfig config = ImgurConfig.get();
        if (!config.soundEnabled) return;
        // Pitch is stored as a percentage: 150 becomes 1.5f.
        Minecraft.getInstance().getSoundManager().play(Identifier.parse(config.soundId), config.soundPitch / 100f);
    }

    /** GIF는 표시 시작부터 지난 시간에 맞는 프레임 */
    public Identifier getCurrentTextureId(ImageEntry entry) {
        if (!entry.isAnimatedGif || entry.frameIds.isEmpty()) return entry.textureId;
        // Example with delays 100 and 200 (total 300): after 1250 ms, 1250 % 300 = 50 and 50 - 100
        // < 0 gives frame 0; after 450 ms the remainder is 150, 150 - 100 = 50, and 50 - 200 < 0
        // gives frame 1.
        long time = (System.currentTimeMillis() - entry.shownAt) % entry.totalDuration;
        for (int i = 0; i < entry.frameIds.size(); i++) {
            time -= entry.frameDelays.get(i);
            if (time < 0) return entry.frameIds.get(i);
        }
        return entry.frameIds.get(entry.frameIds.size() - 1);
    }

    // ===== 팝업 모드 =====

    /** HUD: 채팅 화면이 열려 있으면 renderAfterScreen이 대신 그림 */
    public void renderPopupLayer(GuiGraphicsExtractor ctx) {
        // While the chat screen is open the screen pass draws instead; skipping here avoids
        // drawing twice.
        if (Minecraft.getInstance().gui.screen instanceof ChatScreen) return;
        renderAfterScreen(ctx);
    }

    public void renderAfterScreen(GuiGraphicsExtractor ctx) {
        ImgurConfig config = ImgurConfig.get();
        if (config.displayMode != ImgurConfig.DisplayMode.POPUP) return;
        long now = System.currentTimeMillis();
        // Layout also dismisses entries whose time is up.
        List<ImageEntry> shown = layoutPopups(ctx.guiWidth(), ctx.guiHeight(), now);
        for (ImageEntry e : shown) {
            float alpha = fadeAlpha(now - e.shownAt, config);
            // At alpha 0.5, the image and text get alpha 127 and the header background 0x55, since
            // its full opacity is 0xAA.
            int a = (int) (alpha * 255);
            ctx.fill(e.x, e.y - HEADER_HEIGHT, e.x + e.width, e.y, (int) (alpha * 0xAA) << 24);
            ctx.text(Minecraft.getInstance().font, "X", e.x + e.width - 9, e.y - HEADER_HEIGHT + 2, (a << 24) | 0xFFFFFF);
            // The whole texture is scaled into the e.width by e.height box.
            ctx.blit(RenderPipelines.GUI_TEXTURED, getCurrentTextureId(e), e.x, e.y, 0, 0, e.width, e.height,
                    e.imageWidth, e.imageHeight, e.imageWidth, e.imageHeight, (a << 24) | 0xFFFFFF);
            // The border encloses both the header and the image.
            drawDashedBorder(ctx, e.x, e.y - HEADER_HEIGHT, e.width, e.height + HEADER_HEIGHT, alpha, now, config);
        }
        lastDrawn = shown;
    }

    /**
     * 창 위치 계산: 첫 창은 popupPosX%/popupPosY%, 다음 창은 stackDirection으로 한 칸씩,
     * spreadMode이면 왼쪽/오른쪽 가장자리부터 나란히. 반환 순서 = 그리는 순서 (마지막이 맨 앞).
     */
    private List<ImageEntry> layoutPopups(int screenW, int screenH, long now) {
        ImgurConfig config = ImgurConfig.get();
        List<ImageEntry> shown = new ArrayList<>();
        for (ImageEntry e : entries) {
            // With popupDuration 5, an entry is dismissed once it is 5000 ms old.
            if (now - e.shownAt >= config.popupDuration * 1000L) dismissEntry(e); // 표시 시간 종료
            else shown.add(e);
        }
        int rowX = config.spreadFromRight ? screenW : 0;
        int anchorX = 0, anchorY = 0;
        for (int i = 0; i < shown.size(); i++) {
            ImageEntry e = shown.get(i);
            // The longer side becomes popupSize: a 400x200 image with popupSize 100 gets scale
            // 0.25 and a 100x50 box.
            float scale = (float) config.popupSize / Math.max(e.imageWidth, e.imageHeight);
            e.width = Math.round(e.imageWidth * scale);
            e.height = Math.round(e.imageHeight * scale);
            // Only the first shown entry sets the anchor; later entries reuse it even when their
            // sizes differ.
            if (i == 0) { // 첫 창 기준 위치
                anchorX = (screenW - e.width) * config.popupPosX / 100;
                // Example: screen 480x270, box 100x50, popupPosX 50 and popupPosY 0 give anchorX
                // 190 and anchorY 12, so the header starts at the top edge.
                anchorY = (screenH - e.height - HEADER_HEIGHT) * config.popupPosY / 100 + HEADER_HEIGHT;
            }
            int x = anchorX;
            int y = anchorY;
            if (config.spreadMode) {
                // Example from the right on a 480-wide screen: widths 100 then 80 give x 376 then
                // 292; from the left they give x 4 then 108.
                x = config.spreadFromRight ? rowX - SPREAD_GAP - e.width : rowX + SPREAD_GAP;
                rowX = config.spreadFromRight ? x : x + e.width;
            } else {
                // Offsets grow with the index in age order, since they are computed before any
                // reversal below.
                x += config.stackDirection.dx * STACK_STEP * i;
                y += config.stackDirection.dy * STACK_STEP * i;
            }
            // A position set by dragging overrides the computed one until the entry is dismissed.
            e.x = e.customX != null ? e.customX : x;
            e.y = e.customY != null ? e.customY : y;
        }
        // Drawing order puts the last entry in front: unreversed, the newest entry is in front;
        // reversed, the oldest is.
        if (!config.stackNewestFirst) Collections.reverse(shown);
        return shown;
    }

    /** 페이드: 처음과 끝 fadeDuration 동안 0 ↔ 1 */
    private static float fadeAlpha(long age, ImgurConfig config) {
        long left = config.popupDuration * 1000L - age;
        // Example with popupDuration 5 and fadeDuration 500: age 200 gives 0.4, age 4900 leaves
        // 100 and gives 0.2, and mid-life values are clamped to 1.
        float alpha = Math.min(age, left) / (float) config.fadeDuration;
        return Math.max(0f, Math.min(1f, alpha));
    }

    /** 점선 테두리: 시계 방향 둘레를 따라 dashSpeed ms마다 한 칸씩 이동 */
    private static void drawDashedBorder(GuiGraphicsExtractor ctx, int x, int y, int w, int h, float alpha,
                                         long now, ImgurConfig config) {
        int period = config.dashLength + config.dashGap;
        int perimeter = 2 * (w + h);
        // Positions run clockwise from the top-left corner; the pattern advances one unit per
        // dashSpeed ms and wraps at period.
        int shift = (int) (now / config.dashSpeed % period);
        if (!config.dashClockwise) shift = period - shift;
        // dashColor must be hex digits alone, or parseInt throws; dashAlpha is scaled by the fade.
        int color = ((int) (config.dashAlpha * alpha) << 24) | Integer.parseInt(config.dashColor, 16);
        int[] sideStart = {0, w, w + h, 2 * w + h};
        int[] sideLength = {w, h, w, h};
        // Starting one period early partly draws a dash that began before position 0.
        for (int start = shift - period; start < perimeter; start += period) {
            for (int side = 0; side < 4; side++) {
                // A dash is clipped to each side, so one crossing a corner becomes two rectangles:
                // with w 100 and dash length 4, a dash at 98 fills 98 to 100 on top and 0 to 2 on
                // the right.
                int from = Math.max(start, sideStart[side]) - sideStart[side];
                int to = Math.min(start + config.dashLength, sideStart[side] + sideLength[side]) - sideStart[side];
                if (from >= to) continue;
                int t = config.dashThickness;
                switch (side) {
                    case 0 -> ctx.fill(x + from, y, x + to, y + t, color);             // 위: 왼→오
                    case 1 -> ctx.fill(x + w - t, y + from, x + w, y + to, color);     // 오른쪽: 위→아래
                    case 2 -> ctx.fill(x + w - to, y + h - t, x + w - from, y + h, color); // 아래: 오→왼
                    default -> ctx.fill(x, y + h - to, x + t, y + h - from, color);    // 왼쪽: 아래→위
                }
            }
        }
    }

    public void dismissLatest() {
        // The list is oldest-first, so the last element is the latest.
        if (!entries.isEmpty()) dismissEntry(entries.get(entries.size() - 1));
    }

    public void dismissOldest() {
        if (!entries.isEmpty()) dismissEntry(entries.get(0));
    }

    /** 마지막 프레임에 그린 창 중 점을 품은 맨 앞 창 하나만 hit으로 판정 (임베드 이미지는 헤더 없음) */
    private ImageEntry findTopmost(double mx, double my, Predicate<ImageEntry> hit) {
        // Embedded images have no header, so the hit box starts at the image itself.
        int header = ImgurConfig.get().displayMode == ImgurConfig.DisplayMode.POPUP ? HEADER_HEIGHT : 0;
        // Walks from the front window backward and lets the first window under the point decide
        // alone, so a click on its body never reaches a window behind it; contains skips entries
        // dismissed since that frame.
        for (int i = lastDrawn.size() - 1; i >= 0; i--) {
            ImageEntry e = lastDrawn.get(i);
            if (entries.contains(e) && inside(mx, my, e.x, e.y - header, e.width, e.height + header)) return hit.test(e) ? e : null;
        }
        return null;
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    public ImageEntry getCloseButtonEntry(double mx, double my) {
        // The close box is a HEADER_HEIGHT square at the right end of the header.
        return findTopmost(mx, my, e -> inside(mx, my, e.x + e.width - HEADER_HEIGHT, e.y - HEADER_HEIGHT, HEADER_HEIGHT, HEADER_HEIGHT));
    }

    public boolean startDragIfOnHeader(double mx, double my) {
        dragging = findTopmost(mx, my, e -> inside(mx, my, e.x, e.y - HEADER_HEIGHT, e.width, HEADER_HEIGHT));
        if (dragging == null) return false;
        // The offset keeps the grabbed point under the cursor while updateDrag moves the window.
        dragOffsetX = mx - dragging.x;
        dragOffsetY = my - dragging.y;
        return true;
    }

    public void updateDrag(double mx, double my) {
        if (dragging == null) return;
        dragging.customX = (int) (mx - dragOffsetX);
        dragging.customY = (int) (my - dragOffsetY);
    }

    public void endDrag() {
        dragging = null;
    }

    public ImageEntry getClickedEntry(double mx, double my) {
        return findTopmost(mx, my, e -> inside(mx, my, e.x, e.y, e.width, e.height));
    }

    // ===== 채팅 삽입 모드 =====

    public void onNewChatMessage() {
        // Each new message raises every embedded image by one line in renderHudTail.
        messageCount++;
    }

    /** 이미지는 메시지 줄 바로 위 chatLines 줄, 이후 메시지마다 한 줄 위로; 채팅 맨 위를 넘으면 숨김 */
    public void renderHudTail(GuiGraphicsExtractor ctx) {
        ImgurConfig config = ImgurConfig.get();
        if (config.displayMode != ImgurConfig.DisplayMode.CHAT_EMBED) return;
        int linesPerPage = Minecraft.getInstance().gui.hud.getChat().getLinesPerPage();
        List<ImageEntry> shown = new ArrayList<>();
        for (ImageEntry e : entries) {
            int linesAfter = messageCount - e.messageIndex;
            // Example with 10 lines per page and chatLines 3: six later messages give 9 and the
            // image shows; seven give 10 and it is hidden.
            if (linesAfter + config.chatLines >= linesPerPage) continue;
            e.height = config.chatLines * LINE_HEIGHT;
            // The aspect ratio is kept: chatLines 3 gives height 27, so a 200x100 image is 54
            // wide.
            e.width = e.imageWidth * e.height / e.imageHeight;
            e.x = 4;
            // Example with guiHeight 270, no later messages and chatLines 3: 270 - 40 - 4*9 = 194;
            // the extra line leaves room for the message that carried the link below the image.
            e.y = ctx.guiHeight() - CHAT_BOTTOM - (linesAfter + 1 + config.chatLines) * LINE_HEIGHT;
            ctx.blit(RenderPipelines.GUI_TEXTURED, getCurrentTextureId(e), e.x, e.y, 0, 0, e.width, e.height,
                    e.imageWidth, e.imageHeight, e.imageWidth, e.imageHeight, 0xFFFFFFFF);
            shown.add(e);
        }
        // Hit tests now see only the embedded images drawn this frame.
        lastDrawn = shown;
    }
}

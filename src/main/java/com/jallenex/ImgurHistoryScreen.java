/*
 * Shows the popup's image history as a scrollable, searchable list with the newest item first, and
 * opens a full-screen viewer when a row is clicked. init builds the list widget, copies the
 * history into allEntries in reverse order, and wires the search box. The search box's responder
 * stores the query and calls refreshList, which refills the widget from allEntries. Each row loads
 * its thumbnail lazily on first draw: bytes come from the popup's image cache, decoding runs on a
 * daemon thread, and texture registration is handed back to the client thread. Textures registered
 * here are tracked in loadedTextures and released in onClose.
 */
package com.jallenex;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * 이미지 히스토리 전용 스크린.
 *
 * 기능:
 *   - 스크롤 가능한 히스토리 목록 (ContainerObjectSelectionList)
 *   - 각 항목: 썸네일 + 타임스탬프 + 서버명 + 채팅메시지
 *   - 텍스트 검색 필터
 *   - 항목 클릭 시 전체화면 ImageViewerScreen 열기
 */
public class ImgurHistoryScreen extends Screen {

    /**
     * Gives a 24-hour hour:minute string. It is only used in row constructors, which run inside
     * init on the client thread.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

    // ── 위젯 ──────────────────────────────────────────────────────────────────
    private HistoryListWidget list;
    /**
     * The search box is recreated on every init, while the typed text lives in searchQuery, so a
     * resize keeps the filter and setValue puts it back.
     */
    private EditBox searchField;

    // ── 텍스처 ────────────────────────────────────────────────────────────────
    private final List<Identifier> loadedTextures = new ArrayList<>();

    // ── 데이터 ────────────────────────────────────────────────────────────────
    private final List<HistoryListEntry> allEntries = new ArrayList<>();
    /**
     * Holds the raw typed text; refreshList lowercases it before matching, and an empty string
     * shows every entry.
     */
    private String searchQuery = "";

    // ── 썸네일 캐시 (Identifier, width, height) ──────────────────────────────
    private final Map<String, ThumbInfo> thumbInfoCache = new HashMap<>();

    // ── 생성 ──────────────────────────────────────────────────────────────────

    public ImgurHistoryScreen() {
        super(Component.translatable("jallenex.screen.history"));
    }

    // ── 초기화 ────────────────────────────────────────────────────────────────

    @Override
    protected void init() {
        // 히스토리 리스트
        list = new HistoryListWidget(minecraft, width, height - 80, 48, 62);
        // The list spans the full width, starts at y 48 and is 80 pixels shorter than the screen,
        // which leaves room for the title and search box above and the close button below; each
        // row is 62 pixels tall.
        addRenderableWidget(list);

        // 엔트리 빌드
        allEntries.clear();
        // allEntries is rebuilt on every init, so rows and their thumbnail flags are new after a
        // resize. Textures already decoded are reused through thumbInfoCache.
        List<ImagePopupRenderer.HistoryEntry> history = JalleNexMod.POPUP.getHistory();
        // 최신순으로 (역순)
        for (int i = history.size() - 1; i >= 0; i--) {
            // Walking backwards puts the last history item first: indices 0, 1, 2 become rows 2,
            // 1, 0.
            allEntries.add(new HistoryListEntry(history.get(i)));
        }

        // 검색 필드
        int searchW = Math.min(width - 20, 420);
        // The box is centered and at most 420 wide, the same formula as getRowWidth. On a 300-wide
        // screen it is 280 wide and sits at x 10.
        searchField = new EditBox(font, width / 2 - searchW / 2, 28, searchW, 16,
                Component.literal(""));
        searchField.setHint(Component.translatable("jallenex.history.search_placeholder"));
        searchField.setResponder(query -> {
            searchQuery = query;
            refreshList();
        });
        // setValue runs after the responder is attached, so it goes through refreshList; this is
        // what first fills the list widget.
        searchField.setValue(searchQuery);
        addRenderableWidget(searchField);

        // 닫기 버튼
        addRenderableWidget(Button.builder(
                Component.translatable("jallenex.button.close"),
                btn -> onClose()
        ).bounds(width / 2 - 50, height - 28, 100, 20).build());
    }

    private void refreshList() {
        // Guards against calls made before init has created the widget.
        if (list == null) {
            return;
        }
        // The widget is emptied and refilled in the stored order, so filtering hides rows but
        // never reorders them.
        list.clearAll();
        // Lowercasing here and inside matches makes the search case-insensitive.
        String q = searchQuery.toLowerCase();
        for (HistoryListEntry entry : allEntries) {
            if (q.isEmpty() || entry.matches(q)) {
                list.addEntry(entry);
            }
        }
    }

    // ── 렌더링 ────────────────────────────────────────────────────────────────

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // Widgets are drawn first, so the title and the empty message appear on top of them.
        super.extractRenderState(ctx, mouseX, mouseY, delta);
        // 타이틀
        ctx.centeredText(font, this.title, width / 2, 13, 0xFFFFFFFF);
        // 빈 목록 메시지
        if (allEntries.isEmpty()) {
            // This tests allEntries, not the filtered rows, so a search with no hits shows a blank
            // list without this message.
            ctx.centeredText(font,
                    I18n.get("jallenex.history.empty"),
                    width / 2, height / 2, 0xFF888888);
        }
    }

    @Override
    public void onClose() {
        // 로드된 텍스처 모두 해제
        for (Identifier id : loadedTextures) {
            // Each texture a row registered is released here. The list is then cleared, so a
            // second call has nothing left to release.
            this.minecraft.getTextureManager().release(id);
        }
        loadedTextures.clear();
        this.minecraft.gui.setScreen(null);
    }

    /**
     * Returning false keeps the game running behind this screen in single player.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    // ── 히스토리 리스트 위젯 ──────────────────────────────────────────────────

    private class HistoryListWidget
            extends ContainerObjectSelectionList<HistoryListEntry> {

        public HistoryListWidget(Minecraft mc, int w, int h, int y, int itemH) {
            super(mc, w, h, y, itemH);
        }

        /**
         * Rows are at most 420 wide and keep a 10-pixel margin on each side on narrow screens.
         */
        @Override public int getRowWidth() { return Math.min(ImgurHistoryScreen.this.width - 20, 420); }

        @Override
        public int addEntry(HistoryListEntry entry) {
            return super.addEntry(entry);
        }

        public void clearAll() {
            // Exposes the parent's clearEntries to refreshList.
            this.clearEntries();
        }
    }

    // ── 리스트 항목 ───────────────────────────────────────────────────────────

    private class HistoryListEntry
            extends ContainerObjectSelectionList.Entry<HistoryListEntry> {

        /**
         * The raw record is used for searching and clicks, while the three strings below are
         * display copies with null values replaced.
         */
        private final ImagePopupRenderer.HistoryEntry data;
        private final String timeStr;
        private final String serverStr;
        private final String chatStr;

        // 썸네일
        private Identifier thumbTexId;
        /**
         * Pixel size of the loaded thumbnail. It is only valid once thumbLoaded is true, and it
         * serves both for scaling and as the texture size passed to blit.
         */
        private int thumbW, thumbH;
        private boolean thumbLoaded = false;
        /**
         * Set before any early return, so each row tries only once. A row whose bytes are not yet
         * cached on its first draw keeps the placeholder until init builds new rows.
         */
        private boolean thumbAttempted = false;

        HistoryListEntry(ImagePopupRenderer.HistoryEntry e) {
            this.data     = e;
            // The timestamp is read as epoch milliseconds and shown as a bracketed hour:minute
            // string.
            this.timeStr  = "[" + TIME_FORMAT.format(new Date(e.timestamp)) + "]";
            this.serverStr= e.serverName != null ? e.serverName : "?";
            this.chatStr  = e.chatText != null ? e.chatText : "";
        }

        /**
         * Expects q already lowercased. It checks chat text, then server name, then original URL,
         * skips null fields, and returns on the first substring hit; time and thumbnail URL are
         * not searched.
         */
        boolean matches(String q) {
            if (data.chatText != null && data.chatText.toLowerCase().contains(q)) return true;
            if (data.serverName != null && data.serverName.toLowerCase().contains(q)) return true;
            if (data.originalUrl != null && data.originalUrl.toLowerCase().contains(q)) return true;
            return false;
        }

        private void tryLoadThumbnail() {
            if (thumbAttempted) {
                return;
            }
            thumbAttempted = true;
            if (data.thumbnailUrl == null) {
                return;
            }

            // 캐시 확인
            ThumbInfo info = thumbInfoCache.get(data.thumbnailUrl);
            if (info != null) {
                thumbTexId   = info.texId;
                thumbW       = info.width;
                thumbH       = info.height;
                thumbLoaded  = true;
                return;
            }

            byte[] cached = JalleNexMod.POPUP.getCachedImage(data.thumbnailUrl);
            if (cached == null) {
                return; // 아직 캐시 미준비
            }
            // 백그라운드에서 디코딩 후 메인 스레드에서 텍스처 등록
            Thread t = new Thread(() -> {
                try {
                    // The cached bytes are converted first because NativeImage.read reads PNG
                    // data.
                    byte[] pngBytes = JalleNexMod.POPUP.ensurePng(cached);
                    NativeImage img = NativeImage.read(new ByteArrayInputStream(pngBytes));

                    Minecraft.getInstance().execute(() -> {
                        try {
                            DynamicTexture dynTex = new DynamicTexture(() -> "imgur_history", img);
                            Identifier id = Identifier.fromNamespaceAndPath("jallenex",
                                    "history_" + System.nanoTime());
                            Minecraft.getInstance().getTextureManager().register(id, dynTex);
                            // These fields are written on the client thread, which is also the
                            // thread that reads them while drawing.
                            this.thumbTexId = id;
                            this.thumbW = img.getWidth();
                            this.thumbH = img.getHeight();
                            this.thumbLoaded = true;
                            // loadedTextures 추적 (onClose 릴리스용)
                            loadedTextures.add(id);
                            // 캐시에도 저장
                            ThumbInfo newInfo = new ThumbInfo();
                            newInfo.texId   = id;
                            newInfo.width   = img.getWidth();
                            newInfo.height  = img.getHeight();
                            thumbInfoCache.put(data.thumbnailUrl, newInfo);
                        } catch (Exception ex) {
                            JalleNexMod.LOGGER.warn("[JalleNex] 히스토리 썸네일 등록 실패", ex);
                        }
                    });
                } catch (Exception ex) {
                    // Any read or register failure is only logged. thumbLoaded stays false, so the
                    // row keeps drawing the "?" placeholder.
                    JalleNexMod.LOGGER.warn("[JalleNex] 히스토리 썸네일 로드 실패", ex);
                }
            }, "Imgur-HistThumb");
            // As a daemon thread it does not keep the JVM alive at exit.
            t.setDaemon(true);
            t.start();
        }

        @Override
        public void extractContent(GuiGraphicsExtractor ctx, int mouseX, int mouseY, boolean hovered, float delta) {
            // Runs on every draw, but thumbAttempted makes it do work only once per row.
            tryLoadThumbnail();

            int x = this.getContentX();
            int y = this.getContentY();
            int w = this.getContentWidth();
            int h = this.getContentHeight();

            // 배경
            int bg = hovered ? 0x44FFFFFF : 0x22FFFFFF;
            ctx.fill(x, y, x + w, y + h, bg);

            // 하단 구분선
            ctx.fill(x, y + h - 1, x + w, y + h, 0x11FFFFFF);

            // 썸네일 (좌측 고정)
            int p = 4;
            // The thumbnail box is square and inset 4 pixels on every side, so a content height of
            // 58 gives a 50-pixel box.
            int thumbSize = h - p * 2;
            int tX = x + p, tY = y + p;
            ctx.fill(tX, tY, tX + thumbSize, tY + thumbSize, 0x44000000);

            if (thumbLoaded && thumbTexId != null) {
                // Fits the image in the box, keeps its aspect ratio and never enlarges it. A
                // 200x100 image in a 50 box gets scale min(0.25, 0.5) = 0.25, is drawn 50x25, and
                // is offset (50-25)/2 = 12 down.
                float scale = Math.min((float) thumbSize / thumbW, (float) thumbSize / thumbH);
                if (scale > 1.0f) {
                    scale = 1.0f;
                }
                int dw = (int) (thumbW * scale);
                int dh = (int) (thumbH * scale);
                int dx = tX + (thumbSize - dw) / 2;
                int dy = tY + (thumbSize - dh) / 2;
                // The whole thumbW x thumbH texture is drawn into the dw x dh rectangle, so the
                // full image is scaled rather than cropped.
                ctx.blit(RenderPipelines.GUI_TEXTURED, thumbTexId,
                        dx, dy, 0.0f, 0.0f, dw, dh, thumbW, thumbH, thumbW, thumbH, 0xFFFFFFFF);
            } else {
                ctx.centeredText(font, "?", tX + thumbSize / 2, tY + thumbSize / 2 - 4, 0xFF666666);
            }

            // 텍스트 영역
            int tx = tX + thumbSize + 8;
            // Text width runs from right of the thumbnail to 4 pixels short of the row's right
            // edge.
            int maxTw = x + w - tx - 4;
            int lineY = tY + 4;

            // 시각 + 서버명
            ctx.text(font, timeStr, tx, lineY, 0xFF888888);
            int timeW = font.width(timeStr + " ");
            String srv = serverStr;
            // The server name is cut to whatever width is left after the time and a space.
            if (font.width(srv) > maxTw - timeW) {
                srv = font.plainSubstrByWidth(srv, maxTw - timeW);
            }
            ctx.text(font, srv, tx + timeW, lineY, 0xFF55FFFF);
            lineY += 12;

            // 채팅 메시지
            if (!chatStr.isEmpty()) {
                String line1 = chatStr;
                String line2 = null;
                // Chat text takes at most two lines. line1 is the widest prefix that fits, and
                // line2 is the rest; if line2 is still too wide, it is cut to leave room for two
                // dots.
                if (font.width(line1) > maxTw) {
                    line1 = font.plainSubstrByWidth(line1, maxTw);
                    // Works because plainSubstrByWidth returns a prefix, so line1's length marks
                    // where line2 begins.
                    line2 = chatStr.substring(line1.length());
                    if (font.width(line2) > maxTw) {
                        line2 = font.plainSubstrByWidth(line2, maxTw - font.width("..")) + "..";
                    }
                }
                ctx.text(font, line1, tx, lineY, 0xFFCCCCCC);
                if (line2 != null && !line2.isEmpty()) {
                    ctx.text(font, line2, tx, lineY + 11, 0xFFAAAAAA);
                }
            }

            // URL (하단)
            if (data.originalUrl != null) {
                // The URL is pinned 8 pixels above the bottom of the thumbnail box, below the chat
                // lines.
                int urlY = tY + thumbSize - 8;
                String url = data.originalUrl;
                if (font.width(url) > maxTw) {
                    url = font.plainSubstrByWidth(url, maxTw - font.width("..")) + "..";
                }
                ctx.text(font, url, tx, urlY, 0xFF6688AA);
            }
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
            // 클릭 → 전체화면 뷰어
            if (!doubled) {
                // A single click builds a throwaway entry for the viewer. The texture id and size
                // are copied only when the thumbnail is loaded; otherwise only URLs and chat text
                // are set.
                ImagePopupRenderer.ImageEntry tempEntry = new ImagePopupRenderer.ImageEntry();
                tempEntry.originalUrl = data.originalUrl;
                tempEntry.chatText    = data.chatText;
                tempEntry.resolvedImageUrl = data.thumbnailUrl;
                if (thumbLoaded && thumbTexId != null) {
                    tempEntry.textureId    = thumbTexId;
                    tempEntry.imageWidth   = thumbW;
                    tempEntry.imageHeight  = thumbH;
                }
                Minecraft.getInstance().execute(() ->
                    Minecraft.getInstance().gui.setScreen(new ImageViewerScreen(tempEntry, ImgurHistoryScreen.this)));
                return true;
            }
            // Double clicks are reported as not handled.
            return false;
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            // Rows have no child widgets, so both lists are empty and the row itself receives the
            // clicks.
            return List.of();
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of();
        }
    }

    /** 썸네일 정보 저장용 가변 클래스. */
    private static class ThumbInfo {
        /**
         * One record per thumbnail URL, reused by rows that init builds later; the same id is also
         * added to loadedTextures.
         */
        Identifier texId;
        int width;
        int height;
    }
}

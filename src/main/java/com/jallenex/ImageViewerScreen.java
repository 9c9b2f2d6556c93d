/*
 * Shows one image entry at full size on a dimmed overlay, with save, copy, open-link and close
 * buttons. On init it draws the entry's thumbnail (or its animated frame) and starts a daemon
 * thread that fetches the original bytes, trying the popup renderer's cache before the network. It
 * then either splits a GIF into per-frame textures or decodes a static image, and registers the
 * textures on the client thread. Setting originalTextureId switches rendering from the thumbnail
 * to the original. The background threads and the render thread share originalBytes, the loading
 * flag and the status fields savedUntil and savedPathText. Closing releases the registered
 * textures and restores the parent screen.
 */
package com.jallenex;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * 전체 해상도 이미지 뷰어
 * - 원본 이미지 다운로드 및 전체 해상도 렌더링
 * - 데이터가 GIF인 경우 원본 다운로드로 바로 애니메이션 GIF 표시
 * - 다운로드 버튼으로 게임 디렉토리의 imgur-downloads 폴더에 저장
 * - 크기는 게임 해상도에 맞춰 축소 (비율 유지, 확대 없음)
 */
public class ImageViewerScreen extends Screen {

    /**
     * Drawn until the original texture exists; downloadImage also fetches on demand only when this
     * is non-null.
     */
    private final Identifier thumbnailTextureId;
    /**
     * Thumbnail pixel size, used for layout and the size label while no original texture is
     * registered.
     */
    private final int thumbWidth;
    private final int thumbHeight;
    /**
     * Page link used by openLink and as the fetch fallback; when null, init starts no original
     * load.
     */
    private final String originalUrl;
    /**
     * Direct image address, preferred over originalUrl for every fetch when non-null.
     */
    private final String resolvedImageUrl;
    /**
     * Message text drawn at the top-left corner when non-null.
     */
    private final String chatText;
    /**
     * Kept so the current animated thumbnail frame can be asked for on each render.
     */
    private final ImagePopupRenderer.ImageEntry sourceEntry;

    /**
     * Full-resolution texture, or the first frame for a GIF; null until the loader registers it on
     * the client thread.
     */
    private Identifier originalTextureId;
    private int originalWidth;
    private int originalHeight;
    /**
     * Cleared by init when there is no originalUrl, otherwise by the loader's success or failure
     * callback; drives the loading labels.
     */
    private boolean loadingOriginal = true;
    /**
     * Bytes used by save and clipboard copy; null until the loader fetches them, and replaced by
     * PNG-converted bytes for static images when conversion succeeds.
     */
    private byte[] originalBytes;

    // 원본 GIF 애니메이션 데이터
    private boolean originalIsGif;
    /**
     * One registered texture per decoded frame in display order, indexed in parallel with
     * originalGifFrameDelays.
     */
    private List<Identifier> originalGifFrameIds;
    private int[] originalGifFrameDelays;
    /**
     * Sum of the frame delays, used as the loop period in getOriginalGifFrame.
     */
    private int originalGifTotalDuration;

    private Button downloadBtn;
    private Button copyBtn;
    private Button linkBtn;
    /**
     * Time in epoch millis until which status text stays shown; 0 means no status is pending, and
     * render resets it once the time passes.
     */
    private long savedUntil;
    /**
     * Saved file path, copy progress or failure text, shown above the buttons while savedUntil has
     * not passed.
     */
    private String savedPathText;
    // 뷰어 오픈 시각 (페이드인 애니메이션용)
    private long openTime;
    private static final long FADE_IN_MS = 200;

    /**
     * Screen restored by onClose; null when the one-argument constructor is used.
     */
    private final Screen parent;

    public ImageViewerScreen(ImagePopupRenderer.ImageEntry entry) {
        this(entry, null);
    }

    /**
     * Copies the entry's texture, size, URLs and text up front; the entry itself is used again
     * only for the animated-thumbnail lookup.
     */
    public ImageViewerScreen(ImagePopupRenderer.ImageEntry entry, Screen parent) {
        super(Component.literal("Image Viewer"));
        this.parent = parent;
        this.sourceEntry = entry;
        this.thumbnailTextureId = entry.getTextureId();
        this.thumbWidth = entry.getImageWidth();
        this.thumbHeight = entry.getImageHeight();
        this.originalUrl = entry.getOriginalUrl();
        this.resolvedImageUrl = entry.getResolvedImageUrl();
        this.chatText = entry.getChatText();
    }

    @Override
    protected void init() {
        // Start point of the fade measured by getAlpha.
        openTime = System.currentTimeMillis();

        // 하단 버튼: 저장 | 복사 | 링크 열기 | 닫기
        int btnW = 80;
        int gap = 8;
        // Four 80-wide buttons and three 8-wide gaps give 344; on a 427-wide GUI, startX = 213 -
        // 172 = 41, which centres the row.
        int totalW = btnW * 4 + gap * 3;
        int btnY = this.height - 30;
        int startX = this.width / 2 - totalW / 2;

        // 원본 로드 전이면 다운로드가 필요하므로 렌더 스레드 밖에서 실행
        downloadBtn = this.addRenderableWidget(Button.builder(Component.translatable("jallenex.button.download"), btn -> {
            // Saving may need a network fetch, so it runs on its own thread instead of the render
            // thread.
            new Thread(this::downloadImage, "JalleNex-Download").start();
        }).bounds(startX, btnY, btnW, 20).build());

        copyBtn = this.addRenderableWidget(Button.builder(Component.translatable("jallenex.button.copy_clipboard"), btn -> {
            // copyToClipboard may also fetch, and it starts a further thread for the external
            // clipboard process.
            new Thread(this::copyToClipboard, "JalleNex-Copy").start();
        }).bounds(startX + btnW + gap, btnY, btnW, 20).build());

        linkBtn = this.addRenderableWidget(Button.builder(Component.translatable("jallenex.button.open_link"), btn -> {
            // Runs inline because it only hands a URI to the platform.
            openLink();
        }).bounds(startX + (btnW + gap) * 2, btnY, btnW, 20).build());

        this.addRenderableWidget(Button.builder(Component.translatable("jallenex.button.close"), btn -> {
            // Same exit path as clicking outside the buttons, so textures are released.
            this.onClose();
        }).bounds(startX + (btnW + gap) * 3, btnY, btnW, 20).build());

        // 백그라운드에서 전체 해상도 / GIF 원본 로드
        if (originalUrl != null) {
            // Returns at once; the texture appears on a later frame.
            loadOriginalImage();
        } else {
            // Nothing will load, so the thumbnail size is shown without the loading note.
            loadingOriginal = false;
        }
    }

    /**
     * 원본 이미지 / GIF 다운로드 및 렌더링.
     * GIF의 경우 원본 바이트를 그대로 가져와서 애니메이션 GIF를 뷰어에서 재생합니다.
     */
    private void loadOriginalImage() {
        loadingOriginal = true;
        // The shared popup renderer supplies the cache, download, GIF parsing and PNG conversion.
        var renderer = JalleNexMod.POPUP;
        Thread thread = new Thread(() -> {
            try {
                String urlToDownload = resolvedImageUrl != null ? resolvedImageUrl : originalUrl;
                byte[] imageBytes = renderer.getCachedImage(urlToDownload);
                // On a cache miss for the resolved URL, the original URL's cache entry is tried
                // before any network request; a download still goes to urlToDownload.
                if (imageBytes == null && resolvedImageUrl != null) {
                    imageBytes = renderer.getCachedImage(originalUrl);
                }
                if (imageBytes == null) {
                    // Download errors go to the outer catch, which leaves the thumbnail in place.
                    imageBytes = renderer.downloadImage(urlToDownload);
                }
                // Stored before decoding, so save and copy have the bytes even if decoding later
                // fails.
                originalBytes = imageBytes;

                // GIF 체크: GIF 매직 바이트 확인 && GIF를 정적으로 변환하도록 설정되지 않은 경우
                boolean isGifFile = imageBytes.length >= 3
                        && imageBytes[0] == 0x47 && imageBytes[1] == 0x49 && imageBytes[2] == 0x46;

                // With gifAsStatic enabled, GIF bytes take the static path below.
                if (isGifFile && !ImgurConfig.get().gifAsStatic) {
                    // Frame parsing stays on the background thread; only texture creation is moved
                    // to the client thread.
                    var gifData = renderer.parseGifFrames(imageBytes);
                    // Textures are registered and fields set on the client thread, so render sees
                    // the GIF state only once the whole block has run.
                    Minecraft.getInstance().execute(() -> {
                        try {
                            originalIsGif = true;
                            originalGifFrameIds = new ArrayList<>();
                            // Unboxed into an array for the index lookups in getOriginalGifFrame.
                            originalGifFrameDelays = gifData.frameDelays.stream().mapToInt(Integer::intValue).toArray();
                            originalGifTotalDuration = gifData.totalDuration;
                            originalWidth = gifData.width;
                            originalHeight = gifData.height;

                            for (int i = 0; i < gifData.frameImages.size(); i++) {
                                var dynTex = new DynamicTexture(() -> "imgur_viewer_gif", gifData.frameImages.get(i));
                                // nanoTime plus the frame index keeps IDs distinct between frames
                                // and between viewers.
                                Identifier frameId = Identifier.fromNamespaceAndPath("jallenex", "viewer_gif_" + System.nanoTime() + "_" + i);
                                Minecraft.getInstance().getTextureManager().register(frameId, dynTex);
                                originalGifFrameIds.add(frameId);
                            }
                            // Assigned after every frame is registered; with zero frames, get(0)
                            // throws and the catch ends loading while the thumbnail stays.
                            originalTextureId = originalGifFrameIds.get(0);
                            loadingOriginal = false;
                        } catch (Exception e) {
                            JalleNexMod.LOGGER.error("[JalleNex] 원본 GIF 텍스처 등록 실패", e);
                            loadingOriginal = false;
                        }
                    });
                } else {
                    // 정적 이미지 (JPEG/PNG 등) — PNG로 변환되면 변환된 바이트를 원본으로 보관
                    NativeImage img;
                    try {
                        // On success the converted bytes replace originalBytes; if conversion or
                        // its decode throws, the raw bytes are decoded instead, and a failure
                        // there reaches the outer catch.
                        byte[] pngBytes = renderer.ensurePng(imageBytes);
                        originalBytes = pngBytes;
                        img = NativeImage.read(new ByteArrayInputStream(pngBytes));
                    } catch (Exception e) {
                        img = NativeImage.read(new ByteArrayInputStream(imageBytes));
                    }
                    // Effectively-final copy needed for capture by the lambda.
                    NativeImage finalImg = img;
                    Minecraft.getInstance().execute(() -> {
                        var dynTex = new DynamicTexture(() -> "imgur_viewer", finalImg);
                        originalTextureId = Identifier.fromNamespaceAndPath("jallenex",
                                "viewer_" + System.currentTimeMillis());
                        Minecraft.getInstance().getTextureManager().register(originalTextureId, dynTex);
                        originalWidth = finalImg.getWidth();
                        originalHeight = finalImg.getHeight();
                        loadingOriginal = false;
                    });
                }
            } catch (Exception e) {
                // The loading flag is cleared on the client thread, so render falls back to the
                // thumbnail size label.
                JalleNexMod.LOGGER.error("[JalleNex] 원본 이미지 로드 실패", e);
                Minecraft.getInstance().execute(() -> {
                    loadingOriginal = false;
                });
            }
        }, "Imgur-OriginalLoader");
        // Daemon, so an unfinished load does not keep the JVM alive at exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * 이미지 다운로드 — 보관된 원본 바이트를 새 파일로 저장
     */
    private void downloadImage() {
        // 원본 바이트가 없을 경우 즉시 다운로드 시도
        byte[] bytesToSave = originalBytes;
        // Fetches directly only when the loader has not yet stored bytes or failed to.
        if (bytesToSave == null && thumbnailTextureId != null) {
            String targetUrl = resolvedImageUrl != null ? resolvedImageUrl : originalUrl;
            if (targetUrl != null) {
                try {
                    bytesToSave = JalleNexMod.POPUP.downloadImage(targetUrl);
                } catch (Exception ignored) {}
            }
        }

        // Covers a missing URL and a failed fetch; render restores the label after 2 seconds.
        if (bytesToSave == null) {
            downloadBtn.setMessage(Component.translatable("jallenex.status.failed"));
            savedUntil = System.currentTimeMillis() + 2000;
            return;
        }

        try {
            var gameDir = FabricLoader.getInstance().getGameDir();
            var dir = gameDir.resolve("imgur-downloads");
            // Does nothing if the folder already exists.
            Files.createDirectories(dir);
            // Timestamp name in the imgur-downloads folder under the game directory.
            String filename = "imgur_" + System.currentTimeMillis() + ".png";
            var path = dir.resolve(filename);
            Files.write(path, bytesToSave);

            JalleNexMod.LOGGER.info("[JalleNex] 이미지 저장: {}", path);
            downloadBtn.setMessage(Component.translatable("jallenex.status.saved"));
            savedPathText = path.toString();
            // The saved path stays shown for 5 seconds.
            savedUntil = System.currentTimeMillis() + 5000;
        } catch (Exception e) {
            JalleNexMod.LOGGER.error("[JalleNex] 이미지 저장 실패", e);
            downloadBtn.setMessage(Component.translatable("jallenex.status.failed"));
            savedUntil = System.currentTimeMillis() + 2000;
        }
    }

    /**
     * YouTube 등 원본 URL 링크를 브라우저에서 엽니다.
     */
    private void openLink() {
        // Does nothing when the entry has no original link.
        if (originalUrl != null) {
            try {
                String targetUrl = originalUrl;
                // 썸네일 URL(예: https://img.youtube.com/vi/ID/hqdefault.jpg)을
                // 실제 재생 가능한 YouTube 영상 페이지(https://www.youtube.com/watch?v=ID)로 변환
                if (targetUrl.contains("img.youtube.com/vi/")) {
                    int viIdx = targetUrl.indexOf("/vi/");
                    int end = viIdx + 4;
                    int slashIdx = targetUrl.indexOf("/", end);
                    if (slashIdx > end) {
                        String id = targetUrl.substring(end, slashIdx);
                        targetUrl = "https://www.youtube.com/watch?v=" + id;
                    }
                }
                // URI.create throws on a malformed URL; the catch logs it.
                Util.getPlatform().openUri(URI.create(targetUrl));
            } catch (Exception e) {
                JalleNexMod.LOGGER.error("[JalleNex] 링크 열기 실패", e);
            }
        }
    }

    /**
     * 시스템 클립보드에 이미지 복사 (OS별 명령 이용).
     */
    private void copyToClipboard() {
        // Same fallback fetch as downloadImage, but without the thumbnail condition.
        byte[] bytesToCopy = originalBytes;
        if (bytesToCopy == null) {
            String targetUrl = resolvedImageUrl != null ? resolvedImageUrl : originalUrl;
            if (targetUrl != null) {
                try {
                    bytesToCopy = JalleNexMod.POPUP.downloadImage(targetUrl);
                } catch (Exception ignored) {}
            }
        }

        if (bytesToCopy == null) {
            // Failure appears only as status text; the download button label is unchanged.
            savedPathText = I18n.get("jallenex.status.failed");
            savedUntil = System.currentTimeMillis() + 2000;
            return;
        }

        final byte[] finalBytes = bytesToCopy;
        savedPathText = I18n.get("jallenex.status.loading");
        // The loading text is kept for up to 10 seconds, matching the process wait.
        savedUntil = System.currentTimeMillis() + 10000;

        // Decoding and waiting on the external process stay off the caller thread.
        Thread clipThread = new Thread(() -> {
            try {
                // 1. 이미지 데이터를 디코딩
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(finalBytes));
                // ImageIO.read returns null for formats it cannot decode.
                if (img == null) throw new RuntimeException("이미지 디코딩 실패");

                // 2. 임시 파일로 저장
                File tempFile = File.createTempFile("jallenex_clip_", ".png");
                // Backstop only; the file is deleted explicitly once the wait returns.
                tempFile.deleteOnExit();
                // Re-encoded so every clipboard tool receives PNG data whatever the source format.
                ImageIO.write(img, "png", tempFile);

                // 3. OS별 클립보드 명령 실행
                String os = System.getProperty("os.name").toLowerCase();
                ProcessBuilder pb;
                // The platform is chosen by substring of the lowercased os.name.
                if (os.contains("win")) {
                    // Windows: PowerShell 이용
                    String cmd = "Add-Type -AssemblyName System.Windows.Forms; " +
                                 "[System.Windows.Forms.Clipboard]::SetImage([System.Drawing.Image]::FromFile('" +
                                 tempFile.getAbsolutePath().replace("'", "''") + "'))";
                    // Single quotes in the path are doubled, escaping them inside the
                    // single-quoted PowerShell string.
                    pb = new ProcessBuilder("powershell", "-NoProfile", "-Command", cmd);
                } else if (os.contains("mac")) {
                    // macOS: osascript 이용
                    String cmd = "set the clipboard to (read (POSIX file \"" + tempFile.getAbsolutePath() + "\") as «class PNGf»)";
                    // osascript reads the file as PNG data into the clipboard.
                    pb = new ProcessBuilder("osascript", "-e", cmd);
                } else {
                    // Linux / 기타: xclip 이용
                    pb = new ProcessBuilder("xclip", "-selection", "clipboard", "-t", "image/png", "-i", tempFile.getAbsolutePath());
                }

                // Merges stderr into stdout, so only one stream is produced.
                pb.redirectErrorStream(true);
                Process process = pb.start();

                // 10초 내 완료 확인
                boolean finished = process.waitFor(10, TimeUnit.SECONDS);
                // Deleted once the wait returns, whether or not the process finished.
                tempFile.delete();

                // Success needs both completion within the timeout and exit code 0.
                if (finished && process.exitValue() == 0) {
                    savedPathText = I18n.get("jallenex.status.copied_clipboard");
                    savedUntil = System.currentTimeMillis() + 3000;
                } else {
                    if (!finished) {
                        // A process that timed out is killed before failure is reported.
                        process.destroyForcibly();
                    }
                    throw new RuntimeException("클립보드 프로세스 실패");
                }
            } catch (Exception cEx) {
                JalleNexMod.LOGGER.error("[JalleNex] 클립보드 복사 실패", cEx);
                // Replaces the loading text, showing failure for 2 seconds.
                savedPathText = I18n.get("jallenex.status.failed");
                savedUntil = System.currentTimeMillis() + 2000;
            }
        }, "JalleNex-Clipboard");
        clipThread.start();
    }

    /**
     * 키보드 단축키 처리: Ctrl+C로 즉시 클립보드 복사.
     */
    @Override
    public boolean keyPressed(KeyEvent input) {
        // Ctrl is checked through the modifier bit mask; any other key goes to the default Screen
        // handling.
        if (input.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_C && (input.modifiers() & org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL) != 0) {
            new Thread(this::copyToClipboard, "JalleNex-Copy").start();
            return true;
        }
        return super.keyPressed(input);
    }

    /**
     * 현재 페이드 알파 (0.0 → 1.0)
     */
    private float getAlpha() {
        long elapsed = System.currentTimeMillis() - openTime;
        // After 200 ms it stays at 1; at 100 ms it is 0.5.
        if (elapsed >= FADE_IN_MS) return 1.0f;
        return (float) elapsed / FADE_IN_MS;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        float alpha = getAlpha();
        // 배경 — 알파 적용
        int bgAlpha = (int) (alpha * 187); // 0xBB = 187
        // Only the alpha byte is set, so the overlay is black, reaching 187 alpha at the end of
        // the fade.
        ctx.fill(0, 0, this.width, this.height, (bgAlpha << 24));

        // 원래의 파일 다운로드 버튼 시간 체크 및 복구
        if (savedUntil > 0 && System.currentTimeMillis() > savedUntil) {
            // Restores the label after save or failure, and clears the status text on the render
            // thread.
            downloadBtn.setMessage(Component.translatable("jallenex.button.download"));
            savedUntil = 0;
            savedPathText = null;
        }

        // 이미지 표시
        Identifier texId;
        int imgW, imgH;
        // Order of precedence: original texture, then animated thumbnail frame, then static
        // thumbnail.
        if (originalTextureId != null) {
            if (originalIsGif && originalGifFrameIds != null && !originalGifFrameIds.isEmpty()) {
                texId = getOriginalGifFrame();
            } else {
                texId = originalTextureId;
            }
            imgW = originalWidth;
            imgH = originalHeight;
        } else if (sourceEntry.isAnimatedGif) {
            // The current frame comes from the popup renderer's own animation of the entry.
            texId = JalleNexMod.POPUP.getCurrentTextureId(sourceEntry);
            imgW = thumbWidth;
            imgH = thumbHeight;
        } else {
            texId = thumbnailTextureId;
            imgW = thumbWidth;
            imgH = thumbHeight;
        }

        // Nothing is drawn for a missing texture or zero size, which avoids dividing by zero in
        // the scale.
        if (texId != null && imgW > 0 && imgH > 0) {
            // 게임 해상도에 맞춰 비율 유지하며 최대 크기 계산
            int padding = 40;
            int screenAvailW = this.width - padding * 2;
            // On a 427x240 GUI the space is 347x120; an 800x600 image gives min(0.434, 0.25) =
            // 0.25, shown at 200x150.
            int screenAvailH = this.height - padding * 2 - 40; // 버튼 공간 제외

            float scale = Math.min((float) screenAvailW / imgW, (float) screenAvailH / imgH);
            // Small images keep their pixel size.
            if (scale > 1.0f) scale = 1.0f; // 원본보다 확대하지 않음

            // 페이드인 중 약간 작은 상태에서 시작 (0.95 → 1.0)
            float animScale = alpha < 1.0f ? 0.95f + 0.05f * alpha : 1.0f;
            // Shrinks the image to 95% at the start of the fade, reaching full size when alpha is
            // 1.
            scale *= animScale;

            int displayW = (int) (imgW * scale);
            int displayH = (int) (imgH * scale);
            int x = (this.width - displayW) / 2;
            // Centred vertically in the area above the 40 px button band.
            int y = (this.height - 40 - displayH) / 2; // 버튼 영역 여백 제외 중앙

            int imgAlpha = (int) (alpha * 255);
            // Samples the whole imgW x imgH texture into the display size, tinted white with the
            // fade alpha.
            ctx.blit(RenderPipelines.GUI_TEXTURED, texId, x, y,
                    0, 0, displayW, displayH, imgW, imgH, imgW, imgH,
                    (imgAlpha << 24) | 0xFFFFFF);

            // 이미지 크기 정보
            String sizeText;
            // The loading note appears only while the thumbnail is shown and the load is still
            // running.
            if (originalTextureId != null) {
                sizeText = originalWidth + "x" + originalHeight;
            } else if (loadingOriginal) {
                sizeText = thumbWidth + "x" + thumbHeight + " (" + I18n.get("jallenex.status.loading") + ")";
            } else {
                sizeText = thumbWidth + "x" + thumbHeight;
            }
            int textAlpha = (int) (alpha * 255);
            // Drawn at the left, on the button row's line.
            ctx.text(this.font, sizeText, 6, this.height - 32, (textAlpha << 24) | 0xAAAAAA);
        } else if (loadingOriginal) {
            int textAlpha = (int) (alpha * 255);
            // Shown only when no texture can be drawn yet.
            ctx.centeredText(this.font, I18n.get("jallenex.status.loading"), this.width / 2, this.height / 2, (textAlpha << 24) | 0xCCCCCC);
        }

        // 원본 메시지 텍스트 헤더 표시
        if (chatText != null) {
            int textAlpha = (int) (alpha * 255);
            ctx.text(this.font, chatText, 6, 6, (textAlpha << 24) | 0xAAAAAA);
        }

        // 저장 경로 표시
        if (savedPathText != null && savedUntil > 0 && System.currentTimeMillis() < savedUntil) {
            int textAlpha = (int) (alpha * 255);
            // Drawn just above the button row.
            ctx.centeredText(this.font, savedPathText, this.width / 2, this.height - 42, (textAlpha << 24) | 0x88FF88);
        }

        // 버튼 가시성은 fade-in 완료 후에만 (alpha >= 1.0 일 때)
        boolean showButtons = alpha >= 1.0f;
        // Hidden until the fade ends; the close button is not toggled here.
        downloadBtn.visible = showButtons;
        copyBtn.visible = showButtons;
        linkBtn.visible = showButtons;
        // Widgets are drawn after the overlay and image, so the buttons appear on top.
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean occupied) {
        // Clicks are consumed during the fade, so they neither press buttons nor close the viewer.
        if (getAlpha() < 1.0f) return true; // 애니메이션 중 클릭 무시
        // 버튼 영역 클릭은 super에서 처리 (닫기 방지)
        if (super.mouseClicked(click, occupied)) return true;
        // 그 외 영역 클릭 → 닫기
        this.onClose();
        // A click handled by no widget closes the viewer.
        return true;
    }

    /**
     * 원본 GIF 프레임 텍스처 반환 (시간 기반)
     */
    private Identifier getOriginalGifFrame() {
        long time = System.currentTimeMillis();
        // With delays 100, 200, 100 (total 400), a loopTime of 250 passes totals 100 and 300, so
        // frame 1 is chosen.
        int loopTime = (int) (time % originalGifTotalDuration);
        int accumulatedTime = 0;
        for (int i = 0; i < originalGifFrameIds.size(); i++) {
            accumulatedTime += originalGifFrameDelays[i];
            if (loopTime < accumulatedTime) {
                return originalGifFrameIds.get(i);
            }
        }
        // Reached only if the delays sum to no more than loopTime.
        return originalGifFrameIds.get(originalGifFrameIds.size() - 1);
    }

    @Override
    public void onClose() {
        // GIF frames are released one by one; originalTextureId is one of them, so it is not
        // released again.
        if (originalIsGif && originalGifFrameIds != null) {
            for (Identifier frameId : originalGifFrameIds) {
                Minecraft.getInstance().getTextureManager().release(frameId);
            }
            originalGifFrameIds = null;
        } else if (originalTextureId != null) {
            Minecraft.getInstance().getTextureManager().release(originalTextureId);
        }
        // Cleared so a render before the screen switch cannot use a released texture.
        originalTextureId = null;
        // With a null parent this sets no screen.
        this.minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the viewer is open.
        return false;
    }
}

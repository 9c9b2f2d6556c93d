package com.jallenex;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JalleNexMod implements ClientModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("JalleNex");
    public static final ImagePopupRenderer POPUP = new ImagePopupRenderer();

    // HudElement IDs: before/after vanilla chat
    // popup_layer → chat 앞에 렌더 (chat이 위에 덮임)
    // embed_layer → chat 뒤에 렌더 (chat 위에 표시)
    private static final Identifier HUD_POPUP_LAYER = Identifier.fromNamespaceAndPath("jallenex", "popup_layer");
    private static final Identifier HUD_EMBED_LAYER = Identifier.fromNamespaceAndPath("jallenex", "embed_layer");

        // i.imgur.com 및 영구 링크 (5자 이상 해시) / a/ 및 gallery/ 앨범 링크 분리
    private static final Pattern IMGUR_DIRECT_PATTERN = Pattern.compile(
            "(?:https?://)?(?:i\\.)?imgur\\.com/(?!a/|gallery/)(\\w{5,})(?:\\.(\\w+))?"
    );
    private static final Pattern IMGUR_ALBUM_PATTERN = Pattern.compile(
        "(?:https?://)?imgur\\.com/(?:a|gallery)/(\\w+)"
    );
    // 유튜브: watch?v=, youtu.be/, shorts 지원
    private static final Pattern YOUTUBE_PATTERN = Pattern.compile(
        "(?:https?://)?(?:www\\.|m\\.)?(?:youtube\\.com/(?:watch\\?v=|shorts/)|youtu\\.be/)([a-zA-Z0-9_-]{11})"
    );
    // 트위터/X: fxtwitter.com 경유로 API 수집
    private static final Pattern TWITTER_PATTERN = Pattern.compile(
        "(?:https?://)?(?:www\\.)?(?:twitter\\.com|x\\.com)/(\\w+)/status/(\\d+)"
    );

    // first_run 안내 이미지
    private static final String GUIDE_IMAGE_URL = "https://i.imgur.com/aAlAq8x.png";

    private static KeyMapping toggleKey;
    private static KeyMapping dismissKey;         // X - 팝업 모드 전용: 최신 창 제거
    private static KeyMapping dismissOldestKey;   // Z - 팝업 모드 전용: 가장 오래된 창 제거

    private static boolean firstRunChecked = false; // first_run 체크 완료 플래그

    @Override
    public void onInitializeClient() {
        ImgurConfig.load();
        LOGGER.info("[JalleNex] 모드 초기화");

        // 키보드 단축키 등록
        // X(keyCode 88): 팝업 모드 - 최신 창 제거
        // Z(keyCode 90): 팝업 모드 - 가장 오래된 창 제거
        // -(keyCode 45): 미리보기 ON/OFF 토글
        var keyCategory = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("jallenex", "category"));
        dismissKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.jallenex.dismiss", InputConstants.Type.KEYSYM, 88, keyCategory)); // X
        dismissOldestKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.jallenex.dismiss_oldest", InputConstants.Type.KEYSYM, 90, keyCategory)); // Z
        toggleKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.jallenex.toggle", InputConstants.Type.KEYSYM, 45, keyCategory)); // -

        // 틱 처리: 첫 실행 안내, 키 입력 처리
        ClientTickEvents.END_CLIENT_TICK.register(client -> {

            // first_run: 첫 접속 시 안내 이미지 popup
            if (!firstRunChecked && client.player != null) {
                // The flag is set before the config is read, so the check runs once per session
                // and only after a player exists.
                firstRunChecked = true;
                ImgurConfig cfg = ImgurConfig.get();
                if (cfg.firstRun) {
                    cfg.firstRun = false;
                    // firstRun is saved as false before the guide loads, so the guide is not shown
                    // again even if loading fails.
                    cfg.save();
                    POPUP.loadImage(GUIDE_IMAGE_URL, false, GUIDE_IMAGE_URL, "Imgur Preview Guide");
                }
            }

            // X: 팝업 모드 전용 - 최신 창 제거
            while (dismissKey.consumeClick()) {
                if (ImgurConfig.get().displayMode == ImgurConfig.DisplayMode.POPUP) {
                    POPUP.dismissLatest();
                }
            }

            // Z: 팝업 모드 전용 - 가장 오래된 창 제거
            while (dismissOldestKey.consumeClick()) {
                if (ImgurConfig.get().displayMode == ImgurConfig.DisplayMode.POPUP) {
                    POPUP.dismissOldest();
                }
            }

            // -: 미리보기 ON/OFF 토글
            while (toggleKey.consumeClick()) {
                ImgurConfig cfg = ImgurConfig.get();
                cfg.previewEnabled = !cfg.previewEnabled;
                cfg.save();
                if (client.player != null) {
                    client.player.sendOverlayMessage(
                            Component.literal(String.format(
                                    I18n.get("jallenex.toggle.message"),
                                    cfg.previewEnabled ? "ON" : "OFF")));
                }
            }
        });

        // 채팅 메시지 이벤트 훅 - 서버 채팅(CHAT) + 시스템 메시지(GAME) 모두 처리
        ClientReceiveMessageEvents.CHAT.register((message, signedMessage, sender, params, receptionTimestamp) -> {
            POPUP.onNewChatMessage();
            checkMessage(message);
        });
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Both handlers call onNewChatMessage before checkMessage, so it also runs when
            // previews are off or the sender is blocked.
            if (overlay) return; // 액션바 메시지는 채팅이 아님
            POPUP.onNewChatMessage();
            checkMessage(message);
        });

        // 이미지 popup 렌더링 HUD 등록
        // popup_layer: chat 앞에 렌더 (chat이 popup 위에 덮이도록)
        // embed_layer: chat 뒤에 렌더 → 항상 chat 위에
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, HUD_POPUP_LAYER,
            (ctx, tickCounter) -> POPUP.renderPopupLayer(ctx));
        HudElementRegistry.attachElementAfter(VanillaHudElements.CHAT, HUD_EMBED_LAYER,
            (ctx, tickCounter) -> POPUP.renderHudTail(ctx));

        // 업데이트 체크 시작
        UpdateChecker.start();

        // 커맨드 등록
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
            dispatcher.register(
                ClientCommands.literal("imgur-preview-config")
                    .executes(ctx -> {
                        // The screen change is queued on the client thread instead of happening
                        // inside command execution.
                        Minecraft.getInstance().execute(() ->
                            Minecraft.getInstance().gui.setScreen(new ImgurConfigScreen(null)));
                        return 1;
                    })
            )
        );

        // 채팅 화면에서 이미지 클릭 이벤트 처리 (클라이언트 전용)

        // afterInit: 채팅 화면 열릴 때 히스토리 버튼 + 렌더/클릭 이벤트 등록
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof ChatScreen) {
                // 좌측 히스토리 버튼 - 폭은 텍스트 길이 기반
                String histLabel = I18n.get("jallenex.button.history");
                // The width is measured once when the chat screen opens, with 8px of padding
                // around the label.
                int hBtnW = client.font.width(histLabel) + 8;
                int hBtnH = 14;

                ScreenEvents.afterExtract(screen).register((s, ctx, mx, my, delta) -> {
                    POPUP.renderAfterScreen(ctx); // 채팅 화면 위에 popup 렌더링
                    POPUP.updateDrag(mx, my);  // 드래그 중인 창 위치 업데이트

                    // 히스토리 버튼을 채팅 입력창(40px) + 채팅 텍스트 높이(linesPerPage*9) 위에 배치
                    int chatTop = scaledHeight - 40 - client.gui.hud.getChat().getLinesPerPage() * 9;
                    int hBtnX = 4;
                    int hBtnY = chatTop - hBtnH - 2;
                    // The bounds are inclusive on all four edges, the same as the click test.
                    boolean hover = mx >= hBtnX && mx <= hBtnX + hBtnW && my >= hBtnY && my <= hBtnY + hBtnH;
                    ctx.fill(hBtnX, hBtnY, hBtnX + hBtnW, hBtnY + hBtnH, hover ? 0xBB_000000 : 0x88_000000);
                    ctx.centeredText(client.font, histLabel, hBtnX + hBtnW / 2, hBtnY + 3,
                            hover ? 0xFFFFFFFF : 0xFFBBBBBB);
                });

                // allowMouseClick: 히스토리 버튼과 popup UI 클릭 처리, 처리한 클릭은 false 반환
                ScreenMouseEvents.allowMouseClick(screen).register((s, click) -> {
                    double mx = click.x();
                    double my = click.y();

                    // 히스토리 버튼 클릭 처리
                    int chatTop = scaledHeight - 40 - client.gui.hud.getChat().getLinesPerPage() * 9;
                    int hBtnX = 4;
                    int hBtnY = chatTop - hBtnH - 2;
                    if (mx >= hBtnX && mx <= hBtnX + hBtnW && my >= hBtnY && my <= hBtnY + hBtnH) {
                        client.execute(() -> client.gui.setScreen(new ImgurHistoryScreen()));
                        return false;
                    }

                    ImgurConfig cfg = ImgurConfig.get();
                    if (cfg.displayMode == ImgurConfig.DisplayMode.POPUP) {
                        ImagePopupRenderer.ImageEntry closeEntry = POPUP.getCloseButtonEntry(mx, my);
                        if (closeEntry != null) { POPUP.dismissEntry(closeEntry); return false; }
                        // A click on a header starts a drag. updateDrag then moves the window
                        // every frame until the mouse button is released.
                        if (POPUP.startDragIfOnHeader(mx, my)) return false;
                        ImagePopupRenderer.ImageEntry entry = POPUP.getClickedEntry(mx, my);
                        if (entry != null) {
                            client.execute(() -> client.gui.setScreen(new ImageViewerScreen(entry)));
                            return false;
                        }
                    } else {
                        // 임베드 모드: 이미지 클릭
                        ImagePopupRenderer.ImageEntry entry = POPUP.getClickedEntry(mx, my);
                        if (entry != null) {
                            client.execute(() -> client.gui.setScreen(new ImageViewerScreen(entry)));
                            return false;
                        }
                    }

                    return true; // 다른 위젯이 처리
                });

                // 마우스 버튼을 놓으면 드래그 종료
                ScreenMouseEvents.afterMouseRelease(screen).register((s, click, consumed) -> {
                    // The drag ends on any release, whether or not the release was consumed, and
                    // the consumed flag is passed through unchanged.
                    POPUP.endDrag();
                    return consumed;
                });
            }
        });
    }

    /**
     * Only the first match is loaded, so each message shows at most one image. The plain text is
     * tried first in a fixed order (Imgur direct, album, YouTube, Twitter/X), and click events are
     * searched only when none of them matched.
     */
    private void checkMessage(Component message) {
        ImgurConfig config = ImgurConfig.get();
        if (!config.previewEnabled) return;

        String raw = message.getString(); // 차단 필터 및 URL 추출용 plain text
        // 차단된 유저 메시지 필터링
        for (String blocked : config.blockedUsers) {
            // This is a substring match on the whole plain text, so a blocked name anywhere in the
            // message suppresses it, even inside the body. Empty entries are skipped because an
            // empty string is contained in every message.
            if (!blocked.isEmpty() && raw.contains(blocked)) return;
        }

        // 1순위: plain text에서 URL 패턴 추출
        Matcher directMatcher = IMGUR_DIRECT_PATTERN.matcher(raw);
        if (directMatcher.find()) {
            String code = directMatcher.group(1);
            String ext = directMatcher.group(2);
            if (ext == null) ext = "jpg";
            // 썸네일: 해시 뒤 'l' 접미사, 원본: 접미사 없음
            String thumbUrl    = "https://i.imgur.com/" + code + "l." + ext;
            String originalUrl = "https://i.imgur.com/" + code + "." + ext;
            // The full plain text is passed as the last argument, so the entry carries the message
            // it came from.
            POPUP.loadImage(thumbUrl, false, originalUrl, raw);
            return;
        }

        // 앨범/갤러리 링크: 앨범 링크로 로드
        Matcher albumMatcher = IMGUR_ALBUM_PATTERN.matcher(raw);
        if (albumMatcher.find()) {
            String url = "https://imgur.com/a/" + albumMatcher.group(1);
            POPUP.loadImage(url, true, url, raw);
            return;
        }

        // YouTube: img.youtube.com으로 직접 이미지 수집
        if (config.youtubePreview) {
            Matcher ytMatcher = YOUTUBE_PATTERN.matcher(raw);
            if (ytMatcher.find()) {
                String videoId = ytMatcher.group(1);
                String thumbUrl    = "https://img.youtube.com/vi/" + videoId + "/hqdefault.jpg"; // 480x360
                String originalUrl = "https://img.youtube.com/vi/" + videoId + "/maxresdefault.jpg"; // 1280x720
                POPUP.loadImage(thumbUrl, false, originalUrl, raw);
                return;
            }
        }

        // Twitter/X: fxtwitter.com 이미지 수집
        if (config.twitterPreview) {
            Matcher twitterMatcher = TWITTER_PATTERN.matcher(raw);
            if (twitterMatcher.find()) {
                String user = twitterMatcher.group(1);
                String id   = twitterMatcher.group(2);
                String apiUrl  = "https://api.fxtwitter.com/" + user + "/status/" + id;
                String origUrl = "https://x.com/" + user + "/status/" + id;
                // The API URL is fetched, while the x.com URL is kept as the original link.
                POPUP.loadImage(apiUrl, true, origUrl, raw); // 앨범 링크와 같이 로드
                return;
            }
        }

        // 2순위: 완성된 Component의 ClickEvent 트리 탐색
        // (서버가 표시 텍스트와 다른 URL을 ClickEvent에 넣는 경우 원본 URL 추출)
        message.visit((style, content) -> {
            var event = style.getClickEvent();
            if (event != null) {
                // Matching runs on the event's string form, so it only works while that string
                // contains the URL.
                String eventStr = event.toString();

                // ClickEvent에서 이미지 관련 링크 추출
                Matcher cm = IMGUR_DIRECT_PATTERN.matcher(eventStr);
                if (cm.find()) {
                    String code = cm.group(1);
                    String ext  = cm.group(2);
                    if (ext == null) ext = "jpg";
                    String thumbUrl    = "https://i.imgur.com/" + code + "l." + ext;
                    String originalUrl = "https://i.imgur.com/" + code + "." + ext;
                    POPUP.loadImage(thumbUrl, false, originalUrl, raw);
                    return Optional.of(true);
                }

                Matcher am = IMGUR_ALBUM_PATTERN.matcher(eventStr);
                if (am.find()) {
                    String url = "https://imgur.com/a/" + am.group(1);
                    POPUP.loadImage(url, true, url, raw);
                    return Optional.of(true);
                }

                if (config.youtubePreview) {
                    Matcher ym = YOUTUBE_PATTERN.matcher(eventStr);
                    if (ym.find()) {
                        String videoId = ym.group(1);
                        String thumbUrl    = "https://img.youtube.com/vi/" + videoId + "/hqdefault.jpg";
                        String originalUrl = "https://img.youtube.com/vi/" + videoId + "/maxresdefault.jpg";
                        POPUP.loadImage(thumbUrl, false, originalUrl, raw);
                        return Optional.of(true);
                    }
                }

                if (config.twitterPreview) {
                    Matcher twitterMatcher = TWITTER_PATTERN.matcher(eventStr);
                    if (twitterMatcher.find()) {
                        String user = twitterMatcher.group(1);
                        String id   = twitterMatcher.group(2);
                        String apiUrl  = "https://api.fxtwitter.com/" + user + "/status/" + id;
                        String origUrl = "https://x.com/" + user + "/status/" + id;
                        POPUP.loadImage(apiUrl, true, origUrl, raw);
                        return Optional.of(true);
                    }
                }
            }
            return Optional.empty();
        }, Style.EMPTY);
    }
}

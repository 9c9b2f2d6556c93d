/*
 * Looks up the newest published version of the mod in the background and, when it is newer than
 * the installed one, queues a chat notice for later. start registers a client-tick listener and
 * then runs a check against the version read from the class path; checkWithFakeVersion runs the
 * same check against a version it is given. Each check runs on its own daemon thread, fetches the
 * version list through JalleNexMod.POPUP.downloadImage, takes version_number from the first array
 * element and, if it is newer, stores a translated message in pendingMessage. The tick listener
 * posts that message once a player exists and then clears it, so pendingMessage is the only state
 * the two threads share.
 */
package com.jallenex;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.network.chat.Component;

/**
 * 업데이트 확인
 * - Modrinth API에서 최신 버전을 조회 (백그라운드)
 * - 설치된 버전보다 새로우면 월드 접속 후 채팅으로 알림
 */
public class UpdateChecker {

    private static final String VERSIONS_URL = "https://api.modrinth.com/v2/project/imgur-preview/version";

    /**
     * Volatile because the checker thread writes it and the client tick thread reads and clears
     * it; null means there is nothing to show.
     */
    private static volatile Component pendingMessage; // 월드 접속 후 보여줄 알림

    public static void start() {
        // 플레이어가 월드에 들어오면 알림 표시
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Waiting for client.player holds the notice until a world is joined; clearing it
            // after adding means it is shown once.
            if (pendingMessage != null && client.player != null) {
                client.gui.hud.getChat().addMessage(pendingMessage);
                pendingMessage = null;
            }
        });
        // The listener is registered first, so a result that arrives before any world is joined
        // simply waits in pendingMessage.
        check(installedVersion());
    }

    /** 설정 화면의 테스트 버튼: 지정한 버전이 설치된 것처럼 확인 */
    public static void checkWithFakeVersion(String fakeVersion) {
        check(fakeVersion);
    }

    private static void check(String currentVersion) {
        Thread thread = new Thread(() -> {
            try {
                // Any network, JSON or indexing failure lands in the catch below and is only
                // logged, so no notice is queued.
                String body = new String(JalleNexMod.POPUP.downloadImage(VERSIONS_URL), StandardCharsets.UTF_8);
                // The first element of the returned array is taken as the latest; an empty array
                // throws and is logged like any other failure.
                String latest = JsonParser.parseString(body).getAsJsonArray().get(0)
                        .getAsJsonObject().get("version_number").getAsString();
                if (compareVersions(latest, currentVersion) > 0) {
                    JalleNexMod.LOGGER.info("[JalleNex] 새 버전: {} (설치: {})", latest, currentVersion);
                    pendingMessage = Component.translatable("jallenex.update.available", latest, currentVersion);
                }
            } catch (Exception e) {
                JalleNexMod.LOGGER.warn("[JalleNex] 업데이트 확인 실패", e);
            }
        }, "JalleNex-UpdateChecker");
        // A daemon thread does not keep the JVM running if the request is still pending at exit.
        thread.setDaemon(true);
        thread.start();
    }

    /** 설치된 버전: 클래스 패스의 fabric.mod.json 중 이 모드(jallenex)의 것 */
    private static String installedVersion() {
        try {
            // Each mod on the class path can have its own fabric.mod.json, so only the one whose
            // id is jallenex gives the version.
            for (URL url : Collections.list(UpdateChecker.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                    if (mod.get("id").getAsString().equals("jallenex")) return mod.get("version").getAsString();
                }
            }
        } catch (Exception e) {
            JalleNexMod.LOGGER.warn("[JalleNex] 설치된 버전 확인 실패", e);
        }
        // When no match is found or reading fails, "0" is used, so any published version with a
        // nonzero numeric part counts as newer.
        return "0";
    }

    /** 숫자 부분별 비교 ("1.2.0+1.21" → 1, 2, 0) */
    static int compareVersions(String a, String b) {
        // Everything from the first + or - on is dropped before splitting on dots; for example
        // "1.10.0+1.21" against "1.9" gives 1,10,0 against 1,9, and at index 1, 10 > 9 returns a
        // positive result.
        String[] pa = a.split("[+-]")[0].split("\\.");
        String[] pb = b.split("[+-]")[0].split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // A missing part counts as 0, so "1.2" and "1.2.0" compare equal.
            int x = i < pa.length ? leadingNumber(pa[i]) : 0;
            int y = i < pb.length ? leadingNumber(pb[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    private static int leadingNumber(String part) {
        // Only the leading digits of a part count: "3rc1" gives 3, and a part with no leading
        // digit gives 0.
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}

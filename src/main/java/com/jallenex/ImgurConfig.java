/*
 * Holds the mod's user settings as one shared instance that Gson reads from and writes to a JSON
 * file in the Fabric config directory. get() loads the instance on first use. load() parses the
 * file, or falls back to field defaults and writes them out when the file is missing or cannot be
 * read. Callers change the public fields directly and call save() to persist them.
 */
package com.jallenex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

public class ImgurConfig {

    public enum DisplayMode { POPUP, CHAT_EMBED }
    public enum SoundTiming { ON_DETECT, ON_LOAD }
    public enum TimeoutBehavior { RETRY_ONCE, FAIL_IMMEDIATELY }

    /**
     * Each direction is a unit step per axis. N is (0,-1) and S is (0,1), so dy grows toward the
     * south; diagonals such as SE combine both steps as (1,1).
     */
    public enum StackDirection {
        N(0, -1), NE(1, -1), E(1, 0), SE(1, 1),
        S(0, 1), SW(-1, 1), W(-1, 0), NW(-1, -1);

        public final int dx;
        public final int dy;

        StackDirection(int dx, int dy) {
            this.dx = dx;
            this.dy = dy;
        }
    }

    // --- 디스플레이 ---
    public DisplayMode displayMode = DisplayMode.POPUP;
    public int maxImages = 20;
    public int chatLines = 8;

    // --- 미리보기 창 ---
    public int popupSize = 250;
    public int popupPosX = 75;
    public int popupPosY = 50;
    public int popupDuration = 30;

    // --- 유튜브 ---
    public boolean youtubePreview = true;

    // --- 트위터 ---
    public boolean twitterPreview = true;

    // --- 기능 ---
    public boolean previewEnabled = true;
    public boolean cacheEnabled = true;
    public boolean gifAsStatic = false;

    // --- 차단 ---
    public List<String> blockedUsers = new ArrayList<>();

    // --- 로딩 타임아웃 ---
    public int loadTimeoutSeconds = 10;
    public TimeoutBehavior timeoutBehavior = TimeoutBehavior.RETRY_ONCE;

    // --- 스택 설정 ---
    public StackDirection stackDirection = StackDirection.SE;
    public boolean stackNewestFirst = true;
    public boolean spreadMode = false;
    public boolean spreadFromRight = false;

    // --- 알림 사운드 ---
    public boolean soundEnabled = true;
    public SoundTiming soundTiming = SoundTiming.ON_DETECT;
    public String soundId = "minecraft:entity.item.pickup";
    public int soundPitch = 150;

    // --- 페이드 ---
    public int fadeDuration = 300;

    // --- 커스텀 테두리 ---
    public boolean dashClockwise = true;
    public int dashSpeed = 30; // 점 이동 속도
    public int dashThickness = 1; // 테두리 두께
    public int dashAlpha = 200; // 불투명도 (0-255)
    public String dashColor = "FFFFFF"; // 테두리 색 (hex RGB)
    public int dashLength = 5; // 한 칸 길이
    public int dashGap = 5; // 칸 사이 간격

    // --- 첫 실행 ---
    public boolean firstRun = true;

    /**
     * Stays null until get() or load() first runs; load() always leaves it set.
     */
    private static ImgurConfig instance;
    /**
     * Pretty printing writes the file as indented JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * The file is read only on the first call; later calls return the same object, even if the
     * file changes on disk.
     */
    public static ImgurConfig get() {
        if (instance == null) load();
        return instance;
    }

    public static void load() {
        Path path = getPath();
        if (Files.exists(path)) {
            try {
                instance = GSON.fromJson(Files.readString(path), ImgurConfig.class);
                // Handles an explicit null in the JSON. An empty file makes fromJson return null
                // instead, so this line throws, the catch logs it, and defaults are used.
                if (instance.blockedUsers == null) instance.blockedUsers = new ArrayList<>();
                return;
            } catch (Exception e) {
                // Any read or parse failure falls through to the defaults below.
                JalleNexMod.LOGGER.error("[JalleNex] 설정 로드 실패", e);
            }
        }
        instance = new ImgurConfig();
        // Writing the defaults creates the file, or overwrites an unreadable one with valid JSON.
        instance.save();
    }

    /**
     * blockedUsers and firstRun are not among the reset fields, so they keep their current values.
     */
    public void resetToDefaults() {
        displayMode = DisplayMode.POPUP;
        maxImages = 20;
        chatLines = 8;
        popupSize = 250;
        popupPosX = 75;
        popupPosY = 50;
        popupDuration = 30;
        youtubePreview = true;
        twitterPreview = true;
        previewEnabled = true;
        cacheEnabled = true;
        gifAsStatic = false;
        soundEnabled = true;
        soundTiming = SoundTiming.ON_DETECT;
        soundId = "minecraft:entity.item.pickup";
        soundPitch = 150;
        fadeDuration = 300;
        dashClockwise = true;
        dashSpeed = 30;
        dashThickness = 1;
        dashAlpha = 200;
        dashColor = "FFFFFF";
        dashLength = 5;
        dashGap = 5;
        loadTimeoutSeconds = 10;
        timeoutBehavior = TimeoutBehavior.RETRY_ONCE;
        stackDirection = StackDirection.SE;
        stackNewestFirst = true;
        spreadMode = false;
        spreadFromRight = false;
        save();
    }

    /**
     * A write failure is only logged; the in-memory settings stay as they are.
     */
    public void save() {
        try {
            Files.writeString(getPath(), GSON.toJson(this));
        } catch (Exception e) {
            JalleNexMod.LOGGER.error("[JalleNex] 설정 저장 실패", e);
        }
    }

    private static Path getPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("imgur-preview.json");
    }
}

/*
 * Checks popup layout and behaviour with popupSize 100 and the anchor at 0,0: stacking order and
 * direction, spread mode, fade in and out with expiry, the moving dashed border, dismissal by key,
 * and closing, dragging and opening the viewer on the chat screen. boxes turns each drawn image
 * into x, y, width and height, and entryAt finds the entry drawn at a box's top-left corner.
 */
package com.jallenex;

import static com.jallenex.TestHost.MC;
import static com.jallenex.TestHost.alpha;
import static com.jallenex.TestHost.blits;
import static com.jallenex.TestHost.frame;
import static com.jallenex.TestHost.loadImages;
import static com.jallenex.TestHost.nums;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.screens.ChatScreen;

class PopupTest {
    private ImgurConfig config;

    @BeforeEach
    void start() throws Exception {
        TestHost.start();
        config = ImgurConfig.get();
        config.popupSize = 100;
        config.popupPosX = 0;
        config.popupPosY = 0;
    }

    private static int[][] boxes() {
        return blits().stream().map(TestHost::nums).toArray(int[][]::new);
    }

    private static ImagePopupRenderer.ImageEntry entryAt(int[] box) {
        return JalleNexMod.POPUP.getClickedEntry(box[0] + 1, box[1] + 1);
    }

    @Test
    void popupsStackOrSpreadAsTheSettingsSay() {
        loadImages("Image1", "Image2", "Image3"); // 40x40, 50x40, 60x40
        // The longer side is scaled to 100: 40x40 gives 100 high, 50x40 gives 80 and 60x40 gives
        // 40*100/60 = 66.7, drawn as 67; each later popup moves 20 right and 20 down.
        assertArrayEquals(new int[][] {{0, 12, 100, 100}, {20, 32, 100, 80}, {40, 52, 100, 67}}, boxes());
        config.stackNewestFirst = false;
        // Turning stackNewestFirst off reverses only the drawing order; each box keeps its
        // position.
        assertArrayEquals(new int[][] {{40, 52, 100, 67}, {20, 32, 100, 80}, {0, 12, 100, 100}}, boxes());
        config.stackNewestFirst = true;
        config.stackDirection = ImgurConfig.StackDirection.W;
        config.popupPosX = 100;
        config.popupPosY = 50;
        // With direction W and popupPosX 100 the first box ends at x 480 (380 + 100) and later
        // ones step 20 to the left.
        assertArrayEquals(new int[][] {{380, 91, 100, 100}, {360, 91, 100, 80}, {340, 91, 100, 67}}, boxes());
        config.spreadMode = true;
        config.popupPosY = 0;
        // In spread mode the boxes sit side by side 104 apart, the width 100 plus a 4-pixel gap,
        // starting at x 4.
        assertArrayEquals(new int[][] {{4, 12, 100, 100}, {108, 12, 100, 80}, {212, 12, 100, 67}}, boxes());
        config.spreadFromRight = true;
        // spreadFromRight mirrors the row: 376, 272, 168, stepping 104 leftward.
        assertArrayEquals(new int[][] {{376, 12, 100, 100}, {272, 12, 100, 80}, {168, 12, 100, 67}}, boxes());
    }

    @Test
    void popupFadesInAndOutAndLeavesAfterItsDuration() {
        config.fadeDuration = 1000;
        config.popupDuration = 3;
        loadImages("Image1");
        ImagePopupRenderer.ImageEntry entry = entryAt(boxes()[0]);
        long now = System.currentTimeMillis();
        // With a 1000 ms fade and a 3-second duration, age 250 gives about 255 * 0.25 = 63,
        // mid-life is full 255, and 2750 ms, 250 ms from the end, gives 63 again; the tolerance is
        // 3.
        for (long[] ageAndAlpha : new long[][] {{250, 63}, {1500, 255}, {2750, 63}}) {
            entry.shownAt = now - ageAndAlpha[0];
            assertEquals(ageAndAlpha[1], alpha(blits().get(0)), 3);
        }
        entry.shownAt = now - 3000;
        // At an age equal to popupDuration the popup is no longer drawn.
        assertEquals(0, blits().size());
    }

    /** 위쪽 테두리에서 온전한 점선 하나의 시작 x (주기로 나눈 나머지) */
    private static int topDashPhase(int color) {
        // Picks a fill line of the given colour on the top edge (y 0) that is exactly 5 wide, i.e.
        // a whole dash, and returns its start x modulo 10.
        String dash = frame().stream().filter(l -> l.startsWith("fill ") && l.endsWith(String.format("%08X", color)))
                .filter(l -> nums(l)[1] == 0 && nums(l)[2] - nums(l)[0] == 5)
                .findFirst().orElseThrow();
        return nums(dash)[0] % 10;
    }

    @Test
    void dashedBorderMovesInItsDirectionAndColour() throws Exception {
        config.dashColor = "FF0000";
        config.dashSpeed = 100;
        loadImages("Image1");
        // Moving shownAt back 1000 ms ends the fade-in, so the dash colour is the full C8-alpha
        // red looked for below.
        entryAt(boxes()[0]).shownAt -= 1000; // 페이드 인 끝
        for (boolean clockwise : new boolean[] {true, false}) {
            config.dashClockwise = clockwise;
            int before = topDashPhase(0xC8FF0000);
            int after = before;
            for (int i = 0; i < 50 && after == before; i++) {
                Thread.sleep(10);
                after = topDashPhase(0xC8FF0000);
            }
            // Clockwise moves the top dashes right, one step as +1 modulo 10; counter-clockwise
            // moves them left, which is 9 modulo 10.
            assertEquals(clockwise ? 1 : 9, Math.floorMod(after - before, 10));
        }
    }

    @Test
    void xRemovesNewestAndZOldestOnlyInPopupMode() {
        loadImages("Image1", "Image2", "Image3");
        // Key 88 removes the newest popup, leaving heights 100 and 80; key 90 then removes the
        // oldest, leaving 80.
        MC.pressKey(88, 0);
        MC.tick();
        assertEquals(List.of(100, 80), blits().stream().map(l -> nums(l)[3]).toList());
        MC.pressKey(90, 0);
        MC.tick();
        assertEquals(List.of(80), blits().stream().map(l -> nums(l)[3]).toList());
        // In CHAT_EMBED mode both keys leave the single popup alone, as the count after switching
        // back shows.
        config.displayMode = ImgurConfig.DisplayMode.CHAT_EMBED;
        MC.pressKey(88, 0);
        MC.pressKey(90, 0);
        MC.tick();
        config.displayMode = ImgurConfig.DisplayMode.POPUP;
        assertEquals(1, blits().size());
    }

    @Test
    void onChatScreenPopupsCloseDragAndOpenTheViewer() throws Exception {
        loadImages("Image1", "Image2", "Image3");
        MC.gui.setScreen(new ChatScreen());
        int[][] boxes = boxes(); // 채팅 화면 위에 한 번씩만
        assertEquals(3, boxes.length);
        // x + 95 and y - 6 hit the close button in the newest popup's header above its image.
        MC.click(boxes[2][0] + 95, boxes[2][1] - 6); // 최신 창의 닫기 버튼
        assertEquals(2, boxes().length);
        MC.click(boxes[1][0] + 10, boxes[1][1] - 6); // 헤더를 잡고 끌기
        MC.moveMouse(boxes[1][0] + 210, boxes[1][1] + 94);
        frame();
        MC.release(boxes[1][0] + 210, boxes[1][1] + 94);
        MC.moveMouse(0, 0);
        // Dragging the header by 200 right and 100 down moves the box from 20,32 to 220,132.
        assertArrayEquals(new int[] {220, 132, 100, 80}, boxes()[1]);
        MC.click(230, 142);
        assertInstanceOf(ImageViewerScreen.class, MC.gui.screen);
        assertTrue(frame().stream().anyMatch(l -> l.startsWith("text 6 6 ") && l.endsWith(" <Alex> https://i.imgur.com/Image2.png")));

        // Setup is run again inside the test so the second case starts from fresh settings and
        // popups.
        start(); // 겹친 두 창: 위 창의 이미지가 아래 창의 헤더를 덮음
        config.stackDirection = ImgurConfig.StackDirection.N;
        config.popupPosY = 50;
        loadImages("Image1", "Image3");
        MC.gui.setScreen(new ChatScreen());
        MC.click(boxes()[0][0] + 10, boxes()[0][1] - 6);
        assertTrue(frame().stream().anyMatch(l -> l.startsWith("text 6 6 ") && l.endsWith(" <Alex> https://i.imgur.com/Image3.png")));
    }
}

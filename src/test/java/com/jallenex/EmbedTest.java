/*
 * Checks the chat-embed display mode: where an embedded image sits relative to the chat input and
 * its message, that clicking it on the chat screen opens the image viewer with its URL, that
 * switching the mode in the settings screen turns it back into a popup, and that each later chat
 * message moves it up a line until it leaves the chat area. Each test starts from TestHost.start
 * with the display mode set to CHAT_EMBED.
 */
package com.jallenex;

import static com.jallenex.TestHost.MC;
import static com.jallenex.TestHost.blits;
import static com.jallenex.TestHost.click;
import static com.jallenex.TestHost.frame;
import static com.jallenex.TestHost.loadImages;
import static com.jallenex.TestHost.nums;
import static com.jallenex.TestHost.say;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;

class EmbedTest {

    @BeforeEach
    void start() throws Exception {
        TestHost.start();
        ImgurConfig.get().displayMode = ImgurConfig.DisplayMode.CHAT_EMBED;
    }

    @Test
    void imageSitsInTheChatAtItsMessageAndOpensTheViewer() {
        loadImages("Image1"); // 40x40
        // 입력창(40) 위 메시지 줄(9) 위에 chatLines(8)줄
        assertArrayEquals(new int[] {4, 270 - 40 - 9 - 72, 72, 72}, nums(blits().get(0)));
        MC.gui.setScreen(new ChatScreen());
        assertEquals(1, blits().size());
        // The point (10, 160) lies inside that box, x 4 to 76 and y 149 to 221.
        MC.click(10, 160);
        assertInstanceOf(ImageViewerScreen.class, MC.gui.screen);
        assertTrue(frame().stream().anyMatch(l -> l.startsWith("text 6 6 ") && l.endsWith("https://i.imgur.com/Image1.png")));

        MC.sendChat("/imgur-preview-config");
        click("Chat embed"); // 표시 모드 → 팝업
        MC.gui.setScreen(null);
        // Back in popup mode the width is 250, the default popupSize that the config test also
        // expects.
        assertEquals(250, nums(blits().get(0))[2]);
    }

    @Test
    void imageMovesUpALinePerMessageUntilPastTheTop() {
        ImgurConfig.get().chatLines = 3;
        loadImages("Image2");
        // Passing true sends it as an overlay message, which adds no chat line and so does not
        // shift the image.
        MC.receiveSystem(Component.literal("https://i.imgur.com/Image3.png"), true); // 액션바는 채팅이 아님
        for (int later = 1; later <= 17; later++) {
            say("<Sam> message " + later);
            // With chatLines 3 the image top starts at 270 - 40 - 9 * (1 + 3) = 194 and rises 9
            // per message, e.g. 185 after the first.
            if (later < 17) assertEquals(270 - 40 - 9 * (later + 1 + 3), nums(blits().get(0))[1]);
        }
        assertEquals(0, blits().size()); // 20줄 위로 벗어남
    }
}

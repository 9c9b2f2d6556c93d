/*
 * Checks the update notice against the served version list. A newer version is announced once, and
 * only after a world is joined. The settings test button reports it against a fake installed
 * version. Equal or newer installed versions, and an unreachable server, add no chat.
 * compareVersions compares part by part as numbers.
 */
package com.jallenex;

import static com.jallenex.TestHost.CHAT_BEFORE_JOIN;
import static com.jallenex.TestHost.MC;
import static com.jallenex.TestHost.click;
import static com.jallenex.TestHost.tick;
import static com.jallenex.TestHost.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.WebServer;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.network.chat.Component;

class UpdateCheckerTest {
    /**
     * This is the live chat list, so a size taken before an action shows how many lines the action
     * added.
     */
    private static final List<Component> CHAT = MC.gui.hud.getChat().messages;

    @BeforeEach
    void start() throws Exception {
        TestHost.start();
    }

    @Test
    void newerVersionIsAnnouncedOnceThePlayerIsInAWorld() {
        assertTrue(CHAT_BEFORE_JOIN.stream().noneMatch(l -> l.contains("available")));
        assertEquals(1, CHAT.stream().filter(c -> c.getString().equals(
                "Imgur Preview 2.0.0 is available (installed: 1.0.0)")).count());
    }

    @Test
    void settingsTestButtonAnnouncesTheServedVersion() {
        int before = CHAT.size();
        MC.sendChat("/imgur-preview-config");
        // The test button reports installed 0.0.1, below the served 2.0.0.
        click("Test update message");
        tickUntil(() -> CHAT.size() > before);
        assertEquals("Imgur Preview 2.0.0 is available (installed: 0.0.1)", CHAT.get(before).getString());
    }

    @Test
    void sameOrOlderVersionOrNoServerAnnouncesNothing() throws Exception {
        int before = CHAT.size();
        UpdateChecker.checkWithFakeVersion("2.0.0");
        UpdateChecker.checkWithFakeVersion("2.0.1");
        // About half a second of ticks gives a pending check time to post any message.
        for (int i = 0; i < 50; i++) tick();
        // With the server stopped, the check cannot fetch the list; the finally block restarts it
        // so later tests still reach the fixtures.
        WebServer.stop();
        try {
            UpdateChecker.checkWithFakeVersion("0.0.1");
            for (int i = 0; i < 50; i++) tick();
        } finally {
            WebServer.start(TestHost.WEB);
        }
        assertEquals(before, CHAT.size());
    }

    @Test
    void versionsCompareNumberByNumber() {
        assertTrue(UpdateChecker.compareVersions("1.10.0", "1.9.9") > 0);
        // A missing trailing part compares as zero.
        assertEquals(0, UpdateChecker.compareVersions("1.2", "1.2.0"));
        // The +1.21.4 suffix does not lift 1.2.0 above 1.2.1.
        assertTrue(UpdateChecker.compareVersions("1.2.0+1.21.4", "1.2.1") < 0);
        assertTrue(UpdateChecker.compareVersions("2.0.0-beta", "1.9") > 0);
    }
}

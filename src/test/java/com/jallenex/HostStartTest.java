/*
 * Checks the ways into the mod's settings and toggles: the chat command and the first modmenu
 * entrypoint both open ImgurConfigScreen, key code 45 flips previewEnabled and reports the new
 * state as an overlay message, and the config file is written, read back, and replaced with
 * defaults when it cannot be parsed. Each test starts from TestHost.start.
 */
package com.jallenex;

import static com.jallenex.TestHost.MC;
import static com.jallenex.TestHost.click;
import static com.jallenex.TestHost.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.terraformersmc.modmenu.api.ModMenuApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;

class HostStartTest {

    @BeforeEach
    void start() throws Exception {
        TestHost.start();
    }

    @Test
    void commandOpensTranslatedSettings() {
        MC.sendChat("/imgur-preview-config");
        assertInstanceOf(ImgurConfigScreen.class, MC.gui.screen);
        List<String> frame = frame();
        // The label is drawn as translated English text at x 100.
        assertTrue(frame.contains("text 100 67 FFAAAAAA Display mode"));
        // No line may still show a raw translation key beginning with "jallenex.".
        assertTrue(frame.stream().noneMatch(l -> l.contains("jallenex.")));
    }

    @Test
    void modMenuGivesSettingsOverItsParent() {
        ModMenuApi api = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).get(0);
        Screen parent = new ChatScreen();
        MC.gui.setScreen(api.getModConfigScreenFactory().create(parent));
        assertInstanceOf(ImgurConfigScreen.class, MC.gui.screen);
        // assertSame checks that Done returns to the very parent instance handed to the factory,
        // not to a new screen.
        click("Done");
        assertSame(parent, MC.gui.screen);
    }

    @Test
    void minusKeyTogglesPreviewWithOverlay() {
        // Each press is checked after a tick, and the overlay message is the newest entry in
        // overlayMessages.
        MC.pressKey(45, 0);
        MC.tick();
        assertFalse(ImgurConfig.get().previewEnabled);
        assertEquals("Imgur Preview: OFF", MC.player.overlayMessages.get(MC.player.overlayMessages.size() - 1));
        MC.pressKey(45, 0);
        MC.tick();
        assertTrue(ImgurConfig.get().previewEnabled);
        assertEquals("Imgur Preview: ON", MC.player.overlayMessages.get(MC.player.overlayMessages.size() - 1));
    }

    @Test
    void configIsSavedReadBackAndABrokenFileGivesDefaults() throws Exception {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("imgur-preview.json");
        ImgurConfig.get().popupSize = 123;
        ImgurConfig.get().save();
        // The saved file is pretty-printed, so the key and value appear with a space after the
        // colon.
        assertTrue(Files.readString(file).contains("\"popupSize\": 123"));
        ImgurConfig.load();
        assertEquals(123, ImgurConfig.get().popupSize);
        // After loading an unparsable file, popupSize is back at the default 250 and the file
        // itself is rewritten with that default.
        Files.writeString(file, "{ broken");
        ImgurConfig.load();
        assertEquals(250, ImgurConfig.get().popupSize);
        assertTrue(Files.readString(file).contains("\"popupSize\": 250"));
    }
}

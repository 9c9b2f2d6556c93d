/*
 * Gives Mod Menu a factory that opens the ImgurConfigScreen settings screen.
 */
package com.jallenex;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/**
 * Mod Menu 통합 엔트리포인트.
 */
public class ImgurModMenuIntegration implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Mod Menu passes the parent screen to this constructor reference.
        return ImgurConfigScreen::new;
    }
}

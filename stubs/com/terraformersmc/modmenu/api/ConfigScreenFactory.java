// Stand-in for Mod Menu's ConfigScreenFactory: makes a settings screen over its parent.
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

public interface ConfigScreenFactory<S extends Screen> {
    S create(Screen parent);
}

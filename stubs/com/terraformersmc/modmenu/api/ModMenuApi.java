// Stand-in for Mod Menu's entrypoint: a mod hands over its settings screen factory.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    ConfigScreenFactory<?> getModConfigScreenFactory();
}

// Stand-in for Fabric API's HudElementRegistry: HUD elements drawn before or after a vanilla layer.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public class HudElementRegistry {
    private static final Map<Identifier, List<HudElement>> BEFORE = new HashMap<>();
    private static final Map<Identifier, List<HudElement>> AFTER = new HashMap<>();

    public static void attachElementBefore(Identifier anchor, Identifier id, HudElement element) {
        // The id is ignored here; Fabric API keys each element by its id.
        BEFORE.computeIfAbsent(anchor, k -> new ArrayList<>()).add(element);
    }

    public static void attachElementAfter(Identifier anchor, Identifier id, HudElement element) {
        AFTER.computeIfAbsent(anchor, k -> new ArrayList<>()).add(element);
    }

    // 호스트: 한 레이어 앞(before) 또는 뒤의 요소를 그림
    public static void render(GuiGraphicsExtractor ctx, Identifier anchor, boolean before) {
        for (HudElement element : (before ? BEFORE : AFTER).getOrDefault(anchor, List.of())) {
            element.extractRenderState(ctx, null);
        }
    }
}

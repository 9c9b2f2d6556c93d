// Stand-in for Minecraft's RenderPipelines: the pipeline names a blit asks for.
package net.minecraft.client.renderer;

public class RenderPipelines {
    public static final String GUI_TEXTURED = "gui_textured";
}

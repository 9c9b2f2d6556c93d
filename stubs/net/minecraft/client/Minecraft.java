// Stand-in for the Minecraft client: game thread, world, chat, keys, screens, mouse and frames recorded as text.
package net.minecraft.client;

import java.time.Instant;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

public class Minecraft {
    public static final int GUI_WIDTH = 480;
    public static final int GUI_HEIGHT = 270;
    private static Minecraft instance;

    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final CommandDispatcher commands = new CommandDispatcher();
    public LocalPlayer player;
    private ServerData currentServer;
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int mouseX, mouseY;

    /**
     * Creates the client on the first call, unlike the real getInstance, which only returns the
     * instance built at game startup.
     */
    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) task.run();
        else tasks.add(task);
    }

    public TextureManager getTextureManager() { return textureManager; }
    public SoundManager getSoundManager() { return soundManager; }
    public ServerData getCurrentServer() { return currentServer; }

    // ===== 호스트 =====

    public void tick() {
        // Runs the queued tasks, then fires only END_CLIENT_TICK; START_CLIENT_TICK is never
        // fired, unlike the real client tick.
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
            listener.onEndTick(this);
        }
    }

    public void joinWorld(String serverName) {
        player = new LocalPlayer();
        currentServer = new ServerData(serverName);
    }

    public void receiveChat(Component message) {
        gui.hud.getChat().addMessage(message);
        for (ClientReceiveMessageEvents.Chat listener : ClientReceiveMessageEvents.CHAT.listeners()) {
            listener.onReceiveChatMessage(message, null, null, null, Instant.now());
        }
    }

    // 시스템 메시지: overlay(액션바)이면 채팅에 넣지 않음
    public void receiveSystem(Component message, boolean overlay) {
        if (!overlay) gui.hud.getChat().addMessage(message);
        for (ClientReceiveMessageEvents.Game listener : ClientReceiveMessageEvents.GAME.listeners()) {
            listener.onReceiveGameMessage(message, overlay);
        }
    }

    // 채팅 입력: '/'로 시작하면 클라이언트 커맨드 실행
    public void sendChat(String line) {
        // Only lines starting with '/' do anything, as client commands; other lines are not sent
        // to a server as real chat would be.
        if (line.startsWith("/")) commands.execute(line.substring(1));
    }

    public void pressKey(int key, int modifiers) {
        if (gui.screen != null) gui.screen.keyPressed(new KeyEvent(key, modifiers));
        else KeyMapping.press(key);
    }

    public void type(String text) {
        for (char c : text.toCharArray()) {
            if (EditBox.focused != null) EditBox.focused.charTyped(c);
        }
    }

    public void moveMouse(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    public void click(int x, int y) {
        moveMouse(x, y);
        Screen screen = gui.screen;
        if (screen == null) return;
        MouseButtonEvent click = new MouseButtonEvent(x, y);
        for (ScreenMouseEvents.AllowMouseClick listener : List.copyOf(screen.allowMouseClickEvent.listeners())) {
            if (!listener.allowMouseClick(screen, click)) return;
        }
        screen.mouseClicked(click, false);
    }

    public void release(int x, int y) {
        moveMouse(x, y);
        Screen screen = gui.screen;
        if (screen == null) return;
        MouseButtonEvent click = new MouseButtonEvent(x, y);
        boolean consumed = screen.mouseReleased(click);
        for (ScreenMouseEvents.AfterMouseRelease listener : screen.afterMouseReleaseEvent.listeners()) {
            consumed = listener.afterMouseRelease(screen, click, consumed);
        }
    }

    public void scroll(int x, int y, double amount) {
        if (gui.screen != null) gui.screen.mouseScrolled(x, y, amount);
    }

    // 한 프레임: HUD(채팅 앞 요소, 채팅, 채팅 뒤 요소) 다음 열린 화면과 그 afterExtract
    public List<String> frame() {
        // Draws only the chat and the HUD elements registered around it, with delta always 0, at a
        // fixed 480 by 270 rather than a size that follows the window.
        GuiGraphicsExtractor ctx = new GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT);
        HudElementRegistry.render(ctx, VanillaHudElements.CHAT, true);
        gui.hud.getChat().render(ctx);
        HudElementRegistry.render(ctx, VanillaHudElements.CHAT, false);
        Screen screen = gui.screen;
        if (screen != null) {
            screen.extractRenderState(ctx, mouseX, mouseY, 0);
            for (ScreenEvents.AfterExtract listener : screen.afterExtractEvent.listeners()) {
                listener.afterExtract(screen, ctx, mouseX, mouseY, 0);
            }
        }
        return ctx.lines;
    }
}

// The start: does the host's part where Minecraft would load the mod, then prints one HUD frame.
package example;

import host.WebServer;

import java.nio.file.Path;

import com.jallenex.ImgurConfig;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Start {
    public static void main(String[] args) throws Exception {
        // The directory comes from the first argument, or example/web when none is given; the
        // server is stopped again at the end of main.
        WebServer.start(Path.of(args.length > 0 ? args[0] : "example/web"));
        FabricLoader.getInstance().startClient();
        Minecraft mc = Minecraft.getInstance();
        // Four chat lines below carry links, so four textures are waited for, or five when
        // firstRun is set.
        int expected = ImgurConfig.get().firstRun ? 5 : 4; // 첫 접속이면 안내 이미지도

        mc.joinWorld("Example Server");
        mc.receiveChat(Component.literal("<Alex> look https://i.imgur.com/AbCdE12.png"));
        mc.receiveChat(Component.literal("<Alex> album https://imgur.com/a/XyZ12"));
        mc.receiveSystem(Component.literal("[Bot] new video https://youtu.be/dQw4w9WgXcQ"), false);
        mc.receiveChat(Component.literal("<Sam> https://x.com/jallenex/status/123456"));

        long end = System.currentTimeMillis() + 10_000;
        // The loop gives up after ten seconds, ticking every 50 ms, so a load that never finishes
        // cannot hang the program.
        while (mc.getTextureManager().textures.size() < expected && System.currentTimeMillis() < end) {
            mc.tick();
            Thread.sleep(50);
        }
        Thread.sleep(500); // 페이드 인이 끝나도록
        mc.tick();

        int fills = 0;
        // Fill lines are only counted, so the output is the frame's other lines followed by one
        // summary line.
        for (String line : mc.frame()) {
            if (line.startsWith("fill")) fills++;
            else System.out.println(line);
        }
        System.out.println("(" + fills + " fill lines: popup headers and dashed borders)");
        WebServer.stop();
    }
}

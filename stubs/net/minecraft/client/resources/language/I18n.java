// Stand-in for Minecraft's I18n: English strings from each mod's assets/<id>/lang/en_us.json.
package net.minecraft.client.resources.language;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public class I18n {
    private static Map<String, String> strings;

    public static String get(String key, Object... args) {
        String value = strings().getOrDefault(key, key);
        // A bad format string throws here; the real I18n returns a format-error text instead.
        return args.length == 0 ? value : String.format(value, args);
    }

    @SuppressWarnings("unchecked")
    private static synchronized Map<String, String> strings() {
        if (strings == null) {
            strings = new HashMap<>();
            for (JsonObject mod : FabricLoader.mods()) {
                String path = "assets/" + mod.get("id").getAsString() + "/lang/en_us.json";
                try (InputStream in = I18n.class.getClassLoader().getResourceAsStream(path)) {
                    if (in != null) strings.putAll(new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class));
                } catch (Exception e) {
                    throw new IllegalStateException(path, e);
                }
            }
        }
        return strings;
    }
}

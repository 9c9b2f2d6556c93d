// Stand-in for Minecraft's SoundManager: sounds played are recorded as "id pitch".
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public class SoundManager {
    public final List<String> played = new ArrayList<>();

    public void play(Identifier sound, float pitch) {
        played.add(sound + " " + pitch);
    }
}

// Stand-in for Minecraft's InputConstants: the kind of a key binding.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public enum Type { KEYSYM }
}

// Stand-in for Brigadier's Command: what a literal command runs.
package com.mojang.brigadier;

public interface Command {
    int run(Object context);
}

// Stand-in for the game (Minecraft): net.minecraft.world.entity.player.Abilities, a plain replacement written from the mod's calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
}

// Stand-in for Brigadier (Mojang's command library): com.mojang.brigadier.tree.RootCommandNode, a plain replacement written from the mod's calls.
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super(null, s -> true); }

    @Override public String getName() { return ""; }
}

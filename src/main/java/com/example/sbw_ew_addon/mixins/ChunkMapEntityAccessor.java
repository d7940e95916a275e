package com.example.sbw_ew_addon.mixins;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChunkMap.class)
public interface ChunkMapEntityAccessor {

    /**
     * The chunk map's tracked entities by entity id; the values are ChunkMap.TrackedEntity, which
     * callers reach through TrackedEntityInvoker. Mixin supplies the body.
     */
    @Accessor("entityMap")
    Int2ObjectMap<?> sbwEw$entityMap();
}

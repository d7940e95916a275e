// Stand-in for the game (Minecraft): net.minecraft.network.syncher.EntityDataSerializers, a plain replacement written from the mod's calls.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;

public final class EntityDataSerializers {
    private EntityDataSerializers() {}

    /**
     * These only copy values; the game's serializers also carry a network codec.
     */
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.immutable();
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.immutable();
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.immutable();
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.immutable();
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = EntityDataSerializer.immutable();
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = EntityDataSerializer.copying(CompoundTag::copy);
}

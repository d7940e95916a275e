// Stand-in for the game (Minecraft): net.minecraft.network.syncher.EntityDataSerializer, a plain replacement written from the mod's calls.
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

public interface EntityDataSerializer<T> {
    T copy(T value);

    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }

    static <T> EntityDataSerializer<T> immutable() { return v -> v; }
    static <T> EntityDataSerializer<T> copying(UnaryOperator<T> copier) { return copier::apply; }
}

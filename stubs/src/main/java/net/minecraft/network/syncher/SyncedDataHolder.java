// Stand-in for the game (Minecraft): net.minecraft.network.syncher.SyncedDataHolder, a plain replacement written from the mod's calls.
package net.minecraft.network.syncher;

import java.util.List;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> key);

    default void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {}
}

// Stand-in for the war mod: com.atsuishio.superbwarfare.init.ModEntities, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.init;

import com.atsuishio.superbwarfare.entity.projectile.IglaMissileEntity;
import com.atsuishio.superbwarfare.entity.projectile.JavelinMissileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {
    public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create(Registries.ENTITY_TYPE, "superbwarfare");

    public static final DeferredHolder<EntityType<?>, EntityType<IglaMissileEntity>> IGLA_MISSILE = REGISTRY.register("igla_missile",
            () -> EntityType.Builder.<IglaMissileEntity>of(IglaMissileEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).build("igla_missile"));
    public static final DeferredHolder<EntityType<?>, EntityType<JavelinMissileEntity>> JAVELIN_MISSILE = REGISTRY.register("javelin_missile",
            () -> EntityType.Builder.<JavelinMissileEntity>of(JavelinMissileEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).build("javelin_missile"));
    public static final DeferredHolder<EntityType<?>, EntityType<DroneEntity>> DRONE = REGISTRY.register("drone",
            () -> EntityType.Builder.<DroneEntity>of(DroneEntity::new, MobCategory.MISC).sized(0.6F, 0.2F).build("drone"));

    private ModEntities() {
    }
}

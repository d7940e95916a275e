// Stand-in for the war mod: com.atsuishio.superbwarfare.item.gun.GunItem, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.item.gun;

import java.util.HashMap;
import java.util.Map;

import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A gun item: its properties (set by each gun) and how it fires one shot; holding use aims it. */
public abstract class GunItem extends Item {
    private final Map<GunProp<?>, Object> props = new HashMap<>();

    protected GunItem(Item.Properties properties) {
        super(properties);
    }

    protected <T> void setProp(GunProp<T> prop, T value) {
        props.put(prop, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getProp(GunProp<T> prop) {
        Object value = props.get(prop);
        return value != null ? (T) value : prop.defaultValue;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }

    /** Fires one shot with the given parameters. */
    public abstract void shoot(ShootParameters parameters);
}

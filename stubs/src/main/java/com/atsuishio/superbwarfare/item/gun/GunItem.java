// Stand-in for the war mod: com.atsuishio.superbwarfare.item.gun.GunItem, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.item.gun;

import java.util.HashMap;
import java.util.Map;

import com.atsuishio.superbwarfare.data.gun.AmmoConsumer;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A gun item: its properties (set by each gun, or by a data file {@code data/<namespace>/guns/<path>.json}
 * named after the item's id, which wins: numbers by property name, "AmmoConsumer" as a list of
 * ammo item ids) and how it fires one shot; holding use aims it.
 */
public abstract class GunItem extends Item {
    private final Map<GunProp<?>, Object> props = new HashMap<>();

    protected GunItem(Item.Properties properties) {
        super(properties);
    }

    protected <T> void setProp(GunProp<T> prop, T value) {
        props.put(prop, value);
    }

    private JsonObject dataFile;

    @SuppressWarnings("unchecked")
    public <T> T getProp(GunProp<T> prop) {
        JsonElement data = dataFile().get(prop.name);
        if (data != null) {
            if (data.isJsonArray()) {
                List<AmmoConsumer> ammo = new ArrayList<>();
                data.getAsJsonArray().forEach(id -> ammo.add(new AmmoConsumer(() -> BuiltInRegistries.ITEM.get(ResourceLocation.parse(id.getAsString())))));
                return (T) ammo;
            }
            return (T) (prop.defaultValue instanceof Integer ? (Object) data.getAsInt() : (Object) data.getAsDouble());
        }
        Object value = props.get(prop);
        return value != null ? (T) value : prop.defaultValue;
    }

    private JsonObject dataFile() {
        if (dataFile != null) {
            return dataFile;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        if (id == null) {
            return new JsonObject();
        }
        dataFile = new JsonObject();
        try (InputStream in = GunItem.class.getResourceAsStream("/data/" + id.getNamespace() + "/guns/" + id.getPath() + ".json")) {
            if (in != null) {
                dataFile = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return dataFile;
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

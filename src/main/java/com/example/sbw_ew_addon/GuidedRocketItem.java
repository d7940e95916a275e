/*
 * Item that deploys a guided rocket: spawnDeployedEntity builds a GuidedRocketEntity facing the
 * player's yaw with its nose straight up and returns it, without adding it to the level here. The
 * hover text shows three translated lines in gray, dark aqua and yellow.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.item.misc.AbstractDeployerItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class GuidedRocketItem extends AbstractDeployerItem {

    public GuidedRocketItem(Item.Properties properties) {
        // Rarity is forced to EPIC on whatever properties are passed in.
        super(properties.rarity(Rarity.EPIC));
    }

    public Entity spawnDeployedEntity(Level level, Player player) {
        GuidedRocketEntity rocket = new GuidedRocketEntity(SbwEwAddon.GUIDED_ROCKET.get(), level);
        rocket.setYRot(player.getYRot());
        // Repeats the nose-up pitch the constructor already sets.
        rocket.setXRot(-90.0F);
        return rocket;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.sbw_ew_addon.guided_rocket.controls").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.sbw_ew_addon.guided_rocket.fiber").withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.translatable("tooltip.sbw_ew_addon.guided_rocket.placeholder").withStyle(ChatFormatting.YELLOW));
    }
}

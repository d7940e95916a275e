/*
 * Opens the full container GUIs of the EW items and blocks on the server side. isEwGuiItem tells
 * whether an item belongs to that set, and isAltDown reads a flag kept in the player's persistent
 * data. tryOpenFromItem and tryOpenFromBlock dispatch on the held item's class or the block
 * entity's class to the matching packet handler or menu provider.
 */
package com.example.sbw_ew_addon;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * GUI open logic for "full GUI on ALT".
 *
 * Helpers that open the full container GUI for EW items and blocks, plus a check for the
 * player's persistent ALT state.
 */
public final class EwAltGui {
    private EwAltGui() {}

    /**
     * Keep in step with the branches in tryOpenFromItem; an item listed here but not handled there
     * opens nothing. The direction finder has no menu: the client opens its screen itself.
     */
    public static boolean isEwGuiItem(Item item) {
        return item instanceof JammerItem
                || item instanceof PortableJammerItem
                || item instanceof RadioItem
                || item instanceof AdvancedMonitorItem
                || item instanceof EmpGunItem
                || item instanceof DroneInterceptorItem
                || item instanceof DirectionFinderItem;
    }

    /**
     * False for a null player and when the AltDown key is absent, since getBoolean returns false
     * for a missing key.
     */
    public static boolean isAltDown(Player player) {
        return player != null && player.getPersistentData().getBoolean("AltDown");
    }

    public static boolean tryOpenFromItem(ServerPlayer player, InteractionHand hand) {
        // Server only: on a client level, or with a null player or hand, nothing is opened and
        // false is returned.
        if (player == null || hand == null || player.level().isClientSide()) return false;
        try {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.isEmpty()) return false;

            Item item = stack.getItem();
            if (item instanceof JammerItem || item instanceof PortableJammerItem) {
                OpenJammerGuiPacket.handleItem(player, hand, stack);
                return true;
            }
            if (item instanceof RadioItem) {
                OpenRadioGuiPacket.handleItem(player, hand, stack);
                return true;
            }
            if (item instanceof AdvancedMonitorItem) {
                // The hand is written into the extra data buffer that goes out with the menu, so
                // the other side can tell which hand holds the item.
                player.openMenu(new AdvancedMonitorMenuProvider(hand, stack), buf -> buf.writeEnum(hand));
                return true;
            }
            if (item instanceof EmpGunItem) {
                player.openMenu(new EmpGunMenuProvider(hand, stack), buf -> buf.writeEnum(hand));
                return true;
            }
            if (item instanceof DroneInterceptorItem) {
                player.openMenu(new DroneInterceptorMenuProvider(hand, stack), buf -> buf.writeEnum(hand));
                return true;
            }
            // Reaching here means the item has no server-side menu, and the caller learns that
            // nothing was opened.
            return false;
        } catch (Throwable ignored) {
            // Any exception from the handlers is swallowed and reported as false, the same result
            // as an unsupported item.
            return false;
        }
    }

    public static boolean tryOpenFromBlock(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || player.level().isClientSide()) return false;
        try {
            // A position with no block entity yields null, which fails both instanceof tests, so
            // the method returns false.
            BlockEntity be = player.level().getBlockEntity(pos);
            if (be instanceof JammerBlockEntity) {
                OpenJammerGuiPacket.handleBlock(player, pos, be);
                return true;
            }
            if (be instanceof RadioBlockEntity) {
                OpenRadioGuiPacket.handleBlock(player, pos, be);
                return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }
}

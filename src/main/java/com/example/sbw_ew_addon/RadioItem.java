/*
 * Implements a portable radio that is also a placeable block item, keeping its state in the
 * stack's custom NBT. Right-clicking in the air toggles the "Active" flag, and turning it on needs
 * enough battery energy unless the player is in creative. Shift-right-clicking a block places the
 * radio at once in creative. In survival it starts a 60-tick use and stores the click target on
 * the stack. onUseTick shows progress and cancels the use when the player moves too far away, and
 * releaseUsing discards the stored target. finishUsingItem rebuilds the click and runs the normal
 * BlockItem placement, after which updateCustomBlockEntityTag copies the settings and the battery
 * into the new block entity. While active, inventoryTick drains the battery, which is kept as a
 * serialized item under "BatteryItem".
 */
package com.example.sbw_ew_addon;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Радиоприёмник.
 * Управление:
 *   ПКМ       — вкл/выкл
 *   Shift+ПКМ по блоку — разместить (держать 3 сек, в креативе мгновенно)
 */
public class RadioItem extends BlockItem {

    public RadioItem(Block block, Item.Properties props) {
        super(block, props);
    }

    @Override
    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, @Nullable Player player, ItemStack stack, BlockState state) {
        // The standard block entity data is applied first. Then each setting found in the stack
        // NBT is pushed through the block entity's clamping setters, and the saved battery is
        // loaded into slot 0.
        boolean res = super.updateCustomBlockEntityTag(pos, level, player, stack, state);
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof RadioBlockEntity radio) {
            CompoundTag tag = StackNbt.get(stack);
            if (tag != null) {
                if (tag.contains("Frequency")) radio.setFrequency(RadioModes.readFreq(stack));
                if (tag.contains("Volume")) radio.setVolume(RadioModes.readVolume(stack));
                if (tag.contains("Mode")) radio.setMode(RadioModes.readMode(stack));
                if (tag.contains("BatteryItem")) {
                    radio.inventory.setItem(0, StackIO.load(tag.getCompound("BatteryItem")));
                }
            }
        }
        return res;
    }

    // ====== РАЗМЕЩЕНИЕ БЛОКА ПО SHIFT+ПКМ ======

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();

        // A null player skips this check. With a player, a disabled radio shows the warning once
        // on the server and fails on both sides.
        if (player != null && !VoiceIntegrationManager.isRadioEnabled()) {
            if (!context.getLevel().isClientSide) VoiceIntegrationManager.showVoiceChatWarning(player);
            return InteractionResult.FAIL;
        }

        if (player != null && player.isShiftKeyDown()) {
            Level level = context.getLevel();
            BlockPos clickedPos = context.getClickedPos();
            Direction clickedFace = context.getClickedFace();
            // The radio goes on the neighbour of the clicked face, so placement is refused when
            // that neighbouring block cannot be replaced.
            BlockPos placePos = clickedPos.relative(clickedFace);
            BlockState stateAtPos = level.getBlockState(placePos);
            BlockPlaceContext blockPlaceContext = new BlockPlaceContext(context);

            if (stateAtPos.canBeReplaced(blockPlaceContext)) {
                // В креативе — мгновенно, без таймера
                if (player.getAbilities().instabuild) {
                    if (!level.isClientSide) {
                        player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.creative_instant_placement").withStyle(ChatFormatting.GREEN), true);
                    }
                    // This is plain BlockItem placement, with no timer.
                    return super.useOn(context);
                }

                // В выживании — долгое нажатие ПКМ с таймером 3 сек (60 игровых тиков)
                player.startUsingItem(context.getHand());
                StackNbt.modify(context.getItemInHand(), tag -> {
                    tag.putBoolean("Active", false);
                    tag.put("PlacePos", NbtUtils.writeBlockPos(clickedPos));
                    tag.putInt("PlaceFace", clickedFace.get3DDataValue());
                    tag.putFloat("ClickX", (float) context.getClickLocation().x);
                    tag.putFloat("ClickY", (float) context.getClickLocation().y);
                    tag.putFloat("ClickZ", (float) context.getClickLocation().z);
                    // Запоминаем руку для размещения в finishUsingItem
                    tag.putString("PlaceHand", context.getHand().name());
                });
                // CONSUME keeps the use running. FAIL follows when the cell is occupied, and PASS
                // without Shift lets the air-use toggle in use() handle the click.
                return InteractionResult.CONSUME;
            }
            return InteractionResult.FAIL;
        }
        return InteractionResult.PASS;
    }

    // ====== ЭНЕРГИЯ ======

    public boolean hasPower(ItemStack stack) {
        // Compares the energy read from the stored battery with one tick's cost for the mode saved
        // on the stack.
        return getStoredEnergy(stack) >= getEnergyCost(stack);
    }

    /**
     * Deserializes a copy of the battery on each call. The StackEnergy reading wins when it is
     * available, with -1 marking its absence. Otherwise the battery's own "Energy" key is read,
     * then "energy", and anything else gives 0.
     */
    public static int getStoredEnergy(ItemStack stack) {
        if (!StackNbt.get(stack).contains("BatteryItem")) return 0;
        ItemStack battery = StackIO.load(StackNbt.get(stack).getCompound("BatteryItem"));
        if (battery.isEmpty()) return 0;
        // Сначала через StackEnergy, иначе — NBT-ключи самой батареи
        int v = StackEnergy.has(battery) ? StackEnergy.stored(battery) : -1;
        if (v >= 0) return v;
        CompoundTag t = StackNbt.get(battery);
        if (t != null) {
            if (t.contains("Energy")) return t.getInt("Energy");
            if (t.contains("energy")) return t.getInt("energy");
        }
        return 0;
    }

    public int getEnergyCost(ItemStack stack) { return RadioModes.energyCostPerTick(RadioModes.readMode(stack)); }

    // ====== USE: ПКМ — вкл/выкл ======

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // С зажатым ALT — не перехватываем
        if (EwAltGui.isAltDown(player)) {
            return InteractionResultHolder.pass(stack);
        }

        if (!VoiceIntegrationManager.isRadioEnabled()) {
            if (!level.isClientSide) VoiceIntegrationManager.showVoiceChatWarning(player);
            return InteractionResultHolder.fail(stack);
        }

        if (!level.isClientSide) {
            // Only switching on needs power, and creative skips even that, while switching off is
            // always allowed. For example, an inactive radio with too little charge shows no_power
            // and stays off.
            boolean newState = !StackNbt.get(stack).getBoolean("Active");
            if (newState && !player.getAbilities().instabuild && !hasPower(stack)) {
                player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.jammer.no_power").withStyle(ChatFormatting.RED), true);
                return InteractionResultHolder.fail(stack);
            }
            StackNbt.modify(stack, tag -> tag.putBoolean("Active", newState));
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    newState ? ModSounds.TOGGLE_ON.get() : ModSounds.TOGGLE_OFF.get(), SoundSource.PLAYERS, 0.8f, newState ? 1.2f : 0.8f);
            player.displayClientMessage(
                    Component.translatable(newState ? "tips.sbw_ew_addon.radio.on" : "tips.sbw_ew_addon.radio.off")
                            .withStyle(newState ? ChatFormatting.GREEN : ChatFormatting.RED), true);
        }
        // Only placement calls startUsingItem, so this toggle never starts the 60-tick use.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    // ====== АНИМАЦИЯ РАЗМЕЩЕНИЯ (3 сек = 60 тиков) ======

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // Only a use started in useOn lasts this long.
        return 60;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW; // Анимация натяжения лука
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
        if (!level.isClientSide && entity instanceof Player player) {
            // Проверяем что игрок не отошёл от блока слишком далеко
            CompoundTag tag = StackNbt.get(stack);
            // PlacePos is the clicked block, so the limit of 36, which is 6 squared, means 6
            // blocks from that block's centre.
            if (tag.contains("PlacePos")) {
                BlockPos placePos = NbtUtils.readBlockPos(tag, "PlacePos").orElse(null);
                if (player.distanceToSqr(placePos.getX() + 0.5, placePos.getY() + 0.5, placePos.getZ() + 0.5) > 36.0) {
                    player.stopUsingItem();
                    player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.radio.place_cancel_far").withStyle(ChatFormatting.RED), true);
                    return;
                }
            }
            // For example, 45 ticks remaining gives 15 elapsed and 15 * 100 / 60 = 25 percent.
            // Integer division rounds down, so the last shown value is 98.
            int elapsed = 60 - remainingUseDuration;
            int percent = elapsed * 100 / 60;
            player.displayClientMessage(
                    Component.translatable("tips.sbw_ew_addon.radio.placing", percent).withStyle(ChatFormatting.YELLOW), true);
        }
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!level.isClientSide) {
            // Letting go early removes the stored target, so no later finish can place from stale
            // data.
            clearPlaceTags(stack);
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.radio.place_cancel").withStyle(ChatFormatting.RED), true);
            }
        }
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (!level.isClientSide && entity instanceof Player player) {
            CompoundTag tag = StackNbt.get(stack);
            // Without both keys nothing happens and the stack comes back untouched.
            if (tag.contains("PlacePos") && tag.contains("PlaceFace")) {
                BlockPos clickedPos = NbtUtils.readBlockPos(tag, "PlacePos").orElse(null);
                Direction clickedFace = Direction.from3DDataValue(tag.getInt("PlaceFace"));
                float clickX = tag.getFloat("ClickX");
                float clickY = tag.getFloat("ClickY");
                float clickZ = tag.getFloat("ClickZ");
                // Рука, сохранённая в useOn; по умолчанию — основная
                InteractionHand hand = InteractionHand.MAIN_HAND;
                // An unknown hand name throws inside valueOf and is ignored, leaving the main
                // hand.
                if (tag.contains("PlaceHand")) {
                    try { hand = InteractionHand.valueOf(tag.getString("PlaceHand")); }
                    catch (IllegalArgumentException ignored) {}
                }

                // Создаём контекст для размещения
                BlockHitResult hitResult = new BlockHitResult(
                        new Vec3(clickX, clickY, clickZ), clickedFace, clickedPos, false);
                // The placement tags are removed before placing, so they do not stay on the stack
                // even if placement fails. super.useOn runs BlockItem placement directly,
                // bypassing this class's Shift and timer branch.
                UseOnContext ctx = new UseOnContext(player, hand, hitResult);

                // Очищаем теги и размещаем
                clearPlaceTags(stack);

                // Вызываем useOn BlockItem для размещения блока
                InteractionResult placeResult = super.useOn(ctx);

                // Only a placement that consumes the action reports success; a failure is silent.
                if (placeResult.consumesAction()) {
                    player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.radio.placed").withStyle(ChatFormatting.GREEN), true);
                }
            }
        }
        return stack;
    }

    /**
     * Removes all six keys written in useOn and leaves "Active" and the radio settings in place.
     */
    private static void clearPlaceTags(ItemStack stack) {
        StackNbt.modify(stack, tag -> {
            tag.remove("PlacePos");
            tag.remove("PlaceFace");
            tag.remove("ClickX");
            tag.remove("ClickY");
            tag.remove("ClickZ");
            tag.remove("PlaceHand");
        });
    }

    // ====== ПОТРЕБЛЕНИЕ ЭНЕРГИИ ======

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.inventoryTick(stack, level, entity, slot, selected);
        if (!(entity instanceof Player player) || level.isClientSide) return;
        // Only active radios held by survival players drain, and only on the server.
        if (!StackNbt.get(stack).getBoolean("Active") || player.getAbilities().instabuild) return;

        // Открытое меню радио из руки списывает энергию через drainActiveTick
        if (player.containerMenu instanceof RadioMenu rm && !rm.isBlock && player.getItemInHand(rm.hand) == stack) {
            if (!rm.drainActiveTick(getEnergyCost(stack))) {
                StackNbt.modify(stack, tag -> tag.putBoolean("Active", false));
                player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.radio.discharged").withStyle(ChatFormatting.RED), true);
                level.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.POWER_DEAD.get(), SoundSource.PLAYERS, 0.8f, 0.8f);
            }
            return;
        }

        // В руках энергия тратится каждый тик, иначе — раз в 2 тика
        boolean inHand = player.getMainHandItem() == stack || player.getOffhandItem() == stack;
        int cost = getEnergyCost(stack);
        if (inHand || (player.tickCount % 2 == 0)) {
            if (!consumeEnergy(stack, cost)) {
                // Once the radio is switched off, the early return above stops draining on later
                // ticks.
                StackNbt.modify(stack, tag -> tag.putBoolean("Active", false));
                player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.radio.discharged").withStyle(ChatFormatting.RED), true);
                level.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.POWER_DEAD.get(), SoundSource.PLAYERS, 0.8f, 0.8f);
            }
        }
    }

    /**
     * Works on a deserialized copy of the battery through its IEnergyStorage, extracting for real.
     * The copy is written back only when the full amount came out. After a partial extraction the
     * stored battery NBT is left unchanged and false is returned.
     */
    public boolean consumeEnergy(ItemStack stack, int amount) {
        if (!StackNbt.get(stack).contains("BatteryItem")) return false;
        ItemStack battery = StackIO.load(StackNbt.get(stack).getCompound("BatteryItem"));
        if (battery.isEmpty()) return false;
        IEnergyStorage internal = StackEnergy.of(battery);
        if (internal == null) return false;
        int extracted = internal.extractEnergy(amount, false);
        if (extracted >= amount) {
            // Батарея хранится копией в NBT — записываем её обратно после списания
            StackNbt.modify(stack, tag -> tag.put("BatteryItem", StackIO.save(battery, (Level) null)));
            return true;
        }
        return false;
    }

    // ====== TOOLTIP ======

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        boolean active = RadioModes.isActive(stack);
        tooltip.add(Component.translatable("tooltip.sbw_ew_addon.radio.status",
                Component.translatable(active ? "tooltip.sbw_ew_addon.active" : "tooltip.sbw_ew_addon.inactive")
                        .withStyle(active ? ChatFormatting.GREEN : ChatFormatting.RED)));
        tooltip.add(Component.translatable("tooltip.sbw_ew_addon.radio.freq", RadioModes.readFreq(stack)).withStyle(ChatFormatting.AQUA));
        int volume = RadioModes.readVolume(stack);
        // The bleed radius is derived from the volume and shown truncated to a whole number.
        tooltip.add(Component.translatable("tooltip.sbw_ew_addon.radio.volume", volume, (int) RadioLink.bleedRadius(volume)).withStyle(ChatFormatting.GRAY));
        int mode = RadioModes.readMode(stack);
        // Mode 0 shows eco and 2 shows max, and any other value shows normal.
        String key = switch (mode) {
            case 0 -> "gui.sbw_ew_addon.mode.eco";
            case 2 -> "gui.sbw_ew_addon.mode.max";
            default -> "gui.sbw_ew_addon.mode.normal";
        };
        tooltip.add(Component.translatable("tooltip.sbw_ew_addon.radio.mode", Component.translatable(key), (int) RadioModes.range(mode)).withStyle(ChatFormatting.YELLOW));
        tooltip.add(Component.translatable("tooltip.sbw_ew_addon.radio.hint").withStyle(ChatFormatting.DARK_GRAY));
        // A null result means there is no battery or an empty one. Otherwise stored and maximum
        // energy are printed with the default locale's grouping separators, for example 12,500.
        int[] fe = readBatteryEnergy(stack);
        if (fe == null) {
            tooltip.add(Component.translatable("tooltip.sbw_ew_addon.radio.no_battery").withStyle(ChatFormatting.RED));
        } else {
            tooltip.add(Component.translatable("tooltip.sbw_ew_addon.radio.battery",
                    String.format("%,d", fe[0]), String.format("%,d", fe[1])).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /**
     * Returns {stored, max}. The StackEnergy pair is used when it reports a positive maximum.
     * Otherwise an "Energy" key is paired with "MaxEnergy", then "Capacity", else max(Energy, 1),
     * so Energy 500 alone gives {500, 500} and Energy 0 gives {0, 1}. The lower-case "energy" key
     * is paired with "maxEnergy" in the same way.
     */
    private static int[] readBatteryEnergy(ItemStack radio) {
        if (!StackNbt.get(radio).contains("BatteryItem")) return null;
        ItemStack battery = StackIO.load(StackNbt.get(radio).getCompound("BatteryItem"));
        if (battery.isEmpty()) return null;
        // stored и max через StackEnergy
        int[] ce = StackEnergy.has(battery) ? new int[]{StackEnergy.stored(battery), StackEnergy.max(battery)} : null;
        if (ce != null && ce[1] > 0) return ce;
        // fallback на NBT-ключи самой батареи
        CompoundTag t = StackNbt.get(battery);
        if (t != null) {
            if (t.contains("Energy")) {
                int max = t.contains("MaxEnergy") ? t.getInt("MaxEnergy")
                        : (t.contains("Capacity") ? t.getInt("Capacity") : Math.max(t.getInt("Energy"), 1));
                return new int[]{t.getInt("Energy"), max};
            }
            if (t.contains("energy")) {
                int max = t.contains("maxEnergy") ? t.getInt("maxEnergy") : Math.max(t.getInt("energy"), 1);
                return new int[]{t.getInt("energy"), max};
            }
        }
        // When no key matches, a StackEnergy pair with a zero maximum is still returned, or {0, 0}
        // when StackEnergy has nothing.
        return ce != null ? ce : new int[]{0, 0};
    }

    // ====== АНИМАЦИЯ СМЕНЫ ПРЕДМЕТА ======

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Replays the equip animation only on an item change, a slot change or a flip of the
        // active state. The per-tick rewrites of "BatteryItem" therefore do not make the held
        // radio bob.
        if (oldStack.getItem() != newStack.getItem() || slotChanged) return true;
        return RadioModes.isActive(oldStack) != RadioModes.isActive(newStack);
    }
}

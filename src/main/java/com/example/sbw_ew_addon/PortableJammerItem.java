/*
 * A jammer that is carried in the hand but can also be placed as a block. Sneak-clicking a block
 * starts a 60-tick placement and saves the click target in the stack's tag. onUseTick shows
 * progress and cancels placement if the player moves away; finishUsingItem then places the block,
 * and updateCustomBlockEntityTag copies the mode, battery and array module into the
 * JammerBlockEntity. A plain use toggles the "Active" flag. While the item is active and held,
 * inventoryTick drains the stored battery each tick by a mode-dependent cost, and it clears Active
 * once the item leaves the hands or runs out of power.
 */
package com.example.sbw_ew_addon;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Портативный генератор активных помех
 */
public class PortableJammerItem extends net.minecraft.world.item.BlockItem {

    public PortableJammerItem(net.minecraft.world.level.block.Block block, Properties properties) {
        super(block, properties);
    }

    /**
     * Runs after the block is placed. The super call applies the standard block-entity data first,
     * and then the jammer's own keys are copied onto it: "Mode" goes through setMode, the battery
     * goes into inventory slot 0 and the array module into slot 1. Keys that are absent leave the
     * block entity's defaults in place, and a null tag copies nothing.
     */
    @Override
    protected boolean updateCustomBlockEntityTag(net.minecraft.core.BlockPos pos, Level level, @Nullable Player player, ItemStack stack, net.minecraft.world.level.block.state.BlockState state) {
        boolean res = super.updateCustomBlockEntityTag(pos, level, player, stack, state);
        
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof JammerBlockEntity jammer) {
            CompoundTag tag = StackNbt.get(stack);
            if (tag != null) {
                if (tag.contains("Mode")) {
                    jammer.setMode(tag.getInt("Mode"));
                }
                if (tag.contains("BatteryItem")) {
                    jammer.inventory.setItem(0, StackIO.load(tag.getCompound("BatteryItem")));
                }
                if (tag.contains("ArrayModule")) {
                    jammer.inventory.setItem(1, StackIO.load(tag.getCompound("ArrayModule")));
                }
            }
        }
        return res;
    }

    /**
     * Only a sneaking player places the block. Returning PASS when not sneaking lets the click
     * fall through to use(), which toggles the jammer instead.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player != null && player.isShiftKeyDown()) {
            Level level = context.getLevel();
            BlockPos clickedPos = context.getClickedPos();
            Direction face = context.getClickedFace();
            // The block would land in the cell next to the clicked face, so that cell, not the
            // clicked block, must be replaceable; otherwise the result is FAIL.
            BlockPos placePos = clickedPos.relative(face);

            BlockState existingState = level.getBlockState(placePos);
            if (existingState.canBeReplaced(new BlockPlaceContext(context))) {
                // A creative player skips the 60-tick delay and places the block at once through
                // the BlockItem logic.
                if (player.getAbilities().instabuild) {
                    if (!level.isClientSide) {
                        player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.creative_instant_placement")
                            .withStyle(ChatFormatting.GREEN), true);
                    }
                    // В креативе блок ставится сразу
                    return super.useOn(context);
                }

                // Обычный игрок начинает установку с задержкой
                player.startUsingItem(context.getHand());

                // Запоминаем точку и сторону размещения
                net.minecraft.world.item.ItemStack itemStack = context.getItemInHand();
                // These keys let finishUsingItem rebuild the same click later. Their presence
                // ("PlacePos") is also what marks a placement as in progress.
                StackNbt.modify(itemStack, tag -> {
                    // Явно устанавливаем Active в false, пока идёт установка
                    tag.putBoolean("Active", false);
                    // The clicked block is stored rather than placePos, because the rebuilt hit
                    // result points at the clicked block and face, and BlockItem placement offsets
                    // by the face again.
                    tag.put("PlacePos", net.minecraft.nbt.NbtUtils.writeBlockPos(clickedPos));
                    // Stored as the direction's 3D index so that Direction.from3DDataValue can
                    // restore it.
                    tag.putInt("PlaceFace", face.get3DDataValue());
                    tag.putFloat("ClickX", (float) context.getClickLocation().x);
                    tag.putFloat("ClickY", (float) context.getClickLocation().y);
                    tag.putFloat("ClickZ", (float) context.getClickLocation().z);
                    // The hand is saved by enum name and parsed back with valueOf in
                    // finishUsingItem.
                    tag.putString("PlaceHand", context.getHand().name());
                });

                return InteractionResult.CONSUME;
            }
            return InteractionResult.FAIL;
        }
        return InteractionResult.PASS;
    }

    /**
     * Power means a saved, non-empty battery holding at least one tick's cost for the current
     * mode. For example, mode 2 with the array module needs at least 20.
     */
    public boolean hasPower(ItemStack stack) {
        if (!StackNbt.get(stack).contains("BatteryItem")) {
            return false;
        }

        net.minecraft.world.item.ItemStack battery = StackIO.load(StackNbt.get(stack).getCompound("BatteryItem"));
        if (battery.isEmpty()) {
            return false;
        }

        // Проверить наличие энергии (зависит от текущего режима)
        return StackEnergy.stored(battery) >= getEnergyCost(stack);
    }

    @Override
    public InteractionResultHolder<net.minecraft.world.item.ItemStack> use(Level level, Player player, InteractionHand hand) {
        net.minecraft.world.item.ItemStack stack = player.getItemInHand(hand);

        // Переключение выполняется только на стороне сервера
        if (!level.isClientSide) {
            // The new state is the inverse of the stored flag. A missing flag reads as false, so
            // the first use turns the jammer on.
            boolean active = !StackNbt.get(stack).getBoolean("Active");

            // Проверяем, достаточно ли питания для активации
            if (active && !player.getAbilities().instabuild && !hasPower(stack)) {
                player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.jammer.no_power")
                    .withStyle(ChatFormatting.RED), true);
                return InteractionResultHolder.fail(stack);
            }

            StackNbt.modify(stack, t -> t.putBoolean("Active", active));
            // The pitch tells the two states apart: 1.2 when turning on and 0.8 when turning off.
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                active ? ModSounds.TOGGLE_ON.get() : ModSounds.TOGGLE_OFF.get(),
                SoundSource.PLAYERS, 0.8f, active ? 1.2f : 0.8f);
            if (active) {
                player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.portable_jammer.activated")
                    .withStyle(ChatFormatting.GREEN), true);
            } else {
                player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.portable_jammer.deactivated")
                    .withStyle(ChatFormatting.RED), true);
            }
        }

        // sidedSuccess reports success on the client and consume on the server, including when the
        // server side returned early with no change.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public int getUseDuration(net.minecraft.world.item.ItemStack stack, net.minecraft.world.entity.LivingEntity entity) {
        // The same value is the count's starting point in onUseTick's progress formula, so the two
        // must change together.
        return 60; // 60 тиков = 3 секунды на установку
    }

    // Анимация натягивания лука во время установки
    @Override
    public net.minecraft.world.item.UseAnim getUseAnimation(net.minecraft.world.item.ItemStack stack) {
        return net.minecraft.world.item.UseAnim.BOW;
    }

    @Override
    public void onUseTick(Level level, net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack stack, int count) {
        // Только на сервере: проверяем, не отошёл ли игрок слишком далеко
        if (!level.isClientSide && entity instanceof Player player) {
            CompoundTag tag = StackNbt.get(stack);
            if (tag.contains("PlacePos")) {
                // PlacePos exists only during a placement started by useOn. The distance is
                // measured to the clicked block's centre.
                net.minecraft.core.BlockPos placePos = net.minecraft.nbt.NbtUtils.readBlockPos(tag, "PlacePos").orElse(null);
                double distanceSq = player.distanceToSqr(
                    placePos.getX() + 0.5, placePos.getY() + 0.5, placePos.getZ() + 0.5);
                // 36 is 6 squared, so a squared distance above 36 means the player is farther than
                // 6 blocks away.
                if (distanceSq > 36) { // радиус 6 блоков
                    // Прерываем установку
                    player.stopUsingItem();
                    player.displayClientMessage(net.minecraft.network.chat.Component.literal("Установка мини РЭБ отменена: вы отошли слишком далеко!")
                        .withStyle(net.minecraft.ChatFormatting.RED), true);
                    return;
                }
            }

            // Показываем процент выполнения
            int progress = (60 - count) * 100 / 60;
            player.displayClientMessage(net.minecraft.network.chat.Component.literal("Установка мини РЭБ: " + progress + "%")
                .withStyle(net.minecraft.ChatFormatting.YELLOW), true);
        }
    }

    /**
     * Called when the player lets go before the 60 ticks end. Clearing the placement keys means a
     * later finish has no PlacePos and places nothing.
     */
    @Override
    public void releaseUsing(net.minecraft.world.item.ItemStack stack, Level level, net.minecraft.world.entity.LivingEntity entity, int timeLeft) {
        if (!level.isClientSide) {
            // Очистить теги размещения

            StackNbt.modify(stack, tag -> {
                tag.remove("PlacePos");
                tag.remove("PlaceFace");
                tag.remove("ClickX");
                tag.remove("ClickY");
                tag.remove("ClickZ");
                tag.remove("PlaceHand");
            });

            if (entity instanceof Player player) {
                player.displayClientMessage(net.minecraft.network.chat.Component.literal("Установка мини РЭБ отменена")
                    .withStyle(net.minecraft.ChatFormatting.RED), true);
            }
        }
    }

    /**
     * Runs only after the full use duration. It rebuilds a UseOnContext from the saved click so
     * that the block is placed where the player originally aimed.
     */
    @Override
    public net.minecraft.world.item.ItemStack finishUsingItem(net.minecraft.world.item.ItemStack stack, Level level, net.minecraft.world.entity.LivingEntity entity) {
        if (!level.isClientSide && entity instanceof Player player) {
            CompoundTag tag = StackNbt.get(stack);
            if (tag.contains("PlacePos") && tag.contains("PlaceFace")) {
                net.minecraft.core.BlockPos clickedPos = net.minecraft.nbt.NbtUtils.readBlockPos(tag, "PlacePos").orElse(null);
                net.minecraft.core.Direction face = net.minecraft.core.Direction.from3DDataValue(tag.getInt("PlaceFace"));
                float clickX = tag.getFloat("ClickX");
                float clickY = tag.getFloat("ClickY");
                float clickZ = tag.getFloat("ClickZ");
                // MAIN_HAND is the fallback when no hand was saved or the saved name does not
                // parse.
                net.minecraft.world.InteractionHand hand = net.minecraft.world.InteractionHand.MAIN_HAND;
                if (tag.contains("PlaceHand")) {
                    try {
                        hand = net.minecraft.world.InteractionHand.valueOf(tag.getString("PlaceHand"));
                    } catch (IllegalArgumentException e) {
                        // Используем значение по умолчанию, если сохраненное недействительно.
                    }
                }

                // Восстанавливаем точку клика для размещения
                net.minecraft.world.phys.BlockHitResult hitResult = new net.minecraft.world.phys.BlockHitResult(
                    new net.minecraft.world.phys.Vec3(clickX, clickY, clickZ),
                    face,
                    clickedPos,
                    false
                );

                UseOnContext context = new UseOnContext(player, hand, hitResult);

                // Очистить теги размещения
                StackNbt.modify(stack, t -> {
                    t.remove("PlacePos");
                    t.remove("PlaceFace");
                    t.remove("ClickX");
                    t.remove("ClickY");
                    t.remove("ClickZ");
                    t.remove("PlaceHand");
                });

                // Ставит блок; updateCustomBlockEntityTag переносит в него данные предмета
                if (super.useOn(context).consumesAction()) {
                    player.displayClientMessage(net.minecraft.network.chat.Component.literal("Мини РЭБ успешно установлен!")
                        .withStyle(net.minecraft.ChatFormatting.GREEN), true);
                }
            }
        }
        // The stack is returned as it stands; any item used up by the placement is taken from this
        // same stack by the BlockItem logic.
        return stack;
    }

    @Override
    public void inventoryTick(net.minecraft.world.item.ItemStack stack, Level level, net.minecraft.world.entity.Entity entity, int slotId, boolean isSelected) {
        super.inventoryTick(stack, level, entity, slotId, isSelected);

        // The held check compares references, so only this exact stack in the main or off hand
        // counts as held.
        if (entity instanceof Player player) {
            // Проверяем, находится ли предмет в руках
            boolean isHeld = player.getMainHandItem() == stack || player.getOffhandItem() == stack;

            if (!isHeld) {
                // Если не в руке, отключить генератор помех
                if (!level.isClientSide() && StackNbt.get(stack).getBoolean("Active")) {
                    StackNbt.modify(stack, t -> t.putBoolean("Active", false));
                }
            } else {
                // Если предмет активен (держится в руке), потреблять энергию из батареи
                if (!level.isClientSide() && StackNbt.get(stack).getBoolean("Active") && !player.getAbilities().instabuild) {
                    int cost = getEnergyCost(stack);
                    boolean hasPower = consumeEnergy(stack, cost);

                    // consumeEnergy fails when there is no battery, no energy storage, or too
                    // little charge, and each of these switches the jammer off with a message and
                    // a sound.
                    if (!hasPower) {
                        // Энергии больше нет, отключаем средство создания помех
                        StackNbt.modify(stack, t -> t.putBoolean("Active", false));
                        player.displayClientMessage(
                            Component.translatable("tips.sbw_ew_addon.portable_jammer.discharged")
                                .withStyle(ChatFormatting.RED),
                            true
                        );
                        level.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.POWER_DEAD.get(), SoundSource.PLAYERS, 0.8f, 0.8f);
                    }
                }
            }
        }
    }

    /**
     * Mode 0 costs 1 and mode 2 costs 10; any other value, including a missing Mode (which
     * defaults to 1), costs 2. The array module doubles the cost, so mode 2 with the module costs
     * 20 per tick.
     */
    public int getEnergyCost(net.minecraft.world.item.ItemStack stack) {
        // Стоимость энергии зависит от режима: 0 - эко, 1 - обычный, 2 - максимальный
        int mode = StackNbt.get(stack).contains("Mode") ? StackNbt.get(stack).getInt("Mode") : 1;
        int base =
                mode == 0 ? 1 :
                mode == 2 ? 10 : 2;
        // Модуль массива удваивает потребление
        return base * (PhasedArrayModuleItem.hasModuleInstalled(stack) ? 2 : 1);
    }

    /**
     * Loads a copy of the battery from the tag and extracts energy for real, not as a simulation.
     * Only a full extraction is saved back; after a partial one the tag keeps the old battery.
     */
    public boolean consumeEnergy(net.minecraft.world.item.ItemStack stack, int amount) {
        if (!StackNbt.get(stack).contains("BatteryItem")) {
            return false;
        }

        // Загружаем элемент батареи
        net.minecraft.world.item.ItemStack battery = StackIO.load(StackNbt.get(stack).getCompound("BatteryItem"));

        if (battery.isEmpty()) {
            return false;
        }

        // Получаем хранилище энергии через адаптер StackEnergy
        IEnergyStorage energy = StackEnergy.of(battery);
        if (energy != null) {
            int extracted = energy.extractEnergy(amount, false);
            if (extracted >= amount) {
                // Сохраняем обновлённую батарею обратно в данные предмета
                StackNbt.modify(stack, t -> t.put("BatteryItem", StackIO.save(battery, (Level) null)));
                return true;
            }
        }

        return false;
    }


    /**
     * Builds the tooltip from the stack's tag: the active state, the mode name, and the battery
     * charge.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Показываем статус
        boolean active = StackNbt.get(stack).getBoolean("Active");
        tooltip.add(Component.translatable("tooltip.sbw_ew_addon.portable_jammer.status",
            active ? Component.translatable("tooltip.sbw_ew_addon.active").withStyle(ChatFormatting.GREEN)
                   : Component.translatable("tooltip.sbw_ew_addon.inactive").withStyle(ChatFormatting.RED)));

        // Режим
        int mode = StackNbt.get(stack).contains("Mode") ? StackNbt.get(stack).getInt("Mode") : 1;
        String modeName = "Обычный";
        if (mode == 0) modeName = "Эко";
        if (mode == 2) modeName = "Максимальный";
        tooltip.add(Component.literal("Режим: " + modeName).withStyle(ChatFormatting.BLUE));

        // Информация о состоянии батареи
        if (StackNbt.get(stack).contains("BatteryItem")) {
            net.minecraft.world.item.ItemStack battery = StackIO.load(StackNbt.get(stack).getCompound("BatteryItem"));

            // A battery without an energy storage adds no line here, while a missing battery key
            // adds the "absent" line.
            if (!battery.isEmpty()) {
                // Получить хранилище энергии с помощью StackEnergy
                IEnergyStorage energyCap = StackEnergy.of(battery);

                if (energyCap != null) {
                    int energy = energyCap.getEnergyStored();
                    int maxEnergy = energyCap.getMaxEnergyStored();

                    // %,d groups the thousands digits using the default locale's separator.
                    tooltip.add(Component.literal("Батарея: " + String.format("%,d", energy)
                        + " / " + String.format("%,d", maxEnergy) + " FE")
                        .withStyle(ChatFormatting.YELLOW));
                }
            }
        } else {
            tooltip.add(Component.literal("Батарея: Отсутствует")
                .withStyle(ChatFormatting.RED));
        }
    }

    /**
     * consumeEnergy rewrites the battery in the tag every tick. If any data change counted, the
     * held item would keep replaying the equip animation, so within the same slot only a flip of
     * Active counts.
     */
    @Override
    public boolean shouldCauseReequipAnimation(net.minecraft.world.item.ItemStack oldStack, net.minecraft.world.item.ItemStack newStack, boolean slotChanged) {
        // Для того же предмета в том же слоте анимация нужна только при переключении Active
        if (oldStack.getItem() == newStack.getItem() && !slotChanged) {
            boolean oldActive = StackNbt.has(oldStack) && StackNbt.get(oldStack).getBoolean("Active");
            boolean newActive = StackNbt.has(newStack) && StackNbt.get(newStack).getBoolean("Active");

            return oldActive != newActive;
        }
        return true;
    }
}

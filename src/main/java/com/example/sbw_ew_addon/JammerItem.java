/*
 * Places the jammer block from its item, but only while sneaking and, outside creative, only after
 * a 300-tick hold. useOn records the target (clicked block, face, hit point, hand) in the stack's
 * custom data and starts item use. onUseTick cancels the hold when the player walks away and shows
 * progress, and releaseUsing clears the record after an early release. finishUsingItem rebuilds a
 * UseOnContext from the record and runs the ordinary BlockItem placement.
 * updateCustomBlockEntityTag then copies the stack's mode, battery and array module into the new
 * JammerBlockEntity, and appendHoverText reads those same keys for the tooltip.
 */
package com.example.sbw_ew_addon;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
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

public class JammerItem extends BlockItem {

    public JammerItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    // Когда блок ставится через предмет, тянем NBT в BlockEntity
    @Override
    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level,
            @Nullable Player player, ItemStack stack, BlockState state) {
        // The parent's block-entity data handling runs first, and its result is returned
        // unchanged. The jammer keys below are applied after it, so they take precedence for the
        // mode and both slots.
        boolean res = super.updateCustomBlockEntityTag(pos, level, player, stack, state);
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof JammerBlockEntity jammer) {
            // Slot 0 takes the battery and slot 1 the array module, the same layout and keys
            // JammerMenu writes. Items put into a held jammer's menu therefore stay in the block
            // once it is placed. A missing key leaves the block entity's own default for that
            // field.
            CompoundTag tag = StackNbt.get(stack);

            if (tag != null) {
                if (tag.contains("Mode"))
                    jammer.setMode(tag.getInt("Mode"));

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

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // A null player fails as well, because the hold, the distance check and the messages all
        // need a player.
        Player player = context.getPlayer();

        // Установка возможна только приседая
        if (player == null || !player.isShiftKeyDown()) {
            return InteractionResult.FAIL;
        }

        Level level = context.getLevel();
        BlockPos clickedPos = context.getClickedPos();
        Direction face = context.getClickedFace();
        BlockPos placePos = clickedPos.relative(face);

        BlockState existingState = level.getBlockState(placePos);
        // Only the block on the clicked face's side is tested. If it cannot be replaced, no hold
        // starts, so the player never waits 300 ticks for a placement that is already impossible.
        boolean canPlace = existingState.canBeReplaced(new BlockPlaceContext(context));

        if (!canPlace) {
            return InteractionResult.FAIL;
        }

        // Проверяем, креатив ли это
        boolean isCreative = player.getAbilities().instabuild;

        if (isCreative) {
            // Креатив: мгновенная установка
            if (!level.isClientSide) {
                // The message is sent only from the server side. The client-side copy of this call
                // just performs the same parent placement.
                player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.creative_instant_placement")
                        .withStyle(ChatFormatting.GREEN), true);
            }
            return super.useOn(context); // Вызываем родительскую логику
        } else {
            // Выживание: запускаем установку с удержанием
            player.startUsingItem(context.getHand());

            // Сохраняем позицию установки в NBT предмета
            StackNbt.modify(context.getItemInHand(), tag -> {
                // The clicked block is stored, not placePos. finishUsingItem passes it back as the
                // hit block together with the face, so the normal BlockItem placement offsets to
                // the neighbouring block exactly as a direct click would. The face is stored as
                // its 3D data value (0–5) and the hand as its enum name, so from3DDataValue and
                // valueOf can restore them later.
                tag.put("PlacePos", NbtUtils.writeBlockPos(clickedPos));
                tag.putInt("PlaceFace", face.get3DDataValue());
                tag.putFloat("ClickX", (float) context.getClickLocation().x);
                tag.putFloat("ClickY", (float) context.getClickLocation().y);
                tag.putFloat("ClickZ", (float) context.getClickLocation().z);
                tag.putString("PlaceHand", context.getHand().name());
            });

            // CONSUME reports the click as handled without placing anything yet. Placement happens
            // later, driven by the item's use ticks.
            return InteractionResult.CONSUME; // Консумим действие
        }
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // onUseTick receives the remaining ticks counting down from this value, and its progress
        // formula also uses 300, so the two must change together.
        return 300; // 15 секунд = 300 тиков
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW; // Показывает, что идёт зарядка
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int count) {
        // Only the server checks distance and sends messages, so each message is sent once per
        // tick.
        if (!level.isClientSide && entity instanceof Player player) {
            CompoundTag tag = StackNbt.get(stack);

            // --- ПРОВЕРКА ДИСТАНЦИИ ---
            if (tag.contains("PlacePos")) {
                // The distance is measured from the centre of the stored clicked block, and 36.0
                // is 6 squared. For example, a player 7 blocks away gives 49, which is greater
                // than 36, so use stops and finishUsingItem is never reached.
                BlockPos placePos = NbtUtils.readBlockPos(tag, "PlacePos").orElse(null);

                double distanceSq = player.distanceToSqr(
                        placePos.getX() + 0.5,
                        placePos.getY() + 0.5,
                        placePos.getZ() + 0.5);

                if (distanceSq > 36.0) { // Радиус 6 блоков
                    player.stopUsingItem();
                    player.displayClientMessage(
                            Component.literal("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u0420\u042d\u0411 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u0430: \u0432\u044b \u043e\u0442\u043e\u0448\u043b\u0438 \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u0434\u0430\u043b\u0435\u043a\u043e!")
                                    .withStyle(ChatFormatting.RED),
                            true);
                    return;
                }
            }

            // Показываем прогресс установки
            int progress = (300 - count) * 100 / 300;
            player.displayClientMessage(
                    Component.literal("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u0420\u042d\u0411: " + progress + "%")
                            .withStyle(ChatFormatting.YELLOW),
                    true);
        }
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        // Вызывается, если игрок отпустил правую кнопку мыши до окончания
        if (!level.isClientSide) {
            // Очищаем данные позиции установки
            StackNbt.modify(stack, tag -> {
                tag.remove("PlacePos");
                tag.remove("PlaceFace");
                tag.remove("ClickX");
                tag.remove("ClickY");
                tag.remove("ClickZ");
                tag.remove("PlaceHand");
            });

            if (entity instanceof Player player) {
                player.displayClientMessage(
                        Component.literal("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u0420\u042d\u0411 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u0430")
                                .withStyle(ChatFormatting.RED),
                        true);
            }
        }
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (!level.isClientSide && entity instanceof Player player) {
            CompoundTag tag = StackNbt.get(stack);

            // Without both keys nothing is placed and the stack is returned untouched, for example
            // when the data was already cleared.
            if (tag.contains("PlacePos") && tag.contains("PlaceFace")) {
                // Воссоздаём контекст установки
                BlockPos placePos = NbtUtils.readBlockPos(tag, "PlacePos").orElse(null);

                // from3DDataValue reverses the get3DDataValue that useOn stored.
                Direction face = Direction.from3DDataValue(tag.getInt("PlaceFace"));
                float clickX = tag.getFloat("ClickX");
                float clickY = tag.getFloat("ClickY");
                float clickZ = tag.getFloat("ClickZ");
                InteractionHand hand = InteractionHand.MAIN_HAND; // Дефолт

                // Восстанавливаем руку из строки, если известна
                if (tag.contains("PlaceHand")) {
                    try {
                        // An unrecognised name throws IllegalArgumentException, which is caught,
                        // so the hand stays MAIN_HAND.
                        hand = InteractionHand.valueOf(tag.getString("PlaceHand"));
                    } catch (IllegalArgumentException e) {
                        // Оставляем как есть, если некорректно
                    }
                }

                // Создаём контекст для вызова родительского метода
                BlockHitResult hitResult = new BlockHitResult(
                        new Vec3(clickX, clickY, clickZ),
                        face,
                        placePos,
                        false);
                UseOnContext context = new UseOnContext(player, hand, hitResult);

                // Сбрасываем данные позиции
                StackNbt.modify(stack, t -> {
                    t.remove("PlacePos");
                    t.remove("PlaceFace");
                    t.remove("ClickX");
                    t.remove("ClickY");
                    t.remove("ClickZ");
                    t.remove("PlaceHand");
                });

                // Устанавливаем блок через родительский useOn, так как наш useOn переопределён
                InteractionResult placeResult = super.useOn(context);

                // The success message is sent only when the placement actually consumed the
                // action.
                if (placeResult.consumesAction()) {
                    player.displayClientMessage(
                            Component.literal("\u0420\u042d\u0411 \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d!")
                                    .withStyle(ChatFormatting.GREEN),
                            true);
                }
            }
        }

        return stack;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
            TooltipFlag flag) {
        // Mode defaults to 1 when the key is missing. Only 0 and 2 get their own names, so any
        // other stored value shows the mode-1 name.
        int mode = StackNbt.get(stack).contains("Mode") ? StackNbt.get(stack).getInt("Mode") : 1;
        String modeName = "\u041e\u0431\u044b\u0447\u043d\u044b\u0439";
        if (mode == 0)
            modeName = "\u042d\u043a\u043e";
        if (mode == 2)
            modeName = "\u041c\u0430\u043a\u0441\u0438\u043c\u0430\u043b\u044c\u043d\u044b\u0439";

        tooltip.add(Component.literal("\u0420\u0435\u0436\u0438\u043c: " + modeName).withStyle(ChatFormatting.BLUE));

        // Вывод батареи в описание
        if (StackNbt.get(stack).contains("BatteryItem")) {
            ItemStack battery = StackIO.load(StackNbt.get(stack).getCompound("BatteryItem"));
            if (!battery.isEmpty()) {
                IEnergyStorage energyCap = StackEnergy.of(battery);
                if (energyCap != null) {
                    int energy = energyCap.getEnergyStored();
                    int maxEnergy = energyCap.getMaxEnergyStored();

                    // Вывод в формате: Батарея: 123,456 / 1,000,000 FE
                    tooltip.add(Component.literal(
                            "\u0411\u0430\u0442\u0430\u0440\u0435\u044f: " + String.format("%,d", energy) + " / " + String.format("%,d", maxEnergy) + " FE")
                            .withStyle(ChatFormatting.YELLOW));
                }
            }
        } else {
            tooltip.add(Component.literal("\u0411\u0430\u0442\u0430\u0440\u0435\u044f: \u041e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442").withStyle(ChatFormatting.RED));
        }
    }

}

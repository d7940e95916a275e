/*
 * The class is the mod's entry point and its main server-side event handler. At load it registers
 * blocks, items, block entities, menus, entities, sounds and a creative tab, then subscribes
 * itself to the game event bus. Each player tick drives the monitor logic: jammer and distance
 * signal loss, fiber cable length and snapping, EMP strikes, and FPV pilot parking. Each level
 * tick drives the drones: jamming countdowns, net traps, and falling or EMP shutdown when no pilot
 * holds them. Most state lives in item stack tags (through StackNbt) and in entity or player
 * persistent data, so handlers on different events share it through those tags.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.atsuishio.superbwarfare.item.misc.MonitorItem;
import com.example.sbw_ew_addon.client.ConfigPanelScreen;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("sbw_ew_addon")
public class SbwEwAddon {
    public static final String MODID = "sbw_ew_addon";
    /**
     * Set in the constructor, so it is null until the loader has built the mod instance.
     */
    public static SbwEwAddon INSTANCE;

    /**
     * Each DeferredRegister only queues entries. They enter the game registries after the
     * register(modEventBus) calls in the constructor, and each holder's get() works only once its
     * registry event has fired.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, MODID);
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, MODID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MODID);
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);
    public static final DeferredRegister<MenuType<?>> MENU_TYPES = DeferredRegister.create(Registries.MENU, MODID);
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, MODID);

    /**
     * Player-sized box of 0.6 by 1.8 blocks. The tracking range is given in chunks, and an update
     * interval of 1 sends position updates every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PilotDecoyEntity>> PILOT_DECOY =
            ENTITIES.register("pilot_decoy", () -> EntityType.Builder.of(PilotDecoyEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(256)
                    .updateInterval(1)
                    .build("pilot_decoy"));

    /**
     * The anchor is a near-zero 0.01 box. noSave keeps it out of saved chunks and noSummon blocks
     * it from the summon command, so it only exists while code creates it at runtime.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DroneChunkAnchorEntity>> DRONE_CHUNK_ANCHOR =
            ENTITIES.register("drone_chunk_anchor", () -> EntityType.Builder.of(DroneChunkAnchorEntity::new, MobCategory.MISC)
                    .sized(0.01f, 0.01f)
                    .clientTrackingRange(256)
                    .updateInterval(1)
                    .noSave()
                    .noSummon()
                    .fireImmune()
                    .build("drone_chunk_anchor"));

    /**
     * The very large tracking range (in chunks) and a 1-tick update interval keep clients
     * receiving the drone while they pilot it from far away.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AdvancedDroneEntity>> ADVANCED_DRONE =
            ENTITIES.register("advanced_drone", () -> EntityType.Builder.of(AdvancedDroneEntity::new, MobCategory.MISC)
                    .sized(0.6f, 0.2f)
                    .clientTrackingRange(2048)
                    .updateInterval(1)
                    .fireImmune()
                    .build("advanced_drone"));

    /**
     * The rocket's box is 0.9 wide and 3.0 tall, with the same long tracking range as the advanced
     * drone.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GuidedRocketEntity>> GUIDED_ROCKET =
            ENTITIES.register("guided_rocket", () -> EntityType.Builder.of(GuidedRocketEntity::new, MobCategory.MISC)
                    .sized(0.9f, 3.0f)
                    .clientTrackingRange(2048)
                    .updateInterval(1)
                    .fireImmune()
                    .build("guided_rocket"));

    /**
     * Flares use a short tracking range of 64 chunks and a small 0.4 box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HeatFlareEntity>> HEAT_FLARE =
            ENTITIES.register("heat_flare", () -> EntityType.Builder.of(HeatFlareEntity::new, MobCategory.MISC)
                    .sized(0.4f, 0.4f)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .fireImmune()
                    .build("heat_flare"));

    /**
     * The shield has a tracking range of only 8 chunks. ClientModEvents gives it a NoopRenderer,
     * so the entity has no drawn model of its own.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<IglaGunShieldEntity>> IGLA_GUN_SHIELD =
            ENTITIES.register("igla_gun_shield", () -> EntityType.Builder.of(IglaGunShieldEntity::new, MobCategory.MISC)
                    .sized(1.12f, 1.36f)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .fireImmune()
                    .build("igla_gun_shield"));

    /**
     * Jammer, mini jammer and radio share the same metal properties: hardness 3, they need the
     * correct tool to drop, and noOcclusion lets light and neighbouring faces show through their
     * non-full models.
     */
    public static final DeferredHolder<Block, Block> JAMMER_BLOCK = BLOCKS.register("jammer",
            () -> new JammerBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.0f).requiresCorrectToolForDrops().noOcclusion()));

    public static final DeferredHolder<Block, Block> MINI_JAMMER_BLOCK = BLOCKS.register("mini_jammer",
            () -> new MiniJammerBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.0f).requiresCorrectToolForDrops().noOcclusion()));

    public static final DeferredHolder<Block, Block> RADIO_BLOCK = BLOCKS.register("radio",
            () -> new RadioBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.0f).requiresCorrectToolForDrops().noOcclusion()));

    /**
     * The drone net is softer (strength 2) and has no tool requirement. isViewBlocking returns
     * false so it does not darken or block the view like a solid block.
     */
    public static final DeferredHolder<Block, Block> DRONE_NET_BLOCK = BLOCKS.register("drone_net",
            () -> new DroneNetBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(2.0f).noOcclusion().isViewBlocking((state, level, pos) -> false)));

    /**
     * Calling JAMMER_BLOCK.get() inside the supplier defers the lookup until item registration,
     * which runs after block registration. An eager call at class load would fail.
     */
    public static final DeferredHolder<Item, Item> JAMMER_ITEM = ITEMS.register("jammer",
            () -> new JammerItem(JAMMER_BLOCK.get(), new Item.Properties()));

    /**
     * The portable jammer places the mini jammer block, so dismantling a mini jammer gives back
     * this item (see onRightClickBlock).
     */
    public static final DeferredHolder<Item, Item> PORTABLE_JAMMER = ITEMS.register("portable_jammer",
            () -> new PortableJammerItem(MINI_JAMMER_BLOCK.get(), new Item.Properties().stacksTo(1)));

    public static final DeferredHolder<Item, Item> PHASED_ARRAY_MODULE = ITEMS.register("phased_array_module",
            () -> new PhasedArrayModuleItem(new Item.Properties().stacksTo(1)));

    public static final DeferredHolder<Item, Item> DRONE_NET_ITEM = ITEMS.register("drone_net",
            () -> new DroneNetItem(new Item.Properties().stacksTo(16)));

    public static final DeferredHolder<Item, Item> RADIO_ITEM = ITEMS.register("radio",
            () -> new RadioItem(RADIO_BLOCK.get(), new Item.Properties().stacksTo(1)));

    public static final DeferredHolder<Item, Item> ADVANCED_MONITOR = ITEMS.register("advanced_monitor",
            () -> new AdvancedMonitorItem(new Item.Properties().stacksTo(1)));

    public static final DeferredHolder<Item, Item> ADVANCED_DRONE_ITEM = ITEMS.register("advanced_drone",
            () -> new AdvancedDroneItem(new Item.Properties().stacksTo(1)));

    public static final DeferredHolder<Item, Item> GUIDED_ROCKET_ITEM = ITEMS.register("guided_rocket",
            () -> new GuidedRocketItem(new Item.Properties().stacksTo(1)));

    public static final DeferredHolder<Item, Item> EMP_GUN = ITEMS.register("electromagnetic_gun",
            () -> new EmpGunItem(new Item.Properties().stacksTo(1)));

    public static final DeferredHolder<Item, Item> DRONE_INTERCEPTOR = ITEMS.register("drone_interceptor",
            () -> new DroneInterceptorItem(new Item.Properties().stacksTo(1)));

    public static final DeferredHolder<Item, Item> DIRECTION_FINDER = ITEMS.register("direction_finder",
            () -> new DirectionFinderItem(new Item.Properties().stacksTo(1)));

    public static final DeferredHolder<Item, Item> FIBER_OPTIC_CABLE = ITEMS.register("fiber_optic_cable",
            () -> new FiberOpticCableItem(new Item.Properties().stacksTo(64)));

    /**
     * The method reference is used as the supplier, so EwIglaItem (and EwJavelinItem below) build
     * their own Item.Properties in a no-argument constructor.
     */
    public static final DeferredHolder<Item, Item> EW_IGLA = ITEMS.register("ew_igla", EwIglaItem::new);

    public static final DeferredHolder<Item, Item> EW_JAVELIN = ITEMS.register("ew_javelin", EwJavelinItem::new);

    public static final DeferredHolder<Item, Item> MANEUVERING_AA_MISSILE = ITEMS.register("maneuvering_aa_missile",
            () -> new ManeuveringAaMissileItem(new Item.Properties().stacksTo(16)));

    public static final DeferredHolder<Item, Item> DESTRUCTIVE_ROCKET = ITEMS.register("destructive_rocket",
            () -> new DestructiveRocketItem(new Item.Properties().stacksTo(8)));

    /**
     * BlockEntityType.Builder.build takes a data-fixer type. Passing null means no data fixer is
     * attached, and each type is bound to exactly one block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<JammerBlockEntity>> JAMMER_BE =
            BLOCK_ENTITIES.register("jammer", () -> BlockEntityType.Builder.of(JammerBlockEntity::new, JAMMER_BLOCK.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MiniJammerBlockEntity>> MINI_JAMMER_BE =
            BLOCK_ENTITIES.register("mini_jammer", () -> BlockEntityType.Builder.of(MiniJammerBlockEntity::new, MINI_JAMMER_BLOCK.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RadioBlockEntity>> RADIO_BE =
            BLOCK_ENTITIES.register("radio", () -> BlockEntityType.Builder.of(RadioBlockEntity::new, RADIO_BLOCK.get()).build(null));

    /**
     * IMenuTypeExtension.create builds a menu type whose constructor also receives the extra
     * buffer sent when the server opens the menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<JammerMenu>> JAMMER_MENU =
            MENU_TYPES.register("jammer_menu", () -> IMenuTypeExtension.create(JammerMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<RadioMenu>> RADIO_MENU =
            MENU_TYPES.register("radio_menu", () -> IMenuTypeExtension.create(RadioMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<AdvancedMonitorMenu>> ADVANCED_MONITOR_MENU =
            MENU_TYPES.register("advanced_monitor_menu", () -> IMenuTypeExtension.create(AdvancedMonitorMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<EmpGunMenu>> EMP_GUN_MENU =
            MENU_TYPES.register("emp_gun_menu", () -> IMenuTypeExtension.create(EmpGunMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<DroneInterceptorMenu>> DRONE_INTERCEPTOR_MENU =
            MENU_TYPES.register("drone_interceptor_menu", () -> IMenuTypeExtension.create(DroneInterceptorMenu::new));

    /**
     * The tab's display order is the order of the accept calls. The icon supplier is evaluated
     * lazily, after the jammer item exists.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = CREATIVE_MODE_TABS.register("tab",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.sbw_ew_addon"))
                    .icon(() -> JAMMER_ITEM.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        output.accept(JAMMER_ITEM.get());
                        output.accept(PORTABLE_JAMMER.get());
                        output.accept(PHASED_ARRAY_MODULE.get());
                        output.accept(RADIO_ITEM.get());
                        output.accept(ADVANCED_MONITOR.get());
                        output.accept(ADVANCED_DRONE_ITEM.get());
                        output.accept(GUIDED_ROCKET_ITEM.get());
                        output.accept(DRONE_NET_ITEM.get());
                        output.accept(EMP_GUN.get());
                        output.accept(DRONE_INTERCEPTOR.get());
                        output.accept(DIRECTION_FINDER.get());
                        output.accept(FIBER_OPTIC_CABLE.get());
                        output.accept(EW_IGLA.get());
                        output.accept(EW_JAVELIN.get());
                        output.accept(MANEUVERING_AA_MISSILE.get());
                        output.accept(DESTRUCTIVE_ROCKET.get());
                    })
                    .build());

    public static final String PROTOCOL_VERSION = "3";

    /**
     * Order matters here. Configs are registered first, then each deferred register is attached to
     * the mod bus so its entries are created during registry events. Only after that is the
     * instance put on the game bus.
     */
    public SbwEwAddon(IEventBus modEventBus, ModContainer modContainer) {
        INSTANCE = this;
        ModConfigs.register(modContainer);
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        CREATIVE_MODE_TABS.register(modEventBus);
        MENU_TYPES.register(modEventBus);
        ENTITIES.register(modEventBus);
        ModSounds.SOUND_EVENTS.register(modEventBus);

        // Registering the instance, not the class, lets the non-static @SubscribeEvent methods
        // below receive game events.
        NeoForge.EVENT_BUS.register(this);

        // Any Throwable from voice setup is swallowed, including linkage errors, so the rest of
        // the mod still loads when voice integration cannot start.
        try {
            VoiceIntegrationManager.init();
        } catch (Throwable ignored) {}
    }

    /**
     * Checks the loaded mod list for the mod id "plasmovoice". The list is only complete after
     * mods are constructed.
     */
    public static boolean isPlasmoVoiceInstalled() {
        return ModList.get().isLoaded("plasmovoice");
    }

    public static void showPlasmoVoiceWarning(Player player) {
        VoiceIntegrationManager.showVoiceChatWarning(player);
    }

    /**
     * Runs after every player tick, on the server only. In order it handles the gun shield
     * tracker, interceptor observation, the direction finder, jamming for every relevant monitor,
     * and the FPV pilot state with chunk keeping.
     */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity().level().isClientSide) return;
        Player player = event.getEntity();
        IglaGunShieldTracker.tickPlayer(player);
        // With an active interceptor, the observer is ticked. Without one, stashed interceptor
        // sessions are cancelled and the chunk loader checks for a leftover ghost, so the two
        // states never run together in one tick.
        ItemStack interceptor = DroneInterceptorItem.findActive(player);
        if (!interceptor.isEmpty() && player instanceof ServerPlayer sp) {
            DroneInterceptorItem.tickObserver(sp, interceptor);
        } else if (player instanceof ServerPlayer sp) {
            DroneInterceptorItem.cancelStashedSessions(sp);
            AdvancedDroneChunkLoader.verifyNoStaleGhost(sp);
        }
        // Runs every tick for server players, whatever the interceptor state.
        if (player instanceof ServerPlayer sp) AdvancedDroneChunkLoader.verifyOperatorCanFly(sp);

        ItemStack mainHand = player.getMainHandItem();
        ItemStack offhand = player.getOffhandItem();
        if (player instanceof ServerPlayer sp) {
            ItemStack dfHeld = DirectionFinderItem.findHeld(player);
            if (!dfHeld.isEmpty()) DirectionFinder.tick(sp, dfHeld);
        }

        if (isMonitorItem(mainHand)) {
            checkAndTickJamming(player, mainHand);
        }
        // The identity check keeps a stack from being ticked twice when main hand and offhand
        // return the same reference.
        if (isMonitorItem(offhand) && offhand != mainHand) {
            checkAndTickJamming(player, offhand);
        }
        // Ayrica oyuncunun tum envanterindeki linkli monitorleri kontrol et
        for (ItemStack invStack : player.getInventory().items) {
            if (invStack != mainHand && invStack != offhand && isMonitorItem(invStack)) {
                if (StackNbt.get(invStack).getBoolean("Linked")) {
                    checkAndTickJamming(player, invStack);
                }
            }
        }

        if (player instanceof ServerPlayer sp) {
            RadioVoiceHud.pulseLink(sp);

            // An empty stack means the player is not flying any advanced monitor in FPV this tick.
            ItemStack fpvMonitor = AdvancedDroneChunkLoader.findActiveAdvancedMonitor(sp);
            boolean usingFpv = !fpvMonitor.isEmpty();
            boolean interceptorObserving = !interceptor.isEmpty();

            // This stays null unless an AdvancedMonitorItem is in a hand, and the main hand takes
            // precedence over the offhand.
            ItemStack heldAdvanced = null;
            if (mainHand.getItem() instanceof AdvancedMonitorItem) heldAdvanced = mainHand;
            else if (offhand.getItem() instanceof AdvancedMonitorItem) heldAdvanced = offhand;

            if (usingFpv) {
                CompoundTag tag = StackNbt.getOrCreate(fpvMonitor);
                String droneUuidStr = tag.getString("LinkedDrone");
                // The stored id is checked against empty and "none", which MonitorLink-style
                // unlinking leaves behind. With no real id, FPV is shut down on the monitor: Using
                // is cleared and the park is ended.
                if (droneUuidStr != null && !droneUuidStr.isEmpty() && !"none".equals(droneUuidStr)) {
                    // The drone must be found, alive and not removed before the pilot is ticked.
                    // Otherwise the code falls through to keeping its last chunk loaded.
                    DroneEntity tickDrone = JammerBlockEntity.findDroneByUuid(sp.level(), droneUuidStr);
                    if (tickDrone != null && tickDrone.isAlive() && !tickDrone.isRemoved()) {
                        AdvancedDroneChunkLoader.tickPilot(sp, tickDrone);
                    } else if (tag.contains("PosX") && tag.contains("PosZ")) {
                        // Drone not found: keep the chunk at its last saved position loaded
                        try {
                            double x = tag.getDouble("PosX");
                            double z = tag.getDouble("PosZ");
                            // Non-finite coordinates would give a meaningless chunk position, so
                            // no ticket is added for them.
                            if (Double.isFinite(x) && Double.isFinite(z)) {
                                ChunkPos targetChunk = new ChunkPos(BlockPos.containing(x, 0.0, z));
                                // Adds a forced region ticket of distance 10 around the saved
                                // position, which linking in onEntityInteract writes. The
                                // following getChunk(..., true) loads or generates the chunk right
                                // away so the drone can come back into the level.
                                sp.serverLevel().getChunkSource().addRegionTicket(
                                        AdvancedDroneChunkLoader.DRONE_TICKET, targetChunk, 10, 99999, true);
                                sp.serverLevel().getChunkSource().getChunk(targetChunk.x, targetChunk.z, true);
                            }
                        } catch (Throwable ignored) {}
                    }
                } else {
                    tag.putBoolean("Using", false);
                    StackNbt.set(fpvMonitor, tag);
                    AdvancedDroneChunkLoader.endFpvPark(sp, tag);
                }
            } else if (!interceptorObserving) {
                if (heldAdvanced != null) {
                    CompoundTag tag = StackNbt.getOrCreate(heldAdvanced);
                    // Any one of these four markers means an FPV park was left behind on a held
                    // monitor. endFpvPark is then used so the parked body and decoys are handled,
                    // not just the pilot state.
                    if (tag.getBoolean("FpvParkActive") || tag.contains("PilotBodyX")
                            || tag.hasUUID("PilotDecoyUUID") || tag.hasUUID("OperatorDecoyUUID")) {
                        AdvancedDroneChunkLoader.endFpvPark(sp, tag);
                    } else {
                        // No FPV park state left on the monitor
                        AdvancedDroneChunkLoader.endPilot(sp);
                    }
                } else {
                    AdvancedDroneChunkLoader.endPilot(sp);
                }
            }

            // A camera left on a drone after FPV or interception has ended is put back on the
            // player.
            if (!usingFpv && !interceptorObserving && sp.getCamera() instanceof DroneEntity) {
                sp.setCamera(sp);
            }
        }
    }

    /** Returns the pilot's body to its saved position and clears the FPV park state from the tag. */
    public static void restorePilotBody(ServerPlayer sp, CompoundTag tag) {
        // A null player is ignored. A null tag, or one without PilotBodyX, only resets the
        // visibility and physics flags in the else branch below.
        if (sp == null) return;
        if (tag != null && tag.contains("PilotBodyX")) {
            double targetX = tag.getDouble("PilotBodyX");
            double targetY = tag.getDouble("PilotBodyY");
            double targetZ = tag.getDouble("PilotBodyZ");
            // NaN / Infinity guvenligi
            if (!Double.isFinite(targetX) || !Double.isFinite(targetY) || !Double.isFinite(targetZ)) {
                tag.remove("PilotBodyX");
                tag.remove("PilotBodyY");
                tag.remove("PilotBodyZ");
                tag.remove("PilotBodyYRot");
                tag.remove("PilotBodyXRot");
                sp.setInvisible(false);
                AdvancedDroneChunkLoader.releaseNoPhysics(sp);
                return;
            }
            // Positions outside the world border are discarded
            if (Math.abs(targetX) >= 30_000_000 || Math.abs(targetZ) >= 30_000_000) {
                tag.remove("PilotBodyX"); tag.remove("PilotBodyY"); tag.remove("PilotBodyZ");
                tag.remove("PilotBodyYRot"); tag.remove("PilotBodyXRot");
                sp.setInvisible(false);AdvancedDroneChunkLoader.releaseNoPhysics(sp);
                return;
            }
            // Missing rotations fall back to the player's current facing, and non-finite ones
            // become 0. For example, a saved yaw of NaN turns into 0.
            float targetYRot = tag.contains("PilotBodyYRot") ? tag.getFloat("PilotBodyYRot") : sp.getYRot();
            float targetXRot = tag.contains("PilotBodyXRot") ? tag.getFloat("PilotBodyXRot") : sp.getXRot();
            if (!Float.isFinite(targetYRot)) targetYRot = 0f;
            if (!Float.isFinite(targetXRot)) targetXRot = 0f;

            // The movement flags are reset before the teleport so the restored body is visible,
            // falls normally, and is not left swimming or sprinting from the FPV state.
            AdvancedDroneChunkLoader.releaseNoPhysics(sp);
            sp.setInvisible(false);
            sp.setNoGravity(false);
            sp.setSwimming(false);
            sp.setSprinting(false);

            // Zero velocity plus hurtMarked makes the server send the cleared motion to the
            // client, so the body does not keep drifting after the teleport.
            sp.setDeltaMovement(Vec3.ZERO);
            sp.hurtMarked = true;
            sp.refreshDimensions();
            // teleportTo moves the server entity, and connection.teleport sends the position
            // packet to the client. Any failure is swallowed, and the park keys below are still
            // removed, so a failed restore does not repeat every tick.
            try {
                sp.teleportTo(targetX, targetY, targetZ);
                sp.setYRot(targetYRot);
                sp.setXRot(targetXRot);
                sp.connection.teleport(targetX, targetY, targetZ, targetYRot, targetXRot);
                sp.connection.resetPosition();
                // Update the chunk source for the new position
                sp.serverLevel().getChunkSource().move(sp);
            } catch (Throwable ignored) {}

            // Clears every FPV park key, including the decoy UUIDs, which the player tick uses to
            // decide whether a park is still active.
            tag.remove("PilotBodyX"); tag.remove("PilotBodyY"); tag.remove("PilotBodyZ");
            tag.remove("PilotBodyYRot"); tag.remove("PilotBodyXRot");
            tag.remove("FpvParkActive"); tag.remove("FpvNoGravityWas"); tag.remove("FpvInvulnWas"); tag.remove("FpvInvisibleWas");
            tag.remove("PilotDecoyUUID"); tag.remove("OperatorDecoyUUID");
        } else {
            sp.setInvisible(false);AdvancedDroneChunkLoader.releaseNoPhysics(sp);
            sp.setNoGravity(false);
            sp.setSwimming(false);
            sp.setSprinting(false);
        }
    }

    /**
     * Runs one monitor stack for one tick. For a linked monitor with a loaded drone it updates the
     * fiber cable, works out the jammer and distance signal state, applies EMP effects and input
     * disruption, and counts down JamTime towards a forced unlink. For a linked monitor whose
     * drone is not loaded, it keeps the fiber chunk alive and clears the jam keys. For an unlinked
     * monitor it clears leftover fiber and HUD state.
     */
    private void checkAndTickJamming(Player player, ItemStack stack) {
        if (!isMonitorItem(stack)) return;
        CompoundTag tag = StackNbt.getOrCreate(stack);
        if (tag.getBoolean("Linked")) {

        boolean isUsing = tag.getBoolean("Using");
        // DroneJaming effectu sadece drone DEGISTIGINDE veya monitor ilk kez linkedildiginde temizlenir.
        String droneUuidStr = tag.getString("LinkedDrone");
        // HudEffectDrone records which drone the HUD effects belong to. Effects are only cleared
        // when the linked id changes. For example, a tracked "A" with a current "B" clears them
        // and records "B". A missing key with a real id only records it.
        if (tag.contains("HudEffectDrone")) {
            String trackedDrone = tag.getString("HudEffectDrone");
            if (!droneUuidStr.equals(trackedDrone)) {
                AdvancedMonitorItem.clearTransientHudEffects(tag);
                tag.putString("HudEffectDrone", droneUuidStr);
                StackNbt.set(stack, tag);
            }
        } else if (!droneUuidStr.isEmpty() && !"none".equals(droneUuidStr)) {
            // Not tracked yet: remember the linked drone
            tag.putString("HudEffectDrone", droneUuidStr);
            StackNbt.set(stack, tag);
        }

        String uuidStr = tag.getString("LinkedDrone");
        // The lookup takes the raw string, which may be empty or "none". A null result sends
        // control to the drone-not-loaded branch near the end.
        DroneEntity drone = JammerBlockEntity.findDroneByUuid(player.level(), uuidStr);

        if (drone != null) {
            // Only an advanced monitor whose fiber link is active counts as a fiber link. That
            // link makes the monitor immune to jammer radii below and gives full signal bars.
            boolean fiberActive = stack.getItem() instanceof AdvancedMonitorItem
                    && FiberOpticCable.isFiberLinkActive(stack);
            if (fiberActive) {
                // For the first 40 ticks of the player entity's life, such as right after joining,
                // the fiber drone's chunk is forced so the drone is present while the link
                // settles.
                if (player instanceof ServerPlayer fiberSp && fiberSp.tickCount < 40
                        && player.level() instanceof ServerLevel fiberChunkLevel) {
                    ensureFiberDroneChunk(fiberChunkLevel, tag);
                }
                // The cable runs from the player's anchor to a point 45% of the way up the drone's
                // box. FiberWinch.tick works out the current path, and the cable length uses the
                // saved pins when there are at least two, otherwise the fresh path.
                Vec3 inGridAnchorPos = FiberOpticCable.anchorPos(player, tag);
                Vec3 inDronePos = drone.position().add(0, drone.getBbHeight() * 0.45, 0);
                java.util.List<Vec3> inFiberPath = FiberWinch.tick(
                        player.level(), stack, inGridAnchorPos, inDronePos, player);
                java.util.List<Vec3> inFiberPins = FiberWinch.loadPins(tag);
                double cableLen = inFiberPins.size() >= 2
                        ? FiberPathfinder.pathLength(inFiberPins)
                        : FiberPathfinder.pathLength(inFiberPath);
                double cableMax = FiberOpticCable.maxLengthBlocks(stack);
                float cableTension = FiberWinch.tension(cableLen, cableMax);
                // Used, max, tension and tip position are stored on the stack. The HUD can read
                // them, and ensureFiberDroneChunk prefers FiberTip over the linked position.
                tag.putFloat("FiberUsed", (float) cableLen);
                tag.putFloat("FiberMax", (float) cableMax);
                tag.putFloat("FiberTension", cableTension);
                tag.putDouble("FiberTipX", inDronePos.x);
                tag.putDouble("FiberTipY", inDronePos.y);
                tag.putDouble("FiberTipZ", inDronePos.z);
                StackNbt.set(stack, tag);

                // The cable is broadcast every other tick to limit packets. A malformed drone id
                // throws IllegalArgumentException from UUID.fromString and only skips that
                // broadcast.
                if (player.level() instanceof ServerLevel sl && player.tickCount % 2 == 0) {
                    try {
                        UUID droneId = UUID.fromString(uuidStr);
                        var syncPins = inFiberPins.size() >= 2 ? inFiberPins : inFiberPath;
                        FiberCableSyncPacket.broadcast(
                                sl, droneId, true, cableTension, syncPins);
                    } catch (IllegalArgumentException ignored) {}
                }

                // For the first 120 ticks of the player entity's life the cable cannot snap. After
                // that it snaps once its length passes the maximum by more than 0.35 blocks. With
                // a maximum of 100, a length of 100.3 holds and 100.4 snaps.
                boolean fiberSnapGrace = player instanceof ServerPlayer fSp && fSp.tickCount < 120;
                if (!fiberSnapGrace && cableLen > cableMax + 0.35) {
                    if (player.containerMenu instanceof AdvancedMonitorMenu nowMenu) {
                        ItemStack fresh = player.getItemInHand(nowMenu.hand);
                        if (fresh != stack && fresh.equals(stack)) {
                        }
                    }
                    // Broadcasting inactive with an empty pin list tells clients to drop the cable
                    // for this drone before the unlink.
                    if (player.level() instanceof ServerLevel sl) {
                        try {
                            UUID droneId = UUID.fromString(uuidStr);
                            FiberCableSyncPacket.broadcast(
                                    sl, droneId, false, 0f, java.util.List.of());
                        } catch (IllegalArgumentException ignored) {}
                    }
                    AdvancedMonitorItem.unlinkAfterFiberSnap(player, stack, drone);
                    // When the monitor's menu is open on the same hand, slot 1 is rewritten from
                    // the stack after the unlink so the open menu matches the changed item.
                    if (player.containerMenu instanceof AdvancedMonitorMenu nowMenu) {
                        ItemStack fresh = player.getItemInHand(nowMenu.hand);
                        if (fresh == stack || net.minecraft.world.item.ItemStack.isSameItemSameComponents(fresh, stack)) {
                            nowMenu.container.setItem(1, FiberOpticCable.get(stack));
                        }
                    }
                    // The method returns right after the snap message, so no jamming or signal
                    // state is computed for this tick.
                    fiberActive = false;
                    ActionBarTips.show(player,
                            net.minecraft.network.chat.Component.translatable("tips.sbw_ew_addon.fiber.snapped")
                                    .withStyle(ChatFormatting.GOLD), 100, 2500, "fiber.snapped");
                    return;
                }
            } else if (!FiberOpticCable.isFiberMode(stack)) {
                AdvancedMonitorItem.clearFiberState(tag, player.level(), uuidStr);
            }
            // getClosestJammer, through the per-drone JammerScanCache, supplies the distance to the
            // closest jammer and its three radii, from jam (widest) down to critical.
            JammerBlockEntity.JammerInfo info = JammerScanCache.get(drone);
            double dist = info.distance;
            double jamRadius = info.jamRadius;
            double modRadius = info.moderateRadius;
            double critRadius = info.criticalRadius;

            // Mode defaults to channel 1 when the key is missing. Only advanced monitors scale all
            // three radii by the channel's REB factor, so the same jammer reaches further or
            // shorter depending on the channel.
            int channel = tag.contains("Mode") ? tag.getInt("Mode") : 1;
            if (stack.getItem() instanceof AdvancedMonitorItem) {
                double rebF = AdvancedMonitorSignals.rebRadiusFactor(channel);
                jamRadius *= rebF;
                modRadius *= rebF;
                critRadius *= rebF;
            }

            float targetIntensity = 0.0f;
            int targetJamState = 0;

            // These are the bands from the jammer radii. With jam 100, moderate 60 and critical
            // 30: at distance 80 the state is 1 with intensity (100-80)/(100-60)*0.4 = 0.2. At 45
            // the state is 2 with intensity 0.4+(60-45)/(60-30)*0.5 = 0.65. At 20 the state is 3
            // with intensity 1.0. An active fiber link skips all of this.
            if (!fiberActive && dist <= jamRadius) {
                if (dist <= critRadius) {
                    targetIntensity = 1.0f;
                    targetJamState = 3;
                } else if (dist <= modRadius) {
                    targetIntensity = 0.4f + (float)((modRadius - dist) / (modRadius - critRadius)) * 0.5f;
                    targetJamState = 2;
                } else {
                    targetIntensity = (float)((jamRadius - dist) / (jamRadius - modRadius)) * 0.4f;
                    targetJamState = 1;
                }
            }

            float distIntensity = 0.0f;
            int distState = 0;
            if (isUsing && stack.getItem() instanceof AdvancedMonitorItem) {
                // Distance is measured from the body position that getBodyPos gives, which is the
                // parked body during FPV, to the drone.
                Vec3 bodyPos = AdvancedDroneChunkLoader.getBodyPos(player, tag);
                double distToPlayer = bodyPos.distanceTo(drone.position());
                // An active fiber link always reports 5 bars and no distance loss, and it clears
                // any range cut.
                if (fiberActive) {
                    tag.putInt("SignalBars", 5);
                    tag.putInt("DistSignal", 0);
                    tag.remove("DistRangeCut");
                    StackNbt.set(stack, tag);
                } else {
                    // When fiber mode is on but the link is inactive, the monitor is forced back
                    // to radio channel 1 and link mode 0. The tag is then re-read, because
                    // setLinkMode changed the stack and writing the old tag would undo that
                    // change.
                    int distMode = channel;
                    if (FiberOpticCable.isFiberMode(stack)) {
                        distMode = 1;
                        tag.putInt("Mode", 1);
                        StackNbt.set(stack, tag);
                        FiberOpticCable.setLinkMode(stack, 0);
                        tag = StackNbt.getOrCreate(stack);
                    }
                    tag.putInt("SignalBars",
                            AdvancedMonitorSignals.signalBars(distToPlayer, distMode));
                    StackNbt.set(stack, tag);
                    distState = AdvancedMonitorSignals.distSignalState(distToPlayer, distMode);
                    distIntensity = AdvancedMonitorSignals.distStaticIntensity(distToPlayer, distMode);
                    // At or beyond the channel's disconnect range the signal is fully lost.
                    // DistRangeCut is set, and every drone input plus mouse movement is cleared so
                    // the drone stops responding this tick.
                    if (distToPlayer >= AdvancedMonitorSignals.disconnectRange(distMode)) {
                        distState = 3;
                        distIntensity = 1.0f;
                        tag.putBoolean("DistRangeCut", true);
                        StackNbt.set(stack, tag);
                        drone.setLeftInputDown(false);
                        drone.setRightInputDown(false);
                        drone.setForwardInputDown(false);
                        drone.setBackInputDown(false);
                        drone.setUpInputDown(false);
                        drone.setDownInputDown(false);
                        drone.mouseInput(0.0, 0.0);
                    } else {
                        tag.remove("DistRangeCut");
                        StackNbt.set(stack, tag);
                    }
                    tag.putInt("DistSignal", distState);
                    StackNbt.set(stack, tag);
                }
            } else if (!isUsing) {
                tag.remove("DistRangeCut");
                StackNbt.set(stack, tag);
            } else {
                tag.remove("SignalBars");
                tag.remove("DistSignal");
                tag.remove("DistRangeCut");
                StackNbt.set(stack, tag);
            }
            // The state comes from the jammer alone, while the intensity takes the stronger of
            // jammer and distance static. A distance loss is therefore reported through DistSignal
            // and DistRangeCut, not through JamState.
            int jamState = targetJamState;
            float intensity = Math.max(targetIntensity, distIntensity);

            // This is a forced EMP strike. In phases 0 and 1, for 14 ticks, the state is kept at 2
            // or higher and intensity at 0.9 or higher, with a near-dead damage readout (health
            // ratio 0.04). On the 14th tick it moves to phase 2 with JamTime 15. From then on
            // every tick is full state 3 loss until the countdown below unlinks the drone.
            if (tag.getBoolean("EmpForced")) {
                int empPhase = tag.getInt("EmpStrikePhase");
                int empTicks = tag.getInt("EmpStrikeTicks");
                empTicks++;
                tag.putInt("EmpStrikeTicks", empTicks);
                StackNbt.set(stack, tag);

                if (empPhase <= 1) {
                    jamState = Math.max(jamState, 2);
                    intensity = Math.max(intensity, 0.9f);
                    tag.putInt("DroneDamageState", 2);
                    tag.putFloat("DroneHealthRatio", 0.04f);
                    // DamageLagTicks is raised to at least 8 and never lowered here, which keeps
                    // the damage flicker below active during the strike.
                    tag.putInt("DamageLagTicks", Math.max(8, tag.getInt("DamageLagTicks")));
                    StackNbt.set(stack, tag);

                    if (empTicks >= 14) {
                        tag.putInt("EmpStrikePhase", 2);
                        tag.putInt("EmpStrikeTicks", 0);
                        tag.putInt("JamTime", 15);
                        StackNbt.set(stack, tag);
                        jamState = 3;
                        intensity = 1.0f;
                        if (isUsing) {
                            player.displayClientMessage(
                                    Component.translatable("tips.sbw_ew_addon.emp.operator_lost").withStyle(ChatFormatting.RED),
                                    true);
                            player.level().playSound(
                                    null,
                                    player.getX(),
                                    player.getY(),
                                    player.getZ(),
                                    ModSounds.SIGNAL_LOST.get(),
                                    net.minecraft.sounds.SoundSource.PLAYERS,
                                    0.85f,
                                    0.9f);
                        }
                    }
                } else {
                    jamState = 3;
                    intensity = 1.0f;
                    tag.putInt("DroneDamageState", 2);
                    StackNbt.set(stack, tag);
                    if (!tag.contains("JamTime")) {
                        tag.putInt("JamTime", 15);
                        StackNbt.set(stack, tag);
                    }
                }
            }

            // The lock warning lasts 12 ticks. The age goes up by one each tick, and all three
            // keys are removed on the tick it would reach 13.
            if (tag.getBoolean("EmpLockWarn")) {
                int age = tag.getInt("EmpLockAge") + 1;
                if (age > 12) {
                    tag.remove("EmpLockWarn");
                    tag.remove("EmpLockCharge");
                    tag.remove("EmpLockAge");
                    StackNbt.set(stack, tag);
                } else {
                    tag.putInt("EmpLockAge", age);
                    StackNbt.set(stack, tag);
                }
            }

            tag.putFloat("JamIntensity", intensity);
            tag.putInt("JamState", jamState);
            StackNbt.set(stack, tag);

            // Damage flicker needs an advanced monitor in use with damage lag remaining. It brings
            // in input disruption even below jam state 2.
            boolean advDamageFlicker = isUsing
                    && stack.getItem() instanceof AdvancedMonitorItem
                    && tag.getInt("DamageLagTicks") > 0;
            boolean distRangeJam = isUsing && tag.getBoolean("DistRangeCut");
            // Heavy disruption when flying. At state 3, inputs are cleared every tick, and 60% of
            // ticks add up to ±12 degrees of yaw and ±8 of pitch. At state 2 the chances are 40%
            // and 30%, with half the swing. Flicker below state 2 is treated as state 2 with 35%
            // and 25%, and the flicker rates win whenever flicker is on.
            if (isUsing && (jamState >= 2 || advDamageFlicker)) {
                // Heavy jamming or damage lag: inputs are randomly dropped and the view jitters
                int effectiveJamState = jamState >= 2 ? jamState : 2;
                float clearChance = effectiveJamState == 3 ? 1.0f : advDamageFlicker ? 0.35f : 0.40f;
                float jitterChance = effectiveJamState == 3 ? 0.60f : advDamageFlicker ? 0.25f : 0.30f;
                float jitterAmpYaw = effectiveJamState == 3 ? 24.0f : 12.0f;
                float jitterAmpPitch = effectiveJamState == 3 ? 16.0f : 8.0f;

                if (effectiveJamState >= 3 || player.level().random.nextFloat() < clearChance) {
                    drone.setLeftInputDown(false);
                    drone.setRightInputDown(false);
                    drone.setForwardInputDown(false);
                    drone.setBackInputDown(false);
                    drone.setUpInputDown(false);
                    drone.setDownInputDown(false);
                    drone.mouseInput(0.0, 0.0);
                }

                // Shake the view
                if (player.level().random.nextFloat() < jitterChance) {
                    float dy = (player.level().random.nextFloat() - 0.5f) * jitterAmpYaw;
                    float dp = (player.level().random.nextFloat() - 0.5f) * jitterAmpPitch;
                    drone.setYRot(drone.getYRot() + dy);
                    // Pitch stays between -10 and 90 degrees, so the jitter cannot push the drone
                    // camera past those limits.
                    drone.setXRot(Mth.clamp(drone.getXRot() + dp, -10.0f, 90.0f));
                }
            }

            // The loss countdown. JamTime starts at 15 and drops by one each tick of full loss,
            // whether from jamming, a range cut or an EMP phase 2 or later, so the unlink happens
            // on the 15th tick. Below, recovery adds 2 per clear tick. For example, 10 jammed
            // ticks leave 5, and five clear ticks bring it to 15, after which the key is removed.
            if (jamState == 3 || distRangeJam
                    || (tag.getBoolean("EmpForced") && tag.getInt("EmpStrikePhase") >= 2)) {
                int jamTime = tag.contains("JamTime") ? tag.getInt("JamTime") : 15;
                jamTime--;
                if (jamTime <= 0) {
                    // Both flags are read before clearFiberState and disLinkTag change the stack.
                    // They decide which sound and which message follow.
                    boolean rangeJam = tag.getBoolean("DistRangeCut");
                    boolean empJam = tag.getBoolean("EmpForced");
                    AdvancedMonitorItem.clearFiberState(stack, player.level());
                    // clearFiberState writes to the stack itself, so the tag is fetched again
                    // before unlinking. Otherwise the stale copy would overwrite those changes.
                    tag = StackNbt.getOrCreate(stack);
                    MonitorLink.disLinkTag(tag, player);
                    tag.putBoolean("Using", false);
                    AdvancedMonitorItem.clearTransientHudEffects(tag);
                    StackNbt.set(stack, tag);
                    // The drone's controller and linked flag are reset so it counts as
                    // uncontrolled, and the level tick's tickUncontrolledDrone takes over from the
                    // next tick.
                    drone.getEntityData().set(DroneEntity.CONTROLLER, "none");
                    drone.getEntityData().set(DroneEntity.LINKED, false);
                    if (player instanceof ServerPlayer fsp) {
                        AdvancedDroneChunkLoader.endFpvPark(fsp, tag);
                    }
                    if (player.level() instanceof ServerLevel ewLevel) {
                        // The loss sound plays for jamming and EMP losses but not for a pure range
                        // cut. An EMP loss shows the "operator dead" tip, and a jamming loss shows
                        // the EW tip.
                        if (!rangeJam || empJam) {
                            ewLevel.playSound(null, drone.getX(), drone.getY(), drone.getZ(),
                                    ModSounds.DRONE_JAM_LOST.get(),
                                    net.minecraft.sounds.SoundSource.BLOCKS, 0.12F, 1.15F);
                            ewLevel.playSound(null, player.getX(), player.getY(), player.getZ(),
                                    ModSounds.DRONE_JAM_LOST.get(),
                                    net.minecraft.sounds.SoundSource.PLAYERS, 0.08F, 1.2F);
                        }
                    }
                    AdvancedMonitorItem.clearTransientHudEffects(tag);
                    if (empJam) {
                        ActionBarTips.show(player,
                                Component.translatable("tips.sbw_ew_addon.emp.operator_dead").withStyle(ChatFormatting.DARK_RED),
                                100, 3000, "emp.dead");
                    } else if (!rangeJam) {
                        ActionBarTips.show(player,
                                Component.translatable("tips.sbw_ew_addon.drone_lost_ew").withStyle(ChatFormatting.RED),
                                100, 3000, "drone.lost");
                    }
                } else {
                    tag.putInt("JamTime", jamTime);
                    StackNbt.set(stack, tag);
                }
            } else {
                tag.remove("JamStaticPlayed");
                tag.remove("DistRangeCut");
                StackNbt.set(stack, tag);
                if (tag.contains("JamTime")) {
                    int jamTime = tag.getInt("JamTime");
                    if (jamTime < 15) {
                        tag.putInt("JamTime", jamTime + 2);
                        StackNbt.set(stack, tag);
                    } else {
                        tag.remove("JamTime");
                        StackNbt.set(stack, tag);
                    }
                }
            }
        } else {
            // The linked drone is not loaded. A fiber-mode advanced monitor keeps the drone's
            // chunk loaded, and every 20 ticks it resends the saved pins with the last tension so
            // clients keep drawing the cable.
            if (stack.getItem() instanceof AdvancedMonitorItem
                    && FiberOpticCable.isFiberMode(stack)
                    && player.level() instanceof ServerLevel fiberNoDroneLevel) {
                ensureFiberDroneChunk(fiberNoDroneLevel, tag);
                if (tag.contains("FiberPins") && player.tickCount % 20 == 0) {
                    java.util.List<Vec3> pins = FiberWinch.loadPins(tag);
                    if (pins.size() >= 2) {
                        try {
                            UUID fid = UUID.fromString(droneUuidStr);
                            float ten = tag.contains("FiberTension") ? tag.getFloat("FiberTension") : 0f;
                            FiberCableSyncPacket.broadcast(
                                    fiberNoDroneLevel, fid, true, ten, pins);
                        } catch (IllegalArgumentException ignored) {}
                    }
                }
            }
            // With no drone to measure, all jam and signal keys are dropped. The HUD then shows no
            // static until the drone is found again.
            tag.remove("JamIntensity");
            tag.remove("JamState");
            tag.remove("DistSignal");
            tag.remove("SignalBars");
            tag.remove("JamTime");
            tag.remove("JamStaticPlayed");
            StackNbt.set(stack, tag);
        }
        } else {
            // The monitor is unlinked. Any leftover fiber pins or usage are cleared, with the old
            // linked id passed when present so that drone's cable can be cleared as well.
            if (tag.contains("FiberPins") || tag.contains("FiberUsed")) {
                AdvancedMonitorItem.clearFiberState(
                        tag, player.level(),
                        tag.contains("LinkedDrone") ? tag.getString("LinkedDrone") : null);
            }
            AdvancedMonitorItem.clearTransientHudEffects(tag);
            StackNbt.set(stack, tag);
        }
    }

    /**
     * Runs after each level tick, on the server only. For every registered drone in the level it
     * ticks net traps, the uncontrolled-flight logic and the drone-side jam countdown. The
     * monitor-side countdown lives in checkAndTickJamming.
     */
    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel().isClientSide) return;

        // Jammer logic for all registered drones
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            // World nets are ticked once per level tick, before any drone, so each trapped drone
            // sees the current net state.
            DroneNetTrap.tickWorldNets(serverLevel);
            for (DroneEntity drone : DroneTickRegistry.dronesIn(serverLevel)) {
                if (drone == null || !drone.isAlive()) continue;

                DroneNetTrap.tickTrappedDrone(drone);
                tickUncontrolledDrone(drone, serverLevel);

                JammerBlockEntity.JammerInfo info = JammerScanCache.get(drone);
                // The monitor index supplies the stack linked to this drone, if any. For an
                // advanced monitor, that monitor's channel scales the jam and critical radii,
                // matching checkAndTickJamming.
                ItemStack linkedMonitor = LinkedMonitorIndex.find(serverLevel, drone.getUUID());
                double jamRad = info.jamRadius;
                double critRad = info.criticalRadius;
                if (!linkedMonitor.isEmpty() && linkedMonitor.getItem() instanceof AdvancedMonitorItem) {
                    CompoundTag monTag = StackNbt.getOrCreate(linkedMonitor);
                    int ch = monTag.contains("Mode") ? monTag.getInt("Mode") : 1;
                    double rebF = AdvancedMonitorSignals.rebRadiusFactor(ch);
                    jamRad *= rebF;
                    critRad *= rebF;
                }
                boolean fiberJamImmune = !linkedMonitor.isEmpty()
                        && FiberOpticCable.isFiberLinkActive(linkedMonitor);

                // Inside the jam radius, the ambient jam sound plays at the drone unless fiber
                // makes it immune or the config turns it off. playDroneJamAmbient limits how often
                // it sounds.
                if (info.distance <= jamRad) {
                    // Jamming sound at the drone itself
                    if (!fiberJamImmune && ModConfigs.COMMON.jamAmbientSounds.get()) {
                        playDroneJamAmbient(serverLevel, drone, info.distance, jamRad, critRad);
                    }
                    boolean linkedMonitorFound = !linkedMonitor.isEmpty();

                    // A drone between the critical and jam radii, or under fiber, is not counting
                    // down. Its timer recovers by 2 per tick up to 15, like the out-of-range case.
                    if (fiberJamImmune || info.distance > critRad) {
                        if (drone.getPersistentData().contains("DroneJamTime")) {
                            int jt = drone.getPersistentData().getInt("DroneJamTime");
                            if (jt < 15) {
                                drone.getPersistentData().putInt("DroneJamTime", jt + 2);
                            } else {
                                drone.getPersistentData().remove("DroneJamTime");
                            }
                        }
                        continue;
                    }

                    // A drone with a linked monitor leaves its countdown to checkAndTickJamming on
                    // that monitor, so its own timer is dropped here so that the two countdowns
                    // never overlap.
                    if (linkedMonitorFound) {
                        if (drone.getPersistentData().contains("DroneJamTime")) {
                            drone.getPersistentData().remove("DroneJamTime");
                        }
                        continue;
                    }

                    // An unclaimed drone inside the critical radius counts down from 15, one per
                    // tick. On the 15th tick its link is cleared and every player's monitors
                    // pointing at it are unlinked.
                    int droneJamTime = drone.getPersistentData().contains("DroneJamTime") ?
                            drone.getPersistentData().getInt("DroneJamTime") : 15;
                    droneJamTime--;

                    if (droneJamTime <= 0) {
                        drone.getEntityData().set(DroneEntity.CONTROLLER, "none");
                        drone.getEntityData().set(DroneEntity.LINKED, false);

                        String droneUuidStr = drone.getUUID().toString();
                        // Every player in this level is scanned, including both inventory and
                        // offhand, and each matching monitor has its fiber state, link and HUD
                        // effects cleared.
                        for (Player player : serverLevel.players()) {
                            boolean unlinked = false;
                            for (ItemStack stack : player.getInventory().items) {
                                if (isMonitorItem(stack)) {
                                    CompoundTag tag = StackNbt.getOrCreate(stack);
                                    if (tag.getBoolean("Linked") && droneUuidStr.equals(tag.getString("LinkedDrone"))) {
                                        if (stack.getItem() instanceof AdvancedMonitorItem) {
                                            AdvancedMonitorItem.clearFiberState(stack, serverLevel);
                                        }
                                        MonitorLink.disLink(stack, player);
                                        if (stack.getItem() instanceof AdvancedMonitorItem) {
                                            AdvancedMonitorItem.clearTransientHudEffects(stack);
                                        }
                                        unlinked = true;
                                    }
                                }
                            }
                            // Also check the offhand
                            ItemStack offhand = player.getOffhandItem();
                            if (isMonitorItem(offhand)) {
                                CompoundTag tag = StackNbt.getOrCreate(offhand);
                                if (tag.getBoolean("Linked") && droneUuidStr.equals(tag.getString("LinkedDrone"))) {
                                    if (offhand.getItem() instanceof AdvancedMonitorItem) {
                                        AdvancedMonitorItem.clearFiberState(offhand, serverLevel);
                                    }
                                    MonitorLink.disLink(offhand, player);
                                    if (offhand.getItem() instanceof AdvancedMonitorItem) {
                                        AdvancedMonitorItem.clearTransientHudEffects(offhand);
                                    }
                                    unlinked = true;
                                }
                            }

                            // Each affected player gets one message and one sound, however many of
                            // their monitors were unlinked.
                            if (unlinked) {
                                player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.drone_lost_ew").withStyle(net.minecraft.ChatFormatting.RED), true);
                                serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.DRONE_JAM_LOST.get(), net.minecraft.sounds.SoundSource.PLAYERS, 0.08F, 1.2F);
                            }
                        }
                        serverLevel.playSound(null, drone.getX(), drone.getY(), drone.getZ(), ModSounds.DRONE_JAM_LOST.get(), net.minecraft.sounds.SoundSource.BLOCKS, 0.12F, 1.15F);
                        drone.getPersistentData().remove("DroneJamTime");
                    } else {
                        drone.getPersistentData().putInt("DroneJamTime", droneJamTime);
                    }
                } else {
                    // Cool down jam timer
                    if (drone.getPersistentData().contains("DroneJamTime")) {
                        int jt = drone.getPersistentData().getInt("DroneJamTime");
                        if (jt < 15) {
                            drone.getPersistentData().putInt("DroneJamTime", jt + 2);
                        } else {
                            drone.getPersistentData().remove("DroneJamTime");
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles a drone with no online pilot, or one hit by an EMP. Net-trapped drones are skipped.
     * A piloted drone has its fall and soft-landing state cancelled. Otherwise its power is cut,
     * the soft-landing spin winds down, gravity is applied while airborne, and on landing it gets
     * fall damage or the EMP shutdown.
     */
    private void tickUncontrolledDrone(DroneEntity drone, ServerLevel serverLevel) {
        if (drone.getPersistentData().getBoolean("SbwEwNetTrapped")
                || (drone instanceof AdvancedDroneEntity trappedAdv && trappedAdv.isNetTrapped())) {
            return;
        }

        // A controller counts only when it parses as a UUID and that player is in this level.
        // "none", "undefined", malformed ids and players elsewhere all leave the drone
        // uncontrolled.
        String controllerUuid = drone.getEntityData().get(DroneEntity.CONTROLLER);
        boolean hasController = false;
        if (controllerUuid != null && !controllerUuid.equals("none") && !controllerUuid.equals("undefined")) {
            try {
                UUID uuid = UUID.fromString(controllerUuid);
                Player controller = serverLevel.getPlayerByUUID(uuid);
                if (controller != null) hasController = true;
            } catch (IllegalArgumentException ignored) {}
        }

        boolean empActive = drone.getPersistentData().getBoolean("EmpKill");
        boolean softLanding = drone.getPersistentData().getBoolean("SoftLanding");
        // A live pilot without an EMP takes the drone back. The saved fall start and any
        // soft-landing spin are cleared so neither carries into later flight.
        if (hasController && !empActive) {
            // Pilot drone'u tekrar kontrol ediyor: fall timer'ini sifirla
            if (drone.getPersistentData().contains("FallStartY")) {
                drone.getPersistentData().remove("FallStartY");
            }
            // Cancel the soft landing
            if (softLanding) {
                drone.getPersistentData().remove("SoftLanding");
                drone.getPersistentData().remove("SoftLandSpin");
                drone.getPersistentData().remove("SoftLandBeepAt");
                if (drone instanceof AdvancedDroneEntity advDrone) advDrone.setSoftLandSpin(0f);
            }
            return;
        }

        // Soft landing: the rotor spin winds down while the drone descends slowly
        if (softLanding && !empActive) {
            float spin = drone.getPersistentData().contains("SoftLandSpin")
                    ? drone.getPersistentData().getFloat("SoftLandSpin") : 0.16f;
            // Yere degdiginde hizla, havadayken yavasca azalir
            float decay = drone.onGround() ? 0.014f : 0.0035f;
            spin = Math.max(0f, spin - decay);
            drone.getPersistentData().putFloat("SoftLandSpin", spin);
            if (drone instanceof AdvancedDroneEntity advDrone) advDrone.setSoftLandSpin(spin);
            // Power stays at zero during the soft landing
            drone.setPower(0f);
            // Beeps get lower and sparser as the spin decays
            int nextBeep = drone.getPersistentData().getInt("SoftLandBeepAt");
            // t is 0 at full spin and 1 when the rotor stops. At spin 0.08 (t = 0.5) the beep has
            // pitch 0.925, volume 0.61, and the next beep comes 22 ticks later. The gap is never
            // below 6 ticks. A saved time further ahead than the longest gap is left over from
            // before a reload and is ignored.
            if (spin > 0.01f && (drone.tickCount >= nextBeep || nextBeep - drone.tickCount > 8 + 28)) {
                float t = 1f - Math.min(1f, spin / 0.16f);
                float pitch = 1.15f - t * 0.45f;
                float vol = 0.45f + spin * 2f;
                serverLevel.playSound(null, drone.getX(), drone.getY(), drone.getZ(),
                        ModSounds.UI_BEEP.get(),
                        SoundSource.BLOCKS, vol, pitch);
                int gap = 8 + (int)(t * 28);
                drone.getPersistentData().putInt("SoftLandBeepAt", drone.tickCount + Math.max(6, gap));
            }
            // The soft landing ends once spin is 0.01 or less and the drone is on the ground, or
            // once spin has reached exactly 0 even in the air. All of its keys and the fall start
            // are removed.
            if (spin <= 0.01f && (drone.onGround() || spin <= 0f)) {
                // Soft landing finished
                drone.getPersistentData().remove("SoftLanding");
                drone.getPersistentData().remove("SoftLandSpin");
                drone.getPersistentData().remove("SoftLandBeepAt");
                drone.getPersistentData().remove("FallStartY");
                if (drone instanceof AdvancedDroneEntity advDrone) advDrone.setSoftLandSpin(0f);
                drone.setPower(0f);
            }
        } else {
            // This is an uncontrolled drone without a soft landing, or one under EMP. Power is cut
            // every tick and any visible rotor spin is stopped.
            drone.setPower(0f);
            if (drone instanceof AdvancedDroneEntity advDrone && advDrone.getSoftLandSpin() > 0f) {
                advDrone.setSoftLandSpin(0f);
            }
        }

        // Controller yok ya da empActive → fall
        if (!drone.onGround()) {
            Vec3 motion = drone.getDeltaMovement();
            boolean isAbove15Blocks = false;
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(drone.getX(), drone.getY(), drone.getZ());
            int airCount = 0;
            while (pos.getY() > serverLevel.getMinBuildHeight()) {
                pos.move(0, -1, 0);
                if (!serverLevel.getBlockState(pos).isAir()) break;
                airCount++;
                if (airCount > 15) { isAbove15Blocks = true; break; }
            }

            double gravity;
            double terminalVelocity;
            if (empActive) {
                // EMP: fall acceleration and terminal velocity grow over time
                int empTicks = drone.getPersistentData().getInt("EmpKillTicks") + 1;
                drone.getPersistentData().putInt("EmpKillTicks", empTicks);
                float accel = drone.getPersistentData().contains("EmpFallAccel")
                        ? drone.getPersistentData().getFloat("EmpFallAccel") : 0.12f;
                accel = Math.min(0.85f, accel + 0.018f);
                drone.getPersistentData().putFloat("EmpFallAccel", accel);
                gravity = -accel;
                terminalVelocity = -4.5 - Math.min(3.0, empTicks * 0.04);
            } else if (softLanding) {
                // Soft landing: weak gravity and a low terminal velocity
                gravity = -0.035;
                terminalVelocity = -0.35;
            } else {
                gravity = isAbove15Blocks ? -0.25 : -0.08;
                terminalVelocity = isAbove15Blocks ? -2.0 : -0.8;
            }
            // Vertical speed gets gravity added and is capped at the terminal value. Horizontal
            // speed is scaled by the drag each tick: 0.98 under EMP, 0.88 when soft landing,
            // otherwise 0.95.
            double newY = motion.y + gravity;
            if (newY < terminalVelocity) newY = terminalVelocity;

            double airDrag = empActive ? 0.98 : (softLanding ? 0.88 : 0.95);
            drone.setDeltaMovement(motion.x * airDrag, newY, motion.z * airDrag);

            // The fall start is only recorded on the first airborne tick and never during a soft
            // landing, so the ground check measures the whole drop.
            if (!softLanding && !drone.getPersistentData().contains("FallStartY")) {
                drone.getPersistentData().putDouble("FallStartY", drone.getY());
            }
            return;
        }

        // ---- On the ground ----
        if (empActive) {
            tickEmpShutdown(drone, serverLevel);
            return;
        }
        if (softLanding) {
            // No fall damage check after a soft landing
            return;
        }

        // A fall of 15 blocks or more destroys the drone 70% of the time. Otherwise only a sound
        // plays. FallStartY is removed either way, so each fall is judged once.
        if (drone.getPersistentData().contains("FallStartY")) {
            double startY = drone.getPersistentData().getDouble("FallStartY");
            double fallDist = startY - drone.getY();
            drone.getPersistentData().remove("FallStartY");

            if (fallDist >= 15.0) {
                if (serverLevel.random.nextFloat() < 0.7f) {
                    serverLevel.playSound(null, drone.getX(), drone.getY(), drone.getZ(), ModSounds.SIGNAL_LOST.get(), net.minecraft.sounds.SoundSource.BLOCKS, 1.2f, 0.9f + serverLevel.random.nextFloat() * 0.2f);
                    drone.destroy();
                } else {
                    serverLevel.playSound(null, drone.getX(), drone.getY(), drone.getZ(), ModSounds.BLOCK_TOGGLE.get(), net.minecraft.sounds.SoundSource.BLOCKS, 0.8f, 0.8f);
                }
            }
        }
    }

    /**
     * Staged shutdown of an EMP-hit drone on the ground:
     *   stage 0 -> power loss sounds   ~8 tick
     *   stage 1 -> small burn           ~10 tick
     *   stage 2 -> final shock, then destroy
     */
    private void tickEmpShutdown(DroneEntity drone, ServerLevel serverLevel) {
        // The stage tick goes up before the checks, so stage 0 lasts 8 calls and stage 1 lasts 10.
        // Stage 2 runs once on the next call, which makes the drone destroyed on its 19th grounded
        // EMP tick.
        int stage = drone.getPersistentData().getInt("EmpShutdownStage");
        int st = drone.getPersistentData().getInt("EmpShutdownTick") + 1;
        drone.getPersistentData().putInt("EmpShutdownTick", st);

        // Sounds play from 35% of the way up the drone's box.
        double x = drone.getX(), y = drone.getY() + drone.getBbHeight() * 0.35, z = drone.getZ();

        if (stage == 0) {
            if (st == 1) {
                serverLevel.playSound(null, x, y, z, ModSounds.POWER_DEAD.get(),
                        net.minecraft.sounds.SoundSource.BLOCKS, 1.4f, 0.55f);
                serverLevel.playSound(null, x, y, z, ModSounds.SIGNAL_LOST.get(),
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.9f, 1.35f);
            }
            if (st >= 8) {
                drone.getPersistentData().putInt("EmpShutdownStage", 1);
                drone.getPersistentData().putInt("EmpShutdownTick", 0);
            }
        } else if (stage == 1) {
            // Yanik patlama
            if (st == 1) {
                serverLevel.playSound(null, x, y, z, ModSounds.EMP_FIRE.get(),
                        net.minecraft.sounds.SoundSource.BLOCKS, 1.6f, 1.4f);
            }
            if (st >= 10) {
                drone.getPersistentData().putInt("EmpShutdownStage", 2);
                drone.getPersistentData().putInt("EmpShutdownTick", 0);
            }
        } else {
            // Final blast → destroy
            serverLevel.playSound(null, x, y, z, ModSounds.EMP_SHOCK.get(),
                    net.minecraft.sounds.SoundSource.BLOCKS, 2.2f, 0.95f + serverLevel.random.nextFloat() * 0.1f);
            // Every EMP and fall key is removed before destroy(), so the drone's persistent data
            // holds no EMP state afterwards.
            drone.getPersistentData().remove("EmpKill");
            drone.getPersistentData().remove("EmpKillTicks");
            drone.getPersistentData().remove("EmpFallAccel");
            drone.getPersistentData().remove("EmpShutdownStage");
            drone.getPersistentData().remove("EmpShutdownTick");
            drone.getPersistentData().remove("FallStartY");
            drone.destroy();
        }
    }

    /**
     * Shift right-click on a radio or jammer starts or continues a timed dismantle. Progress is
     * kept in the player's persistent data, and each use event is cancelled with SUCCESS so the
     * block's normal use does not run.
     */
    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide) return;

        if (event.getEntity().isShiftKeyDown()) {
            BlockState state = event.getLevel().getBlockState(event.getPos());
            if (state.getBlock() instanceof RadioBlock) {
                handleRadioDismantle(event, state);
                return;
            }
            if (state.getBlock() instanceof JammerBlock) {
                Player player = event.getEntity();
                long currentTime = event.getLevel().getGameTime();

                // Cumulative dismantle progress via persistent tag
                CompoundTag persistent = player.getPersistentData();
                // readBlockPos gives an Optional, and an empty one becomes null, which never
                // equals the clicked position and so starts a fresh dismantle.
                BlockPos lastPos = persistent.contains("DismantlePos") ? NbtUtils.readBlockPos(persistent, "DismantlePos").orElse(null) : null;
                long lastTime = persistent.contains("DismantleLastTime") ? persistent.getLong("DismantleLastTime") : 0;

                double distance = player.distanceToSqr(
                        event.getPos().getX() + 0.5,
                        event.getPos().getY() + 0.5,
                        event.getPos().getZ() + 0.5);

                // Cancel if too far (> 6 blocks)
                if (distance > 6.0 * 6.0) {
                    persistent.remove("DismantlePos");
                    persistent.remove("DismantleLastTime");
                    persistent.remove("DismantleProgress");
                    player.displayClientMessage(Component.literal("Демонтаж РЭБ отменен: вы отошли слишком далеко!").withStyle(net.minecraft.ChatFormatting.RED), true);
                    event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
                    event.setCanceled(true);
                    return;
                }

                // Progress grows by the ticks since the last click, but only for the same block
                // within 10 ticks. For example, clicks at ticks 100, 104 and 108 give 0, 4 and 8.
                // A 12-tick gap or a different block restarts at 0.
                if (event.getPos().equals(lastPos) && currentTime - lastTime <= 10) {
                    // Continuation
                    int progress = persistent.getInt("DismantleProgress") + (int)(currentTime - lastTime);
                    persistent.putInt("DismantleProgress", progress);
                    persistent.putLong("DismantleLastTime", currentTime);

                    // Стандартный РЭБ (JAMMER_BLOCK) требует 10 сек, Мини (MINI_JAMMER_BLOCK) — 2 сек
                    int requiredTicks = state.getBlock() instanceof MiniJammerBlock ? 40 : 200; // 2s or 10s

                    // The percentage is capped at 100. For example, 100 progress ticks on a
                    // 200-tick jammer show 50%.
                    int percent = Math.min(100, (progress * 100) / requiredTicks);
                    player.displayClientMessage(Component.literal("Демонтаж РЭБ: " + percent + "%").withStyle(net.minecraft.ChatFormatting.YELLOW), true);

                    if (progress >= requiredTicks) {
                        BlockEntity be = event.getLevel().getBlockEntity(event.getPos());
                        // The dropped item matches the block kind. The jammer's mode, battery
                        // (slot 0) and array module (slot 1) are copied into the item's tag, and
                        // the slots are emptied so those items survive only inside the dropped
                        // stack.
                        ItemStack stack = new ItemStack(state.getBlock() instanceof MiniJammerBlock ? PORTABLE_JAMMER.get() : JAMMER_ITEM.get());
                        if (be instanceof JammerBlockEntity blockEntity) {
                            // Save mode
                            CompoundTag tag = StackNbt.getOrCreate(stack);
                            tag.putInt("Mode", blockEntity.getMode());
                            StackNbt.set(stack, tag);

                            // Store the jammer inventory in the dropped item
                            if (!blockEntity.inventory.getItem(0).isEmpty()) {
                                tag = StackNbt.getOrCreate(stack);
                                tag.put("BatteryItem", StackIO.save(blockEntity.inventory.getItem(0)));
                                StackNbt.set(stack, tag);
                                blockEntity.inventory.setItem(0, ItemStack.EMPTY);
                            }
                            if (!blockEntity.inventory.getItem(1).isEmpty()) {
                                tag = StackNbt.getOrCreate(stack);
                                tag.put("ArrayModule", StackIO.save(blockEntity.inventory.getItem(1)));
                                StackNbt.set(stack, tag);
                                blockEntity.inventory.setItem(1, ItemStack.EMPTY);
                            }
                        }
                        // destroyBlock with false produces no block drops, so the prepared stack
                        // is the only result. It goes to the inventory, or is spawned at the
                        // player when the inventory is full.
                        event.getLevel().destroyBlock(event.getPos(), false);
                        if (!player.getInventory().add(stack)) {
                            player.spawnAtLocation(stack);
                        }
                        player.displayClientMessage(Component.literal("РЭБ успешно демонтирован!").withStyle(net.minecraft.ChatFormatting.GREEN), true);

                        // Reset
                        persistent.remove("DismantlePos");
                        persistent.remove("DismantleLastTime");
                        persistent.remove("DismantleProgress");
                    }
                } else {
                    // Restart
                    persistent.put("DismantlePos", NbtUtils.writeBlockPos(event.getPos()));
                    persistent.putLong("DismantleLastTime", currentTime);
                    persistent.putInt("DismantleProgress", 0);

                    player.displayClientMessage(Component.literal("Демонтаж РЭБ: 0%").withStyle(net.minecraft.ChatFormatting.YELLOW), true);
                }

                event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
                event.setCanceled(true);
            }
        }
    }

    /** 2-sec cumulative dismantle of radio -> drops Radio item with saved settings. */
    private void handleRadioDismantle(PlayerInteractEvent.RightClickBlock event, BlockState state) {
        // Works like the jammer dismantle but with its own persistent keys, so progress on a radio
        // and on a jammer never mix. It uses a fixed 40 ticks.
        Player player = event.getEntity();
        long currentTime = event.getLevel().getGameTime();
        CompoundTag persistent = player.getPersistentData();
        BlockPos lastPos = persistent.contains("RadioDismantlePos")
                ? NbtUtils.readBlockPos(persistent, "RadioDismantlePos").orElse(null) : null;
        long lastTime = persistent.contains("RadioDismantleLastTime")
                ? persistent.getLong("RadioDismantleLastTime") : 0;

        double dist = player.distanceToSqr(event.getPos().getX() + 0.5,
                event.getPos().getY() + 0.5, event.getPos().getZ() + 0.5);
        if (dist > 6.0 * 6.0) {
            persistent.remove("RadioDismantlePos");
            persistent.remove("RadioDismantleLastTime");
            persistent.remove("RadioDismantleProgress");
            player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.radio.dismantle_far")
                    .withStyle(net.minecraft.ChatFormatting.RED), true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }

        // For example, clicking every 4 ticks reaches 40 progress after 11 clicks, showing 10%,
        // 20% and so on up to 100%.
        int requiredTicks = 40; // 2s
        if (event.getPos().equals(lastPos) && currentTime - lastTime <= 10) {
            int prog = persistent.getInt("RadioDismantleProgress") + (int)(currentTime - lastTime);
            persistent.putInt("RadioDismantleProgress", prog);
            persistent.putLong("RadioDismantleLastTime", currentTime);
            int pct = Math.min(100, prog * 100 / requiredTicks);
            player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.radio.dismantling", pct)
                    .withStyle(net.minecraft.ChatFormatting.YELLOW), true);
            if (prog >= requiredTicks) {
                BlockEntity be = event.getLevel().getBlockEntity(event.getPos());
                ItemStack stack = new ItemStack(RADIO_ITEM.get());
                // Frequency, volume and mode carry over to the item, and the battery moves into
                // its tag, while Active is always saved as false.
                if (be instanceof RadioBlockEntity radio) {
                    CompoundTag tag = StackNbt.getOrCreate(stack);
                    tag.putInt("Frequency", radio.getFrequency());
                    tag.putInt("Volume", radio.getVolume());
                    tag.putInt("Mode", radio.getMode());
                    tag.putBoolean("Active", false); // dismantled radio never auto-resumes
                    StackNbt.set(stack, tag);
                    if (!radio.inventory.getItem(0).isEmpty()) {
                        tag = StackNbt.getOrCreate(stack);
                        tag.put("BatteryItem", StackIO.save(radio.inventory.getItem(0)));
                        StackNbt.set(stack, tag);
                        radio.inventory.setItem(0, ItemStack.EMPTY);
                    }
                }
                event.getLevel().destroyBlock(event.getPos(), false);
                if (!player.getInventory().add(stack)) player.spawnAtLocation(stack);
                player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.radio.dismantled")
                        .withStyle(net.minecraft.ChatFormatting.GREEN), true);
                persistent.remove("RadioDismantlePos");
                persistent.remove("RadioDismantleLastTime");
                persistent.remove("RadioDismantleProgress");
            }
        } else {
            persistent.put("RadioDismantlePos", NbtUtils.writeBlockPos(event.getPos()));
            persistent.putLong("RadioDismantleLastTime", currentTime);
            persistent.putInt("RadioDismantleProgress", 0);
            player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.radio.dismantling", 0)
                    .withStyle(net.minecraft.ChatFormatting.YELLOW), true);
        }
        event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
        event.setCanceled(true);
    }


    /**
     * Sends chat as radio when radio chat is enabled and the sender has a transmit source. Normal
     * chat is cancelled, and each listener gets at most one garbled copy. First come powered
     * stations with players in their speaker range, then handheld receivers, then players near
     * those receivers.
     */
    @SubscribeEvent
    public void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        if (player == null) return;

        // Radio chat disabled -> normal chat
        if (!VoiceIntegrationManager.isRadioEnabled()) {
            return;
        }

        RadioLink.Source transmitter = RadioLink.findChatTransmitSource(player);
        if (transmitter == null) return;

        event.setCanceled(true);

        int freq = transmitter.frequency;
        String rawMessage = event.getRawText();
        net.minecraft.server.level.ServerLevel serverLevel = player.serverLevel();
        // Holds the UUID of everyone already served. The first path that reaches a player decides
        // their copy, and later paths skip them.
        java.util.Set<java.util.UUID> informed = new java.util.HashSet<>();

        String selfMessage = rawMessage;
        // The sender's own echo is garbled only when the jamming at their own position is above
        // 0.02, and then by that jamming alone.
        float selfJam = RadioRebJam.whiteNoise(
                serverLevel, transmitter, transmitter, player, player);
        if (selfJam > 0.02f) {
            float selfC = 1f - RadioRebJam.chatGarble(selfJam);
            float selfA = RadioNoise.textArtifactRate(0, selfJam);
            selfMessage = scrambleText(rawMessage, selfC, selfA, serverLevel.random);
        }

        player.sendSystemMessage(
                Component.literal("[Рация - " + freq + " МГц] ")
                        .withStyle(ChatFormatting.DARK_GREEN)
                        .append(player.getDisplayName())
                        .append(": " + selfMessage));
        informed.add(player.getUUID());

        // A station is skipped when its link quality is zero or less, or when its speaker bleed
        // radius is under 0.5. Players are matched by squared distance to the station centre.
        RadioLink.forEachPoweredStation(serverLevel, rx -> {
            float qualityAtReceiver = RadioLink.evaluateLink(serverLevel, transmitter, rx);
            if (qualityAtReceiver <= 0f) return;
            double bleedRange = RadioLink.bleedRadius(rx);
            if (bleedRange < 0.5) return;
            double r2 = bleedRange * bleedRange;
            int offset = RadioLink.frequencyDiff(transmitter, rx);
            float volume = RadioLink.listenGain(rx, qualityAtReceiver);

            for (ServerPlayer inRange : serverLevel.players()) {
                if (informed.contains(inRange.getUUID())) continue;
                if (inRange.distanceToSqr(rx.center) > r2) continue;
                float fade = RadioLink.speakerDistanceFade(inRange, rx);

                float receiverReb = RadioRebJam.whiteNoise(
                        serverLevel, transmitter, rx, player, inRange);
                float receiverReb_c = RadioRebJam.chatGarble(receiverReb);
                float recvArtifact = Math.max(RadioNoise.textArtifactRate(offset,
                        receiverReb), receiverReb_c);
                // Clarity multiplies link quality, one minus the garble, the speaker fade (at
                // least 0.15) and the volume-to-quality ratio (at least 0.15), then applies the
                // garble again. For example, quality 0.8, garble 0.1, fade 1 and volume 0.8 give
                // 0.72, then 0.648.
                float clarity = Mth.clamp(
                        qualityAtReceiver * (1f - receiverReb_c) * Math.max(0.15f, fade)
                                * Math.max(0.15f, volume / Math.max(0.15f, qualityAtReceiver)),
                        0f, 1f);
                clarity = Mth.clamp(clarity * (1f - receiverReb_c), 0f, 1f);

                String text = scrambleText(rawMessage, clarity, recvArtifact, serverLevel.random);
                inRange.sendSystemMessage(
                        Component.literal("[Рация - " + rx.frequency + " МГц] ")
                                .withStyle(ChatFormatting.GREEN)
                                .append(player.getDisplayName())
                                .append(": " + text));
                informed.add(inRange.getUUID());
            }
        });

        // Handheld receivers, plus bystanders within their speaker bleed radius
        for (ServerPlayer rxPlayer : serverLevel.getServer().getPlayerList().getPlayers()) {
            // Only players in the sender's level are considered, so cross-dimension receivers get
            // nothing.
            if (rxPlayer.level() != serverLevel) continue;
            RadioLink.Source carried = RadioLink.findHandheldReceiveSource(rxPlayer);
            if (carried == null) continue;
            float felt = RadioLink.evaluateLink(serverLevel, transmitter, carried);
            if (felt <= 0f) continue;
            int offset = RadioLink.frequencyDiff(transmitter, carried);
            float pReb = RadioRebJam.whiteNoise(
                    serverLevel, transmitter, carried, player, rxPlayer);
            float pReb_c = RadioRebJam.chatGarble(pReb);
            float textArt = Math.max(RadioNoise.textArtifactRate(offset, pReb), pReb_c);
            float vol = RadioLink.listenGain(carried, felt);
            float clarity = Mth.clamp(felt * (1f - pReb_c) * Math.max(0.15f, vol / Math.max(0.15f, felt)), 0f, 1f);
            clarity = Mth.clamp(clarity * (1f - pReb_c), 0f, 1f);
            String message = scrambleText(rawMessage, clarity, textArt, serverLevel.random);

            // A carrier already served by a station is not messaged again, but players standing
            // near them are still checked below.
            if (!informed.contains(rxPlayer.getUUID())) {
                rxPlayer.sendSystemMessage(
                        Component.literal("[Рация - " + carried.frequency + " МГц] ")
                                .withStyle(ChatFormatting.GREEN)
                                .append(player.getDisplayName())
                                .append(": " + message));
                informed.add(rxPlayer.getUUID());
            }
            // Bystanders within the handheld's bleed radius hear a copy. It is garbled at least as
            // much as the carrier's, and clarity is further scaled by speaker fade, at least 0.2.
            double bleed2 = RadioLink.handheldBleedRadius(carried);
            if (bleed2 < 0.5) continue;
            double r2 = bleed2 * bleed2;
            for (ServerPlayer nearbyPlayer : serverLevel.players()) {
                if (informed.contains(nearbyPlayer.getUUID())) continue;
                // The sender is excluded by UUID, since they already saw their own echo.
                if (nearbyPlayer.getUUID().equals(player.getUUID())) continue;
                if (nearbyPlayer.distanceToSqr(rxPlayer) > r2) continue;
                float fade2 = RadioLink.handheldSpeakerFade(nearbyPlayer, rxPlayer, carried);
                float nReb = RadioRebJam.whiteNoise(serverLevel, transmitter, carried, player, nearbyPlayer);
                float nReb_c = Math.max(pReb_c, RadioRebJam.chatGarble(nReb));
                float art2 = Math.max(textArt, nReb_c);
                float c2 = Mth.clamp(clarity * Math.max(0.2f, fade2) * (1f - nReb_c), 0f, 1f);
                String nMsg = scrambleText(rawMessage, c2, art2, serverLevel.random);
                nearbyPlayer.sendSystemMessage(
                        Component.literal("[Рация - " + carried.frequency + " МГц] ")
                                .withStyle(ChatFormatting.GREEN)
                                .append(player.getDisplayName())
                                .append(": " + nMsg));
                informed.add(nearbyPlayer.getUUID());
            }
        }
    }

    /**
     * On join, leftover FPV clones from the last session are removed, fiber cables and chunks are
     * restored, and the level's drone nets and voice state are sent to the client.
     */
    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Clean up leftover FPV state from the previous session
            AdvancedDroneChunkLoader.forceCleanupPlayerClones(sp);
            resyncFiberLinksAfterJoin(sp);
            if (sp.level() instanceof ServerLevel droneNetLevel) {
                DroneNetSyncPacket.sendAllTo(sp, droneNetLevel);
            }
            VoiceIntegrationManager.syncToPlayer(sp);
        }
    }

    /**
     * Only a death clone drops the FPV state, and the pilot body is not teleported back. Returning
     * from the End is ignored.
     */
    @SubscribeEvent
    public void onPlayerClone(PlayerEvent.Clone event) {
        if (!event.isWasDeath()) return;
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Death: drop the FPV state without restoring the pilot body
        AdvancedDroneChunkLoader.discardFpvStateWithoutRestore(sp);
    }

    /**
     * A dimension change also drops FPV state without restoring, then resends the nets of the
     * level the player now stands in.
     */
    @SubscribeEvent
    public void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Dimension change: drop the FPV state and resend the drone nets of the new level
        AdvancedDroneChunkLoader.discardFpvStateWithoutRestore(sp);
        if (sp.level() instanceof ServerLevel droneNetDimLevel) {
            DroneNetSyncPacket.sendAllTo(sp, droneNetDimLevel);
        }
    }

    /**
     * The main inventory is checked, then the offhand, which items does not contain. Any error is
     * swallowed so a bad stack cannot break login.
     */
    private static void resyncFiberLinksAfterJoin(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)) return;
        try {
            for (ItemStack stack : player.getInventory().items) {
                resyncOneFiberMonitor(level, player, stack);
            }
            resyncOneFiberMonitor(level, player, player.getOffhandItem());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only linked, fiber-mode advanced monitors with at least two saved pins are resent. The chunk
     * is forced first, then the joining player gets a direct copy and the level gets a broadcast.
     */
    private static void resyncOneFiberMonitor(ServerLevel level, ServerPlayer player, ItemStack stack) {
        if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof AdvancedMonitorItem)) return;
        CompoundTag tag = StackNbt.getOrCreate(stack);
        if (!tag.getBoolean("Linked") || !FiberOpticCable.isFiberMode(stack)) return;
        ensureFiberDroneChunk(level, tag);
        java.util.List<Vec3> pins = FiberWinch.loadPins(tag);
        if (pins.size() < 2) return;
        try {
            UUID droneId = UUID.fromString(tag.getString("LinkedDrone"));
            float tension = tag.contains("FiberTension") ? tag.getFloat("FiberTension") : 0f;
            FiberCableSyncPacket.sendTo(
                    player, droneId, true, tension, pins);
            FiberCableSyncPacket.broadcast(
                    level, droneId, true, tension, pins);
        } catch (Exception ignored) {
        }
    }

    /** Keeps the chunk at the fiber tip (or the drone's last saved position) loaded. */
    private static void ensureFiberDroneChunk(ServerLevel level, CompoundTag tag) {
        // The position comes from the first available source: the fiber tip, then the linked
        // position PosX/PosZ, then the last saved pin. With none of these, or a non-finite value,
        // nothing is loaded and errors are swallowed.
        if (level == null || tag == null) return;
        try {
            double x;
            double z;
            if (tag.contains("FiberTipX") && tag.contains("FiberTipZ")) {
                x = tag.getDouble("FiberTipX");
                z = tag.getDouble("FiberTipZ");
            } else if (tag.contains("PosX") && tag.contains("PosZ")) {
                x = tag.getDouble("PosX");
                z = tag.getDouble("PosZ");
            } else {
                java.util.List<Vec3> pins = FiberWinch.loadPins(tag);
                if (pins.size() < 2) return;
                Vec3 tip = pins.get(pins.size() - 1);
                x = tip.x;
                z = tip.z;
            }
            if (!Double.isFinite(x) || !Double.isFinite(z)) return;
            ChunkPos cp = new ChunkPos(
                    BlockPos.containing(x, 0, z));
            // Adds a forced region ticket of distance 8 around the chosen chunk, then
            // getChunk(..., true) loads or generates it at once.
            level.getChunkSource().addRegionTicket(
                    AdvancedDroneChunkLoader.DRONE_TICKET,
                    cp, 8, 99998, true);
            // Touch chunk so it is generated/loaded for tracking ticks.
            level.getChunkSource().getChunk(cp.x, cp.z, true);
        } catch (Throwable ignored) {
        }
    }

    /** Disconnect can happen mid-FPV; orphan decoys must not linger. */
    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // The ghost tracker is cleared before the side check, so it is always forgotten. Voice
        // state, HUD effects, interceptor observation and FPV clones are then cleaned up for the
        // leaving server player.
        FpvGhostTracker.forgetServer(event.getEntity().getId());
        if (event.getEntity().level().isClientSide) return;
        VoiceIntegrationManager.onPlayerDisconnect(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Clear transient HUD effects on the player's monitors
            clearEmpHudTags(sp);
            var interceptor = DroneInterceptorItem.findActive(sp);
            if (!interceptor.isEmpty()) DroneInterceptorItem.stopObserving(sp, interceptor, null);
            AdvancedDroneChunkLoader.forceCleanupPlayerClones(sp);
            // The client can no longer send its Alt-up, so a saved Alt state is dropped here.
            sp.getPersistentData().remove("AltDown");
        }
    }

    /**
     * Oyuncu envanterindeki tum stacklerden gecici HUD efektlerini temizle.
     */
    private static void clearEmpHudTags(ServerPlayer sp) {
        // The main inventory is walked and then the offhand, which is not part of items.
        for (ItemStack s : sp.getInventory().items) {
            clearEmpHudOnStack(s);
        }
        clearEmpHudOnStack(sp.getOffhandItem());
    }

    /**
     * clearTransientHudEffects is called on every stack, including empty and non-monitor ones.
     */
    private static void clearEmpHudOnStack(ItemStack s) {
        AdvancedMonitorItem.clearTransientHudEffects(s);
    }

    /**
     * Plays the jam sound at a drone, at most once per 55 to 79 ticks, and louder and lower in
     * pitch the closer it is to the jammer.
     */
    private static void playDroneJamAmbient(
            ServerLevel serverLevel, DroneEntity drone, double distance, double jamRadius, double criticalRadius) {
        int nextSound = drone.getPersistentData().getInt("DroneJamSoundAt");
        // A saved time further ahead than the longest gap set below is left over from before a
        // reload, when the tick counter restarted, and is ignored.
        if (drone.tickCount < nextSound && nextSound - drone.tickCount < 55 + 25) return;

        // Severity is 1 inside a positive critical radius and 0.5 when the radii leave no band.
        // Otherwise it rises linearly from 0.35 at the jam edge towards 0.8 at the critical edge.
        // For example, jam 100, critical 30 and distance 65 give 0.575, then volume about 0.367
        // and pitch about 1.21 plus up to 0.1 at random.
        float severity;
        if (distance <= criticalRadius && criticalRadius > 0) {
            severity = 1.0f;
        } else if (jamRadius > criticalRadius) {
            severity = 0.35f + 0.45f * (float)((jamRadius - distance) / (jamRadius - criticalRadius));
        } else {
            severity = 0.5f;
        }
        float volume = 0.24f + 0.22f * severity;
        float pitch = 1.1f + 0.25f * (1f - severity) + serverLevel.random.nextFloat() * 0.10f;
        serverLevel.playSound(null, drone.getX(), drone.getY(), drone.getZ(),
                ModSounds.DRONE_JAM.get(),
                net.minecraft.sounds.SoundSource.BLOCKS, volume, pitch);
        drone.getPersistentData().putInt("DroneJamSoundAt", drone.tickCount + 55 + serverLevel.random.nextInt(25));
    }

    /**
     * Checks each player in the level, first the main inventory and then the offhand, and returns
     * the first linked monitor holding this drone's id. It returns EMPTY when there is none.
     */
    private static ItemStack findLinkedMonitorForDrone(ServerLevel serverLevel, DroneEntity drone) {
        String uuid = drone.getUUID().toString();
        for (Player player : serverLevel.players()) {
            for (ItemStack stack : player.getInventory().items) {
                if (!isMonitorItem(stack)) continue;
                CompoundTag tag = StackNbt.getOrCreate(stack);
                if (tag.getBoolean("Linked") && uuid.equals(tag.getString("LinkedDrone"))) return stack;
            }
            ItemStack off = player.getOffhandItem();
            if (isMonitorItem(off)) {
                CompoundTag tag = StackNbt.getOrCreate(off);
                if (tag.getBoolean("Linked") && uuid.equals(tag.getString("LinkedDrone"))) return off;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Empty stacks are rejected before the type check, so this is true only for real MonitorItem
     * stacks.
     */
    public static boolean isMonitorItem(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof MonitorItem;
    }

    /**
     * Right-clicking a regular drone with an advanced monitor links it, or unlinks it when
     * crouching. The event is cancelled with SUCCESS first, so the drone's own interaction never
     * runs, even when the link is refused.
     */
    @SubscribeEvent
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getTarget() instanceof DroneEntity drone)) return;
        // Advanced drones are not linked through this path
        if (drone instanceof AdvancedDroneEntity) return;
        Player player = event.getEntity();
        ItemStack stack = player.getItemInHand(event.getHand());
        if (!(stack.getItem() instanceof AdvancedMonitorItem)) return;
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
        CompoundTag tag = StackNbt.getOrCreate(stack);
        if (!player.isCrouching()) {
            // Linking is refused while another pilot holds the drone, or when fiber mode has no
            // spool connected. A monitor already linked to a different real drone shows a message
            // instead of switching.
            if (!canClaimDroneLink(player, drone)) {
                player.displayClientMessage(
                        Component.translatable("tips.sbw_ew_addon.drone.already_connected").withStyle(ChatFormatting.RED), true);
                return;
            }
            if (FiberOpticCable.isFiberMode(stack)
                    && !FiberOpticCable.isConnected(stack)) {
                player.displayClientMessage(
                        Component.translatable("tips.sbw_ew_addon.fiber.need_spool").withStyle(ChatFormatting.RED), true);
                return;
            }
            if (tag.getBoolean("Linked") && !tag.getString("LinkedDrone").equals(drone.getStringUUID()) && !tag.getString("LinkedDrone").isEmpty() && !tag.getString("LinkedDrone").equals("none")) {
                player.displayClientMessage(Component.translatable("tips.superbwarfare.monitor.already_linked").withStyle(ChatFormatting.RED), true);
            } else {
                // Linking clears any old fiber state, records the drone's id and position, resets
                // Using, and sets a 2-tick LinkCooldown that onRightClickItemServer checks. It
                // also pre-sets HudEffectDrone so the next jamming tick does not clear the new
                // link's HUD.
                AdvancedMonitorItem.clearFiberState(stack, player.level());
                tag = StackNbt.getOrCreate(stack);
                MonitorLink.linkTag(tag, drone.getStringUUID());
                Vec3 pos = drone.position();
                tag.putDouble("PosX", pos.x); tag.putDouble("PosY", pos.y); tag.putDouble("PosZ", pos.z);
                tag.putBoolean("Using", false);
                tag.putInt("LinkCooldown", 2);
                tag.remove("DroneMissTicks");
                AdvancedMonitorItem.clearTransientHudEffects(tag);
                tag.putString("HudEffectDrone", drone.getStringUUID());
                StackNbt.set(stack, tag);
                drone.getEntityData().set(DroneEntity.LINKED, true);
                drone.getEntityData().set(DroneEntity.CONTROLLER, player.getStringUUID());
                // Removing SoftLanding here lets the new pilot's controller check in
                // tickUncontrolledDrone take over at once.
                drone.getPersistentData().remove("SoftLanding");
                player.displayClientMessage(
                        (FiberOpticCable.isFiberLinkActive(stack)
                                ? Component.translatable("tips.sbw_ew_addon.fiber.linked")
                                : Component.translatable("tips.superbwarfare.monitor.linked"))
                                .withStyle(ChatFormatting.GREEN),
                        true);
                if (player instanceof ServerPlayer sp) sp.level().playSound(null, sp.getOnPos(), ModSounds.LINK.get(), net.minecraft.sounds.SoundSource.PLAYERS, 0.5F, 1.0F);
            }
        } else {
            // Crouching unlinks only when the drone is linked and this monitor holds its id. A
            // drone linked to someone else shows the "already connected" tip.
            if (drone.getEntityData().get(DroneEntity.LINKED)) {
                if (tag.getBoolean("Linked") && tag.getString("LinkedDrone").equals(drone.getStringUUID())) {
                    AdvancedMonitorItem.clearFiberState(stack, player.level());
                    tag = StackNbt.getOrCreate(stack);
                    MonitorLink.disLinkTag(tag, player);
                    tag.putBoolean("Using", false);
                    AdvancedMonitorItem.clearTransientHudEffects(tag);
                    StackNbt.set(stack, tag);
                    drone.getEntityData().set(DroneEntity.CONTROLLER, "none");
                    drone.getEntityData().set(DroneEntity.LINKED, false);
                    player.displayClientMessage(Component.translatable("tips.superbwarfare.monitor.unlinked").withStyle(ChatFormatting.RED), true);
                    if (player instanceof ServerPlayer sp) sp.level().playSound(null, sp.getOnPos(), ModSounds.UNLINK.get(), net.minecraft.sounds.SoundSource.PLAYERS, 0.5F, 1.0F);
                } else {
                    player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.drone.already_connected").withStyle(ChatFormatting.RED), true);
                }
            }
        }
    }


    /**
     * Whether the player may link to the drone: not while it is soft landing; allowed when it is free,
     * already controlled by this player, or when the previous controller is not actively piloting it.
     */
    public static boolean canClaimDroneLink(Player player, DroneEntity drone) {
        // Worked cases: a drone that is unlinked with controller "none" can be claimed. The same
        // player can always reclaim it. Another online controller who holds a linked monitor for
        // it and is flying FPV blocks the claim. An offline controller or a malformed id allows
        // it. A drone that is linked but has an empty controller is refused.
        if (drone.getPersistentData().getBoolean("SoftLanding")) return false;

        boolean isLinked = drone.getEntityData().get(DroneEntity.LINKED);
        String currentController = drone.getEntityData().get(DroneEntity.CONTROLLER);
        boolean controllerFree = currentController == null || currentController.isEmpty()
                || currentController.equals("none") || currentController.equals("undefined");
        if (!isLinked && controllerFree) return true;
        if (player.getStringUUID().equals(currentController)) return true;
        if (currentController == null || controllerFree) return false;

        try {
            java.util.UUID oldId = java.util.UUID.fromString(currentController);
            Player old = player.level().getPlayerByUUID(oldId);
            if (old != null
                    && AdvancedDroneChunkLoader.playerHoldsLinkedMonitorFor(old, drone.getStringUUID())
                    && !AdvancedDroneChunkLoader.findActiveAdvancedMonitor(old).isEmpty()) {
                return false;
            }
            return true;
        } catch (IllegalArgumentException ignored) {
            return true;
        }
    }

    /**
     * Handles a drone that was killed or discarded; unloading or a dimension change leaves links
     * alone. The cable is removed on clients, interceptors are told, and every advanced monitor in
     * the level linked to it is unlinked, with its FPV park ended first when one is active.
     */
    @SubscribeEvent
    public void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (event.getEntity() instanceof DroneEntity drone) {
            // Only drones that were killed or discarded
            if (!event.getEntity().isRemoved()) return;
            Entity.RemovalReason removalReason = event.getEntity().getRemovalReason();
            if (removalReason != Entity.RemovalReason.KILLED
                    && removalReason != Entity.RemovalReason.DISCARDED) return;
            String droneUuid = drone.getStringUUID();
            if (event.getLevel() instanceof ServerLevel sl) {
                try {
                    FiberCableSyncPacket.broadcast(
                            sl,
                            drone.getUUID(),
                            false,
                            0f,
                            java.util.List.of()
                    );
                } catch (Exception ignored) {}
                DroneInterceptorItem.notifyDroneDestroyed(sl, droneUuid);
                for (ServerPlayer player : sl.players()) {
                    boolean unlinkd = false;
                    for (ItemStack stack : player.getInventory().items) {
                        if (stack.getItem() instanceof AdvancedMonitorItem) {
                            CompoundTag tag = StackNbt.getOrCreate(stack);
                            if (tag.getBoolean("Linked") && droneUuid.equals(tag.getString("LinkedDrone"))) {
                                AdvancedMonitorItem.clearFiberState(stack, sl);
                                tag = StackNbt.getOrCreate(stack);
                                if (tag.getBoolean("Using") || tag.getBoolean("FpvParkActive") || tag.contains("PilotBodyX")) {
                                    AdvancedDroneChunkLoader.endFpvPark(player, tag);
                                }
                                MonitorLink.disLinkTag(tag, player);
                                tag.putBoolean("Using", false);
                                AdvancedMonitorItem.clearTransientHudEffects(tag);
                                StackNbt.set(stack, tag);
                                unlinkd = true;
                            }
                        }
                    }
                    ItemStack offhand = player.getOffhandItem();
                    if (offhand.getItem() instanceof AdvancedMonitorItem) {
                        CompoundTag tag = StackNbt.getOrCreate(offhand);
                        if (tag.getBoolean("Linked") && droneUuid.equals(tag.getString("LinkedDrone"))) {
                            AdvancedMonitorItem.clearFiberState(offhand, sl);
                            tag = StackNbt.getOrCreate(offhand);
                            if (tag.getBoolean("Using") || tag.getBoolean("FpvParkActive") || tag.contains("PilotBodyX")) {
                                AdvancedDroneChunkLoader.endFpvPark(player, tag);
                            }
                            MonitorLink.disLinkTag(tag, player);
                            tag.putBoolean("Using", false);
                            AdvancedMonitorItem.clearTransientHudEffects(tag);
                            StackNbt.set(offhand, tag);
                            unlinkd = true;
                        }
                    }
                    // Affected players get their camera back from the drone, their FPV clones
                    // removed, and one loss message.
                    if (unlinkd) {
                        if (player.getCamera() instanceof DroneEntity) player.setCamera(player);
                        AdvancedDroneChunkLoader.forceCleanupPlayerClones(player);
                        player.displayClientMessage(
                                Component.translatable("tips.sbw_ew_addon.drone_lost_ew").withStyle(ChatFormatting.RED),
                                true);
                    }
                }
            }
        }
    }

    /**
     * HIGHEST priority makes these checks run before other listeners. An advanced monitor cannot
     * be used while LinkCooldown is positive, and holding Alt over an EW GUI item cancels normal
     * use with SUCCESS.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onRightClickItemServer(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().isClientSide()) return;
        ItemStack stack = event.getItemStack();
        if (stack.getItem() instanceof AdvancedMonitorItem) {
            // Block use right after linking
            if (StackNbt.get(stack).getInt("LinkCooldown") > 0) {
                event.setCanceled(true);
                return;
            }
        }
        if (EwAltGui.isAltDown(event.getEntity()) && EwAltGui.isEwGuiItem(stack.getItem())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Any incoming damage to a player whom the chunk loader reports as an FPV ghost is cancelled.
     */
    @SubscribeEvent
    public void onAttackGhost(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof Player player && AdvancedDroneChunkLoader.isCastratedFpvGhost(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Projectile impacts that hit such a ghost player are cancelled, so the projectile does not
     * register the hit.
     */
    @SubscribeEvent
    public void onProjectileHitGhost(ProjectileImpactEvent event) {
        if (event.getRayTraceResult() instanceof EntityHitResult ehr && ehr.getEntity() instanceof Player player) {
            if (AdvancedDroneChunkLoader.isCastratedFpvGhost(player)) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Each character's replacement chance comes from the larger of one minus clarity and the
     * artifact rate, clamped to 0 to 1. Below 0.02 the text is returned unchanged. Replacement
     * characters are drawn uniformly from the NOISE table.
     */
    private String scrambleText(String text, float clarity, float artifactRate, RandomSource random) {
        float garble = Mth.clamp(Math.max(1f - clarity, artifactRate), 0f, 1f);
        if (garble < 0.02f) return text;
        final char[] NOISE = {
            '\u2591','\u2592','\u2593','\u2588','\u2580','\u2584','\u258c','\u2590',
            '\u25a0','\u25a1','\u25aa','\u25ab','\u25cf','\u25cb','\u25c6','\u25c7',
            '\u25ca','\u00a4','\u00a7','\u2020','\u2021','\u2030','\u203d','\u00a6',
            '\u02da','\u00b7','\u2219','\u00d7','\u00f7','\u00b1','\u221e','\u2248',
            '\u2260','\u2264','\u2265','\u00ab','\u00bb','\u2039','\u203a','#','*','~',
            '%','@','&','!','?','/','\\','|','_','^','`','\u00b0','\u203b','\u26a0','\u26a1','\ufffd'
        };
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // Whitespace is replaced a quarter as often, so word gaps mostly survive.
            if (Character.isWhitespace(c)) {
                if (random.nextFloat() < garble * 0.25f) chars[i] = NOISE[random.nextInt(NOISE.length)];
                continue;
            }
            // The replacement chance rises with slope 0.85 up to garble 0.5 (0.425), then with
            // slope 1.15, capped at 0.98. For example, garble 0.3 gives 0.255, 0.8 gives 0.77, and
            // 1.0 gives 0.98.
            float replaceChance = garble < 0.5f
                    ? (garble * 0.85f)
                    : (0.425f + (garble - 0.5f) * 1.15f);
            if (random.nextFloat() < Mth.clamp(replaceChance, 0f, 0.98f))
                chars[i] = NOISE[random.nextInt(NOISE.length)];
        }
        return new String(chars);
    }

    /**
     * Runs only on the client and on the mod bus, so client-only classes such as screens and
     * renderers are never loaded on a dedicated server.
     */
    @EventBusSubscriber(modid = MODID, value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static class ClientModEvents {
        /**
         * Item property registration goes through enqueueWork so it runs on the main thread after
         * parallel setup. The properties return 1 or 0 for model overrides: linked means Linked
         * with a real drone id, and active reads the Active flag.
         */
        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            event.enqueueWork(() -> {
                ItemProperties.register(ADVANCED_MONITOR.get(),
                        ResourceLocation.fromNamespaceAndPath(MODID, "linked"),
                        (stack, level, entity, seed) -> {
                            CompoundTag tag = StackNbt.get(stack);
                            if (tag == null || !tag.getBoolean("Linked")) return 0.0F;
                            String linked = tag.getString("LinkedDrone");
                            return (linked != null && !linked.isEmpty() && !"none".equals(linked)) ? 1.0F : 0.0F;
                        });
                ItemProperties.register(PORTABLE_JAMMER.get(),
                        ResourceLocation.fromNamespaceAndPath(MODID, "active"),
                        (stack, level, entity, seed) -> StackNbt.get(stack).getBoolean("Active") ? 1.0F : 0.0F);
                ItemProperties.register(RADIO_ITEM.get(),
                        ResourceLocation.fromNamespaceAndPath(MODID, "active"),
                        (stack, level, entity, seed) -> StackNbt.get(stack).getBoolean("Active") ? 1.0F : 0.0F);
            });
            // The mods list's Config button opens the settings panel over the mods list.
            ModList.get().getModContainerById(MODID).ifPresent(container -> container.registerExtensionPoint(
                    IConfigScreenFactory.class, (mod, modListScreen) -> new ConfigPanelScreen(modListScreen)));
        }

        /**
         * Binds each menu type to its screen so menus opened by the server show the right screen
         * on the client.
         */
        @SubscribeEvent
        public static void registerScreens(RegisterMenuScreensEvent event) {
            event.register(JAMMER_MENU.get(), JammerScreen::new);
            event.register(RADIO_MENU.get(), RadioScreen::new);
            event.register(ADVANCED_MONITOR_MENU.get(), AdvancedMonitorScreen::new);
            event.register(EMP_GUN_MENU.get(), EmpGunScreen::new);
            event.register(DRONE_INTERCEPTOR_MENU.get(), DroneInterceptorScreen::new);
        }

        /**
         * Each custom entity type gets its renderer. The gun shield uses NoopRenderer, so it draws
         * nothing.
         */
        @SubscribeEvent
        public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(ADVANCED_DRONE.get(), AdvancedDroneRenderer::new);
            event.registerEntityRenderer(GUIDED_ROCKET.get(), GuidedRocketRenderer::new);
            event.registerEntityRenderer(DRONE_CHUNK_ANCHOR.get(), DroneChunkAnchorRenderer::new);
            event.registerEntityRenderer(PILOT_DECOY.get(), PilotDecoyRenderer::new);
            event.registerEntityRenderer(HEAT_FLARE.get(), HeatFlareRenderer::new);
            event.registerEntityRenderer(IGLA_GUN_SHIELD.get(), NoopRenderer::new);
        }
    }

    /** Entity attribute registration on the mod bus. */
    @EventBusSubscriber(modid = MODID, bus = EventBusSubscriber.Bus.MOD)
    public static class ModEntityEvents {
        /**
         * PilotDecoyEntity is a living entity type, which needs an attribute set. This registers
         * the default living attributes for it.
         */
        @SubscribeEvent
        public static void onEntityAttributes(EntityAttributeCreationEvent event) {
            event.put(PILOT_DECOY.get(), LivingEntity.createLivingAttributes().build());
        }
    }
}

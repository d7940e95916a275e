// Stand-in for the game (Minecraft) and NeoForge: the host's running part (a single-player game: its server, its client and the player's actions), a plain replacement written from the mod's calls.
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * A single-player game in one process: a server with a flat overworld (and a nether for dimension
 * changes), players joining it, and the client of the first player to join (the local player),
 * whose level and inventory mirror the server's each tick. start() loads the mod (once per JVM)
 * and gives a fresh world each call. Player actions go as the game performs them: on the client
 * first when the player is the local one (input events, client-side use), then on the server.
 */
public final class GameHost {
    public static final ResourceKey<Level> OVERWORLD = dimension("overworld");
    public static final ResourceKey<Level> NETHER = dimension("the_nether");

    private static GameHost current;

    public final ModLoader.Loaded loaded;
    public final MinecraftServer server;
    public final ServerLevel overworld;
    public final Minecraft mc = Minecraft.getInstance();
    /** The text drawn by the last HUD frame and by the last render of the open screen. */
    private List<String> hudText = List.of(), screenText = List.of(), drawnPlayers = List.of();
    private List<com.mojang.blaze3d.vertex.PoseStack> handPoses = List.of();
    private UUID localId;
    private boolean running = true;

    private GameHost() {
        loaded = ModLoader.load();
        server = new MinecraftServer(new Commands(loaded.commands));
        overworld = server.addLevel(OVERWORLD);
        server.addLevel(NETHER);
        ServerLifecycleHooks.setCurrentServer(server);
        VoiceMods.serverStarted();
        mc.player = null;
        mc.level = null;
        mc.screen = null;
        mc.hitResult = null;
        mc.clearShownMessages();
        mc.gameMode = new MultiPlayerGameMode(this::buttonClickOnServer);
        mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
        mc.options.hideGui = false;
        long window = mc.getWindow().getWindow();
        for (int key : new int[] {InputConstants.KEY_LALT, InputConstants.KEY_RALT, InputConstants.KEY_LSHIFT, InputConstants.KEY_RSHIFT})
            InputConstants.setKeyDown(window, key, false);
        List<KeyMapping> mappings = new ArrayList<>(loaded.keyMappings);
        mappings.addAll(List.of(mc.options.keyAttack, mc.options.keyUp, mc.options.keyLeft, mc.options.keyDown, mc.options.keyRight,
                mc.options.keyJump, mc.options.keyShift, mc.options.keySprint));
        for (KeyMapping k : mappings) {
            InputConstants.setKeyDown(window, k.getKey().getValue(), false);
            k.setDown(false);
            while (k.consumeClick()) { }
        }
        post(new ClientTickEvent.Post()); // the client ticks once with no world, as between worlds: its per-world state resets
        ServerPlayer.menuLink = new ServerPlayer.MenuLink() {
            @Override public void opened(ServerPlayer p, AbstractContainerMenu menu, Component title, Consumer<RegistryFriendlyByteBuf> extra) { openOnClient(p, menu, title, extra); }
            @Override public void closed(ServerPlayer p) { closeOnClient(p); }
        };
        LocalPlayer.closeLink = lp -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(lp.getUUID());
            if (sp != null && sp.containerMenu != sp.inventoryMenu) sp.closeContainer();
        };
    }

    private static ResourceKey<Level> dimension(String path) {
        return ResourceKey.create(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")), ResourceLocation.withDefaultNamespace(path));
    }

    /** Loads the mod (once per JVM), stops the previous world, and starts a fresh one with no players. */
    public static synchronized GameHost start() {
        if (current != null) current.stop();
        current = new GameHost();
        return current;
    }

    /** The running world, or null. */
    public static synchronized GameHost current() { return current; }

    /** Every player logs out, and the server and the client's world go away. */
    public void stop() {
        if (!running) return;
        for (ServerPlayer p : new ArrayList<>(server.getPlayerList().getPlayers())) leave(p);
        running = false;
        unloadClientLevel();
        for (ServerLevel level : server.getAllLevels()) level.unloadBlockEntities();
        for (ServerLevel level : server.getAllLevels()) post(new LevelEvent.Unload(level));
        if (ServerLifecycleHooks.getCurrentServer() == server) ServerLifecycleHooks.setCurrentServer(null);
        mc.setScreen(null);
        mc.player = null;
    }

    /** The client's level goes away (LevelEvent.Unload), as when it leaves a world or changes dimension. */
    private void unloadClientLevel() {
        if (mc.level == null) return;
        ClientLevel old = mc.level;
        mc.level = null;
        post(new LevelEvent.Unload(old));
    }

    // ----- players ------------------------------------------------------------------------------

    /** An operator (level 4) in creative mode. */
    public ServerPlayer join(String name) { return join(name, 4, true); }

    /**
     * A player joins the overworld at (0.5, 64, 0.5) with the given permission level (0: none) and
     * game mode. The first to join is the client's player: its LocalPlayer mirror is made too.
     */
    public ServerPlayer join(String name, int permissionLevel, boolean creative) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name);
        server.getPlayerList().op(profile, permissionLevel);
        ServerPlayer sp = new ServerPlayer(server, overworld, profile);
        sp.moveTo(0.5, Level.GROUND_TOP, 0.5, 0.0F, 0.0F);
        sp.getAbilities().instabuild = creative;
        sp.getAbilities().mayfly = creative;
        sp.getAbilities().invulnerable = creative;
        boolean local = localId == null;
        if (local) localId = sp.getUUID();
        server.getPlayerList().placeNewPlayer(sp);
        if (local) makeClient(sp);
        if (local) VoiceMods.clientJoined(sp.getUUID());
        mc.getConnection().addPlayerInfo(new PlayerInfo(profile));
        post(new PlayerEvent.PlayerLoggedInEvent(sp));
        return sp;
    }

    /** The player logs out: PlayerLoggedOutEvent, then it leaves its level (UNLOADED_WITH_PLAYER). */
    public void leave(ServerPlayer sp) {
        if (sp.containerMenu != sp.inventoryMenu) sp.closeContainer();
        post(new PlayerEvent.PlayerLoggedOutEvent(sp));
        server.getPlayerList().remove(sp);
        sp.serverLevel().getAllEntities();
        if (isLocal(sp)) {
            post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut());
            mc.setScreen(null);
            unloadClientLevel();
            mc.player = null;
            localId = null;
        }
    }

    /** The server player for a UUID, or null. */
    public ServerPlayer player(UUID id) { return server.getPlayerList().getPlayer(id); }

    /** The client's player (the mirror of the first player who joined), or null. */
    public LocalPlayer localPlayer() { return mc.player; }

    public boolean isLocal(Player p) { return p != null && p.getUUID().equals(localId); }

    /** Kills the player (health 0, die with a generic source); it stays dead until respawn(). */
    public void kill(ServerPlayer sp) {
        sp.setHealth(0.0F);
        sp.die(sp.damageSources().generic());
    }

    /**
     * The player comes back as a new ServerPlayer (as the game recreates it): the old one leaves
     * its level (DISCARDED), PlayerEvent.Clone is posted for the new one, which joins the overworld
     * at the spawn; the client gets a new LocalPlayer. Returns the new player.
     */
    public ServerPlayer respawn(ServerPlayer old) {
        boolean wasDeath = old.isDeadOrDying();
        if (old.containerMenu != old.inventoryMenu) old.closeContainer();
        server.getPlayerList().getPlayers().remove(old);
        old.remove(Entity.RemovalReason.DISCARDED);
        old.serverLevel().getChunkSource().removeEntity(old);
        old.serverLevel().getAllEntities();
        ServerPlayer sp = new ServerPlayer(server, overworld, old.getGameProfile());
        sp.moveTo(0.5, Level.GROUND_TOP, 0.5, 0.0F, 0.0F);
        sp.getAbilities().instabuild = old.getAbilities().instabuild;
        sp.getAbilities().mayfly = old.getAbilities().mayfly;
        sp.getAbilities().invulnerable = old.getAbilities().invulnerable;
        if (!wasDeath) for (int i = 0; i < old.getInventory().getContainerSize(); i++) sp.getInventory().setItem(i, old.getInventory().getItem(i));
        post(new PlayerEvent.Clone(sp, wasDeath));
        server.getPlayerList().placeNewPlayer(sp);
        if (isLocal(sp)) makeClient(sp);
        return sp;
    }

    /** Moves the player into another dimension (CHANGED_DIMENSION on the old level), posting PlayerChangedDimensionEvent. */
    public void changeDimension(ServerPlayer sp, ResourceKey<Level> dimension, Vec3 to) {
        ServerLevel target = server.getLevel(dimension);
        if (target == null) throw new IllegalArgumentException("No level " + dimension.location());
        if (sp.containerMenu != sp.inventoryMenu) sp.closeContainer();
        ServerLevel from = sp.serverLevel();
        from.getChunkSource().removeEntity(sp);
        sp.setRemoved(Entity.RemovalReason.CHANGED_DIMENSION);
        from.getAllEntities();
        sp.unsetRemoved();
        sp.setLevel(target);
        sp.moveTo(to.x, to.y, to.z, sp.getYRot(), sp.getXRot());
        target.addFreshEntity(sp);
        target.getChunkSource().move(sp);
        if (isLocal(sp)) makeClient(sp);
        post(new PlayerEvent.PlayerChangedDimensionEvent(sp));
    }

    private void makeClient(ServerPlayer sp) {
        ClientLevel level = new ClientLevel(sp.level().dimension(), server.getPlayerList().getViewDistance());
        level.setGameTime(sp.level().getGameTime());
        LocalPlayer lp = new LocalPlayer(level, sp.blockPosition(), sp.getYRot(), sp.getGameProfile());
        lp.setId(sp.getId());
        copyPlayer(sp, lp);
        mc.setScreen(null);
        unloadClientLevel();
        mc.level = level;
        mc.player = lp;
        level.addFreshEntity(lp);
        mirrorLevel();
    }

    // ----- ticking ------------------------------------------------------------------------------

    public void tick(int n) { for (int i = 0; i < n; i++) tick(); }

    /**
     * One game tick: the server tick (due tasks, then each level: entities and players, with
     * PlayerTickEvent.Post after each player's tick, block entities, then LevelTickEvent.Post),
     * then the client tick (the client copies what the server has, its level and entities tick,
     * the open screen ticks, ClientTickEvent.Post), then one HUD frame (RenderGuiEvent.Post) and
     * a render of the open screen.
     */
    public void tick() {
        server.tickServer(level -> {
            level.tick();
            post(new LevelTickEvent.Post(level));
        });
        clientTick();
        renderFrame();
    }

    private void clientTick() {
        ClientLevel level = mc.level;
        if (level != null && mc.player != null) {
            mirrorLevel();
            level.setGameTime(level.getGameTime() + 1);
            net.minecraft.client.player.Input in = mc.player.input;
            in.up = mc.options.keyUp.isDown(); in.down = mc.options.keyDown.isDown();
            in.left = mc.options.keyLeft.isDown(); in.right = mc.options.keyRight.isDown();
            in.jumping = mc.options.keyJump.isDown(); in.shiftKeyDown = mc.options.keyShift.isDown();
            in.tick(in.shiftKeyDown, 0.3F);
            post(new net.neoforged.neoforge.client.event.MovementInputUpdateEvent(mc.player, in));
            for (Entity e : level.getAllEntities()) if (!e.isRemoved()) e.tick();
            level.tickBlockEntities();
            post(new LevelTickEvent.Post(level));
        }
        if (mc.screen != null) mc.screen.tick();
        mc.getSoundManager().tick(false);
        post(new ClientTickEvent.Post());
    }

    private void renderFrame() {
        if (mc.player == null) return;
        renderLevel();
        GuiGraphics hud = new GuiGraphics(mc);
        if (!mc.options.hideGui) post(new RenderGuiEvent.Post(hud));
        hudText = List.copyOf(hud.drawnText());
        List<String> drawn = new ArrayList<>();
        if (mc.level != null) for (Player p : mc.level.players())
            if (!post(new net.neoforged.neoforge.client.event.RenderPlayerEvent.Pre(p)).isCanceled()) drawn.add(p.getGameProfile().getName());
        drawnPlayers = List.copyOf(drawn);
        Screen screen = mc.screen;
        if (screen == null) { screenText = List.of(); return; }
        GuiGraphics g = new GuiGraphics(mc);
        screen.render(g, screen.width / 2, screen.height / 2, 1.0F);
        post(new ScreenEvent.Render.Post(screen, g, 1.0F));
        screenText = List.copyOf(g.drawnText());
    }

    /** The world part of a frame: the camera on the viewer's eyes, the level stage after particles, then the first-person hands (their poses kept). */
    private void renderLevel() {
        if (mc.level == null) return;
        com.mojang.blaze3d.vertex.PoseStack pose = new com.mojang.blaze3d.vertex.PoseStack();
        net.minecraft.client.Camera camera = mc.gameRenderer.getMainCamera();
        camera.setup(mc.level, mc.player, !mc.options.getCameraType().isFirstPerson(), mc.options.getCameraType().isMirrored(), 1.0F);
        post(new net.neoforged.neoforge.client.event.RenderLevelStageEvent(net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_PARTICLES, pose, mc.getTimer(), camera));
        List<com.mojang.blaze3d.vertex.PoseStack> hands = new ArrayList<>();
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = mc.player.getItemInHand(hand);
            com.mojang.blaze3d.vertex.PoseStack handPose = new com.mojang.blaze3d.vertex.PoseStack();
            if (!held.isEmpty() && !post(new net.neoforged.neoforge.client.event.RenderHandEvent(handPose, 1.0F, held)).isCanceled()) hands.add(handPose);
        }
        handPoses = List.copyOf(hands);
    }

    /** The first-person hand poses of the last frame (main hand first), as the RenderHandEvent listeners left them. */
    public List<com.mojang.blaze3d.vertex.PoseStack> handPoses() { return handPoses; }

    /** What the server has, copied into the client: blocks, block entities, entities and their data, the player's inventory and menu. */
    private void mirrorLevel() {
        ClientLevel cl = mc.level;
        LocalPlayer lp = mc.player;
        ServerPlayer sp = lp == null ? null : player(lp.getUUID());
        if (cl == null || sp == null) return;
        ServerLevel sl = sp.serverLevel();
        sl.forEachSetBlock((pos, state) -> {
            if (cl.getBlockState(pos) != state) cl.setBlock(pos, state, 0);
            BlockEntity sbe = sl.getBlockEntity(pos), cbe = cl.getBlockEntity(pos);
            if (sbe != null && cbe != null) {
                CompoundTag tag = sbe.saveWithoutMetadata(sl.registryAccess());
                if (!tag.equals(cbe.saveWithoutMetadata(cl.registryAccess()))) cbe.loadWithComponents(tag, cl.registryAccess());
            }
        });
        Map<Integer, Entity> onServer = new HashMap<>();
        for (Entity e : sl.getAllEntities()) onServer.put(e.getId(), e);
        for (Entity c : cl.getAllEntities()) {
            Entity s = onServer.get(c.getId());
            if (c != lp && (s == null || s.isRemoved())) c.remove(s == null || s.getRemovalReason() == null ? Entity.RemovalReason.DISCARDED : s.getRemovalReason());
        }
        for (Entity s : onServer.values()) {
            Entity c = s == sp ? lp : cl.getEntity(s.getId());
            if (c == null) {
                if (s instanceof Player) continue;
                c = s.getType().create(cl);
                if (c == null) continue;
                c.setId(s.getId());
                c.setUUID(s.getUUID());
                c.moveTo(s.getX(), s.getY(), s.getZ(), s.getYRot(), s.getXRot());
                copyData(s.getEntityData(), c.getEntityData());
                if (!cl.addFreshEntity(c)) continue;
            }
            if (c != lp) {
                if (!c.position().equals(s.position())) c.setPos(s.getX(), s.getY(), s.getZ());
                c.setYRot(s.getYRot());
                c.setXRot(s.getXRot());
                c.setDeltaMovement(s.getDeltaMovement());
                c.setYHeadRot(s.getYHeadRot());
                c.setShiftKeyDown(s.isShiftKeyDown());
                c.setInvisible(s.isInvisible());
                c.setNoGravity(s.isNoGravity());
                copyData(s.getEntityData(), c.getEntityData());
            }
        }
        copyPlayer(sp, lp);
    }

    private static void copyData(SynchedEntityData from, SynchedEntityData to) {
        List<SynchedEntityData.DataValue<?>> server = from.packAll(), client = to.packAll();
        List<SynchedEntityData.DataValue<?>> changed = new ArrayList<>();
        for (int i = 0; i < server.size(); i++) {
            if (i >= client.size() || !Objects.equals(server.get(i).value(), client.get(i).value())) changed.add(server.get(i));
        }
        if (!changed.isEmpty()) to.assignValues(changed);
    }

    /** The data values last sent to the client for each server menu. */
    private static final Map<AbstractContainerMenu, int[]> SENT_DATA = new java.util.WeakHashMap<>();

    /** The local player follows its server player: place, look, health, abilities, inventory stacks and open menu. */
    private static void copyPlayer(ServerPlayer sp, LocalPlayer lp) {
        if (!lp.position().equals(sp.position())) lp.setPos(sp.getX(), sp.getY(), sp.getZ());
        lp.setYRot(sp.getYRot());
        lp.setXRot(sp.getXRot());
        lp.setYHeadRot(sp.getYHeadRot());
        lp.setDeltaMovement(sp.getDeltaMovement());
        lp.setHealth(sp.getHealth());
        lp.setShiftKeyDown(sp.isShiftKeyDown());
        lp.getAbilities().instabuild = sp.getAbilities().instabuild;
        lp.getAbilities().mayfly = sp.getAbilities().mayfly;
        lp.getAbilities().flying = sp.getAbilities().flying;
        lp.getAbilities().invulnerable = sp.getAbilities().invulnerable;
        lp.getInventory().selected = sp.getInventory().selected;
        for (int i = 0; i < sp.getInventory().getContainerSize(); i++) {
            ItemStack s = sp.getInventory().getItem(i);
            if (!ItemStack.matches(s, lp.getInventory().getItem(i))) lp.getInventory().setItem(i, s.copy());
        }
        AbstractContainerMenu sm = sp.containerMenu, cm = lp.containerMenu;
        if (sm != sp.inventoryMenu && cm != lp.inventoryMenu && sm.containerId == cm.containerId) {
            for (int i = 0; i < Math.min(sm.slots.size(), cm.slots.size()); i++) {
                ItemStack s = sm.slots.get(i).getItem();
                if (!ItemStack.matches(s, cm.slots.get(i).getItem())) cm.slots.get(i).set(s.copy());
            }
            // As the game: every value when the menu opens, then each value that changed since it was last sent.
            int n = Math.min(sm.getDataCount(), cm.getDataCount());
            int[] sent = SENT_DATA.get(sm);
            boolean first = sent == null || sent.length != n;
            if (first) SENT_DATA.put(sm, sent = new int[n]);
            for (int i = 0; i < n; i++) {
                int v = sm.getDataValue(i);
                if (first || sent[i] != v) { sent[i] = v; cm.setData(i, v); }
            }
        }
    }

    // ----- menus --------------------------------------------------------------------------------

    /** The server opened a menu: the client builds its own from the extra data and opens the registered screen. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void openOnClient(ServerPlayer sp, AbstractContainerMenu menu, Component title, Consumer<RegistryFriendlyByteBuf> extra) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        extra.accept(buf);
        LocalPlayer lp = mc.player;
        if (!isLocal(sp) || lp == null) return;
        MenuType<?> type = menu.getType();
        AbstractContainerMenu clientMenu = type.create(menu.containerId, lp.getInventory(), new RegistryFriendlyByteBuf(buf.copy(), server.registryAccess()));
        MenuScreens.ScreenConstructor ctor = loaded.menuScreens.get(type);
        if (clientMenu == null || ctor == null) return;
        lp.containerMenu = clientMenu;
        copyPlayer(sp, lp);
        mc.setScreen((Screen) ctor.create(clientMenu, lp.getInventory(), title));
    }

    private void closeOnClient(ServerPlayer sp) {
        LocalPlayer lp = mc.player;
        if (!isLocal(sp) || lp == null) return;
        lp.containerMenu = lp.inventoryMenu;
        if (mc.screen instanceof net.minecraft.client.gui.screens.inventory.MenuAccess<?>) mc.setScreen(null);
    }

    /** handleInventoryButtonClick from the client: the server's open menu with that id gets clickMenuButton. */
    private void buttonClickOnServer(int containerId, int buttonId) {
        ServerPlayer sp = localId == null ? null : player(localId);
        if (sp == null || sp.containerMenu.containerId != containerId || sp.containerMenu == sp.inventoryMenu) return;
        if (sp.containerMenu.clickMenuButton(sp, buttonId)) sp.containerMenu.broadcastChanges();
    }

    /** Shift-click of a slot of the player's open menu on the server (quickMoveStack); returns what it gave back. */
    public ItemStack quickMove(ServerPlayer sp, int slot) {
        ItemStack out = sp.containerMenu.quickMoveStack(sp, slot);
        sp.containerMenu.broadcastChanges();
        return out;
    }

    /** Number-key swap on a slot of the player's open menu on the server; refused, as the game does, once the menu is no longer valid. */
    public void swapSlot(ServerPlayer sp, int slot, int hotbarButton) {
        if (!sp.containerMenu.stillValid(sp)) return;
        sp.containerMenu.clicked(slot, hotbarButton, net.minecraft.world.inventory.ClickType.SWAP, sp);
        sp.containerMenu.broadcastChanges();
    }

    // ----- player actions -----------------------------------------------------------------------

    /** Puts a copy of the stack into the player's inventory (first fitting slot); returns the stack as stored, or EMPTY if it did not fit. */
    public ItemStack give(Player p, ItemStack stack) {
        ItemStack copy = stack.copy();
        int before = p.getInventory().getFreeSlot();
        if (!p.getInventory().add(copy)) return ItemStack.EMPTY;
        if (before >= 0 && !p.getInventory().getItem(before).isEmpty()) return p.getInventory().getItem(before);
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (ItemStack.isSameItemSameComponents(p.getInventory().getItem(i), stack)) return p.getInventory().getItem(i);
        }
        return ItemStack.EMPTY;
    }

    public ItemStack give(Player p, ItemLike item) { return give(p, new ItemStack(item)); }

    /** Puts the stack into the hotbar slot and selects it; returns the stack as stored. */
    public ItemStack hold(ServerPlayer sp, ItemStack stack, int slot) {
        sp.getInventory().setItem(slot, stack);
        select(sp, slot);
        return sp.getInventory().getItem(slot);
    }

    public ItemStack hold(ServerPlayer sp, ItemStack stack) { return hold(sp, stack, sp.getInventory().selected); }

    public void select(ServerPlayer sp, int hotbarSlot) {
        sp.getInventory().selected = hotbarSlot;
        if (isLocal(sp) && mc.player != null) mc.player.getInventory().selected = hotbarSlot;
    }

    /** Right click in the air with the main hand. */
    public InteractionResult useItem(ServerPlayer sp) { return useItem(sp, InteractionHand.MAIN_HAND); }

    /**
     * Right click in the air: for the local player the client first (MouseButton.Pre and the
     * interaction key event, either cancellable; RightClickItem, then Item.use on the client
     * level); then the server: RightClickItem (cancelled: its cancellation result), then Item.use,
     * whose result stack goes into the hand. Returns the server's result.
     */
    public InteractionResult useItem(ServerPlayer sp, InteractionHand hand) {
        if (isLocal(sp) && mc.player != null) {
            mc.hitResult = BlockHitResult.miss(mc.player.getEyePosition(), mc.player.getDirection(), mc.player.blockPosition());
            if (!clientUseInput()) return InteractionResult.PASS;
            useItemOn(mc.player, mc.level, hand);
        }
        return useItemOn(sp, sp.level(), hand);
    }

    private static InteractionResult useItemOn(Player p, Level level, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem event = post(new PlayerInteractEvent.RightClickItem(p, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack stack = p.getItemInHand(hand);
        if (stack.isEmpty()) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResultHolder<ItemStack> r = stack.getItem().use(level, p, hand);
        ItemStack result = r.getObject();
        if (result != stack || result.getCount() != count) p.setItemInHand(hand, result.isEmpty() ? ItemStack.EMPTY : result);
        return r.getResult();
    }

    private boolean clientUseInput() {
        if (post(new InputEvent.MouseButton.Pre(InputConstants.MOUSE_BUTTON_RIGHT, InputConstants.PRESS)).isCanceled()) return false;
        if (mc.screen != null) return false;
        return !post(new InputEvent.InteractionKeyMappingTriggered(1)).isCanceled();
    }

    /** Right click on the centre of the block face. */
    public InteractionResult useOn(ServerPlayer sp, BlockPos pos, Direction face) {
        Vec3 hit = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        return useOn(sp, InteractionHand.MAIN_HAND, pos, face, hit);
    }

    /**
     * Right click on a block face at the hit position: on the client (local player) and then on
     * the server: RightClickBlock (cancelled: its cancellation result); the block's use (without
     * item) unless the player sneaks holding something; then Item.useOn (block items place their
     * block), and when that passes (neither consumed nor FAIL), Item.use as in the air.
     */
    public InteractionResult useOn(ServerPlayer sp, InteractionHand hand, BlockPos pos, Direction face, Vec3 hit) {
        BlockHitResult bhr = new BlockHitResult(hit, face, pos, false);
        if (isLocal(sp) && mc.player != null) {
            mc.hitResult = bhr;
            if (!clientUseInput()) return InteractionResult.PASS;
            useOnBlock(mc.player, mc.level, hand, bhr);
        }
        return useOnBlock(sp, sp.level(), hand, bhr);
    }

    private static InteractionResult useOnBlock(Player p, Level level, InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = post(new PlayerInteractEvent.RightClickBlock(p, hand, hit.getBlockPos()));
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack stack = p.getItemInHand(hand);
        boolean bypass = p.isShiftKeyDown() && (!p.getMainHandItem().isEmpty() || !p.getOffhandItem().isEmpty());
        if (!bypass) {
            InteractionResult r = level.getBlockState(hit.getBlockPos()).useWithoutItem(level, p, hit);
            if (r.consumesAction()) return r;
        }
        if (!stack.isEmpty()) {
            InteractionResult r = stack.getItem().useOn(new UseOnContext(p, hand, hit));
            if (r.consumesAction() || r == InteractionResult.FAIL) return r;
            return useItemOn(p, level, hand);
        }
        return InteractionResult.PASS;
    }

    /** Right click on an entity: EntityInteract (cancellable), then Entity.interact, on the client (local player) and the server. */
    public InteractionResult useOnEntity(ServerPlayer sp, Entity target) { return useOnEntity(sp, InteractionHand.MAIN_HAND, target); }

    public InteractionResult useOnEntity(ServerPlayer sp, InteractionHand hand, Entity target) {
        if (isLocal(sp) && mc.player != null) {
            mc.hitResult = new EntityHitResult(target, target.position());
            if (!clientUseInput()) return InteractionResult.PASS;
            Entity copy = mc.level.getEntity(target.getId());
            if (copy != null) interact(mc.player, copy, hand);
        }
        return interact(sp, target, hand);
    }

    private static InteractionResult interact(Player p, Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = post(new PlayerInteractEvent.EntityInteract(p, hand, target));
        if (event.isCanceled()) return event.getCancellationResult();
        return target.interact(p, hand);
    }

    /** Right click in the air, then the use key stays held for the given ticks (onUseTick, finishUsingItem at the end of the duration). */
    public InteractionResult holdUse(ServerPlayer sp, int ticks) {
        InteractionResult r = useItem(sp);
        tick(ticks);
        return r;
    }

    /** The use key is let go: releaseUsing on the client (local player) and the server. */
    public void releaseUse(ServerPlayer sp) {
        if (isLocal(sp) && mc.player != null && mc.player.isUsingItem()) mc.player.releaseUsingItem();
        if (sp.isUsingItem()) sp.releaseUsingItem();
    }

    /** Sneak key held or let go (client key and input, and the server player's state). */
    public void sneak(ServerPlayer sp, boolean down) {
        sp.setShiftKeyDown(down);
        if (isLocal(sp) && mc.player != null) {
            mc.options.keyShift.setDown(down);
            mc.player.input.shiftKeyDown = down;
            mc.player.setShiftKeyDown(down);
        }
    }

    /** Left Alt held or let go in the client's window (the mod polls it), with the key event. */
    public void alt(boolean down) { key(InputConstants.KEY_LALT, down); }

    /** A keyboard key (GLFW code) goes down or up in the client's window: key mappings on it follow, a press counts as a click, InputEvent.Key is posted. */
    public void key(int keyCode, boolean down) {
        InputConstants.setKeyDown(mc.getWindow().getWindow(), keyCode, down);
        InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(keyCode);
        KeyMapping.set(key, down);
        if (down) KeyMapping.click(key);
        post(new InputEvent.Key(keyCode));
    }

    /** The key mapping (a registered one by name, e.g. "key.sbw_ew_addon.x") is pressed for one tick and let go. */
    public void pressKey(String mappingName) { pressKey(keyMapping(mappingName)); }

    public void pressKey(KeyMapping mapping) {
        holdKey(mapping, true);
        tick();
        holdKey(mapping, false);
    }

    /** The key mapping held or let go (its key in the window, the mapping's state and a click on press). */
    public void holdKey(KeyMapping mapping, boolean down) {
        InputConstants.Key key = mapping.getKey();
        InputConstants.setKeyDown(mc.getWindow().getWindow(), key.getValue(), down);
        mapping.setDown(down);
        if (down) KeyMapping.click(key);
        post(new InputEvent.Key(key.getValue()));
    }

    public KeyMapping keyMapping(String name) {
        for (KeyMapping k : loaded.keyMappings) if (k.getName().equals(name)) return k;
        throw new IllegalArgumentException("No key mapping " + name);
    }

    /** Left click on an entity: the interaction key event (local player, cancellable), then the target is hurt by the player. */
    public boolean attack(ServerPlayer sp, Entity target) {
        if (isLocal(sp) && mc.player != null) {
            mc.hitResult = new EntityHitResult(target, target.position());
            InputEvent.InteractionKeyMappingTriggered e = post(new InputEvent.InteractionKeyMappingTriggered(0));
            if (e.isCanceled()) return false;
            if (e.shouldSwingHand()) mc.player.swing(InteractionHand.MAIN_HAND);
        }
        sp.swing(InteractionHand.MAIN_HAND);
        if (!target.isAttackable() || target.skipAttackInteraction(sp)) return false;
        return target.hurt(new net.minecraft.world.damagesource.DamageSource(net.minecraft.world.damagesource.DamageSources.GENERIC, sp), 1.0F);
    }

    /** Left click in the air (nothing aimed at): the interaction key event (local player, cancellable), then the swing. */
    public boolean swing(ServerPlayer sp) {
        if (isLocal(sp) && mc.player != null) {
            mc.hitResult = null;
            InputEvent.InteractionKeyMappingTriggered e = post(new InputEvent.InteractionKeyMappingTriggered(0));
            if (e.isCanceled()) return false;
            if (e.shouldSwingHand()) mc.player.swing(InteractionHand.MAIN_HAND);
        }
        sp.swing(InteractionHand.MAIN_HAND);
        return true;
    }

    /** A typed line: "/..." runs as a command, anything else is chat. Returns the command's result (chat: 1 if broadcast). */
    public int type(ServerPlayer sp, String line) {
        return line.startsWith("/") ? command(sp, line) : chat(sp, line) ? 1 : 0;
    }

    /** A chat line: ServerChatEvent (cancellable), then every player is sent "<name> line". */
    public boolean chat(ServerPlayer sp, String line) {
        if (post(new ServerChatEvent(sp, line)).isCanceled()) return false;
        Component msg = Component.translatable("chat.type.text", sp.getName(), line);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) p.sendSystemMessage(msg);
        return true;
    }

    /** Runs the command (with or without its slash) as the player; feedback goes to the player. Returns its result, 0 on failure. */
    public int command(ServerPlayer sp, String line) {
        return server.getCommands().performPrefixedCommand(sp.createCommandSourceStack(), line);
    }

    /** Runs the command as the server console (level 4, no entity); returns its source to read the feedback from. */
    public net.minecraft.commands.CommandSourceStack console(String line) {
        net.minecraft.commands.CommandSourceStack source = server.createCommandSourceStack();
        server.getCommands().performPrefixedCommand(source, line);
        return source;
    }

    /**
     * The mods list's Config button for a mod: opens the screen its IConfigScreenFactory makes, over
     * the screen open now. Returns false, opening nothing, for a mod with no factory (a greyed-out button).
     */
    public boolean openConfigScreen(String modId) {
        ModContainer container = loaded.mods.get(modId);
        Optional<IConfigScreenFactory> factory = container == null ? Optional.empty() : container.getCustomExtension(IConfigScreenFactory.class);
        factory.ifPresent(f -> mc.setScreen(f.createScreen(container, mc.screen)));
        return factory.isPresent();
    }

    // ----- reading back -------------------------------------------------------------------------

    /** The resolved text of every message the player was sent (chat and action bar), oldest first. */
    public List<String> messages(ServerPlayer sp) {
        List<String> out = new ArrayList<>();
        for (ServerPlayer.Message m : sp.receivedMessages()) out.add(m.text().getString());
        return out;
    }

    /** The resolved text of the chat lines (not action bar) the player was sent. */
    public List<String> chatLines(ServerPlayer sp) {
        List<String> out = new ArrayList<>();
        for (ServerPlayer.Message m : sp.receivedMessages()) if (!m.actionBar()) out.add(m.text().getString());
        return out;
    }

    /** The last action-bar text the player was sent, or null. */
    public String actionBar(ServerPlayer sp) {
        String last = null;
        for (ServerPlayer.Message m : sp.receivedMessages()) if (m.actionBar()) last = m.text().getString();
        return last;
    }

    /** What the client showed (from the server and from client code), oldest first: "[chat] text" or "[action bar] text". */
    public List<String> shown() {
        List<String> out = new ArrayList<>();
        for (Minecraft.Shown s : mc.shownMessages()) out.add((s.actionBar() ? "[action bar] " : "[chat] ") + s.text().getString());
        return out;
    }

    /** The screen open on the client, or null. */
    public Screen screen() { return mc.screen; }

    /** The text the last HUD frame drew. */
    public List<String> hudText() { return hudText; }

    /** The text the last render of the open screen drew. */
    public List<String> screenText() { return screenText; }

    /** The players of the client's level that the last frame drew (RenderPlayerEvent.Pre not cancelled), by name. */
    public List<String> drawnPlayers() { return drawnPlayers; }

    /** The client's copy of a server entity (same id), or null. */
    public Entity clientCopy(Entity serverEntity) { return mc.level == null ? null : mc.level.getEntity(serverEntity.getId()); }

    /** Registry entry by id, e.g. item("sbw_ew_addon:jammer"). */
    public Item item(String id) {
        Object o = loaded.registry(Registries.ITEM).get(ResourceLocation.parse(id));
        if (!(o instanceof Item item)) throw new IllegalArgumentException("No item " + id);
        return item;
    }

    public BlockState blockState(BlockPos pos) { return overworld.getBlockState(pos); }

    static <T extends Event> T post(T event) { return NeoForge.EVENT_BUS.post(event); }
}

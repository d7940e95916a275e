// Stand-in for the voice chat mods' loading (what Simple Voice Chat and Plasmo Voice do when the game starts them), a plain replacement written from the mod's calls.
package host;

import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.standin.VoicechatStandIn;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import su.plo.voice.standin.PlasmoVoiceStandIn;

/**
 * The voice mods the mod list names. Simple Voice Chat ("voicechat") builds its server, finds the
 * classes annotated @ForgeVoicechatPlugin and hands each its API and event registration; its
 * server-started event fires when the game server starts. Plasmo Voice ("plasmovoice") builds its
 * server and, when the game server starts, injects it into the addons the mods loaded.
 * Start with -Dhost.extraMods=voicechat (or plasmovoice), or host.Main --voice=NAME.
 */
public final class VoiceMods {
    public static final String SVC = "voicechat", PLASMO = "plasmovoice";
    private static final String PLUGIN_DESC = "Lde/maxhenkel/voicechat/api/ForgeVoicechatPlugin;";

    private static VoicechatStandIn svc;
    private static PlasmoVoiceStandIn plasmo;
    private static MinecraftServer startedFor;
    private static boolean plasmoStarted;

    private VoiceMods() {}

    /** Simple Voice Chat's server, or null when that mod is not present. */
    public static VoicechatStandIn svc() { return svc; }

    /** Plasmo Voice's server, or null when that mod is not present. */
    public static PlasmoVoiceStandIn plasmo() { return plasmo; }

    /** After the mods are constructed: the present voice mods start and load their plugins. */
    static synchronized void load(ClassLoader cl) {
        startedFor = null;
        if (ModList.get().isLoaded(SVC)) {
            svc = new VoicechatStandIn();
            for (String name : ModLoader.classesAnnotatedWith(PLUGIN_DESC)) {
                try {
                    svc.addPlugin((VoicechatPlugin) Class.forName(name, true, cl).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException | ClassCastException e) {
                    System.err.println("[voicechat] Cannot load plugin " + name + ": " + e);
                }
            }
        }
        if (ModList.get().isLoaded(PLASMO)) plasmo = new PlasmoVoiceStandIn();
        if (ServerLifecycleHooks.getCurrentServer() != null) serverStarted();
    }

    /**
     * A game server started (the host calls it for each new world): Simple Voice Chat fires its
     * server-started event, Plasmo Voice starts once (its addons stay loaded); what they sent is cleared.
     */
    public static synchronized void serverStarted() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server == startedFor) return;
        startedFor = server;
        if (svc != null) {
            svc.clearSent();
            svc.setClientPlayer(null);
            svc.serverStarted();
        }
        if (plasmo != null) {
            plasmo.clearReceived();
            if (!plasmoStarted) plasmo.start();
            plasmoStarted = true;
        }
    }

    /** The client's player joined: the voice mod's client here plays what is sent to it (client-side events). */
    public static synchronized void clientJoined(java.util.UUID player) {
        if (svc != null) svc.setClientPlayer(player);
    }

    /**
     * Plays a restart of the game with another voice mod ("voicechat", "plasmovoice", "both" or
     * "none"), for the voice part only (the mod loads once per JVM): the mod list changes, each
     * mod's construction-time voice check (its VoiceIntegrationManager.init) runs again, and the
     * voice mods start as at load; with a server running, their server start follows.
     */
    public static synchronized void use(String voiceMod) {
        ModLoader.Loaded loaded = ModLoader.load();
        boolean wantSvc = voiceMod.equals(SVC) || voiceMod.equals("both"), wantPlasmo = voiceMod.equals(PLASMO) || voiceMod.equals("both");
        if (wantSvc == ModList.get().isLoaded(SVC) && wantPlasmo == ModList.get().isLoaded(PLASMO)) return;
        if (plasmo != null) plasmo.stop();
        plasmoStarted = false;
        svc = null;
        plasmo = null;
        ModList.get().markUnloaded(SVC);
        ModList.get().markUnloaded(PLASMO);
        if (wantSvc) ModList.get().markLoaded(SVC);
        if (wantPlasmo) ModList.get().markLoaded(PLASMO);
        for (Object instance : loaded.modInstances.values()) {
            try {
                Class.forName(instance.getClass().getPackageName() + ".VoiceIntegrationManager", true,
                        instance.getClass().getClassLoader()).getMethod("init").invoke(null);
            } catch (ClassNotFoundException ignored) {
                // A mod without a voice integration.
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Voice check of " + instance.getClass().getName() + " failed", e);
            }
        }
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        load(cl == null ? VoiceMods.class.getClassLoader() : cl);
    }
}

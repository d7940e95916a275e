// Stand-in for the Plasmo Voice API: su.plo.voice.api.addon.AddonInitializer, a plain stand-in written from the mod's calls.
package su.plo.voice.api.addon;

public interface AddonInitializer {
    /** Called once the voice server has been injected. */
    void onAddonInitialize();
}

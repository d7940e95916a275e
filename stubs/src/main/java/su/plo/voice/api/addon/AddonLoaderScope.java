// Stand-in for the Plasmo Voice API: su.plo.voice.api.addon.AddonLoaderScope, a plain stand-in written from the mod's calls.
package su.plo.voice.api.addon;

/** Which side loads an addon. */
public enum AddonLoaderScope {
    SERVER
}

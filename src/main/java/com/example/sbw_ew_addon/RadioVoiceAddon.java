package com.example.sbw_ew_addon;

import su.plo.voice.api.addon.AddonInitializer;
import su.plo.voice.api.addon.AddonLoaderScope;
import su.plo.voice.api.addon.InjectPlasmoVoice;
import su.plo.voice.api.addon.annotation.Addon;
import su.plo.voice.api.server.PlasmoVoiceServer;

/**
 * The Plasmo Voice server addon of the radio. PlasmoVoiceIntegration.register hands it to the
 * addon loader; once the voice server has injected itself, the addon sets up the radio line and
 * listener through PlasmoVoiceIntegration.initializeAddon.
 */
@Addon(id = "sbw_ew_addon_radio", scope = AddonLoaderScope.SERVER, version = "1.0.0", authors = {"sbw_ew_addon"})
public class RadioVoiceAddon implements AddonInitializer {

    @InjectPlasmoVoice
    private PlasmoVoiceServer voiceServer;

    @Override
    public void onAddonInitialize() {
        PlasmoVoiceIntegration.initializeAddon(this, voiceServer);
    }
}

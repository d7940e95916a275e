// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent, a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public interface ClientReceiveSoundEvent extends Event {
    /** The channel the sound came on. */
    UUID getId();

    short[] getRawAudio();

    void setRawAudio(short[] rawAudio);

    interface EntitySound extends ClientReceiveSoundEvent {
    }

    interface LocationalSound extends ClientReceiveSoundEvent {
    }
}

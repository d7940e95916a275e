// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel, a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.Position;

public interface LocationalAudioChannel extends AudioChannel {
    void setDistance(float distance);

    void updateLocation(Position position);
}

// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel, a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.Entity;

public interface EntityAudioChannel extends AudioChannel {
    void setDistance(float distance);

    void updateEntity(Entity entity);
}

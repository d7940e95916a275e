// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.audiochannel.AudioChannel, a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.api.audiochannel;

import java.util.UUID;
import java.util.function.Predicate;

import de.maxhenkel.voicechat.api.ServerPlayer;

public interface AudioChannel {
    UUID getId();

    void send(byte[] opusData);

    void setFilter(Predicate<ServerPlayer> filter);

    void setCategory(String category);

    void flush();

    boolean isClosed();
}

// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.events.EventRegistration, a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent);
}

// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.events.Event, a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.api.events;

public interface Event {
    /** Cancels the event if it can be cancelled; returns whether it was. */
    boolean cancel();

    boolean isCancelled();
}

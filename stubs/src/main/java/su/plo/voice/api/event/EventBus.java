// Stand-in for the Plasmo Voice API: su.plo.voice.api.event.EventBus, a plain stand-in written from the mod's calls.
package su.plo.voice.api.event;

public interface EventBus {
    /** Registers every one-argument {@link EventSubscribe} method of the listener, owned by the addon. */
    void register(Object addon, Object listener);

    /** Calls each registered method whose parameter accepts the event; returns the event. */
    <E> E fire(E event);
}

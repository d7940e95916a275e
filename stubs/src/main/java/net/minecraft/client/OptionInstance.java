// Stand-in for the game (Minecraft): net.minecraft.client.OptionInstance, a plain replacement written from the mod's calls.
package net.minecraft.client;

/** One option value: stored and read back. */
public class OptionInstance<T> {
    private final String caption;
    private T value;

    public OptionInstance(String caption, T initial) {
        this.caption = caption;
        this.value = initial;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return caption + "=" + value;
    }
}

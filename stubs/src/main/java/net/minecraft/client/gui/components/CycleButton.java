// Stand-in for the game (Minecraft): net.minecraft.client.gui.components.CycleButton, a plain replacement written from the mod's calls.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TranslatableContents;

/** A button that steps through a list of values on each click and reports the new value. */
public class CycleButton<T> extends AbstractWidget {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private int index;
    private T value;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, int index,
                Function<T, Component> valueStringifier, OnValueChange<T> onValueChange) {
        super(x, y, width, height, label(name, valueStringifier.apply(values.get(index))));
        this.name = name;
        this.values = values;
        this.index = index;
        this.value = values.get(index);
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
    }

    /** "Name: value", as the game labels option buttons. */
    private static Component label(Component name, Component value) {
        return MutableComponent.create(new TranslatableContents("options.generic_value", "%s: %s", new Object[] {name, value}));
    }

    public static Builder<Boolean> onOffBuilder(boolean initialValue) {
        return new Builder<Boolean>(b -> MutableComponent.create(new TranslatableContents(b ? "options.on" : "options.off", b ? "ON" : "OFF", new Object[0])))
                .withValues(List.of(Boolean.TRUE, Boolean.FALSE))
                .withInitialValue(initialValue);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Always steps forward; the game steps back when Shift is held, and it also cycles on
        // mouse scroll, which this stub does not handle.
        cycleValue(1);
    }

    private void cycleValue(int delta) {
        index = Math.floorMod(index + delta, values.size());
        T next = values.get(index);
        updateValue(next);
        onValueChange.onValueChange(this, next);
    }

    private void updateValue(T next) {
        this.value = next;
        setMessage(label(name, valueStringifier.apply(next)));
    }

    public T getValue() {
        return value;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.fill(getX(), getY(), getX() + width, getY() + height, isHovered ? 0xFF8080A0 : 0xFF606060);
        guiGraphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, 0xFFFFFFFF);
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> cycleButton, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private List<T> values = List.of();
        private T initialValue;

        public Builder(Function<T, Component> valueStringifier) {
            this.valueStringifier = valueStringifier;
        }

        public Builder<T> withValues(List<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        public Builder<T> withInitialValue(T initialValue) {
            this.initialValue = initialValue;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            if (values.isEmpty()) throw new IllegalStateException("No values for cycle button");
            int index = Math.max(0, values.indexOf(initialValue));
            return new CycleButton<>(x, y, width, height, name, values, index, valueStringifier, onValueChange);
        }
    }
}

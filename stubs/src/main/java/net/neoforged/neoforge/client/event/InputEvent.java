// Stand-in for NeoForge: net.neoforged.neoforge.client.event.InputEvent, a plain replacement written from the mod's calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Raw input the client received, posted on the game bus. */
public abstract class InputEvent extends Event {
    /** A keyboard key was pressed, repeated or released (GLFW key code). */
    public static class Key extends InputEvent {
        private final int key;

        public Key(int key) {
            this.key = key;
        }

        public int getKey() { return key; }
    }

    public abstract static class MouseButton extends InputEvent {
        private final int button;
        private final int action;

        protected MouseButton(int button, int action) {
            this.button = button;
            this.action = action;
        }

        public int getButton() { return button; }

        public int getAction() { return action; }

        /** Before the game handles the click; cancelling swallows it. */
        public static class Pre extends MouseButton implements ICancellableEvent {
            public Pre(int button, int action) { super(button, action); }
        }
    }

    /**
     * An attack (button 0), use (1) or pick-block (2) key mapping fired; cancelling stops the
     * action, and the hand swings unless a listener says otherwise.
     */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final int button;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(int button) {
            this.button = button;
        }

        public boolean isAttack() { return button == 0; }

        public void setSwingHand(boolean value) { swingHand = value; }

        public boolean shouldSwingHand() { return swingHand; }
    }
}

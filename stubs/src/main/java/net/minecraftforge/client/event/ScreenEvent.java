// Stand-in of Forge 47 for the mod's build and host example; not the real loader.
package net.minecraftforge.client.event;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public abstract class ScreenEvent {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    public abstract static class Init extends ScreenEvent {
        protected Init(Screen screen) {
            super(screen);
        }

        /**
         * Posted after the screen has built its own widgets.
         */
        public static final class Post extends Init {
            private final List<AbstractWidget> listeners;
            private final Consumer<AbstractWidget> add;

            public Post(Screen screen, List<AbstractWidget> listeners, Consumer<AbstractWidget> add) {
                super(screen);
                this.listeners = listeners;
                this.add = add;
            }

            /**
             * Gives a snapshot copy here, so widgets added later don't show in it; Forge gives a
             * read-only view of the live list.
             */
            public List<AbstractWidget> getListenersList() {
                return List.copyOf(listeners);
            }

            public void addListener(AbstractWidget listener) {
                add.accept(listener);
            }
        }
    }
}

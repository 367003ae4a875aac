// Stand-in of Minecraft 1.20.1 for the mod's build and host example; not the real game.
package net.minecraft.client;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;

/**
 * The client: its game folder, language, current screen (854x480 window) and the queue of tasks
 * for the game thread, which the host runs.
 */
public final class Minecraft {
    private static volatile Minecraft instance;
    public final Options f_91066_ = new Options();
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    private final Path gameDirectory;
    private final LanguageManager languageManager = new LanguageManager();
    private final Font font = new Font();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Screen screen;

    public Minecraft(Path gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runTasks() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
    }

    /**
     * Reloads the packs and the language.
     */
    public CompletableFuture<Void> m_91391_() {
        // Runs synchronously and returns an already completed future, where the game reloads in
        // the background and completes the future later.
        languageManager.reload(MultiPackResourceManager.scan(gameDirectory));
        return CompletableFuture.completedFuture(null);
    }

    public void m_91152_(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, 854, 480);
        }
    }

    public LanguageManager m_91102_() {
        return languageManager;
    }

    public Font font() {
        return font;
    }

    public Screen screen() {
        return screen;
    }
}

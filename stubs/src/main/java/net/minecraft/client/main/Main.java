// Stand-in host example of Minecraft 1.20.1 + Forge 47; not the real game. It does Forge's and the
// game's part for the mod: loads it, fires its events, applies its mixin, loads languages, runs
// typed chat commands and shows screens as text.
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.locale.Language;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Usage: Main --gameDir DIR, then one line at a time on standard input:
 * "/modpacktranslator ...", screen, click LABEL, type N TEXT, pause, language CODE, key KEY,
 * clipboard, wait SECONDS, quit.
 */
public final class Main {
    private final Minecraft minecraft;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final PrintStream out;
    private final Path directory;

    private Main(Path gameDirectory, PrintStream out) {
        this.minecraft = new Minecraft(gameDirectory);
        this.directory = gameDirectory;
        this.out = out;
    }

    /**
     * Only --gameDir is read; the game's Main parses many launch options and opens a window.
     */
    public static void main(String[] args) throws Exception {
        Path gameDirectory = Path.of(".");
        for (int index = 0; index + 1 < args.length; index++) {
            if (args[index].equals("--gameDir")) {
                gameDirectory = Path.of(args[index + 1]);
            }
        }
        Main host = start(gameDirectory, System.out);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && host.run(line); line = input.readLine()) {
            System.out.flush();
        }
    }

    /**
     * Config folder <gameDir>/config; constructs the @Mod classes, posts RegisterClientCommandsEvent,
     * loads the language chosen last (options.txt) and opens the title screen.
     */
    public static Main start(Path gameDirectory, PrintStream out) throws Exception {
        Path directory = gameDirectory.toAbsolutePath().normalize();
        FMLPaths.setGameDirectory(directory);
        Main host = new Main(directory, out);
        Path options = directory.resolve("options.txt");
        if (Files.exists(options)) {
            Files.readAllLines(options).stream().filter(line -> line.startsWith("lang:"))
                .forEach(line -> host.minecraft.m_91102_().setSelected(line.substring("lang:".length())));
        }
        // Mods are only constructed: no mod lifecycle events such as FMLClientSetupEvent are
        // posted here, unlike Forge.
        host.loadMods();
        // Posted once at startup here; Forge posts it when client commands are rebuilt, such as on
        // joining a world.
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(host.dispatcher));
        host.minecraft.m_91391_();
        host.minecraft.m_91152_(new TitleScreen());
        out.println("Juego iniciado en " + directory);
        return host;
    }

    private void loadMods() throws Exception {
        ClassLoader loader = Main.class.getClassLoader();
        for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            Path root = MultiPackResourceManager.classpathRoot(url, "META-INF/mods.toml");
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                    String name = root.relativize(file).toString().replace('\\', '/').replace('/', '.');
                    Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), false, loader);
                    if (type.isAnnotationPresent(Mod.class)) {
                        out.println("Cargando mod " + type.getAnnotation(Mod.class).value());
                        type.getDeclaredConstructor().newInstance();
                    }
                }
            }
        }
    }

    /**
     * Runs one line typed by the player, then the game thread's queued tasks and a screen tick.
     * Returns false once the player quits.
     */
    public boolean run(String line) {
        String text = line.strip();
        String[] words = text.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "screen" -> printScreen();
                case "click" -> click(rest);
                case "type" -> type(rest);
                case "pause" -> minecraft.m_91152_(new PauseScreen(true));
                case "language" -> {
                    minecraft.m_91102_().setSelected(rest);
                    // Writes only the lang line, where the game saves every option to options.txt.
                    Files.writeString(directory.resolve("options.txt"), "lang:" + rest + "\n");
                    minecraft.m_91391_();
                }
                case "key" -> out.println(rest + " = " + Language.getInstance().getOrDefault(rest));
                case "clipboard" -> out.println(minecraft.f_91068_.clipboard());
                case "wait" -> waitSeconds(Double.parseDouble(rest));
                case "quit" -> {
                    return false;
                }
                default -> {
                    if (text.startsWith("/")) {
                        dispatcher.execute(text.substring(1),
                            new CommandSourceStack(message -> out.println(message.getString())));
                    } else {
                        out.println("Orden desconocida: " + text);
                    }
                }
            }
        } catch (RuntimeException | IOException exception) {
            out.println("Error: " + exception.getMessage());
        }
        // One tick after each line, and every 50 ms while waiting, instead of the game's steady 20
        // ticks a second.
        tick();
        return true;
    }

    private void tick() {
        minecraft.runTasks();
        Screen screen = minecraft.screen();
        if (screen != null) {
            screen.m_86600_();
        }
    }

    private void waitSeconds(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1_000_000_000L);
        while (System.nanoTime() < end) {
            tick();
            try {
                Thread.sleep(50);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void printScreen() {
        Screen screen = minecraft.screen();
        if (screen == null) {
            out.println("(sin pantalla: en el juego)");
            return;
        }
        GuiGraphics graphics = new GuiGraphics();
        screen.m_88315_(graphics, 0, 0, 0);
        out.println("== " + screen.title().getString() + " ==");
        graphics.texts().forEach(drawn -> out.println("  " + drawn));
        int box = 0;
        for (AbstractWidget widget : screen.widgets()) {
            if (widget instanceof EditBox edit) {
                out.println("  [texto " + box++ + "] " + edit.displayed() + (edit.editable() ? "" : " (no editable)"));
            } else {
                out.println("  [boton] " + widget.getMessage().getString() + (widget.f_93623_ ? "" : " (inactivo)"));
            }
        }
    }

    /**
     * The button whose label is the text given, or else the first that starts with it.
     */
    private void click(String label) {
        Screen screen = minecraft.screen();
        List<Button> buttons = screen == null ? List.of() : screen.widgets().stream()
            .filter(Button.class::isInstance).map(Button.class::cast).toList();
        String wanted = label.toLowerCase(Locale.ROOT);
        Button button = buttons.stream()
            .filter(candidate -> candidate.getMessage().getString().toLowerCase(Locale.ROOT).equals(wanted))
            .findFirst()
            .or(() -> buttons.stream()
                .filter(candidate -> candidate.getMessage().getString().toLowerCase(Locale.ROOT).startsWith(wanted))
                .findFirst())
            .orElse(null);
        if (button == null) {
            out.println("No hay un boton: " + label);
        } else if (!button.f_93623_) {
            out.println("El boton esta inactivo: " + button.getMessage().getString());
        } else {
            button.press();
        }
    }

    private void type(String arguments) {
        String[] parts = arguments.split(" ", 2);
        List<EditBox> boxes = minecraft.screen().widgets().stream()
            .filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
        EditBox box = boxes.get(Integer.parseInt(parts[0]));
        if (box.editable()) {
            box.m_94144_(parts.length > 1 ? parts[1] : "");
        } else {
            out.println("El campo no es editable");
        }
    }
}

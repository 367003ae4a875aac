/*
 * Forge entry point for the mod. Its constructor initializes the shared client code with Forge's
 * config directory, registers a listener for client command registration, and then tries to
 * install a UI class by reflection. Reflection keeps that UI class optional: if it is absent, that
 * is logged at debug level, and other reflective failures are logged as errors without stopping
 * construction. The registered tree has a root "modpacktranslator" node that runs the status
 * action, plus eight subcommands. Each subcommand hands the source's m_243053_ method reference to
 * a matching ClientCommandActions method.
 */
package dev.santi.modpacktranslator.forge;

import dev.santi.modpacktranslator.Constants;
import dev.santi.modpacktranslator.ModpackTranslator;
import dev.santi.modpacktranslator.client.ClientCommandActions;

import java.lang.reflect.InvocationTargetException;

import net.minecraft.commands.Commands;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod(Constants.MOD_ID)
public final class ModpackTranslatorForge {
    public ModpackTranslatorForge() {
        // This runs during mod construction, before the listener and UI steps below.
        ModpackTranslator.initializeClient(FMLPaths.CONFIGDIR.get());
        // The event type is taken from the parameter type of registerClientCommands.
        MinecraftForge.EVENT_BUS.addListener(ModpackTranslatorForge::registerClientCommands);
        installVersionedUi();
    }

    private static void installVersionedUi() {
        try {
            // Because the class is loaded by name, there is no compile-time dependency on it.
            // register must be a public static method with no parameters, since it is invoked with
            // a null target and no arguments.
            Class<?> installer = Class.forName("dev.santi.modpacktranslator.forge.client.Forge1201ClientUi");
            installer.getMethod("register").invoke(null);
        } catch (ClassNotFoundException ignored) {
            Constants.LOG.debug("No hay una interfaz especifica para esta version de Minecraft");
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
            Constants.LOG.error("No se pudo instalar la interfaz de Modpack Translator", exception);
        }
    }

    private static void registerClientCommands(RegisterClientCommandsEvent event) {
        // The root node's executes handler and the "status" node call the same action, so
        // "/modpacktranslator" alone shows status. Every handler passes
        // context.getSource()::m_243053_ as the callback to its action.
        event.getDispatcher().register(
                Commands.m_82127_("modpacktranslator")
                        .executes(context -> ClientCommandActions.status(context.getSource()::m_243053_))
                        .then(Commands.m_82127_("status")
                                .executes(context -> ClientCommandActions.status(context.getSource()::m_243053_)))
                        .then(Commands.m_82127_("reload")
                                .executes(context -> ClientCommandActions.reload(context.getSource()::m_243053_)))
                        .then(Commands.m_82127_("config-reload")
                                .executes(context -> ClientCommandActions.reloadConfig(context.getSource()::m_243053_)))
                        .then(Commands.m_82127_("cancel")
                                .executes(context -> ClientCommandActions.cancel(context.getSource()::m_243053_)))
                        .then(Commands.m_82127_("clear-cache")
                                .executes(context -> ClientCommandActions.clearCache(context.getSource()::m_243053_)))
                        .then(Commands.m_82127_("clear-current-cache")
                                .executes(context -> ClientCommandActions.clearCurrentCache(context.getSource()::m_243053_)))
                        .then(Commands.m_82127_("cache-stats")
                                .executes(context -> ClientCommandActions.cacheStats(context.getSource()::m_243053_)))
                        .then(Commands.m_82127_("export")
                                .executes(context -> ClientCommandActions.export(context.getSource()::m_243053_)))
        );
    }
}

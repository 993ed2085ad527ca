/*
 * Hooks the example into Fabric. The main entry registers the server command /bblibexample_menu
 * through the command callback, and the client entry sets up the colour and HUD element and
 * registers the client command /bblibexample, which opens the settings screen.
 */
package com.briveren.bblibexample.fabric;

import com.briveren.bblibexample.BBLibExample;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

/** The example's Fabric entry points (main and client in fabric.mod.json). */
public final class ExampleFabric implements ModInitializer, ClientModInitializer {
    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> BBLibExample.registerCommands(dispatcher));
    }

    @Override
    public void onInitializeClient() {
        BBLibExample.initClient();
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommands.literal(BBLibExample.MOD_ID).executes(ctx -> BBLibExample.openScreen())));
    }
}

/*
 * Fabric entry point. It runs shared initialization, registers network payloads and attaches the
 * command tree to Fabric's command registration event. It also ties NBT-edit state to the server
 * lifecycle: response handlers are registered when a server starts.
 */
package com.briveren.bblib.fabric;

import com.briveren.bblib.BBLib;
import com.briveren.bblib.command.BBCommands;
import com.briveren.bblib.nbtedit.NbtEditSessions;
import com.briveren.bblib.nbtedit.NbtResponseHandlers;
import com.briveren.bblib.net.BBNetworking;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

/**
 * Fabric entry point.
 */
public final class BBLibFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        BBLib.init();

        BBNetworking.registerPayloads();

        // Brigadier command tree.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                BBCommands.register(dispatcher));

        // Server lifecycle: register built-in response handlers on start, drop edit sessions on stop.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> NbtResponseHandlers.registerBuiltIn());
        // Edit sessions are dropped when the server stops, so none carry over into a later server
        // started in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> NbtEditSessions.clearAll());
    }
}

// Stand-in for NeoForge's ClientHooks: a chat message goes out as typed (the stand-in posts no chat event).
package net.neoforged.neoforge.client;

public final class ClientHooks {
    private ClientHooks() {
    }

    public static String onClientSendMessage(String message) {
        return message;
    }
}

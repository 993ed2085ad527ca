// Stand-in host: client and server run in one process. A payload sent either way is encoded and decoded
// through its codec, then handed to the receiver registered for its type on the other side.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Network {
    private static final Logger LOGGER = LoggerFactory.getLogger("Network");
    private static final Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ?>> CODECS = new HashMap<>();
    private static final Map<Identifier, BiConsumer<CustomPacketPayload, ServerPlayer>> SERVER = new HashMap<>();
    private static final Map<Identifier, Consumer<CustomPacketPayload>> CLIENT = new HashMap<>();

    private Network() {
    }

    public static <T extends CustomPacketPayload> void codec(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        CODECS.put(type.id(), codec);
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void serverReceiver(CustomPacketPayload.Type<T> type, BiConsumer<T, ServerPlayer> receiver) {
        SERVER.put(type.id(), (p, player) -> receiver.accept((T) p, player));
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void clientReceiver(CustomPacketPayload.Type<T> type, Consumer<T> receiver) {
        CLIENT.put(type.id(), p -> receiver.accept((T) p));
    }

    /** The channels the client listens on, as its connection announces them to the server. */
    public static boolean clientListens(Identifier id) {
        return CLIENT.containsKey(id);
    }

    /**
     * Delivers the payload at once on the calling thread, to the one player held by
     * Game.current(). In the game, a payload goes through the connection and its handler runs
     * later on the receiving side.
     */
    public static void toServer(CustomPacketPayload payload) {
        ServerPlayer player = Game.current().player();
        BiConsumer<CustomPacketPayload, ServerPlayer> receiver = SERVER.get(payload.type().id());
        if (receiver == null) {
            LOGGER.warn("Server has no receiver for {}", payload.type().id());
            return;
        }
        receiver.accept(roundTrip(payload), player);
    }

    public static void toClient(ServerPlayer player, CustomPacketPayload payload) {
        Consumer<CustomPacketPayload> receiver = CLIENT.get(payload.type().id());
        if (receiver == null) {
            LOGGER.warn("Client has no receiver for {}: {}", payload.type().id(), payload);
            return;
        }
        receiver.accept(roundTrip(payload));
    }

    @SuppressWarnings("unchecked")
    private static CustomPacketPayload roundTrip(CustomPacketPayload payload) {
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload>) CODECS.get(payload.type().id());
        if (codec == null) {
            throw new IllegalStateException("Unregistered payload type " + payload.type().id());
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        CustomPacketPayload decoded = codec.decode(buf);
        if (buf.readableBytes() != 0) {
            throw new IllegalStateException(buf.readableBytes() + " bytes left after decoding " + payload.type().id());
        }
        return decoded;
    }
}

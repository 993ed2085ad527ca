/*
 * Tests the NBT editor end to end on one thread. A command run as the shared test player opens the
 * editor screen, and the test drives that screen with synthetic clicks and keystrokes. OK sends
 * the edited compound back through the test network helper, which writes it into the chest or
 * entity. One player, level, chest and client instance are shared by every test: start() sets them
 * up once, each test that reads the chest first loads its own data into it, and closeScreen()
 * clears the screen afterwards. The last tests check session replay, handler registration, UI
 * actions and payload codecs without a screen.
 */
package com.briveren.bblib.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briveren.bblib.command.BBCommands;
import com.briveren.bblib.nbtedit.NbtEditSessions;
import com.briveren.bblib.nbtedit.NbtResponseHandlers;
import com.briveren.bblib.platform.Services;
import com.briveren.bblib.platform.TestNetworkHelper;
import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.screen.BBScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class NbtEditChannelTest {
    /**
     * This is the network helper's sender, so payloads sent with sendToServer arrive as from the
     * player who ran the command, and sessions stored under this player's UUID match them.
     */
    static final ServerPlayer PLAYER = TestNetworkHelper.SENDER;
    static final ServerLevel LEVEL = PLAYER.level();
    static final BlockPos POS = new BlockPos(1, 64, 3);
    /**
     * Static and shared, so earlier tests leave their edits in it; tests that read it load known
     * data first.
     */
    static final BlockEntity CHEST = new BlockEntity(BlockEntityType.CHEST, POS);
    static final Minecraft MC = Minecraft.getInstance();
    /** The editor's OK and Cancel buttons, centred on x. */
    static final int OK = 289, CANCEL = 343;
    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty chat
     * log.
     */
    final List<String> chat = new ArrayList<>();

    @BeforeAll
    static void start() {
        BBNetworking.registerPayloads();
        NbtResponseHandlers.registerBuiltIn();
        BBCommands.register(LEVEL.getServer().getCommands().getDispatcher());
        // Placing the chest at POS is what lets the command coordinates 1 64 3 resolve to it.
        LEVEL.setBlockEntity(CHEST);
        LEVEL.addFreshEntity(PLAYER);
    }

    /**
     * Builds a command source at the player's position with the given permission level. Its
     * feedback callback appends the plain string of each message to chat, which is how tests read
     * success and error text. Tests pass 2 to run the command and 1 to see it refused.
     */
    void run(String command, int permission) {
        LEVEL.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(LEVEL, PLAYER,
                PLAYER.position(), permission, c -> chat.add(c.getString())), command);
    }

    static CompoundTag tag(String key, int value) {
        CompoundTag tag = new CompoundTag();
        tag.putInt(key, value);
        return tag;
    }

    @AfterEach
    void closeScreen() {
        MC.setScreen(null);
    }

    /** What the open screen draws, with the pointer on the text area. */
    static String shown() {
        // The extractor records what is drawn as text lines. Rendering with the pointer at (100,
        // 100) puts it over the text area, so a parse error's tooltip is drawn last, and
        // refusedEdits reads it from the final line.
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(427, 240);
        MC.screen.render(g, 100, 100, 0);
        return String.join("\n", g.drawn());
    }

    static void click(int x, int y) {
        // Button 0 with no modifiers.
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0));
        // The screen is captured before the press because the click may close it and set MC.screen
        // to null, and the release must still reach the same screen.
        Screen screen = MC.screen;
        screen.mouseClicked(event, false);
        screen.mouseReleased(event);
    }

    /** Replaces the editor's text as a user does: click into it, ctrl+A, type. */
    static void edit(String text) {
        // Clicking focuses the text area, and ctrl+A selects everything, so the typed characters
        // replace the old text instead of being added to it.
        click(100, 100);
        MC.screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_A, 0, GLFW.GLFW_MOD_CONTROL));
        // Each UTF-16 char of the text becomes one CharacterEvent.
        text.chars().forEach(c -> MC.screen.charTyped(new CharacterEvent(c, 0)));
    }

    @Test
    void nbtBlockEditsTheBlockEntityAndCancelLeavesIt() {
        // Trace: the chest holds {a:1} and the editor shows it quoted. OK writes {a:2,b:"x"},
        // reopening shows that, and Cancel after typing {a:3} leaves it stored.
        CHEST.loadWithComponents(tag("a", 1));
        run("/bblib nbt block 1 64 3", 2);
        assertEquals(List.of("Opened the NBT editor for 1, 64, 3"), chat);
        assertTrue(shown().contains("\"{a:1}\""));
        edit("{a:2,b:\"x\"}");
        click(OK, 202);
        assertNull(MC.screen);
        run("/bblib nbt block 1 64 3", 2);
        assertTrue(shown().contains("\"{a:2,b:\"x\"}\""));
        edit("{a:3}");
        click(CANCEL, 202);
        assertNull(MC.screen);
        assertEquals("{a:2,b:\"x\"}", CHEST.saveWithoutMetadata().toString());
        // Cancel does not clear the session: the player's session still holds the block info that
        // the second command stored.
        assertEquals(NbtResponseHandlers.blockInfo(POS), NbtEditSessions.get(PLAYER.getUUID()));
    }

    @Test
    void nbtEntityEditsTheEntity() {
        Entity pig = new Entity(EntityType.PIG);
        // A fixed UUID lets the command name the pig by string, and it shows in the SNBT as the
        // int array [I;0,0,0,7].
        pig.setUUID(new UUID(0, 7));
        LEVEL.addFreshEntity(pig);
        run("/bblib nbt entity 00000000-0000-0000-0000-000000000007", 2);
        assertTrue(shown().contains("\"{Pos:[0.0d,0.0d,0.0d],UUID:[I;0,0,0,7]}\""));
        edit("{CustomName:\"Porky\",Pos:[1.0d,2.0d,3.0d]}");
        click(OK, 202);
        // The edit leaves out UUID, yet the saved pig keeps it next to the new name and position.
        assertEquals("{CustomName:\"Porky\",Pos:[1.0d,2.0d,3.0d],UUID:[I;0,0,0,7]}", pig.saveWithoutId(new CompoundTag()).toString());
    }

    /** The editor shows every tag type as SNBT and sends back what it showed, or what the user typed in other forms. */
    @Test
    void snbtRoundTripOfEveryTagType() throws Exception {
        // Covers a quoted key, a list of compounds, byte, byte array, double, float, int, int
        // array, long, long array, short, an escaped string and a single-quoted string list.
        // toString reproduces this exact text, so OK without editing must send back data equal to
        // what was loaded.
        String snbt = "{\"a key\":[{}],b:-1b,ba:[B;1B,-2B],d:0.5d,f:1.5f,i:7,ia:[I;1,-2],l:12345678901L,la:[L;3L],s:300s,"
                + "str:\"it's \\\"q\\\"\\n\\\\\",strs:['say \"hi\"']}";
        CompoundTag data = TagParser.parseCompoundFully(snbt);
        assertEquals(snbt, data.toString());
        CHEST.loadWithComponents(data);
        run("/bblib nbt block 1 64 3", 2);
        click(OK, 202);
        assertEquals(data, CHEST.saveWithoutMetadata());
        run("/bblib nbt block 1 64 3", 2);
        // Other input forms: loose spaces, true and false, a trailing-dot double, 1e5, a
        // single-quoted escape and an empty list. The assertion below shows them saved as 1b, 0b,
        // 1.0d, the string "1e5", a'b and [].
        edit(" { t : true , u : false, d : 1. , e : 1e5 , q : 'a\\'b' , l : [ ] } ");
        click(OK, 202);
        assertEquals("{d:1.0d,e:\"1e5\",l:[],q:\"a'b\",t:1b,u:0b}", CHEST.saveWithoutMetadata().toString());
    }

    /** Text that does not parse keeps the dialog open with OK disabled, its message in the area's tooltip. */
    @Test
    void refusedEdits() {
        CHEST.loadWithComponents(tag("a", 1));
        run("/bblib nbt block 1 64 3", 2);
        List<String> errors = new ArrayList<>();
        // Each text is refused, and the dialog stays open with OK drawn in its disabled style.
        // 128b fails because a byte holds only -128 to 127, and a top-level list fails because a
        // compound is required.
        for (String bad : List.of("{a:[1,2b]}", "{a:1", "{a:}", "{} x", "{a:128b}", "{a:\"\\q\"}", "{a:[Q;1]}", "{:1}", "[]")) {
            edit(bad);
            click(OK, 202);
            String shown = shown();
            assertTrue(shown.contains("#FF6E6E6E \"OK\""));
            // Keeps only the message from the last drawn line by stripping the tooltip prefix with
            // its numbers and every "| " separator.
            errors.add(shown.substring(shown.lastIndexOf('\n')).replaceAll("\ntooltip [0-9 ]+|\\| ", ""));
        }
        assertEquals(List.of("Can't insert TAG_Byte into list of TAG_Int at position 6: {a:[1,<--[HERE]",
                "Expected '}' at position 4: {a:1<--[HERE]", "Expected value at position 3: {a:<--[HERE]",
                "Unexpected trailing data at position 3: {} <--[HERE]", "Failed to parse number: 128b at position 3: {a:<--[HERE]",
                "Invalid escape sequence '\\q' at position 5: {a:\"\\<--[HERE]", "Invalid array type 'Q' at position 4: {a:[<--[HERE]",
                "Expected key at position 1: {<--[HERE]", "Expected '{' at position 0: <--[HERE]"), errors);
        // After all the refusals, Cancel leaves the chest at its original {a:1}.
        click(CANCEL, 202);
        assertEquals(tag("a", 1), CHEST.saveWithoutMetadata());

        // Over an open bblib screen the editor is a layer of it. A block entity replaced while its
        // editor is open is not written, and the session ends.
        BBScreen open = new BBScreen(Component.literal("Open"), null) {
            protected void build(UiRoot root) {
            }
        };
        MC.setScreen(open);
        run("/bblib nbt block 1 64 3", 2);
        assertEquals(1, open.root().layers().size());
        // Swaps in a new chest at the same position while the editor is open, so the result meets
        // a different block entity than the one the session was opened for.
        BlockEntity replaced = new BlockEntity(BlockEntityType.CHEST, POS);
        LEVEL.setBlockEntity(replaced);
        edit("{a:2}");
        click(OK, 202);
        // Restores the shared chest for later tests before the assertions run.
        LEVEL.setBlockEntity(CHEST);
        assertEquals(List.of(), open.root().layers());
        assertEquals(new CompoundTag(), replaced.saveWithoutMetadata());
        assertNull(NbtEditSessions.get(PLAYER.getUUID()));
    }

    @Test
    void commandErrors() {
        // Four failures in turn: no block entity at the position, an unknown entity name, an
        // unknown subcommand, and permission 1. The last two give the same two-line parse error,
        // ending in the HERE marker.
        run("/bblib nbt block 9 64 9", 2);
        run("/bblib nbt entity Nobody", 2);
        run("/bblib nosuch", 2);
        run("/bblib nbt block 1 64 3", 1);
        assertEquals(List.of("There is no block entity at 9, 64, 9", "No entity was found", "Incorrect argument for command",
                "bblib nosuch<--[HERE]", "Incorrect argument for command", "bblib nbt block 1 64 3<--[HERE]"), chat);
    }

    @Test
    void aResultIsAcceptedOnceAndAReplayOrChangedInfoIsRefused() {
        // Trace: the session holds the block info. A result whose info has kind changed to entity
        // is refused. The exact info with {a:2} is accepted and ends the session, so the replay
        // with {a:3} finds no session and is refused.
        CompoundTag info = NbtResponseHandlers.blockInfo(POS);
        NbtEditSessions.put(PLAYER.getUUID(), info);
        CompoundTag changed = info.copy();
        changed.putString("kind", "entity");
        Services.NETWORK.sendToServer(new BBNetworking.NbtResult(changed, tag("a", 1)));
        Services.NETWORK.sendToServer(new BBNetworking.NbtResult(info, tag("a", 2)));
        Services.NETWORK.sendToServer(new BBNetworking.NbtResult(info, tag("a", 3)));
        assertEquals(tag("a", 2), CHEST.saveWithoutMetadata());
        assertNull(NbtEditSessions.get(PLAYER.getUUID()));
    }

    @Test
    void handlerKinds() {
        // start() already registered the built-ins, so calling this again must not throw, while
        // registering the taken kind "block" must.
        NbtResponseHandlers.registerBuiltIn();
        assertThrows(IllegalArgumentException.class, () -> NbtResponseHandlers.register("block", (p, i, d) -> { }));
        // An info whose kind is the int 0 matches no handler, and apply reports false.
        assertFalse(NbtResponseHandlers.apply(PLAYER, tag("kind", 0), new CompoundTag()));
        Entity pig = new Entity(EntityType.PIG);
        UUID uuid = pig.getUUID();
        LEVEL.addFreshEntity(pig);
        // The data is a full save of a different pig, including that pig's UUID plus Health 4.
        // After apply, the target pig keeps its own UUID and takes the health.
        CompoundTag data = new Entity(EntityType.PIG).saveWithoutId(tag("Health", 4));
        assertTrue(NbtResponseHandlers.apply(PLAYER, NbtResponseHandlers.entityInfo(uuid), data));
        assertEquals(uuid, pig.getUUID());
        assertEquals(IntTag.valueOf(4), pig.saveWithoutId(new CompoundTag()).get("Health"));
    }

    @Test
    void uiActionsReachTheOpenMenu() {
        List<String> got = new ArrayList<>();
        // Records each action as "name action value text"; List.add returns true, so the action is
        // reported handled.
        class Menu extends AbstractContainerMenu implements UiActionHandler {
            public boolean handleUiAction(ServerPlayer player, int action, int value, String text) {
                return got.add(player.getName().getString() + " " + action + " " + value + " " + text);
            }
        }
        PLAYER.containerMenu = new Menu();
        Services.NETWORK.sendToServer(new BBNetworking.UiAction(3, -7, "hi"));
        // Puts a plain menu back so later tests do not reach this recording one.
        PLAYER.containerMenu = new AbstractContainerMenu();
        assertEquals(List.of("Sender 3 -7 hi"), got);
    }

    @Test
    void payloadCodecs() {
        // Three payloads are encoded into one buffer and decoded in the same order, so each codec
        // must read exactly the bytes it wrote. The empty buffer afterwards and the throwing extra
        // decode check this, and the accented string exercises multi-byte text.
        CompoundTag info = NbtResponseHandlers.entityInfo(UUID.randomUUID());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        BBNetworking.UiAction.CODEC.encode(buf, new BBNetworking.UiAction(300, -1, "\u00e9t\u00e9"));
        BBNetworking.NbtOpen.CODEC.encode(buf, new BBNetworking.NbtOpen(info, tag("x", 1)));
        BBNetworking.NbtResult.CODEC.encode(buf, new BBNetworking.NbtResult(info, new CompoundTag()));
        assertEquals(new BBNetworking.UiAction(300, -1, "\u00e9t\u00e9"), BBNetworking.UiAction.CODEC.decode(buf));
        assertEquals(new BBNetworking.NbtOpen(info, tag("x", 1)), BBNetworking.NbtOpen.CODEC.decode(buf));
        assertEquals(new BBNetworking.NbtResult(info, new CompoundTag()), BBNetworking.NbtResult.CODEC.decode(buf));
        assertEquals(0, buf.readableBytes());
        assertThrows(IndexOutOfBoundsException.class, () -> BBNetworking.UiAction.CODEC.decode(buf));
    }
}

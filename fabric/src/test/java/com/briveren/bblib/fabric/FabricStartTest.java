/*
 * Starts the Fabric game in its own class loader through Launch.callInGame and runs two Callables
 * there, each returning plain values for the test to compare. One feeds a console script through
 * the NBT editor commands, their error cases and the UI editor, then checks the log and what is
 * left after quit. The other checks the mixins by their effects: a crafting remainder, a text
 * field's select cursor, container keys and a drawn tooltip.
 */
package com.briveren.bblib.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briveren.bblib.item.ContainerKey;
import com.briveren.bblib.item.CraftingRemainderSetter;
import com.briveren.bblib.mixin.MultilineTextFieldAccessor;
import com.briveren.bblib.nbtedit.NbtEditSessions;
import com.briveren.bblib.platform.ClientServices;
import com.mojang.datafixers.util.Either;

import java.util.List;
import java.util.concurrent.Callable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.network.chat.Component;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import standin.Game;
import standin.launch.Launch;

class FabricStartTest {
    /**
     * In order, the script opens the NBT editor on 0 64 0, replaces its text with an empty item
     * list, and clicks to apply. It reopens and renders to see the new text, escapes, tries a
     * block with no block entity, an unknown entity and an unknown sub-command, opens the UI
     * editor, and quits.
     */
    static final String SCRIPT = "/bblib nbt block 0 64 0\nkey ctrl+A\ntype {Items:[]}\nclick 289 202\n/bblib nbt block 0 64 0\nrender\nkey ESCAPE\n/bblib nbt block 1 64 0\n/bblib nbt entity Nobody\n/bblib nosuch\n/bblib ui edit\nscreen\nquit\n";

    /** Runs in the game class loader: the whole start, the console script, then the state after quit. */
    public static class Start implements Callable<String> {
        public String call() throws Exception {
            // The session lookup runs after the console returns, so the expected "null" means
            // quitting left no edit session for the player.
            return Game.console(SCRIPT, "fabric", "--gameDir", "target/run") + "sessions after quit: " + NbtEditSessions.get(Game.current().player().getUUID());
        }
    }

    @Test
    void startsAndServesTheNbtCommands() throws Exception {
        // The result comes back as Object from the game loader, hence the cast.
        String out = (String) Launch.callInGame("fabric", Start.class.getName());
        // Each line only has to appear somewhere in the output; the order is not checked.
        for (String line : List.of("Registered custom text colour bblib:rainbow", "minecraft:chest at 0, 64, 0",
                "[chat] Opened the NBT editor for 0, 64, 0", "[chat] Applied the edited NBT to 0, 64, 0", "text 65 50 #FFE0E0E0 \"{Items:[]}\"",
                "[error] There is no block entity at 1, 64, 0", "[error] No entity was found", "[error] Incorrect argument for command",
                "UiEditorScreen \"UI editor\"", "Server stopped.", "sessions after quit: null")) {
            assertTrue(out.contains(line), () -> line + " missing from\n" + out);
        }
    }

    /** Runs in the game class loader, where the mixin configs apply. */
    public static class Mixins implements Callable<List<Object>> {
        public List<Object> call() {
            Item item = new Item();
            ItemStackTemplate template = new ItemStackTemplate(Items.STONE, 1);
            ((CraftingRemainderSetter) item).bblib$setCraftingRemainder(template);
            // Two separate containers, so the key check below depends only on their order.
            Container a = new Container() { };
            Container b = new Container() { };
            // The graphics object records its draw calls, which drawn() reads back as text.
            GuiGraphicsExtractor g = new GuiGraphicsExtractor(427, 240);
            MultilineTextFieldAccessor field = (MultilineTextFieldAccessor) new MultilineTextField(Minecraft.getInstance().font, 100);
            field.bblib$setSelectCursor(3);
            ClientServices.PLATFORM.renderTooltip(g, Minecraft.getInstance().font, List.of(Either.left(Component.literal("Hi"))), 10, 30);
            // Expected in order: the same template back, the cursor value back, equal keys for a
            // and b in either order, and the draw log.
            return List.of(item.getCraftingRemainder() == template, field.bblib$getSelectCursor() == 3,
                    new ContainerKey(new CompoundContainer(a, b)).equals(new ContainerKey(new CompoundContainer(b, a))), g.drawn());
        }
    }

    @Test
    void appliesTheMixinConfigs() throws Exception {
        // The draw log must hold exactly the one tooltip drawn from (10, 30).
        assertEquals(List.of(true, true, true, List.of("tooltip 22 18 34 28 Hi")), Launch.callInGame("fabric", Mixins.class.getName()));
    }
}

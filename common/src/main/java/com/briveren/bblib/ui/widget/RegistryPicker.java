package com.briveren.bblib.ui.widget;

import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.geom.Insets;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.render.UiGraphics;
import com.briveren.bblib.util.SearchTerms;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * A filterable picker over items, blocks, entities, effects, sounds and
 * enchantments — the registry equivalents of "pick one thing from the whole
 * game".
 *
 * <p>Each kind is a static factory that builds a {@code List<Entry>}. The
 * picker itself stays kind-agnostic, so a new kind is one more factory.</p>
 *
 * <pre>{@code
 * RegistryPicker.open(root, title, RegistryPicker.items(), null,
 *     id -> setItem(id));
 *
 * RegistryPicker.open(root, title, RegistryPicker.enchantments(), current,
 *     id -> setEnchantment(id));
 * }</pre>
 *
 * <p>The returned picker is a {@link DialogWindow}: search box on top, OK
 * disabled when nothing is selected.</p>
 */
public final class RegistryPicker {

    /** Rows are two lines — name over {@code namespace:path} — so they are tall. */
    public static final int ROW_HEIGHT = 20;

    /** Visible rows before the list scrolls. */
    public static final int VISIBLE_ROWS = 8;

    public static final int WIDTH = 260;

    /**
     * One selectable thing.
     *
     * @param id    the registry id
     * @param name  display name
     * @param icon  shown at the row's left edge, or null
     * @param tags  answers tag search terms; false when not applicable
     */
    public record Entry(Identifier id, Component name, @Nullable ItemStack icon,
                        Predicate<Identifier> tags) {

        public Entry(Identifier id, Component name, @Nullable ItemStack icon) {
            // Entries built this way match no tag search term.
            this(id, name, icon, tag -> false);
        }

        public boolean matches(SearchTerms terms) {
            // Empty terms match everything; otherwise the text searched is the display name plus
            // the id path, so either can hit.
            return terms.isEmpty()
                    || terms.match(id, name.getString() + " " + id.getPath(), tags);
        }

        @Nullable
        public ItemStack icon() {
            return icon;
        }
    }

    private RegistryPicker() {
    }

    // ---------------------------------------------------------------------
    // Kind factories
    // ---------------------------------------------------------------------

    /**
     * Entries for any registry, sorted by id.
     */
    public static <T> List<Entry> entries(Registry<T> registry,
                                          Function<T, Component> name,
                                          Function<T, @Nullable ItemStack> icon) {
        List<Entry> out = new ArrayList<>();
        for (T value : registry) {
            Identifier id = registry.getKey(value);
            // Values without a key are skipped.
            if (id != null) {
                out.add(new Entry(id, name.apply(value), icon.apply(value)));
            }
        }
        // Sorting on the id string orders by namespace first, then path.
        out.sort(Comparator.comparing(entry -> entry.id().toString()));
        return out;
    }

    /**
     * Items, with their stack as the icon. Air is skipped.
     */
    public static List<Entry> items() {
        List<Entry> out = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            // Air is skipped; its stack is empty and would be a blank row.
            if (item == Items.AIR) {
                continue;
            }
            Identifier id = BuiltInRegistries.ITEM.getKey(item);
            // One stack per item serves both as the icon and as the tag test; each tag query
            // creates a TagKey from the searched id.
            ItemStack stack = new ItemStack(item);
            out.add(new Entry(id, stack.getHoverName(), stack,
                    tag -> stack.is(TagKey.create(Registries.ITEM, tag))));
        }
        out.sort(Comparator.comparing(entry -> entry.id().toString()));
        return out;
    }

    /**
     * Blocks, iconed by their item form when they have one. Blocks with no
     * item form get a bare row.
     */
    public static List<Entry> blocks() {
        return entries(BuiltInRegistries.BLOCK, Block::getName,
                block -> {
                    ItemStack stack = new ItemStack(block.asItem());
                    // A block without an item form yields an empty stack, and null makes the row
                    // bare.
                    return stack.isEmpty() ? null : stack;
                });
    }

    /**
     * Entity types, iconed by their spawn egg when they have one.
     */
    public static List<Entry> entities() {
        return entries(BuiltInRegistries.ENTITY_TYPE, EntityType::getDescription,
                type -> {
                    Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
                    // Looks for an item named after the entity plus "_spawn_egg" in its namespace,
                    // e.g. minecraft:pig gives minecraft:pig_spawn_egg; an entity whose egg is
                    // named differently gets no icon.
                    Identifier egg = Identifier.fromNamespaceAndPath(id.getNamespace(), id.getPath() + "_spawn_egg");
                    return BuiltInRegistries.ITEM.getOptional(egg)
                            .map(ItemStack::new)
                            .orElse(null);
                });
    }

    public static List<Entry> effects() {
        return entries(BuiltInRegistries.MOB_EFFECT, MobEffect::getDisplayName, effect -> null);
    }

    public static List<Entry> sounds() {
        // Sounds have no display name here, so the row's name is the id text.
        return entries(BuiltInRegistries.SOUND_EVENT,
                sound -> Component.literal(String.valueOf(BuiltInRegistries.SOUND_EVENT.getKey(sound))),
                sound -> null);
    }

    /**
     * Enchantments, iconed by an enchanted book. Empty before a world is
     * loaded — there is no registry to read yet.
     */
    public static List<Entry> enchantments() {
        // Enchantments come from the level's registry access, so without a client level there is
        // nothing to list.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return List.of();
        }
        // One book stack is shared as the icon of every entry.
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        return level.registryAccess().lookup(Registries.ENCHANTMENT)
                .map(registry -> entries(registry, Enchantment::description,
                        enchantment -> book))
                .orElse(List.of());
    }

    // ---------------------------------------------------------------------
    // The dialog
    // ---------------------------------------------------------------------

    /**
     * Opens a picker over a list of entries.
     *
     * @param initial the id to select, or null. A stale id simply selects
     *                nothing.
     * @param onPick  called with the chosen id, once, on OK
     */
    public static DialogWindow open(UiRoot root, Component title, List<Entry> entries,
                                    @Nullable Identifier initial, Consumer<Identifier> onPick) {
        DialogWindow dialog = new DialogWindow(title).width(WIDTH);

        // A one-element array lets the filter lambda and the search box share the parsed terms;
        // starting EMPTY shows every entry.
        SearchTerms[] terms = new SearchTerms[]{SearchTerms.EMPTY};
        ListView<Entry> list = new ListView<Entry>(() -> entries, RegistryPicker::renderRow)
                .rowHeight(ROW_HEIGHT)
                .filter(entry -> entry.matches(terms[0]))
                .emptyText(Component.translatable("gui.bblib.picker.none"))
                .rowTooltip(entry -> List.of(entry.name(),
                        Component.literal(entry.id().toString())));

        // Double-click picks.
        list.onDoubleClick((entry, button) -> {
            // Selects before accepting so validWhen and onAccept see the double-clicked entry.
            list.selectItem(entry);
            dialog.accept();
        });

        SearchBox search = new SearchBox().onSearch(text -> {
            terms[0] = SearchTerms.parse(text);
            list.invalidateFilter();
        });
        dialog.main().add(search, LayoutData.filled().height(TextField.HEIGHT).margin(new Insets(0, 0, 0, 4)));
        // Unlike Prompt, the height is fixed at 8 * 20 + 2 = 162 pixels whatever the entry count.
        dialog.main().add(list, LayoutData.filled().height(VISIBLE_ROWS * ROW_HEIGHT + 2));

        if (initial != null) {
            // Linear scan, first matching id; an id not in the list leaves nothing selected and OK
            // disabled.
            for (Entry entry : entries) {
                if (entry.id().equals(initial)) {
                    list.selectItem(entry);
                    break;
                }
            }
        }
        dialog.validWhen(() -> list.selectedItem() != null);
        dialog.onAccept(() -> {
            Entry selected = list.selectedItem();
            if (selected != null) {
                onPick.accept(selected.id());
            }
        });
        return dialog.open(root);
    }

    private static void renderRow(UiGraphics g,
                                  Entry entry, int index, Rect row, boolean hovered, boolean selected) {
        int textX = row.x() + 4;
        // With a 16-pixel icon the text moves from x + 4 to x + 22, past the icon at x + 2; in a
        // 20-pixel row the icon sits at y + 2.
        if (entry.icon() != null && !entry.icon().isEmpty()) {
            g.item(entry.icon(), row.x() + 2, row.y() + (row.h() - 16) / 2);
            textX = row.x() + 22;
        }
        // The name at y + 2 and the id at y + 11 make the two lines of a 20-pixel row.
        g.text(entry.name(), textX, row.y() + 2,
                g.color(selected ? ColorToken.ACCENT : ColorToken.TEXT));
        // The id, dimmed, under the name.
        g.text(Component.literal(entry.id().toString()), textX, row.y() + 11,
                g.color(ColorToken.TEXT_DIM));
    }
}

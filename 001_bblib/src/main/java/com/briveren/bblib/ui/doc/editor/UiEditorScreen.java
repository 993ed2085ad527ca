package com.briveren.bblib.ui.doc.editor;

import com.briveren.bblib.BBLib;
import com.briveren.bblib.ui.color.ColorToken;
import com.briveren.bblib.ui.color.Themes;
import com.briveren.bblib.ui.core.LayoutData;
import com.briveren.bblib.ui.core.Panel;
import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.core.Validator;
import com.briveren.bblib.ui.core.Widget;
import com.briveren.bblib.ui.doc.JavaExporter;
import com.briveren.bblib.ui.doc.PropertySpec;
import com.briveren.bblib.ui.doc.UiDocument;
import com.briveren.bblib.ui.doc.UiLayouts;
import com.briveren.bblib.ui.doc.UiNode;
import com.briveren.bblib.ui.doc.WidgetType;
import com.briveren.bblib.ui.doc.WidgetTypes;
import com.briveren.bblib.ui.doc.figma.FigmaClient;
import com.briveren.bblib.ui.geom.Insets;
import com.briveren.bblib.ui.geom.Rect;
import com.briveren.bblib.ui.layout.LinearLayout;
import com.briveren.bblib.ui.render.Painter;
import com.briveren.bblib.ui.render.UiGraphics;
import com.briveren.bblib.ui.screen.BBScreen;
import com.briveren.bblib.ui.util.Modifiers;
import com.briveren.bblib.ui.widget.Confirm;
import com.briveren.bblib.ui.widget.DialogWindow;
import com.briveren.bblib.ui.widget.FormRows;
import com.briveren.bblib.ui.widget.IntField;
import com.briveren.bblib.ui.widget.Label;
import com.briveren.bblib.ui.widget.ListView;
import com.briveren.bblib.ui.widget.MenuBar;
import com.briveren.bblib.ui.widget.MenuItem;
import com.briveren.bblib.ui.widget.Prompt;
import com.briveren.bblib.ui.widget.ScrollPanel;
import com.briveren.bblib.ui.widget.TextArea;
import com.briveren.bblib.ui.widget.TextField;
import com.briveren.bblib.ui.widget.Toasts;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The layout editor. Pick a widget in the structure tree or on the canvas, edit its properties in
 * the panel on the right, insert new widgets from the palette, and save the layout.
 *
 * <p>The layout in hand is a {@link UiDocument}; the canvas rebuilds its preview from that
 * document after every change.
 */
public class UiEditorScreen extends BBScreen {

    /**
     * Properties whose non-empty default is copied into a new node, so it shows text right away.
     * They also appear in the structure tree's labels.
     */
    private static final Set<String> SEEDED = Set.of("text", "label", "title", "options", "item");

    /** Categories whose new widgets are given a unique id. */
    private static final Set<String> NAMED_CATEGORIES = Set.of("Containers", "Controls", "Input");

    private static final int LEFT_WIDTH = 112;

    private UiDocument document;
    /** The layout's identity, or {@code null} for a layout made in the editor and not yet saved. */
    @Nullable private Identifier layoutId;
    /** The file the layout was last saved to, or {@code null}. */
    @Nullable private Path file;
    /**
     * Set by every edit and restore. Cleared only by load and by a save that succeeds.
     */
    private boolean dirty;
    @Nullable private UiNode selected;
    /**
     * A preview-only theme, swapped onto the preview widgets without touching the document.
     */
    @Nullable private Identifier previewTheme;

    private record TreeRow(UiNode node, int depth) {}
    /**
     * A null type marks a category header row.
     */
    private record PaletteRow(@Nullable WidgetType<?> type, String category) {
        @Nullable public WidgetType<?> type() { return type; }
    }

    private Component message = Component.empty();
    private final EditorHistory history = new EditorHistory();
    private final EditorCanvas canvas;
    private final List<TreeRow> treeRows = new ArrayList<>();
    private final List<PaletteRow> paletteRows = new ArrayList<>();

    @Nullable private ListView<TreeRow> tree;
    @Nullable private ScrollPanel properties;

    public UiEditorScreen(@Nullable Identifier id, @Nullable Screen parent) {
        super(Component.literal("UI editor"), parent);
        this.canvas = new EditorCanvas(this);
        // An id with no loaded layout still opens a blank document named after its path. layoutId
        // is kept, so Save writes under that id without asking.
        UiDocument existing = id == null ? null : UiLayouts.get(id);
        this.document = existing != null ? existing : UiDocument.blank(id == null ? "Untitled" : id.getPath());
        this.layoutId = id;
        this.selected = document.root();
    }

    public static void open(@Nullable Identifier id) {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(new UiEditorScreen(id, mc.screen));
    }

    public UiDocument document() { return document; }
    @Nullable public UiNode selected() { return selected; }
    @Nullable public Identifier layoutId() { return layoutId; }
    public boolean isDirty() { return dirty; }

    // ==================== Layout ====================

    @Override
    protected void build(UiRoot root) {
        Panel main = new Panel().layout(LinearLayout.vertical(0));
        main.background((p, g) -> g.fill(p.localRect(), g.color(ColorToken.WINDOW_BG)));
        main.setBounds(new Rect(0, 0, width, height));
        root.add(main);

        main.add(menuBar(), LayoutData.create().height(12).fill(true));

        Panel body = new Panel().layout(LinearLayout.horizontal(2)).padding(2);
        main.add(body, LayoutData.weighted(1).fill(true));

        // Palette over tree, on the left.
        Panel left = new Panel().layout(LinearLayout.vertical(2));
        body.add(left, LayoutData.create().width(LEFT_WIDTH).fill(true));

        Panel palettePanel = new Panel().layout(LinearLayout.vertical(0))
                .chrome(Panel.Chrome.PANEL).header(Component.literal("Widgets")).padding(1);
        left.add(palettePanel, LayoutData.weighted(1).fill(true));
        // The palette rows are filled before the list view that reads them is made.
        rebuildPalette();
        ListView<PaletteRow> palette = new ListView<>(() -> paletteRows, this::renderPaletteRow)
                .rowHeight(11).selectable(false).background(false);
        palette.onClick((row, button) -> {
            // Header rows have no type. Clicks on them, and clicks other than the left button, do
            // nothing.
            if (row.type() != null && button == 0) insert(newNode(row.type()), null);
        });
        palette.rowTooltip(row -> row.type() == null ? List.of() : List.of(Component.literal(row.type().name())
                .withStyle(s -> s.withColor(0xAAAAAA))));
        palettePanel.add(palette, LayoutData.weighted(1).fill(true));

        Panel treePanel = new Panel().layout(LinearLayout.vertical(0))
                .chrome(Panel.Chrome.PANEL).header(Component.literal("Structure")).padding(1);
        left.add(treePanel, LayoutData.weighted(1.2f).fill(true));
        tree = new ListView<>(() -> treeRows, this::renderTreeRow).rowHeight(11).background(false);
        tree.onSelect(row -> select(row.node()));
        tree.onClick((row, button) -> {
            // A right click selects the row before the menu opens, because the menu's actions act
            // on the selection.
            if (button == 1) {
                select(row.node());
                openNodeMenu(row.node(), null, 0, 0);
            }
        });
        treePanel.add(tree, LayoutData.weighted(1).fill(true));

        // The canvas in the middle.
        body.add(canvas, LayoutData.weighted(1).fill(true));

        // Properties on the right.
        properties = (ScrollPanel) new ScrollPanel().padding(3);
        properties.layout(LinearLayout.vertical(0));
        properties.chrome(Panel.Chrome.PANEL).header(Component.literal("Properties"));
        // The panel is a quarter of the screen width, kept between 140 and 190. Widths of 480, 640
        // and 1000 give 140, 160 and 190.
        body.add(properties, LayoutData.create().width(Math.max(140, Math.min(190, width / 4))).fill(true));

        Label status = new Label(Component.empty()).text(this::statusText).dim();
        status.tooltip((Supplier<List<Component>>) () -> {
            // Where a save would write right now, so the target is knowable before you press it.
            Path target = file != null ? file : layoutId != null ? LayoutFiles.saveTarget(layoutId) : null;
            return target == null ? List.of() : List.of(Component.literal(LayoutFiles.describe(target)));
        });
        main.add(status, LayoutData.create().height(11).fill(true).margin(new Insets(3, 1, 3, 0)));

        // previewTheme is a field, so a preview theme chosen earlier is put back whenever build
        // runs again.
        if (previewTheme != null) canvas.theme(Themes.find(previewTheme));
        canvas.rebuild();
        refreshTree();
        refreshProperties();
    }

    private MenuBar menuBar() {
        return new MenuBar()
                .menu("File", () -> List.of(
                        MenuItem.of(Component.literal("New...  Ctrl+N"), this::newLayout),
                        MenuItem.of(Component.literal("Open...  Ctrl+O"), this::openPrompt),
                        MenuItem.of(Component.literal("Save  Ctrl+S"), this::save),
                        MenuItem.of(Component.literal("Save as..."), this::saveAs),
                        MenuItem.of(Component.literal("Reload from disk"), this::reload)
                                .enabled(layoutId != null),
                        MenuItem.separator(),
                        MenuItem.of(Component.literal("Import from Figma..."), this::importFromFigma),
                        MenuItem.of(Component.literal("Import again from Figma"), this::reimportFromFigma)
                                // It has to have been imported once to be imported again.
                                .enabled(!FigmaClient.loadSettings().lastLink().isBlank()),
                        MenuItem.of(Component.literal("Export Java"), this::exportJava),
                        MenuItem.of(Component.literal("Copy layout JSON"), this::copyDocument),
                        MenuItem.of(Component.literal("Paste layout JSON"), this::pasteDocument),
                        MenuItem.separator(),
                        MenuItem.of(Component.literal("Close"), this::onEscape)))
                .menu("Edit", () -> List.of(
                        MenuItem.of(Component.literal("Undo  Ctrl+Z"), this::undo).enabled(history.canUndo()),
                        MenuItem.of(Component.literal("Redo  Ctrl+Y"), this::redo).enabled(history.canRedo()),
                        MenuItem.separator(),
                        MenuItem.of(Component.literal("Copy  Ctrl+C"), this::copyNode).enabled(selected != null),
                        MenuItem.of(Component.literal("Paste  Ctrl+V"), this::pasteNode),
                        MenuItem.of(Component.literal("Duplicate  Ctrl+D"), this::duplicate)
                                .enabled(canEditSelected()),
                        MenuItem.of(Component.literal("Delete  Del"), this::delete).enabled(canEditSelected()),
                        MenuItem.separator(),
                        MenuItem.of(Component.literal("Move up  Alt+Up"), () -> moveSelected(-1)).enabled(canEditSelected()),
                        MenuItem.of(Component.literal("Move down  Alt+Down"), () -> moveSelected(1)).enabled(canEditSelected()),
                        MenuItem.of(Component.literal("Wrap in panel"), this::wrapInPanel).enabled(canEditSelected()),
                        MenuItem.of(Component.literal("Select parent"), this::selectParent).enabled(canEditSelected())))
                .menu("Insert", () -> insertItems(null))
                .menu("View", () -> List.of(
                        MenuItem.of(Component.literal(canvas.isPreviewing() ? "Stop preview  P" : "Preview  P"), this::togglePreview),
                        MenuItem.of(Component.literal(canvas.showsGrid() ? "Hide grid" : "Show grid"),
                                () -> canvas.setGrid(!canvas.showsGrid())),
                        MenuItem.separator(),
                        MenuItem.of(Component.literal("Zoom in  Ctrl+="), () -> canvas.setZoom(canvas.zoom() + 0.25f)),
                        MenuItem.of(Component.literal("Zoom out  Ctrl+-"), () -> canvas.setZoom(canvas.zoom() - 0.25f)),
                        MenuItem.of(Component.literal("Reset view  Ctrl+0"), canvas::resetView),
                        MenuItem.separator(),
                        MenuItem.subMenu(Component.literal("Preview theme"), themeItems())));
    }

    private List<MenuItem> themeItems() {
        List<MenuItem> items = new ArrayList<>();
        // "> " marks the theme in use. The menu is rebuilt each time it opens, so the mark follows
        // the current theme.
        items.add(MenuItem.of(Component.literal((previewTheme == null ? "> " : "") + "Default"),
                () -> setPreviewTheme(null)));
        for (Identifier id : Themes.ids()) {
            items.add(MenuItem.of(Component.literal((id.equals(previewTheme) ? "> " : "") + id),
                    () -> setPreviewTheme(id)));
        }
        return items;
    }

    private void setPreviewTheme(@Nullable Identifier id) {
        previewTheme = id;
        // null returns the canvas to the default theme. The document is never changed by this.
        canvas.theme(id == null ? null : Themes.find(id));
    }

    private List<MenuItem> insertItems(@Nullable UiNode container) {
        Map<String, List<MenuItem>> byCategory = new LinkedHashMap<>();
        for (WidgetType<?> type : WidgetTypes.all()) {
            byCategory.computeIfAbsent(type.category(), c -> new ArrayList<>())
                    .add(MenuItem.of(Component.literal(type.displayName()), () -> insert(newNode(type), container)));
        }
        List<MenuItem> items = new ArrayList<>();
        byCategory.forEach((category, entries) -> items.add(MenuItem.subMenu(Component.literal(category), entries)));
        return items;
    }

    private void rebuildPalette() {
        paletteRows.clear();
        Map<String, List<WidgetType<?>>> byCategory = new LinkedHashMap<>();
        for (WidgetType<?> type : WidgetTypes.all()) {
            byCategory.computeIfAbsent(type.category(), c -> new ArrayList<>()).add(type);
        }
        byCategory.forEach((category, types) -> {
            paletteRows.add(new PaletteRow(null, category));
            for (WidgetType<?> type : types) paletteRows.add(new PaletteRow(type, category));
        });
    }

    private void renderPaletteRow(UiGraphics g, PaletteRow row, int index, Rect rect,
                                  boolean hovered, boolean selectedRow) {
        if (row.type() == null) {
            g.text(Component.literal(row.category()), rect.x() + 2, rect.y() + 2,
                    g.color(ColorToken.TEXT_TITLE), false);
            return;
        }
        if (hovered) Painter.hoverTint(g, rect);
        g.text(Component.literal(row.type().displayName()), rect.x() + 8, rect.y() + 2,
                g.color(hovered ? ColorToken.TEXT : ColorToken.TEXT_DIM), false);
    }

    private void renderTreeRow(UiGraphics g, TreeRow row, int index, Rect rect,
                               boolean hovered, boolean selectedRow) {
        if (selectedRow) Painter.selectionTint(g, rect);
        else if (hovered) Painter.hoverTint(g, rect);
        // Each level indents by 6, and the connector runs from 5 to 2 left of the text. At depth 2
        // the text starts at rect.x + 14.
        int x = rect.x() + 2 + row.depth() * 6;
        if (row.depth() > 0) {
            g.hLine(x - 5, x - 2, rect.y() + 5, g.color(ColorToken.BORDER_SOFT));
        }
        ColorToken color = selectedRow ? ColorToken.ACCENT
                : row.node() == document.root() ? ColorToken.TEXT_TITLE : ColorToken.TEXT;
        g.text(Component.literal(describe(row.node())), x, rect.y() + 2, g.color(color), false);
    }

    /** Type, id, and the first non-empty text, label or title, shortened. */
    public static String describe(UiNode node) {
        WidgetType<?> type = WidgetTypes.get(node.type());
        StringBuilder out = new StringBuilder(type != null ? type.displayName() : node.type());
        if (node.id() != null) out.append(" #").append(node.id());
        for (String key : List.of("text", "label", "title")) {
            Object value = node.props().get(key);
            if (value != null && !PropertySpec.asString(value).isEmpty()) {
                String text = PropertySpec.asString(value);
                // Text of up to 14 characters is shown whole. Longer text keeps 13 characters plus
                // "...", so "Hello wonderful world" shows as "Hello wonderf...".
                out.append(" \"").append(text.length() > 14 ? text.substring(0, 13) + "..." : text).append('"');
                break;
            }
        }
        return out.toString();
    }

    private Component statusText() {
        StringBuilder out = new StringBuilder(layoutId == null ? "Unsaved layout" : layoutId.toString());
        if (dirty) out.append(" *");
        // Zoom is shown only when it is not 100%. A zoom of 1.25 shows "125%".
        if (canvas.zoom() != 1f) out.append("   ").append(Math.round(canvas.zoom() * 100)).append('%');
        // A message takes the place of the save target until the next edit clears it.
        if (!message.getString().isEmpty()) out.append("   ").append(message.getString());
        else {
            Path target = file != null ? file : layoutId != null ? LayoutFiles.saveTarget(layoutId) : null;
            if (target != null) out.append("   ").append(LayoutFiles.describe(target));
        }
        return Component.literal(out.toString());
    }

    // ==================== State ====================

    private void message(String text) {
        message = Component.literal(text);
    }

    void refreshTree() {
        treeRows.clear();
        addRows(document.root(), 0);
        syncTreeSelection();
    }

    private void addRows(UiNode node, int depth) {
        treeRows.add(new TreeRow(node, depth));
        for (UiNode child : node.children()) addRows(child, depth + 1);
    }

    private void syncTreeSelection() {
        if (tree == null) return;
        for (TreeRow row : treeRows) {
            if (row.node() == selected) {
                tree.selectItem(row, false);
                tree.revealSelection();
                return;
            }
        }
        tree.clearSelection();
    }

    /** Rebuild the property panel for the current selection, keeping the scroll position. */
    void refreshProperties() {
        if (properties == null) return;
        // The offset is read before clearing. The new content is laid out before it is set back,
        // so the panel can scroll as far as it did before.
        int offset = properties.offset();
        properties.clear();
        properties.add(PropertyEditor.build(this, selected), LayoutData.create().fill(true));
        properties.layoutNow();
        properties.setOffset(offset);
    }

    /** Selects a node: in the tree, on the canvas, and in the properties panel. */
    void select(@Nullable UiNode node) {
        // Any selection, even of the same node, ends merging, so the next edit starts a new undo
        // step.
        history.breakMerge();
        // Reselecting the current node only re-syncs the tree row and keeps the property panel as
        // it is.
        if (node == selected) {
            syncTreeSelection();
            return;
        }
        selected = node;
        if (node != null) canvas.reveal(node);
        syncTreeSelection();
        refreshProperties();
    }

    private boolean canEditSelected() {
        return selected != null && selected != document.root();
    }

    // ==================== Editing ====================

    private EditorHistory.State state() {
        // The selection is stored as a path from the root, not as a node. A restore parses new
        // node objects from the JSON, and the old reference would point at nothing in the new
        // tree.
        return new EditorHistory.State(document.toJsonString(),
                selected == null ? List.of() : EditorRules.pathOf(document.root(), selected));
    }

    void recordUndo(@Nullable String key) {
        history.record(state(), key);
    }

    void historyBreak() {
        history.breakMerge();
    }

    /**
     * Property edits update the panel in place, so only structural changes rebuild the tree and
     * the property panel.
     */
    void documentChanged(boolean structure) {
        dirty = true;
        // Any edit clears the status message, so the save target path shows again.
        message = Component.empty();
        canvas.rebuild();
        if (structure) {
            refreshTree();
            refreshProperties();
        }
    }

    /** An edit to the document as a whole, like its name. */
    void editDocument(String key, Runnable change) {
        recordUndo("document:" + key);
        change.run();
        documentChanged(false);
    }

    /** An edit to {@code node}. {@code treeLabel} names whether the tree's row may have changed. */
    void editNode(UiNode node, String key, Runnable change, boolean treeLabel) {
        // The undo key pairs this node object with the property key, so a run of edits to one
        // property of one node gives the same key each time, and the history can treat them as one
        // step. After an undo the nodes are new objects, so the same property gets a new key.
        recordUndo(System.identityHashCode(node) + ":" + key);
        change.run();
        documentChanged(false);
        if (treeLabel) refreshTree();
    }

    /**
     * Writes a property or layout value. A default value removes the key entirely, so the saved
     * layout stays free of cruft.
     */
    void setValue(UiNode node, PropertySpec<?> spec, @Nullable Object value, boolean layout) {
        // Storing null for a default removes the key. A layout that sets a value equal to its
        // default therefore saves without that key.
        Object stored = PropertyEditor.isDefault(spec, value) ? null : value;
        editNode(node, (layout ? "layout:" : "prop:") + spec.name(), () -> {
            if (layout) node.layout(spec.name(), stored);
            else node.prop(spec.name(), stored);
        }, !layout && SEEDED.contains(spec.name()));
    }

    private void restore(EditorHistory.State state) {
        // The whole document is swapped for a fresh parse. Every UiNode reference held before this
        // line, including selected, is stale afterwards.
        document = UiDocument.fromJsonString(state.json());
        selected = EditorRules.atPath(document.root(), state.selection());
        // The document is marked dirty even when undo lands back on the saved state, because the
        // history does not record which state was saved.
        dirty = true;
        canvas.rebuild();
        refreshTree();
        refreshProperties();
    }

    private void undo() {
        // The current state is passed in so the history can keep it for redo.
        EditorHistory.State previous = history.undo(state());
        if (previous == null) {
            message("Nothing to undo");
            return;
        }
        restore(previous);
    }

    private void redo() {
        EditorHistory.State next = history.redo(state());
        if (next == null) {
            message("Nothing to redo");
            return;
        }
        restore(next);
    }

    private UiNode newNode(WidgetType<?> type) {
        UiNode node = new UiNode(type.name());
        for (PropertySpec<?> spec : type.properties()) {
            Object def = spec.defaultValue();
            // Only seeded properties with a non-empty default are copied. Every other property
            // stays absent and so keeps its default.
            if (SEEDED.contains(spec.name()) && def != null && !PropertySpec.asString(def).isEmpty()) {
                // A visible starting default, so the widget does not appear as a blank box.
                node.prop(spec.name(), def);
            }
        }
        // Only widgets in these categories get an id, and it is unique within the current
        // document.
        if (NAMED_CATEGORIES.contains(type.category())) {
            node.id(EditorRules.uniqueId(document.root(), type.name()));
        }
        return node;
    }

    /**
     * Gives {@code node} a position inside {@code parent} that its container understands and that
     * leaves you with something on screen to click and select.
     */
    private void prepare(UiNode node, UiNode parent) {
        WidgetType<?> type = WidgetTypes.get(node.type());
        // An unregistered type falls back to 60 by 14.
        int defaultW = type != null ? type.defaultWidth() : 60;
        int defaultH = type != null ? type.defaultHeight() : 14;
        String layout = EditorRules.layoutOf(parent);
        switch (layout) {
            case "absolute" -> {
                if (!node.props().containsKey("x") && !node.props().containsKey("y")) {
                    // New widgets cascade down and to the right over 8 slots, then wrap. With 10
                    // children, n is 2 and the widget goes to x = y = 20.
                    int n = parent.children().size() % 8;
                    node.prop("x", 4 + n * 8).prop("y", 4 + n * 8);
                }
                if (!node.props().containsKey("w")) node.prop("w", defaultW);
                if (!node.props().containsKey("h")) node.prop("h", defaultH);
            }
            case "tabs" -> {
                if (!node.layout().containsKey("tab")) node.layout("tab", "Tab " + (parent.children().size() + 1));
            }
            // Plain controls and inputs in a form get their type's name as the row label. Sections
            // and containers get none.
            case "form" -> {
                if (type != null && !node.type().equals("section") && !node.layout().containsKey("label")
                        && NAMED_CATEGORIES.contains(type.category()) && !type.isContainer()) {
                    node.layout("label", type.displayName());
                }
            }
            default -> {
                boolean linear = layout.equals("vertical") || layout.equals("horizontal");
                if (linear && type != null && type.isContainer()) {
                    // A container in a linear layout is sized along the axis and fills across it.
                    String key = layout.equals("vertical") ? "height" : "width";
                    if (!node.layout().containsKey(key)) {
                        node.layout(key, layout.equals("vertical") ? defaultH : defaultW);
                    }
                    if (!node.layout().containsKey("fill")) node.layout("fill", true);
                } else if (!node.props().containsKey("w") && !node.props().containsKey("h")) {
                    node.prop("w", defaultW).prop("h", defaultH);
                }
                if (layout.equals("anchor") && !node.layout().containsKey("anchor")) {
                    node.layout("anchor", "top_left");
                }
                // In a vertical layout every child fills across by default, not only containers.
                if (layout.equals("vertical") && !node.layout().containsKey("fill")) {
                    node.layout("fill", true);
                }
            }
        }
    }

    /**
     * Inserts {@code node}: into {@code container} if given, else into the selected container, after
     * the selected widget, or into the root.
     */
    void insert(UiNode node, @Nullable UiNode container) {
        UiNode root = document.root();
        UiNode parent;
        int index;
        if (container != null) {
            parent = container;
            index = parent.children().size();
        } else if (selected != null && EditorRules.isContainer(selected)) {
            parent = selected;
            index = parent.children().size();
        } else if (selected != null && selected != root && root.parentOf(selected) != null) {
            parent = root.parentOf(selected);
            index = parent.children().indexOf(selected) + 1;
        } else if (EditorRules.isContainer(root)) {
            parent = root;
            index = root.children().size();
        } else {
            message("The root widget cannot hold children");
            return;
        }
        // The undo state is recorded before anything is changed, so undo returns to the document
        // as it was before the insert.
        recordUndo(null);
        // prepare runs before the add, so children().size() inside it counts only the existing
        // siblings. With 3 siblings, a new tab is named "Tab 4".
        prepare(node, parent);
        parent.children().add(index, node);
        selected = node;
        documentChanged(true);
        canvas.reveal(node);
        message("Added " + describe(node));
    }

    private void delete() {
        if (!canEditSelected()) return;
        UiNode parent = document.root().parentOf(selected);
        if (parent == null) return;
        recordUndo(null);
        int index = parent.children().indexOf(selected);
        parent.children().remove(index);
        // The selection stays at the same position, on the last sibling if the deleted one was
        // last, or on the parent if none are left. Deleting index 2 of 3 selects index min(2, 1) =
        // 1.
        selected = parent.children().isEmpty() ? parent
                : parent.children().get(Math.min(index, parent.children().size() - 1));
        documentChanged(true);
    }

    /** Ids must be unique or they are not ids; give every node under the copy a new one if taken. */
    private void reId(UiNode node) {
        if (node.id() != null && document.root().findById(node.id()) != null) {
            // Trailing digits are stripped before a new id is asked for, so a copy of "button3"
            // gets a fresh "button" id and not "button31". Only taken ids change. The loop still
            // recurses into children whose parent kept its id.
            node.id(EditorRules.uniqueId(document.root(), node.id().replaceAll("\\d+$", "")));
        }
        for (UiNode child : node.children()) reId(child);
    }

    private void duplicate() {
        if (!canEditSelected()) return;
        UiNode parent = document.root().parentOf(selected);
        if (parent == null) return;
        recordUndo(null);
        UiNode copy = selected.copy();
        // reId runs while the copy is still outside the document, so the original's ids count as
        // taken.
        reId(copy);
        // Only absolute layouts place by x and y. Other layouts position the copy by its order, so
        // it needs no offset.
        if (EditorRules.layoutOf(parent).equals("absolute")) {
            // Offset the copy so it does not sit exactly on top of the original.
            copy.prop("x", PropertySpec.asInt(copy.prop("x")) + 8)
                    .prop("y", PropertySpec.asInt(copy.prop("y")) + 8);
        }
        // The copy goes right after the original.
        parent.children().add(parent.children().indexOf(selected) + 1, copy);
        selected = copy;
        documentChanged(true);
    }

    private void moveSelected(int delta) {
        if (!canEditSelected()) return;
        UiNode parent = document.root().parentOf(selected);
        if (parent == null) return;
        int index = parent.children().indexOf(selected);
        int target = index + delta;
        // Moving past either end does nothing and records no undo step.
        if (target < 0 || target >= parent.children().size()) return;
        recordUndo(null);
        parent.children().remove(index);
        parent.children().add(target, selected);
        documentChanged(true);
    }

    /** Puts the selection inside a new panel that takes over its position. */
    private void wrapInPanel() {
        if (!canEditSelected()) return;
        UiNode parent = document.root().parentOf(selected);
        if (parent == null) return;
        recordUndo(null);
        UiNode wrapper = new UiNode("panel").prop("layout", "vertical").prop("gap", 2);
        // The wrapper carries the layout data and position on, so the layout does not shift
        // around it.
        wrapper.layout().putAll(selected.layout());
        // The layout data moves to the wrapper and the child's own copy is cleared. This keeps the
        // wrapper in the old slot of the parent's layout and stops the child from reusing the old
        // parent's keys inside the wrapper.
        selected.layout().clear();
        for (String key : List.of("x", "y", "w", "h")) {
            Object value = selected.props().remove(key);
            if (value != null) wrapper.prop(key, value);
        }
        // The wrapper replaces the selection at the same index, so sibling order is kept, and only
        // then is the selection moved inside it.
        parent.children().set(parent.children().indexOf(selected), wrapper);
        wrapper.child(selected);
        // The wrapper lays out vertically, so the child is set to fill its width.
        selected.layout("fill", true);
        selected = wrapper;
        documentChanged(true);
    }

    private void selectParent() {
        if (selected == null) return;
        UiNode parent = document.root().parentOf(selected);
        if (parent != null) select(parent);
    }

    // ==================== Clipboard ====================

    private void copyNode() {
        if (selected == null) return;
        Minecraft.getInstance().keyboardHandler.setClipboard(selected.toJson().toString());
        message("Copied " + describe(selected));
    }

    private void pasteNode() {
        UiNode node = nodeFromClipboard();
        if (node == null) {
            message("The clipboard does not hold a widget");
            return;
        }
        reId(node);
        insert(node, null);
    }

    /** A widget node from the clipboard: a bare node, or the root out of a layout document. */
    @Nullable
    private static UiNode nodeFromClipboard() {
        // Any failure to parse or build a node, including an empty or non-JSON clipboard, ends as
        // null.
        try {
            JsonElement json = JsonParser.parseString(Minecraft.getInstance().keyboardHandler.getClipboard());
            if (!json.isJsonObject()) return null;
            JsonObject object = json.getAsJsonObject();
            // A whole copied layout holds its tree under "root". That root is pasted as a single
            // widget.
            if (object.has("root") && object.get("root").isJsonObject()) object = object.getAsJsonObject("root");
            if (!object.has("type")) return null;
            return UiNode.fromJson(object);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void copyDocument() {
        Minecraft.getInstance().keyboardHandler.setClipboard(document.toJsonString());
        message("Copied the layout JSON");
    }

    private void pasteDocument() {
        UiDocument pasted;
        try {
            pasted = UiDocument.fromJsonString(Minecraft.getInstance().keyboardHandler.getClipboard());
        } catch (RuntimeException e) {
            message("The clipboard does not hold a layout");
            return;
        }
        replaceDocument(pasted, "Pasted the layout from the clipboard");
    }

    /** Swaps the whole document, as one undoable step. */
    public void replaceDocument(UiDocument replacement, String note) {
        // Recorded before the swap, so undo brings back the document that was replaced.
        recordUndo(null);
        document = replacement;
        selected = document.root();
        documentChanged(true);
        message(note);
    }

    // ==================== Context menu ====================

    /** The right-click menu for {@code node}, or the root when null; opened at {@code anchor} if given. */
    void openNodeMenu(@Nullable UiNode node, @Nullable Widget anchor, int offsetX, int offsetY) {
        List<MenuItem> items = new ArrayList<>();
        UiNode target = node != null ? node : document.root();
        items.add(MenuItem.title(Component.literal(describe(target))));
        if (EditorRules.isContainer(target)) {
            items.add(MenuItem.subMenu(Component.literal("Add child"), insertItems(target)));
        }
        // These actions work on the selection, not on target, so callers select target first, as
        // the tree's right click does.
        boolean editable = target != document.root();
        items.add(MenuItem.of(Component.literal("Duplicate"), this::duplicate).enabled(editable));
        items.add(MenuItem.of(Component.literal("Delete"), this::delete).enabled(editable));
        items.add(MenuItem.separator());
        items.add(MenuItem.of(Component.literal("Move up"), () -> moveSelected(-1)).enabled(editable));
        items.add(MenuItem.of(Component.literal("Move down"), () -> moveSelected(1)).enabled(editable));
        items.add(MenuItem.of(Component.literal("Wrap in panel"), this::wrapInPanel).enabled(editable));
        items.add(MenuItem.of(Component.literal("Select parent"), this::selectParent).enabled(editable));
        items.add(MenuItem.separator());
        items.add(MenuItem.of(Component.literal("Copy"), this::copyNode));
        items.add(MenuItem.of(Component.literal("Paste"), this::pasteNode));
        if (anchor != null) root().openContextMenu(items, anchor, offsetX, offsetY);
        else root().openContextMenu(items);
    }

    // ==================== Preview ====================

    private void togglePreview() {
        canvas.setPreviewing(!canvas.isPreviewing());
        // Leaving preview rebuilds the canvas from the document, so whatever the preview widgets
        // were changed to by input is replaced by the document's values.
        if (!canvas.isPreviewing()) canvas.rebuild();
        message(canvas.isPreviewing() ? "Preview: widgets take input, press P or Esc to go back" : "Editing");
    }

    // ==================== File ====================

    private void confirmDiscard(Runnable action) {
        // With nothing unsaved, the action runs at once, with no dialog.
        if (!dirty) {
            action.run();
            return;
        }
        Confirm.ask(root(), Component.literal("Discard changes?"),
                Component.literal("This layout has unsaved changes."), action);
    }

    /**
     * Loading starts a new history and forgets the saved file, so undo cannot reach into the
     * previous layout.
     */
    private void load(@Nullable Identifier id, UiDocument doc) {
        document = doc;
        layoutId = id;
        file = null;
        dirty = false;
        selected = doc.root();
        history.clear();
        canvas.resetView();
        canvas.rebuild();
        refreshTree();
        refreshProperties();
    }

    /**
     * The colon test makes the namespace always typed out, not filled in by Identifier parsing.
     * Strip is applied here and again in parse, so padded input passes.
     */
    private static final Validator<String> ID_VALIDATOR = Validator.of(
            s -> s.contains(":") && net.minecraft.resources.Identifier.tryParse(s.strip()) != null,
            Component.literal("Use namespace:path, for example mymod:settings"));

    private void newLayout() {
        confirmDiscard(() -> Prompt.text(root(), Component.literal("New layout"), Component.literal("Id"),
                layoutId == null ? "bblib:" : layoutId.getNamespace() + ":", ID_VALIDATOR, value -> {
                    // Parse cannot fail here, because the prompt accepts only values that pass
                    // ID_VALIDATOR.
                    Identifier id = Identifier.parse(value.strip());
                    load(id, UiDocument.blank(id.getPath()));
                    message("New layout " + id);
                }));
    }

    private void openPrompt() {
        List<Identifier> ids = new ArrayList<>(UiLayouts.ids());
        if (ids.isEmpty()) {
            message("No layouts found in resource packs or config/bblib/ui");
            return;
        }
        confirmDiscard(() -> Prompt.choose(root(), Component.literal("Open layout"), ids,
                id -> net.minecraft.network.chat.Component.literal(id.toString()),
                layoutId, id -> {
                    UiDocument doc = UiLayouts.get(id);
                    if (doc == null) {
                        message("Could not read " + id);
                        return;
                    }
                    load(id, doc);
                    message("Opened " + id);
                }));
    }

    private void reload() {
        if (layoutId == null) return;
        Identifier id = layoutId;
        confirmDiscard(() -> {
            // Prefer the file on disk; fall back to the loaded layouts only when there is no file.
            Path target = file != null ? file : LayoutFiles.saveTarget(id);
            UiDocument doc = null;
            // A missing file is not an error. The lookup falls through to the loaded layouts, and
            // a file that exists but cannot be read stops the reload.
            if (Files.isRegularFile(target)) {
                try {
                    doc = UiLayouts.read(target);
                } catch (IOException | RuntimeException e) {
                    message("Could not read " + LayoutFiles.describe(target) + ": " + e.getMessage());
                    return;
                }
            }
            if (doc == null) doc = UiLayouts.get(id);
            if (doc == null) {
                message("Nothing saved for " + id + " yet");
                return;
            }
            // load clears file, so the file is put back afterwards. Without this, a later save
            // would go to the default target and not to the file just reloaded.
            Path keep = file;
            load(id, doc);
            file = keep;
            message("Reloaded " + id);
        });
    }

    private void save() {
        if (layoutId == null) {
            saveAs();
            return;
        }
        writeTo(layoutId, file != null ? file : LayoutFiles.saveTarget(layoutId));
    }

    private void saveAs() {
        String initial = layoutId != null ? layoutId.toString()
                : "bblib:" + JavaExporter.identifier(document.name()).toLowerCase();
        Prompt.text(root(), Component.literal("Save layout as"), Component.literal("Id"), initial, ID_VALIDATOR, value -> {
            Identifier id = Identifier.parse(value.strip());
            writeTo(id, LayoutFiles.saveTarget(id));
        });
    }

    private void writeTo(Identifier id, Path target) {
        try {
            // If the write fails, layoutId, file and dirty stay as they were, and the layout still
            // counts as unsaved.
            UiLayouts.write(target, document);
        } catch (IOException e) {
            BBLib.LOGGER.error("Could not save UI layout to {}", target, e);
            Toasts.error(Component.literal("Save failed"),
                    Component.literal(e.getMessage() == null ? target.toString() : e.getMessage()));
            // Say it in the status line too, not just in the toast, which expires.
            message("Save failed: " + e.getMessage());
            return;
        }
        layoutId = id;
        file = target;
        dirty = false;
        // Keep the loaded layouts in step when the save went to a source file.
        if (LayoutFiles.isSourceFile(target)) UiLayouts.update(id, document.copy());
        message("Saved to " + LayoutFiles.describe(target));
    }

    // ==================== Figma ====================

    /** Asks for the link, the token and the import scale, then imports. */
    private void importFromFigma() {
        FigmaClient.Settings settings = FigmaClient.loadSettings();
        DialogWindow dialog = new DialogWindow(Component.literal("Import from Figma"))
                .width(Math.min(320, width - 20));

        TextField link = new TextField().maxLength(512)
                .hint(Component.literal("Copy link to selection"));
        link.setValue(settings.lastLink());

        TextField token = new TextField().maxLength(256).hint(Component.literal(
                FigmaClient.hasEnvironmentToken() ? "Using FIGMA_TOKEN" : "Personal access token"));
        token.setValue(settings.token());

        IntField scale = new IntField().range(1, 8);
        scale.setValue(settings.scale());
        scale.tooltip(Component.literal("Figma pixels per GUI pixel"));

        dialog.main().add(new FormRows().labelWidth(36)
                .row("Link", link).row("Token", token).row("Scale", scale), LayoutData.filled());
        // The field values are read when the dialog is accepted, not when it is built.
        dialog.onAccept(() -> startFigmaImport(link.value(), token.value(), scale.intValue()));
        dialog.open(root());
        link.requestFocus();
    }

    /** Runs the last import again, without asking. */
    private void reimportFromFigma() {
        FigmaClient.Settings settings = FigmaClient.loadSettings();
        // With no earlier link there is nothing to repeat, so the full dialog opens instead.
        if (settings.lastLink().isBlank()) {
            importFromFigma();
            return;
        }
        startFigmaImport(settings.lastLink(), settings.token(), settings.scale());
    }

    private void startFigmaImport(String linkText, String tokenText, int scale) {
        FigmaClient.Link link = FigmaClient.parseLink(linkText);
        if (link == null) {
            message("That is not a Figma file or frame link");
            return;
        }
        // Remember the settings, token included, for next time.
        try {
            // A failure to store the settings is only logged. The import still goes ahead with the
            // values typed in.
            FigmaClient.saveSettings(new FigmaClient.Settings(tokenText.strip(), linkText.strip(), scale));
        } catch (java.io.IOException e) {
            BBLib.LOGGER.warn("Could not save Figma settings to {}", FigmaClient.settingsFile(), e);
        }

        message("Importing from Figma...");
        FigmaClient.importFrame(link, FigmaClient.effectiveToken(tokenText), scale)
                .whenComplete((doc, error) -> Minecraft.getInstance().execute(() -> {
                    if (error != null) {
                        String reason = FigmaClient.describe(error);
                        message("Figma import failed: " + reason);
                        Toasts.error(Component.literal("Figma import failed"), Component.literal(reason));
                        return;
                    }
                    // The import goes through replaceDocument, so it is one undoable step, and the
                    // history is kept.
                    replaceDocument(doc, "Imported " + doc.name() + " from Figma");
                }));
    }

    private void exportJava() {
        String code = JavaExporter.export(document);
        // Always to the clipboard; also to a file when the layout has an id.
        Minecraft.getInstance().keyboardHandler.setClipboard(code);
        if (layoutId == null) {
            message("Copied the Java to the clipboard");
            return;
        }
        Path target = LayoutFiles.exportFile(layoutId);
        try {
            // Parent folders are made first, so the first export of a layout does not fail on a
            // missing folder.
            Files.createDirectories(target.getParent());
            Files.writeString(target, code, StandardCharsets.UTF_8);
            message("Copied the Java to the clipboard and wrote " + LayoutFiles.describe(target));
        } catch (IOException e) {
            message("Copied the Java to the clipboard; writing " + LayoutFiles.describe(target) + " failed");
        }
    }

    // ==================== Input ====================

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (shortcut(event.key())) return true;
        return super.keyPressed(event);
    }

    private boolean shortcut(int key) {
        // While a dialog, menu or other layer is open, no shortcut applies and keys go to the
        // layer.
        if (!root().layers().isEmpty()) return false;
        Widget focused = root().focused();
        boolean typing = focused instanceof TextField || focused instanceof TextArea;
        boolean ctrl = Modifiers.ctrl();
        // Ctrl+S is checked before the typing test, so it saves even while a text field has focus.
        // Every other shortcut below is left to the focused field.
        if (ctrl && key == GLFW.GLFW_KEY_S) {
            save();
            return true;
        }
        if (typing) return false;
        if (ctrl) {
            switch (key) {
                // Ctrl+Shift+Z redoes, as Ctrl+Y does.
                case GLFW.GLFW_KEY_Z -> { if (Modifiers.shift()) redo(); else undo(); }
                case GLFW.GLFW_KEY_Y -> redo();
                case GLFW.GLFW_KEY_C -> copyNode();
                case GLFW.GLFW_KEY_V -> pasteNode();
                case GLFW.GLFW_KEY_D -> duplicate();
                case GLFW.GLFW_KEY_N -> newLayout();
                case GLFW.GLFW_KEY_O -> openPrompt();
                case GLFW.GLFW_KEY_0 -> canvas.resetView();
                case GLFW.GLFW_KEY_EQUAL, GLFW.GLFW_KEY_KP_ADD -> canvas.setZoom(canvas.zoom() + 0.25f);
                case GLFW.GLFW_KEY_MINUS, GLFW.GLFW_KEY_KP_SUBTRACT -> canvas.setZoom(canvas.zoom() - 0.25f);
                // Other Ctrl combinations are not consumed, so they still reach the default key
                // handling.
                default -> { return false; }
            }
            return true;
        }
        if (Modifiers.alt() && (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN)) {
            moveSelected(key == GLFW.GLFW_KEY_UP ? -1 : 1);
            return true;
        }
        // During preview, Delete is passed on to the preview widgets and does not delete the
        // selection.
        if (key == GLFW.GLFW_KEY_DELETE && !canvas.isPreviewing()) {
            delete();
            return true;
        }
        if (key == GLFW.GLFW_KEY_P && (!canvas.isPreviewing() || (focused == null) || !isInside(focused, canvas))) {
            // P means preview while you are working the canvas, but once a preview widget has focus
            // it has to keep being typeable.
            togglePreview();
            return true;
        }
        return false;
    }

    private static boolean isInside(Widget widget, Widget ancestor) {
        // The widget itself counts as inside.
        for (Widget w = widget; w != null; w = w.parent()) if (w == ancestor) return true;
        return false;
    }

    @Override
    protected void onEscape() {
        // Escape leaves preview first. Only a second Escape asks to close.
        if (canvas.isPreviewing()) {
            togglePreview();
            return;
        }
        confirmDiscard(this::onClose);
    }

}

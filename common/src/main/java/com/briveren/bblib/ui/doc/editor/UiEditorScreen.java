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
import com.briveren.bblib.ui.layout.TrackSize;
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
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A visual editor for UI layouts, with export to Java.
 *
 * <p>The tree, palette and property panel are ordinary BBLib widgets - the editor is written in
 * the library it edits.
 */
public class UiEditorScreen extends BBScreen {
    /** Properties that {@link #newNode} seeds, so a fresh label is not invisible. */
    private static final Set<String> SEEDED = Set.of("text", "label", "title", "options", "item");

    private static final int LEFT_WIDTH = 112;

    private UiDocument document;

    private @Nullable Identifier layoutId;

    private @Nullable Path file;

    private boolean dirty;

    private @Nullable UiNode selected;

    private static final String TABLE_CATEGORY = "Containers";
    /**
     * An in-progress drag from the palette, the tree or the canvas, from grab to drop.
     */
    private static final class ActiveDrag {
        /**
         * The widgets carried; empty for a palette drag.
         */
        final List<UiNode> nodes;
        /**
         * The palette row for a palette drag; null when dragging existing widgets.
         */
        final @Nullable PaletteRow row;
        final String label;
        /**
         * The grab offset passed to canvas.dropAt; 0,0 for tree and palette drags.
         */
        final double grabX;
        final double grabY;
        /** Pre-drag state to restore on cancel or rejection; null unless the drag previews live. */
        final @Nullable EditorHistory.State before;
        final boolean wasDirty;
        /**
         * Where a release would land; null means over nothing.
         */
        @Nullable EditorRules.Drop drop;
        /**
         * The tree row drawn with the drop indicator; -1 for none.
         */
        int treeRow = -1;
        /** -1 above centre, 0 centre, +1 below. */
        int treeZone;
        /** Latest cursor, kept for auto-scroll between move events. */
        double lastX = -1;
        double lastY = -1;

        ActiveDrag(List<UiNode> nodes, @Nullable PaletteRow row, String label,
                double grabX, double grabY, @Nullable EditorHistory.State before, boolean wasDirty) {
            this.nodes = nodes;
            this.row = row;
            this.label = label;
            this.grabX = grabX;
            this.grabY = grabY;
            this.before = before;
            this.wasDirty = wasDirty;
        }
    }

    /** The selected widgets; {@link #selected} is the primary one, the others read highlighted. */
    private final LinkedHashSet<UiNode> selection = new LinkedHashSet<>();

    /** A table cell targeted by insertion, or null. */
    private @Nullable CellTarget targetCell;

    /** Editor-only preview theme; not saved, so reopening the editor falls back to the default look. */
    private @Nullable Identifier previewTheme;

    private Component message = Component.empty();

    private final EditorHistory history = new EditorHistory();

    private final EditorCanvas canvas;

    private final List<TreeRow> treeRows = new ArrayList<>();

    private final List<PaletteRow> paletteRows = new ArrayList<>();

    private @Nullable ListView<TreeRow> tree;

    private @Nullable ListView<PaletteRow> palette;

    private @Nullable ScrollPanel properties;

    private @Nullable ActiveDrag activeDrag;

    /** Set when a widget might have swapped editors under the property panel. */
    private boolean propertiesStale;

    private record TreeRow(UiNode node, int depth) {
    }

    /** One palette entry: a widget type, a category header (type null), or the table entry. */
    private record PaletteRow(@Nullable WidgetType<?> type, String category, boolean table) {
        public @Nullable WidgetType<?> type() { return type; }
    }

    public record CellTarget(UiNode table, int column, int row) {
    }

    private record InsertPoint(UiNode parent, int index) {
    }

    public UiEditorScreen(@Nullable Identifier id, @Nullable Screen parent) {
        super(Component.literal("UI editor"), parent);

        canvas = new EditorCanvas(this);

        UiDocument existing = id == null ? null : UiLayouts.get(id);

        // An id with no registered layout opens a blank document named after its path.
        document = existing != null ? existing : UiDocument.blank(id == null ? "Untitled" : id.getPath());
        layoutId = id;

        selectOnly(document.root());
    }

    /** Open the editor on a registered layout (or a blank one for a null id). */
    public static void open(@Nullable Identifier id) {
        Minecraft mc = Minecraft.getInstance();

        mc.setScreen(new UiEditorScreen(id, mc.screen));
    }

    public UiDocument document() {
        return document;
    }

    /** The primary selected widget, or null. */
    public @Nullable UiNode selected() {
        return selected;
    }

    /** The table cell targeted by insertion, or null. */
    public @Nullable CellTarget targetCell() {
        return targetCell;
    }

    void setTargetCell(@Nullable CellTarget target) {
        this.targetCell = target;

        if (target != null) {
            // Shown one-based, so column 0, row 0 reads "Column 1, row 1".
            message("Column " + (target.column() + 1) + ", row " + (target.row() + 1)
                    + ": pick a widget from the palette or paste one");
        }
    }

    /** True when {@code node} belongs to the current group selection. */
    public boolean isSelected(@Nullable UiNode node) {
        return selection.contains(node);
    }

    /** True when more than one widget is selected. */
    public boolean isGroup() {
        return selection.size() > 1;
    }

    /** How many widgets are selected. */
    public int selectionCount() {
        return selection.size();
    }

    /** The selection reduced to its top-level members: what cut, copy and group work move as a unit. */
    public List<UiNode> group() {
        return EditorRules.topLevel(document.root(), selection);
    }

    public @Nullable Identifier layoutId() {
        return layoutId;
    }

    public boolean isDirty() {
        return dirty;
    }

    @Override
    protected void build(UiRoot ui) {
        Panel main = new Panel() {
            @Override
            protected void paintForeground(UiGraphics g) {
                super.paintForeground(g);

                paintDragLabel(g);
            }
        };

        main.layout(LinearLayout.vertical(0));
        main.background((w, g) -> g.fill(w.localRect(), g.color(ColorToken.WINDOW_BG)));
        main.setBounds(new Rect(0, 0, width, height));
        ui.add(main);

        main.add(menuBar(), LayoutData.create().height(12).fill(true));

        Panel body = new Panel().layout(LinearLayout.horizontal(2)).padding(2);

        main.add(body, LayoutData.weighted(1).fill(true));

        Panel left = new Panel().layout(LinearLayout.vertical(2));

        body.add(left, LayoutData.create().width(LEFT_WIDTH).fill(true));

        Panel palettePanel = new Panel().layout(LinearLayout.vertical(0)).chrome(Panel.Chrome.PANEL)
                .header(Component.literal("Widgets")).padding(1);

        left.add(palettePanel, LayoutData.weighted(1).fill(true));

        rebuildPalette();

        palette = new ListView<>(() -> paletteRows, this::renderPaletteRow)
                .rowHeight(11).selectable(false).background(false);
        palette.rowDrag(new ListView.RowDrag<>() {
            @Override
            public boolean begin(PaletteRow row) {
                // This reads as previewing || header, because && binds tighter. Palette drags are
                // refused in preview and for category headers.
                if (canvas.isPreviewing() || row.type() == null && !row.table()) {
                    return false;
                }

                // a category header does not drag; widgets and the table entry do.
                activeDrag = new ActiveDrag(List.of(), row, row.table() ? "Table..." : row.type().displayName(),
                        0, 0, null, dirty);
                return true;
            }

            @Override
            public void moved(double screenX, double screenY) {
                dragMoved(screenX, screenY);
            }

            @Override
            public void dropped(double screenX, double screenY) {
                finishDrag(screenX, screenY);
            }

            // a plain click inserts at the current insertion point.
            @Override
            public void clicked(PaletteRow row) {
                if (row.table()) {
                    insertTablePrompt(null, null);
                } else if (row.type() != null) {
                    insert(newNode(row.type()), null);
                }
            }
        });
        palette.rowTooltip(row -> row.type() == null ? List.of() : List.of(Component
                .literal(row.type().name()).withStyle(s -> s.withColor(0xAAAAAA))));

        palettePanel.add(palette, LayoutData.weighted(1).fill(true));

        Panel treePanel = new Panel().layout(LinearLayout.vertical(0)).chrome(Panel.Chrome.PANEL)
                .header(Component.literal("Structure")).padding(1);

        left.add(treePanel, LayoutData.weighted(1.2f).fill(true));

        tree = new ListView<>(() -> treeRows, this::renderTreeRow)
                .rowHeight(11).background(false);
        tree.onSelect(row -> {
            if (Modifiers.ctrl()) {
                toggleSelect(row.node());
            } else if (Modifiers.shift()) {
                addSelect(row.node());
            } else {
                // keep a grabbed group together; the click on release is what collapses it.
                if (isGroup() && isSelected(row.node())) {
                    return;
                }

                select(row.node());
            }
        });
        tree.onClick((row, button) -> {
            // right-click keeps a selection that holds the row, otherwise selects it, then opens the menu.
            if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
                selectForMenu(row.node());
                openNodeMenu(row.node(), null, 0, 0);
            }
        });
        tree.rowDrag(new ListView.RowDrag<>() {
            @Override
            public boolean begin(TreeRow row) {
                // the root anchors everything; dragging it would orphan the selection.
                if (canvas.isPreviewing() || row.node() == document.root() || Modifiers.ctrl() || Modifiers.shift()) {
                    return false;
                }

                // dragging a selected group moves the group; anything else moves just this row.
                beginDrag(isGroup() && isSelected(row.node()) ? group() : List.of(row.node()), 0, 0, false);
                return true;
            }

            @Override
            public void moved(double screenX, double screenY) {
                dragMoved(screenX, screenY);
            }

            @Override
            public void dropped(double screenX, double screenY) {
                finishDrag(screenX, screenY);
            }

            @Override
            public void clicked(TreeRow row) {
                // a plain click on a grouped row collapses the group to that row.
                if (isGroup() && isSelected(row.node()) && !Modifiers.ctrl() && !Modifiers.shift()) {
                    select(row.node());
                }
            }
        });

        treePanel.add(tree, LayoutData.weighted(1).fill(true));

        body.add(canvas, LayoutData.weighted(1).fill(true));

        properties = (ScrollPanel) new ScrollPanel().padding(3);
        properties.layout(LinearLayout.vertical(0));
        properties.chrome(Panel.Chrome.PANEL).header(Component.literal("Properties"));

        // The panel is a quarter of the screen width, clamped to 140..190 pixels: 640 wide gives
        // 160, and 480 wide gives 140.
        body.add(properties, LayoutData.create().width(Math.max(140, Math.min(190, width / 4))).fill(true));

        Label status = new Label(Component.empty()).text(this::statusText).dim();

        status.tooltip(() -> {
            Path target = file != null ? file : (layoutId != null ? LayoutFiles.saveTarget(layoutId) : null);

            return target == null ? List.of() : List.of(Component.literal(LayoutFiles.describe(target)));
        });
        main.add(status, LayoutData.create().height(11).fill(true).margin(new Insets(3, 1, 3, 0)));

        // A preview theme picked earlier is applied again to the rebuilt canvas.
        if (previewTheme != null) {
            canvas.theme(Themes.find(previewTheme));
        }

        canvas.rebuild();

        refreshTree();
        refreshProperties();
    }

    private MenuBar menuBar() {
        // Each menu is given as a supplier, so its enabled flags and "> " marks reflect the
        // current state.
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
                                .enabled(!FigmaClient.loadSettings().lastLink().isBlank()),
                        MenuItem.of(Component.literal("Export Java"), this::exportJava),
                        MenuItem.of(Component.literal("Copy layout JSON"), this::copyDocument),
                        MenuItem.of(Component.literal("Paste layout JSON"), this::pasteDocument),
                        MenuItem.separator(),
                        MenuItem.of(Component.literal("Close"), this::onEscape)
                ))
                .menu("Edit", () -> List.of(
                        MenuItem.of(Component.literal("Undo  Ctrl+Z"), this::undo).enabled(history.canUndo()),
                        MenuItem.of(Component.literal("Redo  Ctrl+Y"), this::redo).enabled(history.canRedo()),
                        MenuItem.separator(),
                        MenuItem.of(Component.literal("Cut  Ctrl+X"), this::cut).enabled(canEditSelected()),
                        MenuItem.of(Component.literal("Copy  Ctrl+C"), this::copyNode).enabled(selected != null),
                        MenuItem.of(Component.literal("Paste  Ctrl+V"), this::pasteNode),
                        MenuItem.of(Component.literal("Duplicate  Ctrl+D"), this::duplicate).enabled(canEditSelected()),
                        MenuItem.of(Component.literal("Delete  Del"), this::delete).enabled(canEditSelected()),
                        MenuItem.of(Component.literal("Select all  Ctrl+A"), this::selectAll),
                        MenuItem.separator(),
                        MenuItem.of(Component.literal("Move up  Alt+Up"), () -> moveSelected(-1)).enabled(canEditSelected()),
                        MenuItem.of(Component.literal("Move down  Alt+Down"), () -> moveSelected(1)).enabled(canEditSelected()),
                        MenuItem.of(Component.literal("Wrap in panel"), this::wrapInPanel).enabled(canEditSelected() && !isGroup()),
                        MenuItem.of(Component.literal("Select parent"), this::selectParent).enabled(canEditSelected())
                ))
                .menu("Insert", () -> insertItems(null))
                .menu("Arrange", this::arrangeItems)
                .menu("View", () -> List.of(
                        MenuItem.of(Component.literal(canvas.isPreviewing() ? "Stop preview  P" : "Preview  P"),
                                this::togglePreview),
                        MenuItem.of(Component.literal(canvas.showsGrid() ? "Hide grid" : "Show grid"),
                                () -> canvas.setGrid(!canvas.showsGrid())),
                        MenuItem.separator(),
                        MenuItem.of(Component.literal("Zoom in  Ctrl+="), () -> canvas.setZoom(canvas.zoom() + 0.25f)),
                        MenuItem.of(Component.literal("Zoom out  Ctrl+-"), () -> canvas.setZoom(canvas.zoom() - 0.25f)),
                        MenuItem.of(Component.literal("Reset view  Ctrl+0"), canvas::resetView),
                        MenuItem.separator(),
                        MenuItem.subMenu(Component.literal("Preview theme"), themeItems())
                ));
    }

    /** What align and distribute act on: the group, or the single selected widget. */
    private List<UiNode> arrangeable() {
        if (isGroup()) {
            return group();
        }

        return selected == null ? List.of() : List.of(selected);
    }

    private boolean canArrange() {
        return !canvas.isPreviewing() && EditorRules.canArrange(document, arrangeable());
    }

    private List<MenuItem> arrangeItems() {
        boolean align = canArrange();
        // Distributing needs at least three widgets; with two there is no inner spacing to even
        // out.
        boolean distribute = align && arrangeable().size() >= 3;

        return List.of(
                MenuItem.of(Component.literal("Align left"), () -> align(EditorRules.Align.LEFT)).enabled(align),
                MenuItem.of(Component.literal("Align center"), () -> align(EditorRules.Align.CENTER)).enabled(align),
                MenuItem.of(Component.literal("Align right"), () -> align(EditorRules.Align.RIGHT)).enabled(align),
                MenuItem.separator(),
                MenuItem.of(Component.literal("Align top"), () -> align(EditorRules.Align.TOP)).enabled(align),
                MenuItem.of(Component.literal("Align middle"), () -> align(EditorRules.Align.MIDDLE)).enabled(align),
                MenuItem.of(Component.literal("Align bottom"), () -> align(EditorRules.Align.BOTTOM)).enabled(align),
                MenuItem.separator(),
                MenuItem.of(Component.literal("Distribute horizontally"), () -> distribute(true)).enabled(distribute),
                MenuItem.of(Component.literal("Distribute vertically"), () -> distribute(false)).enabled(distribute)
        );
    }

    private void align(EditorRules.Align how) {
        List<UiNode> nodes = arrangeable();
        // Alignment is measured against the content area of the first widget's parent.
        UiNode parent = nodes.isEmpty() ? null : document.root().parentOf(nodes.get(0));
        List<Rect> rects = canvas.boundsOf(nodes);
        Rect area = parent == null ? null : canvas.contentAreaOf(parent);

        // Nothing happens when the canvas cannot measure the widgets or their parent.
        if (rects != null && area != null) {
            applyOffsets(nodes, EditorRules.alignOffsets(rects, how, area), "Aligned");
        }
    }

    private void distribute(boolean horizontal) {
        List<UiNode> nodes = arrangeable();
        List<Rect> rects = canvas.boundsOf(nodes);

        if (rects != null) {
            applyOffsets(nodes, EditorRules.distributeOffsets(rects, horizontal), "Distributed");
        }
    }

    /** Move every node by its offset as one undoable edit. */
    private void applyOffsets(List<UiNode> nodes, List<int[]> offsets, String done) {
        // All-zero offsets mean nothing would move, so no undo step is recorded.
        if (offsets.stream().allMatch(d -> d[0] == 0 && d[1] == 0)) {
            message("Already in place");
            return;
        }

        recordUndo(null);

        // offsets[i] belongs to nodes[i] and is added to that widget's stored position.
        for (int i = 0; i < nodes.size(); i++) {
            int[] p = EditorRules.position(document, nodes.get(i));

            EditorRules.setPosition(document, nodes.get(i), p[0] + offsets.get(i)[0], p[1] + offsets.get(i)[1]);
        }

        documentChanged(false);
        refreshProperties();
        message(done + " " + nodes.size() + (nodes.size() == 1 ? " widget" : " widgets"));
    }

    /** Editor preview only: the theme feeds the canvas, never the document. */
    private List<MenuItem> themeItems() {
        List<MenuItem> items = new ArrayList<>();

        items.add(MenuItem.of(Component.literal((previewTheme == null ? "> " : "") + "Default"),
                () -> setPreviewTheme(null)));

        for (Identifier id : Themes.ids()) {
            items.add(MenuItem.of(Component.literal((id.equals(previewTheme) ? "> " : "") + id),
                    () -> setPreviewTheme(id)));
        }

        return items;
    }

    private void setPreviewTheme(@Nullable Identifier id) {
        this.previewTheme = id;
        this.canvas.theme(id == null ? null : Themes.find(id));
    }

    /** Menu entries grouped by palette category; {@code container} null inserts at the target. */
    private List<MenuItem> insertItems(@Nullable UiNode container) {
        Map<String, List<MenuItem>> byCategory = new LinkedHashMap<>();

        for (WidgetType<?> type : WidgetTypes.all()) {
            byCategory.computeIfAbsent(type.category(), c -> new ArrayList<>())
                    .add(MenuItem.of(Component.literal(type.displayName()),
                            () -> insert(newNode(type), container)));
        }

        // The table entry joins Containers, creating that category if no widget type uses it.
        // Categories keep first-seen order.
        byCategory.computeIfAbsent(TABLE_CATEGORY, c -> new ArrayList<>())
                .add(MenuItem.of(Component.literal("Table..."), () -> insertTablePrompt(container, null)));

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
            paletteRows.add(new PaletteRow(null, category, false));

            for (WidgetType<?> type : types) {
                paletteRows.add(new PaletteRow(type, category, false));
            }

            if (category.equals(TABLE_CATEGORY)) {
                // The table entry comes after the category's widget types.
                paletteRows.add(new PaletteRow(null, category, true));
            }
        });
    }

    private void renderPaletteRow(UiGraphics g, PaletteRow row, int index, Rect rect, boolean hovered, boolean selectedRow) {
        if (row.type() == null && !row.table()) {
            g.text(Component.literal(row.category()), rect.x() + 2, rect.y() + 2, g.color(ColorToken.TEXT_TITLE), false);
            return;
        }

        if (hovered) {
            Painter.hoverTint(g, rect);
        }

        g.text(Component.literal(row.table() ? "Table..." : row.type().displayName()),
                rect.x() + 8, rect.y() + 2, g.color(hovered ? ColorToken.TEXT : ColorToken.TEXT_DIM), false);
    }

    private void renderTreeRow(UiGraphics g, TreeRow row, int index, Rect rect, boolean hovered, boolean selectedRow) {
        boolean inSelection = selection.contains(row.node());

        if (inSelection) {
            Painter.selectionTint(g, rect);
        } else if (hovered) {
            Painter.hoverTint(g, rect);
        }

        // Each level indents 6 pixels. At depth 2 the text starts 14 pixels in, and the hierarchy
        // tick runs from 9 to 12.
        int x = rect.x() + 2 + row.depth() * 6;

        // light hierarchy lines make depth readable at a glance.
        if (row.depth() > 0) {
            g.hLine(x - 5, x - 2, rect.y() + 5, g.color(ColorToken.BORDER_SOFT));
        }

        ColorToken color = inSelection ? ColorToken.ACCENT
                : (row.node() == document.root() ? ColorToken.TEXT_TITLE : ColorToken.TEXT);

        g.text(Component.literal(describe(row.node())), x, rect.y() + 2, g.color(color), false);

        // the live drop indicator: an outline to nest into, a line to insert between.
        if (activeDrag != null && activeDrag.treeRow == index) {
            int accent = g.color(ColorToken.ACCENT);

            if (activeDrag.treeZone == 0) {
                g.outline(rect, accent);
            } else {
                // The line sits on the top edge for above and on the bottom pixel row for below.
                // Its width is at least 1 even when the row is deeply indented.
                g.fill(new Rect(x, activeDrag.treeZone < 0 ? rect.y() : rect.bottom() - 1,
                        Math.max(1, rect.right() - x), 1), accent);
            }
        }
    }

    /** Chases the cursor with the dragged widget's name; turns accent over a valid drop. */
    private void paintDragLabel(UiGraphics g) {
        if (activeDrag == null) {
            return;
        }

        Component text = Component.literal(activeDrag.label);
        int x = (int) g.localMouseX() + 8;
        int y = (int) g.localMouseY() + 6;
        boolean droppable = activeDrag.drop != null;

        g.fill(new Rect(x, y, g.textWidth(text) + 4, 10),
                g.color(droppable ? ColorToken.ACCENT : ColorToken.WINDOW_BG));
        // Opaque black text stays readable on the accent fill.
        g.text(text, x + 2, y + 1, droppable ? 0xFF000000 : g.color(ColorToken.TEXT_DIM), false);
    }

    /** The drop the current drag would land on, for the canvas to indicate; null = drop on nothing. */
    @Nullable EditorRules.Drop activeDrop() {
        return activeDrag == null ? null : activeDrag.drop;
    }

    /** The widgets the current drag carries, for the canvas to lift; empty for a palette drag. */
    List<UiNode> draggedNodes() {
        return activeDrag == null ? List.of() : activeDrag.nodes;
    }

    void beginDrag(List<UiNode> nodes, double grabX, double grabY, boolean live) {
        String label = nodes.size() == 1 ? describe(nodes.get(0)) : nodes.size() + " widgets";

        // A live drag snapshots the document now, while it is still untouched, together with the
        // dirty flag.
        activeDrag = new ActiveDrag(nodes, null, label, grabX, grabY, live ? state() : null, dirty);
    }

    void dragMoved(double screenX, double screenY) {
        ActiveDrag active = activeDrag;

        if (active == null) {
            return;
        }

        active.lastX = screenX;
        active.lastY = screenY;
        // The drop and tree row are reset on each move, so a target the cursor has left is not
        // kept.
        active.drop = null;
        active.treeRow = -1;

        EditorRules.Drop drop = canvas.dropAt(screenX - canvas.screenX(), screenY - canvas.screenY(),
                active.nodes, active.grabX, active.grabY);

        // a live drag that stays under its own parent is already previewed in place, so it shows
        // no drop target there.
        boolean live = active.before != null;

        // A palette drag is never live, so the !live test short-circuits before get(0) can touch
        // its empty node list. For a live drag, a drop under the widget's current parent is left
        // null, because the preview already shows it there.
        if (drop != null && (!live || drop.parent() != document.root().parentOf(active.nodes.get(0)))) {
            active.drop = drop;
        }

        // The tree is searched only when the canvas offers no drop.
        if (drop == null) {
            dragOverTree(active, screenX, screenY);
        }
    }

    /**
     * Find a drop from the tree row under the cursor; the zone marks nesting into the row (0) or
     * inserting above (-1) or below (+1) it.
     */
    private void dragOverTree(ActiveDrag active, double screenX, double screenY) {
        if (tree == null) {
            return;
        }

        double ly = tree.fromScreenY(screenY);
        int index = tree.indexAt(tree.fromScreenX(screenX), ly);

        if (index < 0 || index >= treeRows.size()) {
            return;
        }

        Rect rect = tree.rowRect(index);
        // This gives the cursor's position within the row, from 0 at its top to 1 at its bottom;
        // max(1, ...) guards a zero-height row. A row at y 22, 11 high, with the cursor at 27.5
        // gives 0.5, which counts as below.
        double fraction = (ly - rect.y()) / Math.max(1, rect.h());
        UiNode node = treeRows.get(index).node();
        EditorRules.Drop drop = EditorRules.treeDrop(document.root(), node, fraction, active.nodes);

        if (drop == null) {
            return;
        }

        active.drop = drop;
        active.treeRow = index;
        // The zone is nesting when the drop targets the row's own node; otherwise the half of the
        // row picks above or below.
        active.treeZone = drop.parent() == node ? 0 : (fraction < 0.5 ? -1 : 1);
    }

    void finishDrag(double screenX, double screenY) {
        // the drop point must be sampled at the release position.
        dragMoved(screenX, screenY);

        // Cleared before the drop is applied, so the rebuilds it triggers see no drag: activeDrop
        // returns null and draggedNodes returns an empty list.
        ActiveDrag finished = activeDrag;
        activeDrag = null;

        if (finished == null) {
            return;
        }

        EditorRules.Drop drop = finished.drop;

        // A palette drop creates the widget only now, so an abandoned drag leaves nothing behind.
        if (drop != null && finished.row != null) {
            if (finished.row.table()) {
                insertTablePrompt(null, drop);
            } else if (finished.row.type() != null) {
                applyDrop(List.of(newNode(finished.row.type())), drop, null);
            }
        } else if (drop != null) {
            applyDrop(finished.nodes, drop, finished.before);
        } else if (finished.before != null) {
            // released on nothing: keep the live preview's result as one undo step.
            commitEdit(finished.before);
            refreshProperties();
        }
        // a cancelled drag was already restored by cancelDrag.
    }

    /** Refused drops are a message, not an exception: a wrong target under the cursor is not a bug. */
    private void applyDrop(List<UiNode> nodes, EditorRules.Drop drop, @Nullable EditorHistory.State before) {
        if (EditorRules.dropBlocked(document.root(), nodes, drop)) {
            // A refused live drag goes back to its grab-time snapshot, leaving no half-made move.
            if (before != null) {
                restore(before);
            }
            message("That widget does not fit there");
            return;
        }

        // A live drag has already changed the document, so the undo point is the snapshot taken at
        // grab time, not the current state. For a non-live drop the current state is still the
        // pre-drop state.
        EditorHistory.State prior = before != null ? before : state();
        // decided before the move and told to the user after it: by then the two sources have
        // become one and the same cell.
        boolean swap = nodes.size() == 1 && drop.hasCell()
                && EditorRules.cellMove(drop.parent(), nodes.get(0), drop.column(), drop.row())
                == EditorRules.CellMove.SWAPPED;

        // When nothing moves, commitEdit keeps any live preview moves as one step. For a non-live
        // drop, prior matches the document, so no step is recorded and only the merge window
        // closes.
        if (!EditorRules.moveNodes(document, nodes, drop)) {
            commitEdit(prior); // nothing moved
            return;
        }

        // Recorded without a key, so a drop never merges with a neighbouring property edit.
        history.record(prior, null);

        assignSelection(nodes, null);
        documentChanged(true);
        canvas.reveal(selected);
        message(swap ? "Swapped two cells"
                : nodes.size() == 1 ? "Moved " + describe(nodes.get(0)) : "Moved " + nodes.size() + " widgets");
    }

    /**
     * Record the live moves an edit made - or none, when it went nowhere, so a drag back to the
     * start does not leave a no-op undo step - then close the merge window either way.
     */
    void commitEdit(EditorHistory.State before) {
        // Comparing the serialized JSON treats a drag that ends where it began as no change at
        // all.
        if (!before.json().equals(document.toJsonString())) {
            history.record(before, null);
        }

        history.breakMerge();
    }

    /**
     * Undo a drag's live preview: restore the document and put the dirty bit back as it was, so a
     * half-moved drag is never what gets saved.
     */
    void restoreState(EditorHistory.State before, boolean wasDirty) {
        restore(before);

        // restore marks the document dirty, so the pre-drag flag is put back afterwards.
        // Cancelling a drag on a clean document leaves it clean.
        this.dirty = wasDirty;
    }

    private boolean cancelDrag() {
        // A drag held by the canvas also counts as cancelled.
        boolean cancelled = canvas.cancelDrag();
        ActiveDrag active = activeDrag;

        if (active != null) {
            cancelled = true;

            activeDrag = null;

            // a drag cancelled while the mouse button is still down must not commit on the
            // release that arrives after.
            if (tree != null) {
                tree.cancelRowDrag();
            }

            if (palette != null) {
                palette.cancelRowDrag();
            }

            if (active.before != null) {
                restoreState(active.before, active.wasDirty);
            }
        }

        if (cancelled) {
            message("Drag cancelled");
        }

        return cancelled;
    }

    @Override
    public void tick() {
        super.tick();

        if (propertiesStale) {
            propertiesStale = false;

            refreshProperties();
        }

        // auto-scroll the tree while a drag hovers near its edge, and re-aim the drop after it scrolls.
        ActiveDrag active = activeDrag;

        if (active != null && tree != null
                && tree.scrollNearEdge(tree.fromScreenX(active.lastX), tree.fromScreenY(active.lastY))) {
            // After a scroll, different rows sit under the cursor, so the drop is recomputed from
            // the last known position.
            dragMoved(active.lastX, active.lastY);
        }
    }

    public static String describe(UiNode node) {
        WidgetType<?> type = WidgetTypes.get(node.type());
        StringBuilder out = new StringBuilder(type != null ? type.displayName() : node.type());

        if (node.id() != null) {
            out.append(" #").append(node.id());
        }

        // The first non-empty value among text, label and title is shown, and the others are
        // ignored.
        for (String key : new String[] { "text", "label", "title" }) {
            Object value = node.props().get(key);

            if (value != null && !PropertySpec.asString(value).isEmpty()) {
                String text = PropertySpec.asString(value);

                // Texts over 14 characters keep their first 13 and gain "...", so "Hello,
                // wonderful world" shows as "Hello, wonder...".
                out.append(" \"").append(text.length() > 14 ? text.substring(0, 13) + "..." : text).append('"');
                break;
            }
        }

        return out.toString();
    }

    private Component statusText() {
        StringBuilder out = new StringBuilder(layoutId == null ? "Unsaved layout" : layoutId.toString());

        if (dirty) {
            out.append(" *");
        }

        // Shown only when zoom is away from 100%; Math.round turns 0.75 into 75.
        if (canvas.zoom() != 1) {
            out.append("   ").append(Math.round(canvas.zoom() * 100)).append('%');
        }

        // the message owns the line while it is set; otherwise show where the layout goes.
        if (!message.getString().isEmpty()) {
            out.append("   ").append(message.getString());
        } else {
            Path target = file != null ? file : (layoutId != null ? LayoutFiles.saveTarget(layoutId) : null);

            if (target != null) {
                out.append("   ").append(LayoutFiles.describe(target));
            }
        }

        return Component.literal(out.toString());
    }

    private void message(String text) {
        this.message = Component.literal(text);
    }

    void refreshTree() {
        treeRows.clear();
        // Rows are added in pre-order, so they read in tree order with each child under its
        // parent.
        addRows(document.root(), 0);

        syncTreeSelection();
    }

    private void addRows(UiNode node, int depth) {
        treeRows.add(new TreeRow(node, depth));

        for (UiNode child : node.children()) {
            addRows(child, depth + 1);
        }
    }

    /** Mirror {@link #selected} in the tree. */
    private void syncTreeSelection() {
        if (tree == null) {
            return;
        }

        for (TreeRow row : treeRows) {
            // Rows are matched by identity. When the primary is not in the tree, the tree
            // selection clears.
            if (row.node() == selected) {
                tree.selectItem(row, false);
                tree.revealSelection();
                return;
            }
        }

        tree.clearSelection();
    }

    void refreshProperties() {
        if (properties == null) {
            return;
        }

        int offset = properties.offset();

        properties.clear();
        properties.add(PropertyEditor.build(this, selected), LayoutData.create().fill(true));
        properties.layoutNow();
        properties.setOffset(offset);
    }

    /** Make a single widget both the primary and the whole selection, without refreshing anything. */
    private void selectOnly(@Nullable UiNode node) {
        selected = node;
        targetCell = null;

        selection.clear();

        if (node != null) {
            selection.add(node);
        }
    }

    /** Select a single widget (tree, canvas, dialogs); clears the insertion target. */
    void select(@Nullable UiNode node) {
        history.breakMerge();

        // Re-selecting the sole selection keeps the insertion target and skips the property
        // rebuild. The merge window has still been closed above.
        if (node == selected && selection.size() <= 1) {
            // already the sole selection: only resync the tree.
            syncTreeSelection();

            return;
        }

        selectOnly(node);
        if (node != null) {
            canvas.reveal(node);
        }

        selectionChanged();
    }

    /**
     * Keep an existing selection through a context-menu click, so the menu acts on the whole group;
     * a right-click on an unselected widget selects it first.
     */
    void selectForMenu(UiNode node) {
        if (!selection.contains(node)) {
            select(node);
        }
    }

    /** Ctrl+click: add the widget, or remove it unless it is the only one selected. */
    void toggleSelect(UiNode node) {
        if (!selection.contains(node)) {
            addSelect(node);
        } else if (selection.size() == 1) {
            // removing the sole selected widget would empty the selection.
        } else {
            history.breakMerge();

            selection.remove(node);

            if (selected == node) {
                // More than one widget was selected, so the set is still non-empty here. The most
                // recently added remaining widget becomes primary.
                selected = selection.getLast();
            }

            selectionChanged();
        }
    }

    /** Add a widget to the selection and make it primary; the root never joins a group. */
    void addSelect(UiNode node) {
        if (node == document.root()) {
            return;
        }

        history.breakMerge();

        // The root may be the sole selection, but it is dropped as soon as another widget joins,
        // so a group never contains it.
        selection.remove(document.root());
        selection.add(node);

        selected = node;

        selectionChanged();
    }

    /** Select exactly these widgets, with {@code primary} as primary if it is among them. */
    void selectGroup(Collection<UiNode> nodes, @Nullable UiNode primary) {
        if (nodes.isEmpty()) {
            return;
        }

        history.breakMerge();

        assignSelection(nodes, primary);
        selectionChanged();
    }

    /**
     * Assigns {@link #selected} and {@link #selection} together; a {@code primary} outside the
     * selection falls back to the selection's last node.
     */
    private void assignSelection(Collection<UiNode> nodes, @Nullable UiNode primary) {
        targetCell = null;

        selection.clear();
        selection.addAll(nodes);

        // The primary is always a member of the selection. getLast on an empty set throws, so
        // callers pass at least one node: selectGroup returns early on an empty collection, and
        // pasteNode returns early on an empty clipboard.
        selected = primary != null && selection.contains(primary) ? primary : selection.getLast();
    }

    private void selectionChanged() {
        syncTreeSelection();
        refreshProperties();
    }

    /** Select every widget sharing a parent with the primary selection. */
    private void selectAll() {
        List<UiNode> nodes = EditorRules.siblingsOf(document.root(), selected);

        if (nodes.isEmpty()) {
            message("Nothing to select");
            return;
        }

        selectGroup(nodes, selected);
        message("Selected " + nodes.size() + (nodes.size() == 1 ? " widget" : " widgets"));
    }

    private boolean canEditSelected() {
        return selected != null && selected != document.root();
    }

    /** Capture the current selection and editor state for undo. */
    EditorHistory.State state() {
        // Paths are stored instead of node references, because a restored document is a new tree.
        // The primary's path is kept apart from the rest so restore can tell which node was
        // primary.
        UiNode root = document.root();
        List<List<Integer>> group = new ArrayList<>();

        for (UiNode node : selection) {
            if (node != selected) {
                group.add(EditorRules.pathOf(root, node));
            }
        }

        return new EditorHistory.State(document.toJsonString(),
                selected == null ? List.of() : EditorRules.pathOf(root, selected), group);
    }

    /** Record the current state as an undo step, under an optional merge key. */
    void recordUndo(@Nullable String key) {
        history.record(state(), key);
    }

    /** Force the next keyed edit to be its own undo step. */
    void historyBreak() {
        history.breakMerge();
    }

    /** Mark the document edited, redraw, and rebuild whatever the edit may have invalidated. */
    void documentChanged(boolean structure) {
        // Clearing the message gives the status line back to the save target.
        dirty = true;
        message = Component.empty();

        canvas.rebuild();

        // Without structural changes only the canvas redraws; the tree and properties stay as they
        // are.
        if (structure) {
            refreshTree();
            refreshProperties();
        }
    }

    /** Edit the document, then leave the canvas current. */
    void editDocument(String key, Runnable change) {
        // The "document:" prefix keeps document-level keys apart from the per-node keys built by
        // editNode.
        recordUndo("document:" + key);

        change.run();

        documentChanged(false);
    }

    /** Edit a node, then leave the canvas current, and the tree too when its label may change. */
    void editNode(UiNode node, String key, Runnable change, boolean treeLabel) {
        // The merge key joins the node's identity hash with the property name, so repeated edits
        // of one property on one node fold into one undo step. restore rebuilds every node from
        // JSON, so edits made after an undo get new keys and do not merge with earlier ones.
        recordUndo(System.identityHashCode(node) + ":" + key);

        change.run();

        documentChanged(false);
        if (treeLabel) {
            refreshTree();
        }
    }

    /** The one place property edits touch the document: sparse by construction. */
    void setValue(UiNode node, PropertySpec<?> spec, @Nullable Object value, boolean layout) {
        // A value equal to the property's default is stored as null instead, so the document holds
        // only values that differ from the defaults.
        Object stored = PropertyEditor.isDefault(spec, value) ? null : value;

        // The tree label is refreshed only for seeded, non-layout properties. describe takes its
        // quoted text from text, label or title, and all three are seeded.
        editNode(node, (layout ? "layout:" : "prop:") + spec.name(), () -> {
            if (layout) {
                node.layout(spec.name(), stored);
            } else {
                node.prop(spec.name(), stored);
            }
        }, !layout && SEEDED.contains(spec.name()));

        // changing the layout swaps the editors in the property panel; rebuild them on the next
        // tick rather than from inside the editor that made the change.
        if (!layout && spec.name().equals("layout")) {
            propertiesStale = true;
        }
    }

    private void restore(EditorHistory.State state) {
        document = UiDocument.fromJsonString(state.json());
        // The document is rebuilt from JSON, so the selection is found again through child-index
        // paths. A primary path that no longer resolves clears the primary, and group paths that
        // fail are skipped.
        selectOnly(EditorRules.atPath(document.root(), state.selection()));

        for (List<Integer> path : state.group()) {
            UiNode node = EditorRules.atPath(document.root(), path);

            if (node != null) {
                selection.add(node);
            }
        }

        // Undo, redo and drag restores always leave the document dirty, even when they land back
        // on the saved state. restoreState overrides this for a cancelled drag.
        dirty = true;

        canvas.rebuild();
        refreshTree();
        refreshProperties();
    }

    private void undo() {
        // The current state is handed over so the history can offer it back to redo.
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

            // Only seeded properties with a non-empty default are written, so everything else
            // stays sparse.
            if (SEEDED.contains(spec.name()) && def != null && !PropertySpec.asString(def).isEmpty()) {
                node.prop(spec.name(), def);
            }
        }

        if (EditorRules.NAMED_CATEGORIES.contains(type.category())) {
            // Widgets in named categories get a unique id based on the type name.
            node.id(EditorRules.uniqueId(document.root(), type.name()));
        }

        return node;
    }

    /**
     * Where a new widget lands: the explicit container, the table cell targeted by insertion, a
     * selected container, after the selected widget, or at the end of the root.
     */
    private @Nullable InsertPoint insertPoint(@Nullable UiNode container) {
        UiNode root = document.root();

        if (container != null) {
            // The order of these checks is the precedence: an explicit container beats a targeted
            // cell, which beats the selection.
            return new InsertPoint(container, container.children().size());
        }

        if (targetCell != null) {
            // A targeted cell appends to its table; insertAll applies the cell coordinates
            // afterwards.
            return new InsertPoint(targetCell.table(), targetCell.table().children().size());
        }

        if (selected != null) {
            // selecting a panel means "build inside it", not "grow a sibling".
            if (!isGroup() && EditorRules.isContainer(selected)) {
                return new InsertPoint(selected, selected.children().size());
            }

            // The root has no parent, so a selected root that is not a container falls through to
            // the root check below.
            UiNode parent = selected != root ? root.parentOf(selected) : null;

            if (parent != null) {
                // The +1 places the new widget directly after the selected one.
                return new InsertPoint(parent, parent.children().indexOf(selected) + 1);
            }
        }

        // Returns null when even the root cannot hold children; insertAll reports that to the
        // user.
        return EditorRules.isContainer(root) ? new InsertPoint(root, root.children().size()) : null;
    }

    void insert(UiNode node, @Nullable UiNode container) {
        insertAll(List.of(node), container, false);
    }

    private void insertAll(List<UiNode> nodes, @Nullable UiNode container, boolean newIds) {
        InsertPoint point = insertPoint(container);

        if (point == null) {
            message("The root widget cannot hold children");

            return;
        }

        // Recorded only after the insert point is known, so a refused insert leaves no undo step.
        recordUndo(null);

        // The cell applies only when the insertion lands in that cell's own table; an explicit
        // container elsewhere ignores it.
        CellTarget cell = targetCell != null && targetCell.table() == point.parent() ? targetCell : null;
        int index = point.index();

        for (UiNode node : nodes) {
            // Pasted widgets get fresh ids where theirs collide, and they lose any cell position
            // they carried.
            if (newIds) {
                reId(node, node);
                EditorRules.clearCell(node);
            }

            EditorRules.prepare(node, point.parent());
            // The index++ keeps pasted widgets in clipboard order. Example: inserting [a, b] at
            // index 2 puts a at 2 and b at 3.
            point.parent().children().add(index++, node);
        }

        if (cell != null) {
            // Cells are assigned only after every node is in the table.
            EditorRules.placeInCells(cell.table(), nodes, cell.column(), cell.row());
        }

        assignSelection(nodes, null);
        documentChanged(true);
        canvas.reveal(selected);
        message(nodes.size() == 1 ? "Added " + describe(nodes.get(0)) : "Added " + nodes.size() + " widgets");
    }

    /** Ask for the grid size, then insert a table; {@code at} pins a drop position instead. */
    private void insertTablePrompt(@Nullable UiNode container, @Nullable EditorRules.Drop at) {
        DialogWindow dialog = new DialogWindow(Component.literal("Insert table"))
                .width(Math.min(160, width - 20));

        IntField columns = new IntField().range(1, 12);
        columns.setValue(2);

        IntField rows = new IntField().range(1, 24);
        rows.setValue(2);

        dialog.main().add(new FormRows().labelWidth(48)
                .row("Columns", columns)
                .row("Rows", rows), LayoutData.filled());

        dialog.onAccept(() -> insertTable(container, at, columns.intValue(), rows.intValue()));
        dialog.open(root());
        columns.requestFocus();
    }

    private void insertTable(@Nullable UiNode container, @Nullable EditorRules.Drop at, int columns, int rows) {
        WidgetType<?> panel = WidgetTypes.get("panel");

        if (panel == null) {
            return;
        }

        // The table is a panel with a unique id based on "table".
        UiNode table = newNode(panel).id(EditorRules.uniqueId(document.root(), "table"));

        EditorRules.configureTable(table, columns, rows);

        if (at != null) {
            // A dropped table goes through applyDrop, which may refuse it.
            applyDrop(List.of(table), at, null);
        } else {
            insert(table, container);
        }

        // target the first cell, so the next pick lands in the new table.
        if (selected == table) {
            setTargetCell(new CellTarget(table, 0, 0));
        }
    }

    /** Set a child's span in a table; one undoable edit. */
    void setSpan(UiNode table, UiNode node, int columns, int rows) {
        recordUndo(null);

        EditorRules.setSpan(table, node, columns, rows);

        documentChanged(true);
    }

    private void insertTrack(UiNode table, boolean column, int index) {
        recordUndo(null);

        EditorRules.insertTrack(table, column, index);

        documentChanged(true);
    }

    private void deleteTrack(UiNode table, boolean column, int index) {
        // record an undo step only when something was actually deleted.
        EditorHistory.State before = state();

        int removed = EditorRules.deleteTrack(table, column, index);

        if (removed < 0) {
            return;
        }

        history.record(before, null);

        // The deleted track may have held the selected widgets, so the table becomes the
        // selection.
        selectOnly(table);
        documentChanged(true);
        // removed counts the widgets that went with the track, for example "Deleted the column and
        // 2 widgets".
        message(removed == 0 ? "Deleted the " + trackName(column)
                : "Deleted the " + trackName(column) + " and " + removed + (removed == 1 ? " widget" : " widgets"));
    }

    private void setTrackSize(UiNode table, boolean column, int index, String size) {
        recordUndo(null);

        EditorRules.setTrackSize(table, column, index, size);

        documentChanged(true);
    }

    private static String trackName(boolean column) {
        return column ? "column" : "row";
    }

    private static final Validator<String> PIXELS_VALIDATOR = Validator.of(s -> {
        try {
            // Whitespace is stripped and zero is accepted. A negative number is refused, and so is
            // anything parseInt rejects, including a value beyond int range.
            return Integer.parseInt(s.strip()) >= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }, Component.literal("Enter a size in pixels"));

    /** Track operations for one row or column. */
    private MenuItem trackMenu(UiNode table, boolean column, int index) {
        List<MenuItem> items = new ArrayList<>();
        int count = column ? EditorRules.columnCount(table) : EditorRules.rowCount(table);

        items.add(MenuItem.of(Component.literal(column ? "Insert left" : "Insert above"),
                () -> insertTrack(table, column, index)));
        items.add(MenuItem.of(Component.literal(column ? "Insert right" : "Insert below"),
                () -> insertTrack(table, column, index + 1)));
        // The last remaining row or column cannot be deleted.
        items.add(MenuItem.of(Component.literal("Delete " + trackName(column)),
                () -> deleteTrack(table, column, index)).enabled(count > 1));

        // Sizing choices appear only for the "table" layout.
        if (EditorRules.layoutOf(table).equals("table")) {
            String current = EditorRules.trackSize(table, column, index);
            TrackSize.Kind kind = TrackSize.parse(current).kind();

            items.add(MenuItem.separator());
            items.add(MenuItem.of(Component.literal((kind == TrackSize.Kind.AUTO ? "> " : "") + "Fit content"),
                    () -> setTrackSize(table, column, index, "auto")));
            items.add(MenuItem.of(Component.literal((kind == TrackSize.Kind.STAR ? "> " : "") + "Fill space"),
                    () -> setTrackSize(table, column, index, "*")));
            items.add(MenuItem.of(Component.literal(kind == TrackSize.Kind.FIXED
                            ? "> " + current + " pixels..." : "Fixed size..."),
                    () -> Prompt.text(root(), Component.literal("Fixed " + trackName(column) + " size"),
                            Component.literal("Pixels"), kind == TrackSize.Kind.FIXED ? current : "40",
                            PIXELS_VALIDATOR, value -> setTrackSize(table, column, index, value.strip()))));
        }

        // Tracks are zero-based internally but one-based in the menu.
        return MenuItem.subMenu(Component.literal((column ? "Column " : "Row ") + (index + 1)), items);
    }

    private void delete() {
        if (!canEditSelected()) {
            return;
        }

        List<UiNode> group = group();
        UiNode parent = group.isEmpty() ? null : document.root().parentOf(group.get(0));

        if (parent == null) {
            return;
        }

        recordUndo(null);

        // This is the index of the first removed widget, used to pick the next selection.
        int index = parent.children().indexOf(group.get(0));

        for (UiNode node : group) {
            // Each member's parent is looked up separately, since a ctrl-click group may span
            // parents.
            UiNode owner = document.root().parentOf(node);

            if (owner != null) {
                owner.children().remove(node);
            }
        }

        // The widget that moves into the freed slot is selected. If the deletion reached the end,
        // the last child is selected instead, and once the parent is empty, the parent itself.
        // Example: deleting b and c from [a, b, c, d] (index 1) leaves [a, d] and selects d;
        // deleting c and d (index 2) leaves [a, b] and selects b.
        selectOnly(parent.children().isEmpty()
                ? parent : parent.children().get(Math.min(index, parent.children().size() - 1)));

        documentChanged(true);
    }

    /** Copy the selection to the clipboard, then delete it. */
    private void cut() {
        if (!canEditSelected()) {
            return;
        }

        // Copy runs first; delete then records the undo step.
        copyNode();
        delete();
        message("Cut to the clipboard");
    }

    /** Give a pasted or duplicated subtree fresh ids wherever they collide with the document. */
    private void reId(UiNode node, UiNode copy) {
        // Only colliding ids change, and children are checked the same way.
        if (node.id() != null && document.root().findById(node.id()) != null) {
            // Trailing digits are trimmed first, so "button3" asks uniqueId for a fresh id built
            // on "button". It must also be free in the copy, which is not in the document yet, so
            // "b1" and "b2" in one copy get "b3" and "b4".
            node.id(EditorRules.uniqueId(document.root(), node.id().replaceAll("\\d+$", ""), copy));
        }

        for (UiNode child : node.children()) {
            reId(child, copy);
        }
    }

    private void duplicate() {
        if (!canEditSelected()) {
            return;
        }

        List<UiNode> group = group();

        if (group.isEmpty()) {
            return;
        }

        recordUndo(null);

        List<UiNode> copies = new ArrayList<>();

        for (UiNode node : group) {
            UiNode parent = document.root().parentOf(node);

            if (parent == null) {
                continue;
            }

            UiNode copy = node.copy();
            // The copy is re-identified before it joins the tree, so it is checked against the
            // original's id, which is still in place.
            reId(copy, copy);

            // a copy placed into the same cell as its original would collide with it.
            EditorRules.clearCell(copy);

            if (EditorRules.layoutOf(parent).equals("absolute")) {
                // Children of an absolute layout shift 8 pixels right and down, so the copy does
                // not sit exactly over its original.
                copy.prop("x", PropertySpec.asInt(copy.prop("x")) + 8)
                        .prop("y", PropertySpec.asInt(copy.prop("y")) + 8);
            }

            // Each copy goes directly after its own original.
            parent.children().add(parent.children().indexOf(node) + 1, copy);

            copies.add(copy);
        }

        assignSelection(copies, null);
        documentChanged(true);
    }

    private void moveSelected(int delta) {
        if (!canEditSelected()) {
            return;
        }

        EditorHistory.State before = state();

        // Nothing is recorded when the group could not move.
        if (!EditorRules.shiftAmongSiblings(document.root(), group(), delta)) {
            return;
        }

        history.record(before, null);

        documentChanged(true);
    }

    private void wrapInPanel() {
        if (!canEditSelected() || isGroup()) {
            return;
        }

        UiNode parent = document.root().parentOf(selected);

        if (parent == null) {
            return;
        }

        recordUndo(null);

        // the wrapper takes over the child's layout data and position; the child fills the wrapper.
        UiNode wrapper = new UiNode("panel").prop("layout", "vertical").prop("gap", 2);

        // The wrapper inherits the child's layout data. The child's own copy is then cleared so
        // the same data does not apply twice.
        wrapper.layout().putAll(selected.layout());

        selected.layout().clear();

        // Position and size now belong to the wrapper.
        for (String key : new String[] { "x", "y", "w", "h" }) {
            Object value = selected.props().remove(key);

            if (value != null) {
                wrapper.prop(key, value);
            }
        }

        // The wrapper replaces the child at the same index, so it keeps the child's place among
        // its siblings.
        parent.children().set(parent.children().indexOf(selected), wrapper);

        wrapper.child(selected);
        // Set after the clear, so fill is the only layout entry the child keeps.
        selected.layout("fill", true);

        selectOnly(wrapper);
        documentChanged(true);
    }

    private void selectParent() {
        if (selected == null) {
            return;
        }

        UiNode parent = document.root().parentOf(selected);

        if (parent != null) {
            select(parent);
        }
    }

    /** Copy the selected widget, or the group, to the clipboard as JSON. */
    private void copyNode() {
        if (selected == null) {
            return;
        }

        // A sole selected root copies the whole tree.
        List<UiNode> nodes = isGroup() ? group() : List.of(selected);

        Minecraft.getInstance().keyboardHandler.setClipboard(EditorRules.nodesToJson(nodes).toString());
        message(nodes.size() == 1 ? "Copied " + describe(nodes.get(0)) : "Copied " + nodes.size() + " widgets");
    }

    private void pasteNode() {
        List<UiNode> nodes = nodesFromClipboard();

        if (nodes.isEmpty()) {
            message("The clipboard does not hold a widget");

            return;
        }

        insertAll(nodes, null, true);
    }

    private static List<UiNode> nodesFromClipboard() {
        try {
            return EditorRules.nodesFromJson(
                    JsonParser.parseString(Minecraft.getInstance().keyboardHandler.getClipboard()));
        } catch (RuntimeException notNodes) { // not JSON at all, or not widgets
            return List.of();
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

    /** Swap in a new whole document (paste, Figma import) as one undoable edit. */
    public void replaceDocument(UiDocument replacement, String note) {
        // Recorded before the swap, so undo returns to the old document.
        recordUndo(null);

        document = replacement;

        // The old nodes are gone, so the new root is selected.
        selectOnly(document.root());

        documentChanged(true);
        message(note);
    }

    /** Open the context menu for a widget, or for the root when {@code node} is null. */
    void openNodeMenu(@Nullable UiNode node, @Nullable Widget anchor, int offsetX, int offsetY) {
        openNodeMenu(node, anchor, offsetX, offsetY, null, null);
    }

    /** With a cell: the right-clicked row and column join the menu, for inserting or deleting a track. */
    void openNodeMenu(@Nullable UiNode node, @Nullable Widget anchor, int offsetX, int offsetY,
                      @Nullable UiNode table, int @Nullable [] cell) {
        List<MenuItem> items = new ArrayList<>();

        UiNode target = node != null ? node : document.root();

        // A group shows its size instead of the target's name.
        items.add(MenuItem.title(Component.literal(isGroup() ? selection.size() + " widgets" : describe(target))));

        if (!isGroup() && EditorRules.isContainer(target)) {
            items.add(MenuItem.subMenu(Component.literal("Add child"), insertItems(target)));
        }

        if (table != null && cell != null) {
            items.add(trackMenu(table, true, cell[0]));
            items.add(trackMenu(table, false, cell[1]));
            items.add(MenuItem.separator());
        }

        // Item availability follows the clicked target, not the selection. The root can be copied
        // but not cut, deleted or moved.
        boolean editable = target != document.root();

        items.add(MenuItem.of(Component.literal("Duplicate"), this::duplicate).enabled(editable));
        items.add(MenuItem.of(Component.literal("Delete"), this::delete).enabled(editable));
        items.add(MenuItem.separator());
        items.add(MenuItem.of(Component.literal("Move up"), () -> moveSelected(-1)).enabled(editable));
        items.add(MenuItem.of(Component.literal("Move down"), () -> moveSelected(1)).enabled(editable));
        items.add(MenuItem.of(Component.literal("Wrap in panel"), this::wrapInPanel).enabled(editable && !isGroup()));
        items.add(MenuItem.of(Component.literal("Select parent"), this::selectParent).enabled(editable));
        items.add(MenuItem.of(Component.literal("Select all"), this::selectAll));

        if (canArrange()) {
            items.add(MenuItem.subMenu(Component.literal("Arrange"), arrangeItems()));
        }

        items.add(MenuItem.separator());
        items.add(MenuItem.of(Component.literal("Cut"), this::cut).enabled(editable));
        items.add(MenuItem.of(Component.literal("Copy"), this::copyNode));
        items.add(MenuItem.of(Component.literal("Paste"), this::pasteNode));

        if (anchor != null) {
            root().openContextMenu(items, anchor, offsetX, offsetY);
        } else {
            root().openContextMenu(items);
        }
    }

    private void togglePreview() {
        canvas.setPreviewing(!canvas.isPreviewing());

        canvas.rebuild();
        message(canvas.isPreviewing() ? "Preview: widgets take input, press P or Esc to go back" : "Editing");
    }

    /** Runs immediately for a clean document, behind a confirmation for a modified one. */
    private void confirmDiscard(Runnable action) {
        if (!dirty) {
            action.run();

            return;
        }

        Confirm.ask(root(), Component.literal("Discard changes?"), Component.literal("This layout has unsaved changes."),
                action);
    }

    /** Adopt a loaded document and reset everything that was about the old one. */
    private void load(@Nullable Identifier id, UiDocument doc) {
        document = doc;
        layoutId = id;
        // A loaded document starts clean, with no file and no undo history that could step back
        // into the old one.
        file = null;
        dirty = false;

        selectOnly(doc.root());
        history.clear();

        canvas.resetView();
        canvas.rebuild();

        refreshTree();
        refreshProperties();
    }

    private static final Validator<String> ID_VALIDATOR = Validator.of(s -> {
        // The colon check demands an explicit namespace; tryParse alone would also accept a bare
        // path.
        return s.contains(":") && Identifier.tryParse(s.strip()) != null;
    }, Component.literal("Use namespace:path, for example mymod:settings"));

    private void newLayout() {
        confirmDiscard(() -> Prompt.text(root(), Component.literal("New layout"),
                Component.literal("Id"), layoutId == null ? "bblib:" : layoutId.getNamespace() + ":", ID_VALIDATOR,
                value -> {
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
                id -> Component.literal(id.toString()), layoutId, id -> {
            UiDocument doc = UiLayouts.get(id);

            // When the layout cannot be read, the current document stays open.
            if (doc == null) {
                message("Could not read " + id);
                return;
            }

            load(id, doc);
            message("Opened " + id);
        }));
    }

    private void reload() {
        if (layoutId == null) {
            return;
        }

        // The id is captured now, because the confirmation may run later.
        Identifier id = layoutId;

        confirmDiscard(() -> {
            // read the current file, or the save target, falling back to the registered layout.
            Path target = file != null ? file : LayoutFiles.saveTarget(id);
            UiDocument doc = null;

            // A missing file is not an error; the registered layout is used instead.
            if (Files.isRegularFile(target)) {
                try {
                    doc = UiLayouts.read(target);
                } catch (IOException | RuntimeException e) {
                    message("Could not read " + LayoutFiles.describe(target) + ": " + e.getMessage());
                    return;
                }
            }

            if (doc == null) {
                doc = UiLayouts.get(id);
            }

            if (doc == null) {
                message("Nothing saved for " + id + " yet");
                return;
            }

            // load clears file, so it is put back here. A later save then goes to the file just
            // reloaded.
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

        // Once saved, a layout keeps going to the same file.
        writeTo(layoutId, file != null ? file : LayoutFiles.saveTarget(layoutId));
    }

    private void saveAs() {
        String initial = layoutId != null ? layoutId.toString()
                : "bblib:" + JavaExporter.identifier(document.name()).toLowerCase();

        Prompt.text(root(), Component.literal("Save layout as"), Component.literal("Id"), initial,
                ID_VALIDATOR, value -> {
                    Identifier id = Identifier.parse(value.strip());

                    writeTo(id, LayoutFiles.saveTarget(id));
                });
    }

    private void writeTo(Identifier id, Path target) {
        try {
            UiLayouts.write(target, document);
        } catch (IOException e) {
            BBLib.LOGGER.error("Could not save UI layout to {}", target, e);

            Toasts.error(Component.literal("Save failed"),
                    Component.literal(e.getMessage() == null ? target.toString() : e.getMessage()));
            message("Save failed: " + e.getMessage());

            return;
        }

        // Updated only after the write succeeds, so a failed save keeps the document dirty and the
        // old target.
        this.layoutId = id;
        this.file = target;
        this.dirty = false;

        // Only a write to a source file refreshes the registered layout.
        if (LayoutFiles.isSourceFile(target)) {
            UiLayouts.update(id, document.copy());
        }

        message("Saved to " + LayoutFiles.describe(target));
    }

    /** Ask for a Figma link, token and scale, then import the frame. */
    private void importFromFigma() {
        FigmaClient.Settings settings = FigmaClient.loadSettings();

        DialogWindow dialog = new DialogWindow(Component.literal("Import from Figma"))
                .width(Math.min(320, width - 20));

        TextField link = new TextField().maxLength(512).hint(Component.literal("Copy link to selection"));
        link.setValue(settings.lastLink());

        TextField token = new TextField().maxLength(256)
                .hint(Component.literal(FigmaClient.hasEnvironmentToken() ? "Using FIGMA_TOKEN" : "Personal access token"));
        token.setValue(settings.token());

        IntField scale = new IntField().range(1, 8);
        scale.setValue(settings.scale());
        scale.tooltip(Component.literal("Figma pixels per GUI pixel"));

        dialog.main().add(new FormRows().labelWidth(36)
                .row("Link", link)
                .row("Token", token)
                .row("Scale", scale), LayoutData.filled());

        dialog.onAccept(() -> startFigmaImport(link.value(), token.value(), scale.intValue()));
        dialog.open(root());
        link.requestFocus();
    }

    private void reimportFromFigma() {
        FigmaClient.Settings settings = FigmaClient.loadSettings();

        if (settings.lastLink().isBlank()) {
            importFromFigma();
        } else {
            startFigmaImport(settings.lastLink(), settings.token(), settings.scale());
        }
    }

    private void startFigmaImport(String linkText, String tokenText, int scale) {
        FigmaClient.Link link = FigmaClient.parseLink(linkText);

        if (link == null) {
            message("That is not a Figma file or frame link");

            return;
        }

        try {
            // Settings are saved before the import, so the link and token are kept even when the
            // import fails. Failing to save them only logs a warning.
            FigmaClient.saveSettings(new FigmaClient.Settings(tokenText.strip(), linkText.strip(), scale));
        } catch (IOException e) {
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

                    // Going through replaceDocument makes an import one undoable step and marks
                    // the document dirty.
                    replaceDocument(doc, "Imported " + doc.name() + " from Figma");
                }));
    }

    private void exportJava() {
        String code = JavaExporter.export(document);
        Minecraft.getInstance().keyboardHandler.setClipboard(code);

        // an unsaved layout has no id to name an export file after; the clipboard is enough.
        if (layoutId == null) {
            message("Copied the Java to the clipboard");

            return;
        }

        Path target = LayoutFiles.exportFile(layoutId);

        try {
            // Parent directories are created first, because writeString does not create them.
            Files.createDirectories(target.getParent());
            Files.writeString(target, code, StandardCharsets.UTF_8);

            message("Copied the Java to the clipboard and wrote " + LayoutFiles.describe(target));
        } catch (IOException e) {
            message("Copied the Java to the clipboard; writing " + LayoutFiles.describe(target) + " failed");
        }
    }

    /** Consumes every key while a drag is live, so shortcuts cannot change state under it. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // Esc cancels a drag before anything else may take it.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && cancelDrag()) {
            return true;
        }

        // Any other key is swallowed while a drag is in progress.
        if (canvas.isDragging() || activeDrag != null) {
            return true;
        }

        if (shortcut(event.key())) {
            return true;
        }

        return super.keyPressed(event);
    }

    /**
     * Editor keyboard shortcuts, only while nothing modal sits in front; most are skipped while
     * focus is typing text.
     *
     * @return whether the key was consumed
     */
    private boolean shortcut(int key) {
        // a confirm, prompt or menu in front owns the keyboard.
        if (!root().layers().isEmpty()) {
            return false;
        }

        Widget focused = root().focused();
        boolean typing = focused instanceof TextField || focused instanceof TextArea;
        boolean ctrl = Modifiers.ctrl();

        // Save works even while a text field has focus.
        if (ctrl && key == GLFW.GLFW_KEY_S) {
            save();

            return true;
        }

        // From here on, editing keys such as Ctrl+A, Ctrl+C and Delete stay with the focused text
        // field.
        if (typing) {
            return false;
        }

        if (ctrl) {
            switch (key) {
                case GLFW.GLFW_KEY_Z -> { if (Modifiers.shift()) redo(); else undo(); }
                case GLFW.GLFW_KEY_Y -> redo();
                case GLFW.GLFW_KEY_D -> duplicate();
                case GLFW.GLFW_KEY_N -> newLayout();
                case GLFW.GLFW_KEY_O -> openPrompt();
                // While previewing, Ctrl+A and Ctrl+X fall through to the screen, so widgets
                // inside the canvas can use them.
                case GLFW.GLFW_KEY_A -> { if (canvas.isPreviewing()) return false; selectAll(); }
                case GLFW.GLFW_KEY_C -> copyNode();
                case GLFW.GLFW_KEY_X -> { if (canvas.isPreviewing()) return false; cut(); }
                case GLFW.GLFW_KEY_V -> pasteNode();
                // Zoom steps by 0.25, so 1.0 becomes 1.25, shown as 125% in the status line.
                case GLFW.GLFW_KEY_EQUAL, GLFW.GLFW_KEY_KP_ADD -> canvas.setZoom(canvas.zoom() + 0.25f);
                case GLFW.GLFW_KEY_MINUS, GLFW.GLFW_KEY_KP_SUBTRACT -> canvas.setZoom(canvas.zoom() - 0.25f);
                case GLFW.GLFW_KEY_0 -> canvas.resetView();
                default -> {
                    return false;
                }
            }

            return true;
        }

        if (Modifiers.alt() && (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN)) {
            moveSelected(key == GLFW.GLFW_KEY_UP ? -1 : 1);

            return true;
        }

        // Delete acts only while editing; in preview, the key goes to the previewed widgets.
        if (key == GLFW.GLFW_KEY_DELETE && !canvas.isPreviewing()) {
            delete();
            return true;
        }

        // while previewing, a focused widget inside the canvas keeps the P key for itself.
        if (key == GLFW.GLFW_KEY_P && (!canvas.isPreviewing() || focused == null || !isInside(focused, canvas))) {
            togglePreview();
            return true;
        }

        return false;
    }

    /** True when {@code widget} is {@code ancestor} or lies inside it. */
    private static boolean isInside(Widget widget, Widget ancestor) {
        // The loop climbs until it passes the topmost widget, whose parent is null.
        for (Widget w = widget; w != null; w = w.parent()) {
            if (w == ancestor) {
                return true;
            }
        }

        return false;
    }

    /** Esc leaves preview first; leaving the editor asks first only when there are unsaved changes. */
    @Override
    protected void onEscape() {
        if (canvas.isPreviewing()) {
            togglePreview();

            return;
        }

        confirmDiscard(this::onClose);
    }
}

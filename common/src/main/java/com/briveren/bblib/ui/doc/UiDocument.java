/*
 * Holds a layout's name, size and root node, and converts them to and from the JSON shape shown in
 * the class comment. toJson always writes FORMAT, while fromJson never reads the "format" key and
 * fills in defaults for missing name, width, height and root. copy() deep-copies the node tree, so
 * edits to a copy do not reach the original. The setters return this so calls can be chained.
 */
package com.briveren.bblib.ui.doc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A whole layout document: metadata plus the root {@link UiNode}.
 *
 * <p>The JSON format is plain:</p>
 *
 * <pre>{@code
 * {
 *   "format": 1,
 *   "name": "Shredder",
 *   "width": 230, "height": 180,
 *   "root": { "type": "window", "id": "root", "props": {...}, "children": [...] }
 * }
 * }</pre>
 */
public final class UiDocument {

    public static final int FORMAT = 1;

    /**
     * Pretty printing keeps saved files readable by hand, and disabling HTML escaping stops Gson
     * from writing characters such as < or = as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private String name;
    private int width;
    private int height;
    private UiNode root;

    public UiDocument(String name, int width, int height, UiNode root) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.root = root;
    }

    /** An empty 240x160 window. */
    public static UiDocument blank(String name) {
        UiNode root = new UiNode("window").id("root")
                .prop("title", name).prop("layout", "vertical").prop("gap", 4).prop("padding", 4);
        return new UiDocument(name, 240, 160, root);
    }

    public String name() {
        return name;
    }

    public UiDocument name(String name) {
        this.name = name;
        return this;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * Only this setter clamps to at least 1; the constructor and fromJson keep a zero or negative
     * size as given.
     */
    public UiDocument size(int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        return this;
    }

    public UiNode root() {
        return root;
    }

    public UiDocument root(UiNode root) {
        this.root = root;
        return this;
    }

    public UiDocument copy() {
        // root.copy() duplicates the whole node tree; name is an immutable String and the sizes
        // are primitives, so nothing else is shared in a mutable way.
        return new UiDocument(name, width, height, root.copy());
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("format", FORMAT);
        json.addProperty("name", name);
        json.addProperty("width", width);
        json.addProperty("height", height);
        json.add("root", root.toJson());
        return json;
    }

    public String toJsonString() {
        return GSON.toJson(toJson());
    }

    /** Tolerant: missing keys fall back to defaults and extra keys are ignored. */
    public static UiDocument fromJson(JsonObject json) {
        // Only missing keys are tolerated; a key that is present with the wrong JSON type makes
        // Gson throw.
        String name = json.has("name") ? json.get("name").getAsString() : "Untitled";
        int width = json.has("width") ? json.get("width").getAsInt() : 240;
        int height = json.has("height") ? json.get("height").getAsInt() : 160;
        UiNode root = json.has("root")
                ? UiNode.fromJson(json.getAsJsonObject("root"))
                : new UiNode("panel");
        return new UiDocument(name, width, height, root);
    }

    public static UiDocument fromJsonString(String text) {
        // Top-level text that is not a JSON object makes getAsJsonObject throw instead of
        // returning a blank document.
        return fromJson(JsonParser.parseString(text).getAsJsonObject());
    }
}

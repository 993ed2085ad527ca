/*
 * A mutable tree node for a layout document: a type, an optional id, ordered props and layout
 * maps, and a child list, with builder-style setters that return this. toJson and fromJson
 * round-trip the node, normalising values to String, Boolean, Integer or Double, or List of
 * String. The maps and the child list are handed out live, so callers edit nodes in place. Node
 * identity matters: parentOf compares by reference, and BuiltUi keys its node maps by identity, so
 * a copy() is a different node even though it keeps the same ids.
 */
package com.briveren.bblib.ui.doc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * One widget in a declarative layout document: a type id, optional document id (the handle other
 * code uses via {@link BuiltUi#get}), free-form properties, free-form layout keys (interpreted by
 * the containing parent's layout), and children.
 *
 * <p>Property/layout values are stored as JSON-ish primitives: String, Boolean, Number, or
 * List&lt;String&gt;.</p>
 */
public final class UiNode {

    private String type;
    @Nullable
    private String id;
    /**
     * Insertion order is kept, so toJson writes keys in the order they were read or set.
     */
    private final Map<String, Object> props = new LinkedHashMap<>();
    private final Map<String, Object> layout = new LinkedHashMap<>();
    private final List<UiNode> children = new ArrayList<>();

    public UiNode(String type) {
        this.type = type;
    }

    public String type() {
        return type;
    }

    public UiNode type(String type) {
        this.type = type;
        return this;
    }

    @Nullable
    public String id() {
        return id;
    }

    public UiNode id(@Nullable String id) {
        // A blank id is stored as null, so an empty or whitespace id is never written out and
        // never matched by findById.
        this.id = id == null || id.isBlank() ? null : id;
        return this;
    }

    public Map<String, Object> props() {
        return props;
    }

    public Map<String, Object> layout() {
        return layout;
    }

    public List<UiNode> children() {
        return children;
    }

    /**
     * A null value removes the key, so null is never stored and containsKey always means a real
     * value. applyCommon and layoutData rely on that.
     */
    public UiNode prop(String key, @Nullable Object value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.put(key, value);
        }
        return this;
    }

    public UiNode layout(String key, @Nullable Object value) {
        if (value == null) {
            layout.remove(key);
        } else {
            layout.put(key, value);
        }
        return this;
    }

    public UiNode child(UiNode child) {
        children.add(child);
        return this;
    }

    @Nullable
    public Object prop(String key) {
        return props.get(key);
    }

    /** Deep copy, preserving ids. */
    public UiNode copy() {
        // List values are copied, so editing a list on the copy leaves the original alone.
        // Strings, Booleans and Numbers are immutable and can be shared. Ids are kept, so the copy
        // and the source share ids.
        UiNode copy = new UiNode(type).id(id);
        props.forEach((k, v) -> copy.props.put(k, v instanceof List<?> list ? new ArrayList<>(list) : v));
        layout.forEach((k, v) -> copy.layout.put(k, v instanceof List<?> list ? new ArrayList<>(list) : v));
        for (UiNode child : children) copy.children.add(child.copy());
        return copy;
    }

    /** First node (pre-order) with the given document id. */
    @Nullable
    public UiNode findById(String wanted) {
        // equals on the wanted string is safe when this node's id is null. The search is
        // pre-order, so a node is checked before its children and earlier siblings before later
        // ones.
        if (wanted.equals(id)) return this;
        for (UiNode child : children) {
            UiNode found = child.findById(wanted);
            if (found != null) return found;
        }
        return null;
    }

    /** Direct parent of the given node within this subtree, or null if not present as a child. */
    @Nullable
    public UiNode parentOf(UiNode target) {
        // Compares by reference, not by content. Asking for the node this is called on returns
        // null, because only children are checked.
        for (UiNode child : children) {
            if (child == target) return this;
            UiNode found = child.parentOf(target);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A null id and empty props, layout or children are left out, and fromJson reads each missing
     * key back as empty, so a round trip gives the same node.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        if (id != null) json.addProperty("id", id);
        if (!props.isEmpty()) json.add("props", mapToJson(props));
        if (!layout.isEmpty()) json.add("layout", mapToJson(layout));
        if (!children.isEmpty()) {
            JsonArray array = new JsonArray();
            for (UiNode child : children) array.add(child.toJson());
            json.add("children", array);
        }
        return json;
    }

    /** Tolerant parse: a missing type becomes "panel"; non-object children are skipped. */
    public static UiNode fromJson(JsonObject json) {
        // Without a "type" key the node becomes "panel". A "props" or "children" key of the wrong
        // JSON type still makes Gson throw.
        UiNode node = new UiNode(json.has("type") ? json.get("type").getAsString() : "panel");
        if (json.has("id")) node.id(json.get("id").getAsString());
        if (json.has("props")) readMap(json.getAsJsonObject("props"), node.props);
        if (json.has("layout")) readMap(json.getAsJsonObject("layout"), node.layout);
        if (json.has("children")) {
            for (JsonElement element : json.getAsJsonArray("children")) {
                if (element.isJsonObject()) node.children.add(fromJson(element.getAsJsonObject()));
            }
        }
        return node;
    }

    private static JsonObject mapToJson(Map<String, Object> map) {
        JsonObject json = new JsonObject();
        map.forEach((key, value) -> json.add(key, toJson(value)));
        return json;
    }

    private static JsonElement toJson(Object value) {
        // Booleans and Numbers stay JSON primitives. List items are written as strings, so a list
        // holding 3 comes back as "3". Any other value is written through String.valueOf.
        if (value instanceof Boolean b) return new JsonPrimitive(b);
        if (value instanceof Number n) return new JsonPrimitive(n);
        if (value instanceof List<?> list) {
            JsonArray array = new JsonArray();
            for (Object item : list) array.add(String.valueOf(item));
            return array;
        }
        return new JsonPrimitive(String.valueOf(value));
    }

    /**
     * Entries whose value converts to null, such as a JSON null or a nested object, are dropped
     * instead of stored.
     */
    private static void readMap(JsonObject json, Map<String, Object> into) {
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            Object value = fromJson(entry.getValue());
            if (value != null) into.put(entry.getKey(), value);
        }
    }

    @Nullable
    private static Object fromJson(JsonElement element) {
        if (element.isJsonArray()) {
            List<String> list = new ArrayList<>();
            // Array items are read with getAsString, so numbers and booleans in a list come back
            // as strings; an object item makes Gson throw.
            for (JsonElement item : element.getAsJsonArray()) list.add(item.getAsString());
            return list;
        }
        if (!element.isJsonPrimitive()) return null;
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        if (primitive.isNumber()) {
            // For example, 4.0 becomes Integer 4 and 2.5 stays Double 2.5. 3e10 also stays a
            // Double, because its magnitude is not below Integer.MAX_VALUE.
            double d = primitive.getAsDouble();
            // whole numbers stay ints so "gap": 4 round-trips as 4
            return d == Math.rint(d) && Math.abs(d) < Integer.MAX_VALUE ? (Object) (int) d : d;
        }
        // JSON null was already rejected as a non-primitive, so only string primitives reach this
        // line.
        return primitive.getAsString();
    }
}

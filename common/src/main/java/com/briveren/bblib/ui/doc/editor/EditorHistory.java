package com.briveren.bblib.ui.doc.editor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The editor's undo and redo stacks. Each step is the state before an edit; a run of edits under
 * one non-null key is a single step until {@link #breakMerge()}.
 */
public final class EditorHistory {
    /** A snapshot: the document JSON, the primary's child-index path and the other selected paths. */
    public record State(String json, List<Integer> selection, List<List<Integer>> group) {
    }

    private final Deque<State> undo = new ArrayDeque<>();
    private final Deque<State> redo = new ArrayDeque<>();
    private @Nullable String mergeKey;

    /** Record the state before an edit. The same key as the previous record folds into its step. */
    public void record(State before, @Nullable String key) {
        // A merged edit keeps the older before-state, so one undo goes back past the whole run.
        if (key == null || !key.equals(mergeKey) || undo.isEmpty()) {
            undo.push(before);
        }
        mergeKey = key;
        redo.clear();
    }

    public void breakMerge() {
        mergeKey = null;
    }

    @Nullable
    public State undo(State current) {
        return step(undo, redo, current);
    }

    @Nullable
    public State redo(State current) {
        return step(redo, undo, current);
    }

    private @Nullable State step(Deque<State> from, Deque<State> to, State current) {
        if (from.isEmpty()) return null;
        // An edit after an undo or redo starts its own step, whatever its key.
        mergeKey = null;
        to.push(current);
        return from.pop();
    }

    public boolean canUndo() {
        return !undo.isEmpty();
    }

    public boolean canRedo() {
        return !redo.isEmpty();
    }

    public void clear() {
        undo.clear();
        redo.clear();
        mergeKey = null;
    }
}

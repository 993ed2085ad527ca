/*
 * Checks EditorHistory's undo and redo of editor states. s(n) builds a state whose JSON text and
 * lists all derive from n, so states compare equal exactly when they share n. A record with a
 * non-null key equal to the previous one merges into the same step. A null key, breakMerge or an
 * undo starts a new step.
 */
package com.briveren.bblib.ui.doc.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class EditorHistoryTest {
    private static EditorHistory.State s(int n) {
        return new EditorHistory.State("{\"n\":" + n + "}", List.of(n), List.of(List.of(n, 0)));
    }

    @Test
    void aKeyedRunIsOneStepUntilABreakAndNullNeverMerges() {
        EditorHistory h = new EditorHistory();
        // s(0) and s(1) share the key "a", so only s(0), the first state of the run, is kept as a
        // step.
        h.record(s(0), "a");
        h.record(s(1), "a");
        // Null keys never merge, so s(2) and s(3) each get their own step.
        h.record(s(2), null);
        h.record(s(3), null);
        h.record(s(4), "a");
        h.breakMerge();
        // breakMerge split the run, so s(5) is a step of its own despite the key "a".
        h.record(s(5), "a");
        for (int expected : new int[] {5, 4, 3, 2, 0}) {
            // undo takes the current state, 9 here, and returns the state to restore: 5, 4, 3, 2,
            // then 0 (1 was merged away).
            assertEquals(s(expected), h.undo(s(9)));
        }
        // An empty undo stack gives null.
        assertNull(h.undo(s(9)));
        assertFalse(h.canUndo());
    }

    @Test
    void redoGetsTheUndoneStateBackAndANewRecordClearsIt() {
        EditorHistory h = new EditorHistory();
        h.record(s(0), "a");
        h.record(s(1), "b");
        // Nothing has been undone yet, so there is nothing to redo.
        assertNull(h.redo(s(2)));
        assertEquals(s(1), h.undo(s(2)));
        // redo returns the state that was passed to the last undo.
        assertEquals(s(2), h.redo(s(1)));
        assertEquals(s(1), h.undo(s(2)));
        assertTrue(h.canRedo());
        // After an undo the same key starts a new step.
        h.record(s(1), "b");
        // Recording after an undo drops the redo stack.
        assertFalse(h.canRedo());
        // The last "b" record formed its own step: undo gives s(1), then s(0).
        assertEquals(s(1), h.undo(s(3)));
        assertEquals(s(0), h.undo(s(1)));
        // clear empties both stacks.
        h.clear();
        assertFalse(h.canUndo() || h.canRedo());
    }
}

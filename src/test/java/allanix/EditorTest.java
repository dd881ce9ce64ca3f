/*
 * Tests the editing core against an in-memory map rather than a server: every point is allowed,
 * and unset points read as air. They fix the order in which a region is walked, how a Task counts
 * intents and records only real writes, how a reversed change list restores older states, and how
 * a clipboard's offsets and size move under rotation and mirroring.
 */
package allanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import allanix.Editor.Cell;
import allanix.Editor.Change;
import allanix.Editor.Clipboard;
import allanix.Editor.Intent;
import allanix.Editor.Point;
import allanix.Editor.Region;
import allanix.Editor.Task;

class EditorTest {
    private final Map<Point, String> world = new HashMap<>();
    private final Editor.Access access = new Editor.Access() {
        public boolean allowed(Point point) {
            return true;
        }

        public String read(Point point) {
            return world.getOrDefault(point, "air");
        }

        public void write(Point point, String data) {
            world.put(point, data);
        }
    };

    @Test
    void regionIteratesXThenZThenYBetweenUnorderedCorners() {
        List<Point> points = new ArrayList<>();
        // Corners given max-first still span 0..1 on each axis; x varies fastest, then z, then y.
        Region.between(new Point(1, 1, 1), new Point(0, 0, 0)).forEach(points::add);
        List<Point> expected = new ArrayList<>();
        for (int y = 0; y < 2; y++) for (int z = 0; z < 2; z++) for (int x = 0; x < 2; x++) expected.add(new Point(x, y, z));
        assertEquals(expected, points);
        Point min = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        Point max = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        // Spanning the full int range overflows, and volume throws instead of wrapping.
        assertThrows(ArithmeticException.class, () -> new Region(min, max).volume());
    }

    @Test
    void advanceCountsEveryIntentAndRecordsOnlyWrites() {
        Point a = new Point(0, 0, 0), b = new Point(1, 0, 0), c = new Point(2, 0, 0), d = new Point(3, 0, 0);
        world.put(b, "stone");
        // a expects stone but finds air, so it is the one skip. b has no target, and c targets the
        // air already there, so neither is written. Only d is recorded. advance returns how many
        // intents it consumed: 3, then the last 1.
        Task task = new Task(List.of(new Intent(a, "stone", "glass"), new Intent(b, null, null),
                new Intent(c, null, "air"), new Intent(d, null, "glass")).iterator());
        assertEquals(3, task.advance(access, 3));
        assertEquals(1, task.advance(access, 3));
        assertEquals(List.of(new Change(d, "air", "glass")), task.changes());
        assertEquals(List.of(4L, 1L), List.of(task.visited(), task.skipped()));
        assertEquals(Map.of(b, "stone", d, "glass"), world);
    }

    @Test
    void reverseUndoesLastChangeFirstAndLeavesPointsEditedSince() {
        Point p = new Point(0, 0, 0), q = new Point(1, 0, 0);
        world.put(p, "dirt");
        world.put(q, "glass");
        // Changes are undone last first. p goes dirt to stone, then stone to air. q's change
        // expects stone but q now holds glass, so q keeps glass.
        new Task(Editor.reverse(List.of(new Change(p, "air", "stone"), new Change(p, "stone", "dirt"),
                new Change(q, "air", "stone")))).advance(access, 10);
        assertEquals(Map.of(p, "air", q, "glass"), world);
    }

    @Test
    void clipboardRotatesAndMirrorsOffsets() {
        // 3 wide, 1 high, 2 deep. Turning swaps width and depth: the cell at 2,0,1 moves to 0,0,2,
        // and the state function marks its state.
        Clipboard clipboard = new Clipboard(3, 1, 2, List.of(new Cell(new Point(2, 0, 1), "s")));
        Clipboard turned = clipboard.rotateClockwise(state -> state + "'");
        assertEquals(List.of(2, 1, 3), List.of(turned.width(), turned.height(), turned.depth()));
        assertEquals(List.of(new Cell(new Point(0, 0, 2), "s'")), turned.cells());
        // mirror(true) flips x: 3 − 1 − 2 = 0. mirror(false) flips z: 2 − 1 − 1 = 0.
        assertEquals(new Point(0, 0, 1), clipboard.mirror(true, state -> state).cells().get(0).offset());
        assertEquals(new Point(2, 0, 0), clipboard.mirror(false, state -> state).cells().get(0).offset());
    }
}

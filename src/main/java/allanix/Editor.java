/*
 * Builds lazy streams of Intent edits over box regions (fill, sphere, flatten, clipboard paste,
 * undo) and hands them to Task, which applies them through a caller-supplied Access in bounded
 * chunks. Each real write is logged as a Change, and reverse turns that log into undo intents that
 * restore only points still holding the written value. Clipboard keeps cells at relative offsets
 * that can be rotated or mirrored before pasting at an origin. Coordinate and size arithmetic uses
 * exact math, so overflow throws ArithmeticException instead of wrapping.
 */
package allanix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.UnaryOperator;

/** Edit expressions, operation chunks, and block-data clipboards. */
public final class Editor {
    private Editor() {}

    /**
     * Integer block coordinate; add throws ArithmeticException when any axis overflows int.
     */
    public record Point(int x, int y, int z) {
        public Point add(Point p) {
            return new Point(Math.addExact(x, p.x), Math.addExact(y, p.y),
                    Math.addExact(z, p.z));
        }
    }

    public record Region(Point min, Point max) implements Iterable<Point> {
        /**
         * Requires min to be at most max on every axis; between builds such a pair from any two
         * opposite corners.
         */
        public Region {
            if (min.x > max.x || min.y > max.y || min.z > max.z) {
                throw new IllegalArgumentException("Inverted region");
            }
        }

        public static Region between(Point a, Point b) {
            return new Region(new Point(Math.min(a.x, b.x), Math.min(a.y, b.y),
                    Math.min(a.z, b.z)), new Point(Math.max(a.x, b.x),
                    Math.max(a.y, b.y), Math.max(a.z, b.z)));
        }

        /**
         * Sizes are inclusive and widened to long, so a single block has volume 1; multiplyExact
         * throws if the product exceeds long.
         */
        public long volume() {
            return Math.multiplyExact(Math.multiplyExact((long) max.x - min.x + 1,
                    (long) max.y - min.y + 1), (long) max.z - min.z + 1);
        }

        /**
         * Bounds are inclusive on both sides, so regions that only share a face still count as
         * overlapping.
         */
        public boolean overlaps(Region r) {
            return min.x <= r.max.x && max.x >= r.min.x && min.y <= r.max.y
                    && max.y >= r.min.y && min.z <= r.max.z && max.z >= r.min.z;
        }

        @Override
        public Iterator<Point> iterator() {
            // Decodes a linear index with x varying fastest, then z, then y; with sx 2 and sz 3,
            // index 7 gives x offset 1, z offset (7/2)%3 = 0 and y offset 7/6 = 1.
            return new Iterator<>() {
                long index;
                final long size = volume();
                final long sx = (long) max.x - min.x + 1;
                final long sz = (long) max.z - min.z + 1;

                @Override
                public boolean hasNext() {
                    return index < size;
                }

                @Override
                public Point next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    long i = index++;
                    return new Point((int) (min.x + i % sx),
                            (int) (min.y + i / (sx * sz)),
                            (int) (min.z + (i / sx) % sz));
                }
            };
        }
    }

    public record Intent(Point point, String expected, String replacement) {
        public Intent {
            Objects.requireNonNull(point);
        }
    }

    public record Change(Point point, String before, String after) {}

    public interface Access {
        boolean allowed(Point point);

        String read(Point point);

        void write(Point point, String data);
    }

    /** A cancellable editing operation executed in caller-sized chunks. */
    public static final class Task {
        /**
         * Intents are pulled lazily, so only the ones consumed by advance are ever built.
         */
        private final Iterator<Intent> intents;
        /**
         * Kept in application order; reverse depends on that order to undo the latest write first.
         */
        private final List<Change> changes = new ArrayList<>();
        private long visited;
        private long skipped;
        private boolean cancelled;

        public Task(Iterator<Intent> intents) {
            this.intents = Objects.requireNonNull(intents);
        }

        /** Runs at most maxBlocks and leaves a full undo trail for its writes. */
        public int advance(Access access, int maxBlocks) {
            if (maxBlocks < 1) {
                throw new IllegalArgumentException("Positive budget required");
            }
            // Every intent taken counts toward the budget and toward visited, including ones later
            // skipped or left unchanged.
            int processed = 0;
            while (!cancelled && processed < maxBlocks && intents.hasNext()) {
                Intent intent = intents.next();
                processed++;
                visited++;
                // A null replacement means no edit here, as sphere produces for points outside the
                // ball, and is not counted as skipped.
                if (intent.replacement == null) {
                    continue;
                }
                // Points the access denies, and points whose current state differs from a non-null
                // expected, are counted as skipped.
                if (!access.allowed(intent.point)) {
                    skipped++;
                    continue;
                }
                String before = access.read(intent.point);
                if (intent.expected != null && !intent.expected.equals(before)) {
                    skipped++;
                    continue;
                }
                // Identical data is not rewritten and leaves no Change, so undo never touches
                // points this task did not alter.
                if (before.equals(intent.replacement)) {
                    continue;
                }
                // The change is logged before the write, so a write that throws still leaves its
                // entry in the trail.
                changes.add(new Change(intent.point, before, intent.replacement));
                access.write(intent.point, intent.replacement);
            }
            return processed;
        }

        /**
         * A cancelled task stops at the next loop check in advance and keeps the changes already
         * made.
         */
        public boolean done() {
            return cancelled || !intents.hasNext();
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean cancelled() {
            return cancelled;
        }

        /**
         * Returns a snapshot, so later advance calls do not alter a list already handed out.
         */
        public List<Change> changes() {
            return List.copyOf(changes);
        }

        public long visited() {
            return visited;
        }

        public long skipped() {
            return skipped;
        }
    }

    /**
     * One intent per point in region order; a non-null expected makes Task skip points that do not
     * currently hold it.
     */
    public static Iterator<Intent> fill(Region region, String data,
            String expected) {
        Iterator<Point> points = region.iterator();
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return points.hasNext();
            }

            @Override
            public Intent next() {
                return new Intent(points.next(), expected, data);
            }
        };
    }

    /** Reverses changes by writing every previous state in opposite order. */
    public static Iterator<Intent> reverse(List<Change> changes) {
        // Starts after the last change and walks backwards; each undo intent expects the written
        // value, so points modified since are skipped.
        ListIterator<Change> it = changes.listIterator(changes.size());
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return it.hasPrevious();
            }

            @Override
            public Intent next() {
                Change change = it.previous();
                return new Intent(change.point, change.after, change.before);
            }
        };
    }

    public static Iterator<Intent> sphere(Region bounds, Point center,
            int radius, String data) {
        if (radius < 1 || radius > 64) {
            throw new IllegalArgumentException("Radius must be 1..64");
        }
        Iterator<Point> points = bounds.iterator();
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return points.hasNext();
            }

            @Override
            public Intent next() {
                Point p = points.next();
                // Offsets are squared in long so they cannot overflow; with radius 2, offset
                // (1,1,1) gives 3 <= 4 and is filled, while (2,1,0) gives 5 and gets a null
                // replacement but is still visited.
                long dx = (long) p.x - center.x;
                long dy = (long) p.y - center.y;
                long dz = (long) p.z - center.z;
                String replacement = dx * dx + dy * dy + dz * dz
                        <= (long) radius * radius ? data : null;
                return new Intent(p, null, replacement);
            }
        };
    }

    /** Fills the selection with surface up to y and with above over it. */
    public static Iterator<Intent> flatten(Region bounds, int y,
            String surface, String above) {
        // The level must lie within the selection's inclusive y range.
        if (y < bounds.min.y || y > bounds.max.y) {
            throw new IllegalArgumentException("Level must be inside selection");
        }
        Iterator<Point> points = bounds.iterator();
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return points.hasNext();
            }

            @Override
            public Intent next() {
                Point p = points.next();
                // The level itself gets surface, so a level equal to the top y fills the whole
                // selection with surface.
                return new Intent(p, null, p.y <= y ? surface : above);
            }
        };
    }

    public record Cell(Point offset, String state) {}

    /** A small immutable block-data grid independent from Bukkit world data. */
    public record Clipboard(int width, int height, int depth, List<Cell> cells) {
        /**
         * All dimensions must be positive; cells is copied so later changes to the caller's list
         * do not reach the record, while offsets are not checked against the dimensions.
         */
        public Clipboard {
            if (width < 1 || height < 1 || depth < 1) {
                throw new IllegalArgumentException("Empty clipboard");
            }
            cells = List.copyOf(cells);
        }

        /**
         * Footprint with origin as the minimum corner; with width 3, x spans origin.x to origin.x
         * + 2.
         */
        public Region at(Point origin) {
            return new Region(origin, origin.add(new Point(width - 1,
                    height - 1, depth - 1)));
        }

        /**
         * Every intent has a null expected, so pasting overwrites whatever state is present at
         * each target point.
         */
        public Iterator<Intent> paste(Point origin) {
            return cells.stream().<Intent>map(cell -> new Intent(origin
                    .add(cell.offset), null, cell.state)).iterator();
        }

        /**
         * Swaps width and depth and maps (x, z) to (depth-1-z, x); with depth 4, offset (1, y, 2)
         * moves to (1, y, 1) and (0, y, 0) to (3, y, 0), and transform is applied to each state.
         */
        public Clipboard rotateClockwise(UnaryOperator<String> transform) {
            return new Clipboard(depth, height, width, cells.stream()
                    .map(cell -> new Cell(new Point(depth - 1 - cell.offset.z,
                            cell.offset.y, cell.offset.x),
                            transform.apply(cell.state)))
                    .toList());
        }

        public Clipboard mirror(boolean xAxis, UnaryOperator<String> transform) {
            // xAxis flips x across the width, otherwise z is flipped across the depth; with width
            // 5, x 1 becomes 3.
            return new Clipboard(width, height, depth, cells.stream()
                    .map(cell -> new Cell(new Point(xAxis ? width - 1
                            - cell.offset.x : cell.offset.x, cell.offset.y,
                            xAxis ? cell.offset.z : depth - 1
                            - cell.offset.z), transform.apply(cell.state)))
                    .toList());
        }
    }
}

/* Stand-in of the host runtime: a set of longs read as points, single numbers and ranges. */
package org.idoox.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class LongSet {

    private final TreeSet<Long> values = new TreeSet<>();

    public void add(long value) {
        values.add(value);
    }

    public boolean contains(long value) {
        return values.contains(value);
    }

    /**
     * @return the points in ascending order: type 0 a single number, type 1 the start of a range
     *         followed by its end point (type 2)
     */
    public Iterator getPoints() {
        List<LongPoint> points = new ArrayList<>();
        Long start = null;
        long previous = 0;
        for (long value : values) {
            if (start != null && value != previous + 1) {
                close(points, start, previous);
                start = null;
            }
            if (start == null) {
                start = value;
            }
            previous = value;
        }
        if (start != null) {
            close(points, start, previous);
        }
        return points.iterator();
    }

    private static void close(List<LongPoint> points, long start, long end) {
        if (start == end) {
            points.add(new LongPoint(0, start));
        } else {
            points.add(new LongPoint(1, start));
            points.add(new LongPoint(2, end));
        }
    }

    public static class LongPoint {

        private final int type;
        private final long value;

        LongPoint(int type, long value) {
            this.type = type;
            this.value = value;
        }

        public int getType() {
            return type;
        }

        public long getValue() {
            return value;
        }
    }
}

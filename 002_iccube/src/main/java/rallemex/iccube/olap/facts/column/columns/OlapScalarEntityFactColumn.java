/*
 * Stores one double per fact row in a growable array and marks rows without a value in a roaring
 * bitmap; size counts rows up to the highest one set. write and read persist the size, the values
 * and the null marks in the same order.
 */
package rallemex.iccube.olap.facts.column.columns;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.roaringbitmap.buffer.MutableRoaringBitmap;

/**
 * The values of a measure, one per fact row; a row may hold no value (null).
 */
public class OlapScalarEntityFactColumn {

    private final String name;
    private double[] values = new double[64];
    private final MutableRoaringBitmap nulls = new MutableRoaringBitmap();
    private int size;

    public OlapScalarEntityFactColumn(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Sets the value of a row; rows not set yet below it hold null.
     */
    public synchronized void set(int row, Double value) {
        if (row >= values.length) {
            // Grows to at least row + 1, doubling when that is larger: length 64 and row 100 give
            // max(101, 128) = 128.
            values = Arrays.copyOf(values, Math.max(row + 1, values.length * 2));
        }
        // Marks gaps as null: with size 3, set(6, 2.5) marks rows 3, 4 and 5 null and leaves size
        // at 7.
        for (int missing = size; missing < row; missing++) {
            nulls.add(missing);
        }
        if (value == null) {
            nulls.add(row);
        } else {
            // Removing the mark lets a row that was null take a value later.
            nulls.remove(row);
            values[row] = value;
        }
        size = Math.max(size, row + 1);
    }

    public int size() {
        return size;
    }

    public boolean isNull(int row) {
        return row >= size || nulls.contains(row);
    }

    /**
     * The value of a non-null row.
     */
    public double get(int row) {
        // No null check here: call isNull first, since a null row returns whatever double sits in
        // the array.
        return values[row];
    }

    public boolean hasNulls() {
        return !nulls.isEmpty();
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(size);
        for (int row = 0; row < size; row++) {
            out.writeDouble(values[row]);
        }
        nulls.serialize(out);
    }

    public void read(DataInputStream in) throws IOException {
        size = in.readInt();
        // Capacity is exactly size, and at least 1, so the next set past the end grows the array.
        values = new double[Math.max(size, 1)];
        for (int row = 0; row < size; row++) {
            values[row] = in.readDouble();
        }
        nulls.clear();
        nulls.deserialize(in);
    }
}

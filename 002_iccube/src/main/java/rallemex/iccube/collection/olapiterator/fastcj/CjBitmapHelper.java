/*
 * Builds CjBitmap instances, which are roaring bitmaps of tuple positions that also act as
 * CjTupleListReducer, and intersects reducers. The factories wrap MutableRoaringBitmap results in
 * a CjBitmap. Iterator walks a bitmap's set positions in ascending order and reports -1 once it
 * runs out.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.ImmutableBitmapDataProvider;
import org.roaringbitmap.buffer.BitmapFastAggregation;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

public class CjBitmapHelper {

  /**
   * Sets every position from 0 to size - 1, because the range end is exclusive: size 3 gives {0,
   * 1, 2}, and size 0 gives an empty bitmap.
   */
  public static CjBitmap createBitmapAllOnes(int size) {
    return createBitmapSingleRange(0, size);
  }

  public static CjBitmap createBitmap() {
    return new CjBitmap();
  }

  public static CjBitmap createBitmapSingleRange(int start, int end) {
    return new CjBitmap(MutableRoaringBitmap.bitmapOfRange(start, end));
  }

  /**
   * Returns a new empty bitmap on each call, so callers never share an instance.
   */
  public static CjBitmap createBitmapEmptyReadOnly() {
    return createBitmap();
  }

  /**
   * A null reducer means no restriction on that side, so the result is the other reducer (null
   * when both are) rather than an empty bitmap.
   */
  @Nullable
  public static CjTupleListReducer and(CjTupleListReducer x1, @Nullable CjTupleListReducer x2) {
    if (x2 == null) {
      return x1;
    }
    if (x1 == null) {
      return x2;
    }
    // Both sides must be MutableRoaringBitmap instances or the cast throws ClassCastException; the
    // intersection is a new bitmap, and x1 and x2 keep their bits.
    return new CjBitmap(
        BitmapFastAggregation.and(
            (MutableRoaringBitmap) x1,
            (MutableRoaringBitmap) x2));
  }

  public static CjBitmap createBitmapOfOne(int value) {
    return new CjBitmap(MutableRoaringBitmap.bitmapOf(value));
  }

  public static CjBitmap createBitmapOf(int... values) {
    return new CjBitmap(MutableRoaringBitmap.bitmapOf(values));
  }

  public interface CjTupleListReducer extends ImmutableBitmapDataProvider {

    Iterator getIterator();

    CjBitmap asBitmap();

  }

  public static class CjBitmap extends MutableRoaringBitmap implements CjTupleListReducer {

    public CjBitmap(){
      super();
    }

    /**
     * Takes over the roaring array of x, so bitmaps built by the library gain the CjBitmap type.
     */
    CjBitmap(MutableRoaringBitmap x){
      super(x.getMappeableRoaringArray());
    }

    /**
     * A copy with containers of its own: changing it leaves this bitmap as it is.
     */
    @Override
    public CjBitmap clone() {
      return (CjBitmap) super.clone();
    }

    @Override
    public Iterator getIterator() {
      return new Iterator(this);
    }

    @Override
    public CjBitmap asBitmap() {
      return this;
    }

    public void setBit(int pos) {
      super.add(pos);
    }
  }

  public static class Iterator {

    private final java.util.Iterator<Integer> iter;

    public Iterator(CjBitmap x){
      iter = x.iterator();
    }

    public int next(){
      // Returns -1 after the last set position, so callers loop until they see -1.
      return iter.hasNext() ? iter.next() : -1;
    }

  }

}

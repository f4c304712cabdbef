/*
 * Collects facts bitmaps to be OR-ed together and hands back their union as one OlapFactsBitmap.
 * add keeps the Roaring buffer of each non-empty bitmap in a list. Once a bitmap reports isOne,
 * that bitmap becomes the result and later adds are ignored. facts_asBitmap computes the union
 * lazily and caches it until the next add marks it stale.
 */
package rallemex.iccube.olap.index.bitmap.facts.roaring;

import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapOrTor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.buffer.BitmapFastAggregation;
import org.roaringbitmap.buffer.ImmutableRoaringBitmap;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

public class OlapFactsBitmapRoaringBufferOrTor implements IFactsBitmapOrTor {

  @Nullable
  private List<ImmutableRoaringBitmap> bitmaps;
  private OlapFactsBitmap asBitmap;
  private boolean needsRebuild = true;

  /**
   * Cleared by any non-null add made before isOne is set, even when the added bitmap is empty.
   */
  private boolean noAdds = true;
  private boolean isOne;

  @Override
  public boolean noAdds() {
    return noAdds;
  }

  @Override
  public void add(@Nullable OlapFactsBitmap bitmap) {
    if (bitmap == null) {
      return;
    }
    if (isOne) {
      return;
    }
    noAdds = false;
    if (bitmap.isNoEmpty()) {
      if (bitmap.isOne()) {
        isOne = true;
        this.asBitmap = bitmap;
        if (this.bitmaps != null) {
          this.bitmaps.clear();
        }
        needsRebuild = false;
      } else {
        if (bitmaps == null) {
          bitmaps = new ArrayList<>();
        }
        // Only OlapFactsBitmapRoaringBuffer is accepted here; any other non-empty, non-one bitmap
        // fails the cast.
        bitmaps.add(((OlapFactsBitmapRoaringBuffer) bitmap).asRoaring());
        needsRebuild = true;
      }
    }
  }

  @Override
  public OlapFactsBitmap facts_asBitmap() {
    if (needsRebuild || asBitmap == null) {
      buildBitmap();
    }
    if (asBitmap == null) {
      throw new RuntimeException("internal error : bitmap inconsistency");
    }
    return asBitmap;
  }

  private synchronized void buildBitmap() {
    // Checked again under the lock, so two threads that both passed the unsynchronized test in
    // facts_asBitmap build the union only once.
    if (needsRebuild || asBitmap == null) {
      asBitmap = applyOr();
      needsRebuild = false;
    }
  }

  private OlapFactsBitmap applyOr() {
    final OlapFactsBitmap res;
    if (bitmaps == null || bitmaps.isEmpty()) {
      res = OlapFactsBitmapRoaringBufferEmpty.INSTANCE;
    } else if (bitmaps.size() == 1) {
      res = new OlapFactsBitmapRoaringBuffer(bitmaps.getFirst());
    } else {
      MutableRoaringBitmap or =
          BitmapFastAggregation.or(bitmaps.toArray(ImmutableRoaringBitmap[]::new));
      res = new OlapFactsBitmapRoaringBuffer(or);
    }
    return res;
  }
}

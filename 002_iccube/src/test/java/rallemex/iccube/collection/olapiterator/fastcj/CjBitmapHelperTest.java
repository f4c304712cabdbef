/*
 * Checks two bitmap rules of the helper. An and with one null operand returns the other bitmap
 * itself, and an and of two nulls returns null. Otherwise and intersects its operands, and a clone
 * changes apart from its source.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper.CjBitmap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CjBitmapHelperTest {

  @Test
  void aNullReducerDoesNotRestrictAndACloneIsACopy() {
    CjBitmap oneToThree = CjBitmapHelper.createBitmapOf(1, 2, 3);
    assertSame(oneToThree, CjBitmapHelper.and(oneToThree, null));
    assertSame(oneToThree, CjBitmapHelper.and(null, oneToThree));
    assertNull(CjBitmapHelper.and(null, null));
    assertEquals(CjBitmapHelper.createBitmapOf(2, 3), CjBitmapHelper.and(oneToThree, CjBitmapHelper.createBitmapOf(2, 3, 4)));

    // Later changes to either side must not show in the other.
    CjBitmap copy = oneToThree.clone();
    copy.setBit(7);
    oneToThree.remove(1);
    assertEquals(CjBitmapHelper.createBitmapOf(2, 3), oneToThree);
    assertEquals(CjBitmapHelper.createBitmapOf(1, 2, 3, 7), copy);
  }
}

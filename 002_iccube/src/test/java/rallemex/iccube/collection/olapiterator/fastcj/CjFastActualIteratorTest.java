/*
 * Tests the fast crossjoin iterators against the demo Sales facts. nonEmptyCrossjoin builds one
 * list iterator per tuple list, seeded with the bitmap the measure group gives for that list and
 * sharing one reduce function. It chains the iterated lists in order, keeps one-tuple lists apart,
 * then wraps them all in the actual iterator. drain resets an iterator and reads it until next
 * returns null, and expectedNonEmpty computes the same answer the slow way by filtering the full
 * crossjoin through the first fact page. Other tests build list iterators by hand to check
 * bitmaps, fixed one-tuple lists and tuple completers.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.common.collection.CdPair;
import rallemex.iccube.cluster.node.context.N_FastCrossjoinContext;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.node.facts.N_MeasureGroup;
import rallemex.iccube.cluster.node.facts.N_PartitionedMeasureGroup;
import rallemex.iccube.cluster.node.schema.N_FastCj_Cache;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef_;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef_;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.schema.DemoSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CjFastActualIteratorTest {

  /**
   * The measure group that every helper below asks for initial bitmaps and reductions.
   */
  static final N_MeasureGroup SALES = DemoSchema.CUBE.getFactManager("Sales").getMeasureGroup();

  static final List<OlapTuple> COUNTRIES = list("[France]", "[Germany]", "[Spain]", "[Canada]", "[USA]", "[Mexico]");
  static final List<OlapTuple> ARTICLES = list("[Laptop]", "[Desktop]", "[Smartphone]", "[Feature Phone]");
  static final List<OlapTuple> QUARTERS = list("[2024-Q1]", "[2024-Q2]", "[2025-Q1]");

  static OlapMember member(String mdx) {
    return (OlapMember) DemoSchema.lookup(mdx);
  }

  /**
   * Builds one tuple of the given members, in order, with the dimensionality taken from their
   * hierarchies.
   */
  static OlapTuple tuple(String... mdx) {
    OlapMember[] members = Arrays.stream(mdx).map(CjFastActualIteratorTest::member).toArray(OlapMember[]::new);
    return OlapTupleFactory.instance(dimensionality(members), members);
  }

  static OlapTupleDimensionality dimensionality(OlapMember... members) {
    return new OlapTupleDimensionality(Arrays.stream(members).map(OlapMember::getHierarchy).toList());
  }

  static List<OlapTuple> list(String... mdx) {
    return Arrays.stream(mdx).map(CjFastActualIteratorTest::tuple).toList();
  }

  /**
   * The NON EMPTY crossjoin of the lists over the demo facts, as the fact storage gives it: each
   * list iterator starts from the list's own non-empty tuples (fastcrossjoin_init) and is reduced
   * by the measure group for the members the other lists fix (fastcrossjoin_reduce).
   */
  static CjFastActualIterator nonEmptyCrossjoin(List<List<OlapTuple>> lists, List<List<OlapTuple>> oneTupleLists) {
    return nonEmptyCrossjoin(lists, oneTupleLists, UnaryOperator.identity());
  }

  /**
   * @param around wraps the reduce function of the fact storage
   */
  static CjFastActualIterator nonEmptyCrossjoin(List<List<OlapTuple>> lists, List<List<OlapTuple>> oneTupleLists,
      UnaryOperator<ICjTupleListReduce> around) {
    N_FastCrossjoinContext context = new N_FastCrossjoinContext(0, null, () -> false, () -> false);
    List<List<OlapTuple>> all = Stream.concat(lists.stream(), oneTupleLists.stream()).toList();
    context.setInitialSets(all.stream().<S_FactTuplesDef>map(S_FactTuplesDef_::new).toList());
    // Each reduction uses only the first reducer and passes the filter as a fact tuple definition
    // inside a new N_FastCj_Cache; the pair's second value is always 1. around lets a test
    // intercept or replace this function.
    ICjTupleListReduce reduce = around.apply((index, reducers, filter) -> new CdPair<>(List.of(SALES.fastcrossjoin_reduce(context,
        S_NonEmptyBehavior.of(List.of()), true, index, reducers.getFirst(), new N_FastCj_Cache(new S_FactTupleDef_(filter)), null)), 1));
    List<CjFastListBaseIterator> iterators = new ArrayList<>();
    List<CjFastListBaseIterator> oneIter = new ArrayList<>();
    // pos is the offset of a list's members in the combined tuple; with one member per tuple,
    // countries start at 0, articles at 1 and quarters at 2.
    int pos = 0;
    for (int index = 0; index < all.size(); index++) {
      List<OlapTuple> tuples = all.get(index);
      // The list's own bitmap comes from init, before any other list restricts it.
      CjBitmapHelper.CjBitmap own = SALES.fastcrossjoin_init(context, tuples.getFirst().getTupleDimensionality(), new S_FactTuplesDef_(tuples), null, null);
      CjFastListIterator iterator = new CjFastListIterator(index, tuples, pos, own, reduce);
      // Lists before lists.size() are iterated and linked to the next one in order; the rest are
      // one-tuple lists kept out of the chain.
      if (index < lists.size()) {
        if (!iterators.isEmpty()) {
          iterators.getLast().setNext(iterator);
        }
        iterators.add(iterator);
      } else {
        oneIter.add(iterator);
      }
      pos += iterator.getTupleNumberOfMembers();
    }
    // The result dimensionality takes the members of each list's first tuple, iterated lists
    // first, then one-tuple lists, matching the pos offsets.
    OlapMember[] firstCombination = all.stream().map(List::getFirst)
        .flatMap(t -> IntStream.range(0, t.getMemberCount()).mapToObj(t::getMember)).toArray(OlapMember[]::new);
    return new CjFastActualIterator(iterators, oneIter, dimensionality(firstCombination), List.of());
  }

  static List<OlapTuple> drain(CjFastActualBaseIterator iterator) {
    List<OlapTuple> tuples = new ArrayList<>();
    // Resetting first makes drain usable on a fresh iterator and again on one already read to the
    // end.
    iterator.reset();
    for (OlapTuple tuple = iterator.next(); tuple != null; tuple = iterator.next()) {
      tuples.add(tuple);
    }
    return tuples;
  }

  /**
   * The tuples of the crossjoin (first list slowest) that have a fact row.
   */
  static List<OlapTuple> expectedNonEmpty(List<List<OlapTuple>> lists) {
    // Only the first fact page is checked for rows.
    N_FactPage page = ((N_PartitionedMeasureGroup) SALES).getFactPages().getFirst();
    // Starting from one empty combination, each list multiplies the combinations; the outer loop
    // over older combinations keeps the first list slowest, so 6 countries by 4 articles by 3
    // quarters give 72 candidates.
    List<List<OlapMember>> combinations = List.of(List.of());
    for (List<OlapTuple> list : lists) {
      List<List<OlapMember>> longer = new ArrayList<>();
      for (List<OlapMember> combination : combinations) {
        for (OlapTuple tuple : list) {
          List<OlapMember> members = new ArrayList<>(combination);
          for (int i = 0; i < tuple.getMemberCount(); i++) {
            members.add(tuple.getMember(i));
          }
          longer.add(members);
        }
      }
      combinations = longer;
    }
    return combinations.stream()
        .map(members -> members.toArray(OlapMember[]::new))
        .map(members -> OlapTupleFactory.instance(dimensionality(members), members))
        .filter(tuple -> page.getRows(tuple).isNoEmpty())
        .toList();
  }

  @Test
  void nonEmptyCrossjoinOfThreeListsFollowsTheFactsFirstListSlowest() {
    List<List<OlapTuple>> lists = List.of(COUNTRIES, ARTICLES, QUARTERS);
    CjFastActualIterator iterator = nonEmptyCrossjoin(lists, List.of());
    List<OlapTuple> tuples = drain(iterator);
    // every fact row of the demo is its own combination
    assertEquals(36, tuples.size());
    assertEquals(expectedNonEmpty(lists), tuples);
    assertEquals(tuple("[France]", "[Laptop]", "[2024-Q1]"), tuples.getFirst());
    // The last non-empty combination is a USA one, so Mexico has no fact row with these articles
    // and quarters.
    assertEquals(tuple("[USA]", "[Smartphone]", "[2024-Q2]"), tuples.getLast());
    // a reset starts again
    assertEquals(tuples, drain(iterator));

    // two lists, and a copy limited to the third tuple of the first list
    CjFastActualIterator two = nonEmptyCrossjoin(List.of(ARTICLES, QUARTERS), List.of());
    assertEquals(expectedNonEmpty(List.of(ARTICLES, QUARTERS)), drain(two));
    ICjFastActualIterator copy = two.newCopy();
    // Index 2 of the first list, ARTICLES, is Smartphone, so the copy crosses only it with
    // QUARTERS.
    copy.setIterateOnly(2);
    List<OlapTuple> smartphones = new ArrayList<>();
    copy.reset();
    for (OlapTuple tuple = copy.next(); tuple != null; tuple = copy.next()) {
      smartphones.add(tuple);
    }
    assertEquals(list("[Smartphone]").stream().flatMap(t -> expectedNonEmpty(List.of(List.of(t), QUARTERS)).stream()).toList(), smartphones);
  }

  @Test
  void eachListKeepsOnlyThePositionsOfItsReducer() {
    List<OlapTuple> europe = list("[France]", "[Germany]", "[Spain]");
    List<OlapTuple> computers = list("[Laptop]", "[Desktop]");
    // Bitmap {0, 2} keeps France and Spain; a null bitmap on the second list keeps both articles.
    CjFastListIterator first = new CjFastListIterator(0, europe, 0, CjBitmapHelper.createBitmapOf(0, 2), null);
    CjFastListIterator second = new CjFastListIterator(1, computers, 1, null, null);
    first.setNext(second);
    OlapTupleDimensionality dimensionality = dimensionality(member("[France]"), member("[Laptop]"));
    CjFastActualIterator iterator = new CjFastActualIterator(List.of(first, second), List.of(), dimensionality, List.of());
    assertEquals(List.of(tuple("[France]", "[Laptop]"), tuple("[France]", "[Desktop]"),
        tuple("[Spain]", "[Laptop]"), tuple("[Spain]", "[Desktop]")), drain(iterator));

    // An empty bitmap on any list leaves no combination at all, though the first list still has
    // positions.
    CjFastListIterator none = new CjFastListIterator(1, computers, 1, CjBitmapHelper.createBitmap(), null);
    first.setNext(none);
    assertEquals(List.of(), drain(new CjFastActualIterator(List.of(first, none), List.of(), dimensionality, List.of())));
  }

  @Test
  void oneTupleListsAreFixedAndReduceTheOtherLists() {
    // the one-tuple list stands after the iterated one: only the countries with laptops sold in 2024-Q1
    List<OlapTuple> laptopQ1 = List.of(tuple("[Laptop]", "[2024-Q1]"));
    List<OlapTuple> tuples = drain(nonEmptyCrossjoin(List.of(COUNTRIES), List.of(laptopQ1)));
    // Germany and Mexico are missing: the fixed list's members reduce the countries to those with
    // a Laptop row in 2024-Q1.
    assertEquals(List.of(tuple("[France]", "[Laptop]", "[2024-Q1]"), tuple("[Spain]", "[Laptop]", "[2024-Q1]"),
        tuple("[Canada]", "[Laptop]", "[2024-Q1]"), tuple("[USA]", "[Laptop]", "[2024-Q1]")), tuples);

    // with no list left to iterate, the crossjoin iterator ends at once
    assertEquals(List.of(), drain(nonEmptyCrossjoin(List.of(), List.of(list("[France]"), laptopQ1))));
    // The single-item iterator combines the one-tuple lists once and gives the same tuple again
    // after each reset.
    List<CjFastListBaseIterator> oneIter = List.of(
        new CjFastListIterator(0, list("[France]"), 0, null, null), new CjFastListIterator(1, laptopQ1, 1, null, null));
    OlapTupleDimensionality dimensionality = dimensionality(member("[France]"), member("[Laptop]"), member("[2024-Q1]"));
    CjFastActualSingleItemIterator single = new CjFastActualSingleItemIterator(oneIter, dimensionality, List.of());
    assertEquals(List.of(tuple("[France]", "[Laptop]", "[2024-Q1]")), drain(single));
    assertEquals(List.of(tuple("[France]", "[Laptop]", "[2024-Q1]")), drain(single));

    // members of one hierarchy on different paths
    List<CjFastListBaseIterator> europeAndCanada = List.of(
        new CjFastListIterator(0, list("[Europe]"), 0, null, null), new CjFastListIterator(1, list("[Canada]"), 1, null, null));
    // Such a pair yields no tuple at all.
    assertEquals(List.of(), drain(new CjFastActualSingleItemIterator(europeAndCanada,
        dimensionality(member("[Europe]"), member("[Canada]")), List.of())));
  }

  @Test
  void completersReplaceMembersAndLongRunsOfDroppedCombinationsEndWell() {
    // Two lists of 400 equal tuples give 160,000 combinations, walked with the second list
    // fastest.
    List<OlapTuple> france = Collections.nCopies(400, tuple("[France]"));
    List<OlapTuple> laptop = Collections.nCopies(400, tuple("[Laptop]"));
    CjFastListIterator first = new CjFastListIterator(0, france, 0, null, null);
    CjFastListIterator second = new CjFastListIterator(1, laptop, 1, null, null);
    first.setNext(second);
    int[] seen = {0};
    OlapMember desktop = member("[Desktop]");
    // keeps the last combination only, with its article replaced
    ICjIteratorTupleCompleter lastOnly = members -> {
      members[1] = desktop;
      return ++seen[0] == 400 * 400;
    };
    CjFastActualIterator iterator = new CjFastActualIterator(List.of(first, second), List.of(),
        dimensionality(member("[France]"), member("[Laptop]")), List.of(lastOnly));
    // The kept tuple carries Desktop, so the completer's changes reach the result.
    assertEquals(List.of(tuple("[France]", "[Desktop]")), drain(iterator));
  }
}

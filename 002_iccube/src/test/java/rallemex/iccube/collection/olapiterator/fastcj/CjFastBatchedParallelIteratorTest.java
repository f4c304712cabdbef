/*
 * Checks the batched parallel iterator against the serial fast crossjoin over countries, articles
 * and quarters. A small Context records the pool the iterator hands over, the housekeepers it
 * registers and the stop flag, so tests can see the iterator's side effects. Tests cover matching
 * order with and without a pool, an item limit, reset before and after the end, closing through
 * housekeeping, and a producer exception.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.select.context.IOlapFastCrossjoinContext;
import rallemex.iccube.olap.eval.select.context.MdxHousekeeper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static rallemex.iccube.collection.olapiterator.fastcj.CjFastActualIteratorTest.*;

class CjFastBatchedParallelIteratorTest {

  /**
   * The neCj settings of a statement: 4 threads, batches of 2 tuples, 2 batches a queue.
   */
  static final class Context implements IOlapFastCrossjoinContext {

    /**
     * Filled by registerHousekeeper, which is synchronized; the statement test closes each entry
     * by hand.
     */
    final List<MdxHousekeeper> housekeepers = new ArrayList<>();
    volatile boolean stopCalculating;
    /**
     * Set by setReducerMTPool; stays null when the iterator runs without a pool.
     */
    @Nullable
    ExecutorService reducerPool;

    @Override
    public int getNeCjThreadCount() {
      return 4;
    }

    @Override
    public int getNeCjMaxBatchCount() {
      return 2;
    }

    @Override
    public int getNeCjBatchSize() {
      return 2;
    }

    @Override
    public int getNeCjMaxPrefetchedTuples() {
      return 3;
    }

    @Override
    public int getNeCjMaxPrefetchedQueueSize() {
      return 10;
    }

    @Override
    public void setReducerMTPool(@Nullable ExecutorService pool) {
      reducerPool = pool;
    }

    @Override
    public synchronized void registerHousekeeper(MdxHousekeeper housekeeper) {
      housekeepers.add(housekeeper);
    }

    @Override
    public void setStopCalculating() {
      stopCalculating = true;
    }
  }

  static final List<List<OlapTuple>> LISTS = List.of(COUNTRIES, ARTICLES, QUARTERS);

  @Test
  void givesTheSerialTuplesInTheSerialOrder() {
    List<OlapTuple> serial = drain(nonEmptyCrossjoin(LISTS, List.of()));
    // Ten runs, each with its own Context and pool, make an ordering difference between threads
    // more likely to show.
    for (int run = 0; run < 10; run++) {
      Context context = new Context();
      // With -1 all tuples come through, unlike the limit of 5 below; true runs the producers on a
      // pool of getNeCjThreadCount threads.
      CjFastBatchedParallelIterator parallel = new CjFastBatchedParallelIterator(context, nonEmptyCrossjoin(LISTS, List.of()), -1, true);
      assertSame(parallel.getPoolForTest(), context.reducerPool);
      assertEquals(4, parallel.getPoolForTest().getParallelism());
      assertEquals(serial, drain(parallel));
      // running out of tuples closes the pool
      assertTrue(parallel.getPoolForTest().isShutdown());
    }
    // not parallel: one thread produces from the crossjoin iterator itself
    Context context = new Context();
    CjFastBatchedParallelIterator single = new CjFastBatchedParallelIterator(context, nonEmptyCrossjoin(LISTS, List.of()), -1, false);
    assertNull(context.reducerPool);
    assertEquals(serial, drain(single));
  }

  @Test
  void itemLimitCloseAndResetRules() {
    List<OlapTuple> serial = drain(nonEmptyCrossjoin(LISTS, List.of()));

    Context context = new Context();
    // A limit of 5 ends the iteration early: the pool shuts, the statement is told to stop
    // calculating, and reset afterwards throws.
    CjFastBatchedParallelIterator limited = new CjFastBatchedParallelIterator(context, nonEmptyCrossjoin(LISTS, List.of()), 5, true);
    assertEquals(serial.subList(0, 5), drain(limited));
    assertEquals(5, limited.getCombinationCount());
    assertTrue(limited.getPoolForTest().isShutdown());
    assertTrue(context.stopCalculating);
    assertThrows(RuntimeException.class, limited::reset);

    // a reset before the end starts again, on a pool or on its one thread
    for (boolean parallel : new boolean[]{true, false}) {
      CjFastBatchedParallelIterator restarted = new CjFastBatchedParallelIterator(new Context(), nonEmptyCrossjoin(LISTS, List.of()), -1, parallel);
      // Three tuples are read before drain resets, which must restart from the first tuple without
      // hanging, hence the preemptive 10-second timeout.
      restarted.reset();
      for (int i = 0; i < 3; i++) {
        assertEquals(serial.get(i), restarted.next());
      }
      assertEquals(serial, assertTimeoutPreemptively(Duration.ofSeconds(10), () -> drain(restarted)));
      // Once the iterator has reached its end, reset is refused.
      assertThrows(RuntimeException.class, restarted::reset);
    }

    // the statement's housekeeping closes an iterator its user left
    Context statement = new Context();
    CjFastBatchedParallelIterator left = new CjFastBatchedParallelIterator(statement, nonEmptyCrossjoin(LISTS, List.of()), -1, true);
    left.reset();
    assertEquals(serial.getFirst(), left.next());
    // Closing the registered housekeepers shuts the pool and makes next return null.
    statement.housekeepers.forEach(MdxHousekeeper::close);
    assertTrue(left.getPoolForTest().isShutdown());
    assertNull(left.next());
  }

  @Test
  void anExceptionOfAProducerReachesTheConsumerAfterTheTuplesBeforeIt() {
    IllegalStateException failure = new IllegalStateException("reduce failed");
    OlapTuple spain = tuple("[Spain]");
    // The wrapped reduce throws whenever its filter's first member is Spain and otherwise passes
    // the call on.
    CjFastActualIterator failing = nonEmptyCrossjoin(LISTS, List.of(), reduce -> (index, reducers, filter) -> {
      if (filter.getMember(0).equals(spain.getMember(0))) {
        throw failure;
      }
      return reduce.reduce(index, reducers, filter);
    });
    CjFastBatchedParallelIterator parallel = new CjFastBatchedParallelIterator(new Context(), failing, -1, true);
    List<OlapTuple> tuples = new ArrayList<>();
    parallel.reset();
    // The consumer gets the very exception thrown, after all tuples of France and Germany, the
    // countries before Spain; the pool is shut afterwards.
    assertSame(failure, assertThrows(IllegalStateException.class, () -> {
      for (OlapTuple tuple = parallel.next(); tuple != null; tuple = parallel.next()) {
        tuples.add(tuple);
      }
    }));
    List<OlapTuple> franceAndGermany = drain(nonEmptyCrossjoin(List.of(list("[France]", "[Germany]"), ARTICLES, QUARTERS), List.of()));
    assertEquals(franceAndGermany, tuples);
    assertTrue(parallel.getPoolForTest().isShutdown());
  }
}

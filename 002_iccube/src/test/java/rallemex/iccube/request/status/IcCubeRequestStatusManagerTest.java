/*
 * Tests IcCubeRequestStatusManager. It covers how requests are registered by client UUID, move to
 * processing, and are removed on completion, along with busy counts per schema, look-ups of older
 * GVI requests by window, widget, scope and session, automatic cancelling of older requests,
 * cancelling by UUID, and timeouts. TestRequest keeps its properties in a map, and gvi fills in
 * the properties the manager reads for per-window look-ups. uuids turns the results into sorted
 * UUID lists so the assertions do not depend on the manager's ordering.
 */
package rallemex.iccube.request.status;

import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.request.request.IcCubeRequest;
import rallemex.iccube.request.request.IcCubeRequestCategory;
import rallemex.iccube.request.request.IcCubeRequestKind;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class IcCubeRequestStatusManagerTest {

	static class TestRequest extends IcCubeRequest {

		final Map<String, String> properties = new HashMap<>();

		/**
		 * The varargs are read as alternating name and value pairs.
		 */
		TestRequest(String clientUUID, String... properties) {
			// Every request is built with category GVI and kind MDX. The client UUID is the key
			// the manager stores it under.
			super(OlapRequestId.getThreadRequestId(null), IcCubeRequestCategory.GVI, IcCubeRequestKind.MDX, clientUUID);
			for (int i = 0; i < properties.length; i += 2) {
				this.properties.put(properties[i], properties[i + 1]);
			}
		}

		@Override
		@Nullable
		public String getProperty(String name) {
			return properties.get(name);
		}
	}

	static TestRequest gvi(String clientUUID, long timestamp, String window, @Nullable String widget, @Nullable String scope) {
		// The timestamp orders requests within a window. widgetUId and requestScope are set only
		// when they are given, so a null leaves the property absent.
		TestRequest request = new TestRequest(clientUUID, "timestamp", Long.toString(timestamp), "windowUId", window);
		if (widget != null) {
			request.properties.put("widgetUId", widget);
		}
		if (scope != null) {
			request.properties.put("requestScope", scope);
		}
		return request;
	}

	static List<String> uuids(@Nullable List<IcCubeRequestStatus> statuses) {
		// A null list is passed through as null so that tests can assert that a look-up found
		// nothing.
		return statuses == null ? null : statuses.stream().map(IcCubeRequestStatus::getRequestUUID).sorted().toList();
	}

	@Test
	void requestLifecycleStatusAndBusyCounts() {
		// With false, GVI look-ups are limited to the caller's session;
		// sessionLessLooksUpEverySession shows the opposite case.
		IcCubeRequestStatusManager manager = new IcCubeRequestStatusManager(false);
		TestRequest a = new TestRequest("a");
		a.setSchemaName("Sales");
		TestRequest b = new TestRequest("b");
		b.setSchemaName("Sales");
		TestRequest c = new TestRequest("c");
		manager.onRequestReceived("s1", "alice", null, a, null);
		manager.onRequestReceived("s1", "bob", null, b, null);
		manager.onRequestReceived("s1", "bob", null, c, null);

		// A client UUID that is already registered is refused, even from another session and user.
		assertThrows(RuntimeException.class, () -> manager.onRequestReceived("s2", "eve", null, new TestRequest("a"), null));
		assertEquals(List.of("a", "b", "c"), uuids(manager.getRequests()));
		assertEquals("alice", manager.getRequest("a").getUserName());

		// received only: not busy
		assertEquals(0, manager.busyRequestCount("Sales", "x"));
		manager.onRequestProcessingStarted(a);
		manager.onRequestProcessingStarted(b);
		manager.onRequestProcessingStarted(c);
		assertEquals(IcCubeRequestState.PROCESSING, manager.getRequest("a").getState());
		// Only processing requests of schema Sales count: a and b, but not c, which has no schema.
		assertEquals(2, manager.busyRequestCount("Sales", "x"));
		// The second argument is a client UUID left out of the count, so asking as "a" counts only
		// b.
		assertEquals(1, manager.busyRequestCount("Sales", "a"));
		assertEquals(0, manager.busyRequestCount("Other", "x"));

		manager.onRequestProcessingCompleted("s1", a, null);
		// Completing a request removes it from the list.
		assertEquals(List.of("b", "c"), uuids(manager.getRequests()));
		assertNull(manager.getRequest("a"));
		// Only b is still busy on Sales.
		assertEquals(1, manager.busyRequestCount("Sales", "x"));
		// its client UUID is free again
		manager.onRequestReceived("s1", "alice", null, new TestRequest("a"), null);
	}

	@Test
	void gviLookUpsPerWindowAndWidget() {
		IcCubeRequestStatusManager manager = new IcCubeRequestStatusManager(false);
		manager.onRequestReceived("s1", "u", null, gvi("w1-10", 10, "w1", "A", "s"), null);
		manager.onRequestReceived("s1", "u", null, gvi("w1-20", 20, "w1", "B", null), null);
		manager.onRequestReceived("s1", "u", null, gvi("w1-30", 30, "w1", "A", "t"), null);
		manager.onRequestReceived("s1", "u", null, gvi("w2-10", 10, "w2", "A", "s"), null);
		manager.onRequestReceived("s2", "u", null, gvi("s2-10", 10, "w1", "A", "s"), null);
		// no timestamp: not looked up per window
		manager.onRequestReceived("s1", "u", null, new TestRequest("nots", "windowUId", "w1"), null);

		// older requests only, of the window and session, the caller aside
		assertEquals(List.of("w1-10", "w1-20"), uuids(manager.getGviRequests("x", "s1", 30, "w1", null, null)));
		// A widget filter keeps the widget-A requests w1-10 and w1-30 that are older than
		// timestamp 31, and drops B's w1-20.
		assertEquals(List.of("w1-10", "w1-30"), uuids(manager.getGviRequests("x", "s1", 31, "w1", null, "A")));
		// The caller's own UUID is never returned.
		assertEquals(List.of("w1-30"), uuids(manager.getGviRequests("w1-10", "s1", 31, "w1", null, "A")));
		// Nothing in w1 is older than timestamp 10, so the result is null, not an empty list.
		assertNull(manager.getGviRequests("x", "s1", 10, "w1", null, null));
		// An unknown window also gives null.
		assertNull(manager.getGviRequests("x", "s1", 99, "w3", null, null));
		// a scoped look-up matches the same scope only, never a request without one
		assertEquals(List.of("w1-10"), uuids(manager.getGviRequests("x", "s1", 99, "w1", "s", null)));
		// No request has scope "u", and requests without any scope do not match it either.
		assertNull(manager.getGviRequests("x", "s1", 99, "w1", "u", null));

		// a completed request is no more found
		manager.onRequestProcessingCompleted("s1", manager.getRequest("w1-10").getRequest(), null);
		// w1-10 is gone after completion, so only w1-30 is left for widget A.
		assertEquals(List.of("w1-30"), uuids(manager.getGviRequests("x", "s1", 99, "w1", null, "A")));
	}

	@Test
	void sessionLessLooksUpEverySession() {
		// With true, look-ups span every session. A caller in s3 sees the requests of both s1 and
		// s2.
		IcCubeRequestStatusManager manager = new IcCubeRequestStatusManager(true);
		manager.onRequestReceived("s1", "u", null, gvi("s1-10", 10, "w1", "A", null), null);
		manager.onRequestReceived("s2", "u", null, gvi("s2-10", 10, "w1", "A", null), null);
		assertEquals(List.of("s1-10", "s2-10"), uuids(manager.getGviRequests("x", "s3", 20, "w1", null, null)));
	}

	@Test
	void newerRequestCancelsOlderOfSameWindowAndWidget() {
		IcCubeRequestStatusManager manager = new IcCubeRequestStatusManager(false);
		AtomicInteger older = new AtomicInteger();
		AtomicInteger otherWidget = new AtomicInteger();
		AtomicInteger noAutoCancel = new AtomicInteger();
		AtomicInteger otherSession = new AtomicInteger();
		AtomicInteger newer = new AtomicInteger();
		TestRequest keep = gvi("keep", 10, "w1", "A", null);
		// noAutoCancel excludes this request from being cancelled by a newer one.
		keep.properties.put("noAutoCancel", "true");

		// Trace: "newer", at timestamp 20, shares session s1, window w1 and widget A only with
		// "older", at 10. "otherWidget" has widget B, "keep" opted out, and "otherSession" is in
		// s2, so only older's callback runs.
		manager.onRequestReceived("s1", "u", null, gvi("older", 10, "w1", "A", null), older::incrementAndGet);
		manager.onRequestReceived("s1", "u", null, gvi("otherWidget", 10, "w1", "B", null), otherWidget::incrementAndGet);
		manager.onRequestReceived("s1", "u", null, keep, noAutoCancel::incrementAndGet);
		manager.onRequestReceived("s2", "u", null, gvi("otherSession", 10, "w1", "A", null), otherSession::incrementAndGet);
		manager.onRequestReceived("s1", "u", null, gvi("newer", 20, "w1", "A", null), newer::incrementAndGet);

		assertEquals(1, older.get());
		// A cancelled request stays listed, in state CANCELLING, until it completes.
		assertEquals(IcCubeRequestState.CANCELLING, manager.getRequest("older").getState());
		assertEquals(0, otherWidget.get() + noAutoCancel.get() + otherSession.get() + newer.get());
		// an older request does not cancel a newer one
		manager.onRequestReceived("s1", "u", null, gvi("late", 15, "w1", "A", null), null);
		assertEquals(0, newer.get());
	}

	@Test
	void cancelByClientUUIDReachesTheJob() {
		IcCubeRequestStatusManager manager = new IcCubeRequestStatusManager(false);
		AtomicInteger cancels = new AtomicInteger();
		TestRequest request = new TestRequest("a");
		manager.onRequestReceived("s1", "u", null, request, cancels::incrementAndGet);

		// The first cancel succeeds and runs the callback. A second cancel of the same request
		// returns false, as does a cancel of an unknown UUID, so the callback count stays at 1.
		assertTrue(manager.cancelRequest("a"));
		assertFalse(manager.cancelRequest("a"));
		assertFalse(manager.cancelRequest("unknown"));
		assertEquals(1, cancels.get());
		assertTrue(request.isCancelled());
		// A cancel by UUID is not counted as a cancel on timeout.
		assertFalse(request.isCancelledOnTimeout());

		manager.onRequestProcessingCompleted("s1", request, null);
		// Once completed, the UUID is no longer known.
		assertFalse(manager.cancelRequest("a"));
	}

	@Test
	void timeoutCancelsARequestRunningPastIt() throws InterruptedException {
		IcCubeRequestStatusManager manager = new IcCubeRequestStatusManager(false);
		CountDownLatch cancelled = new CountDownLatch(1);
		TestRequest slow = new TestRequest("slow");
		// Both requests get a 300 ms timeout. Only slow is still registered when the timeout
		// expires, because fast completes first.
		slow.setTimeout(Duration.ofMillis(300));
		AtomicInteger fastCancels = new AtomicInteger();
		TestRequest fast = new TestRequest("fast");
		fast.setTimeout(Duration.ofMillis(300));

		manager.onRequestReceived("s1", "u", null, slow, cancelled::countDown);
		manager.onRequestReceived("s1", "u", null, fast, fastCancels::incrementAndGet);
		manager.onRequestReceived("s1", "u", null, new TestRequest("none"), null);
		// At least one registered request carries a timeout.
		assertTrue(manager.hasRequestWithTimeout());
		manager.onRequestProcessingCompleted("s1", fast, null);

		// The manager fires the timeout on its own; the test only waits, at most 5 seconds, for
		// slow's callback.
		assertTrue(cancelled.await(5, TimeUnit.SECONDS));
		assertTrue(slow.isCancelledOnTimeout());
		// slow was never completed, yet once it is cancelled on its timeout it no longer counts as
		// a request with a timeout, and the "none" request has none.
		assertFalse(manager.hasRequestWithTimeout());
		// Completing fast before its timeout means its callback never runs.
		assertEquals(0, fastCancels.get());
	}
}

/*
 * Drives WebLogDispatcher against a Receiver and checks when records go out: held until their
 * count reaches the threshold, flushed on stop, accepted without waiting while a post is in
 * flight, and written to the log4j user logger instead of posted when the address is
 * use-local-log. Each test makes its own receiver, and teardown opens the gate first so a held
 * post can finish before the dispatcher and server stop.
 */
package cn.brarilin.cerc.dlog.client;

import static org.junit.Assert.*;

import cn.brarilin.cerc.dlog.domain.LogBean;
import cn.brarilin.cerc.dlog.util.JSONMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WebLogDispatcherTest {

	private Receiver receiver;
	private WebLogDispatcher dispatcher;

	@Before
	public void start() throws Exception {
		receiver = new Receiver();
	}

	@After
	public void stop() {
		receiver.gate.countDown();
		if (dispatcher != null) {
			dispatcher.stop();
		}
		receiver.stop();
	}

	private static LogBean record(String method) {
		LogBean bean = new LogBean();
		bean.setMethod(method);
		return bean;
	}

	private static List<String> methods(List<String> lines) {
		List<String> result = new ArrayList<String>();
		for (String line : lines) {
			result.add(JSONMapper.getLogBean(line).getMethod());
		}
		return result;
	}

	@Test
	public void sendsAllOnceMaxSizePoolMinusOneAreBuffered() throws Exception {
		// With size 4 the test expects three records, size minus one, to trigger a single post of
		// all three.
		dispatcher = new WebLogDispatcher("app", receiver.domain(), 4);
		dispatcher.addDLogRecord(record("m1"));
		dispatcher.addDLogRecord(record("m2"));
		// Long enough that a send of the first two would already show in posts.
		Thread.sleep(300);
		assertEquals(0, receiver.posts);

		dispatcher.addDLogRecord(record("m3"));
		assertEquals(Arrays.asList("m1", "m2", "m3"), methods(receiver.await(3)));
		assertEquals(1, receiver.posts);
		assertEquals("app", JSONMapper.getLogBean(receiver.lines.get(0)).getAppName());
	}

	@Test
	public void stopSendsWhatIsBuffered() throws Exception {
		dispatcher = new WebLogDispatcher("app", receiver.domain(), 10);
		dispatcher.addDLogRecord(record("m1"));
		dispatcher.addDLogRecord(record("m2"));
		dispatcher.stop();
		assertEquals(Arrays.asList("m1", "m2"), methods(receiver.await(2)));
	}

	@Test
	public void recordsAddedDuringFlushArriveLater() throws Exception {
		// A closed gate holds the first post inside the receiver until the test opens it.
		receiver.gate = new CountDownLatch(1);
		// With size 3 the threshold is two records, so m1 and m2 start the first post.
		dispatcher = new WebLogDispatcher("app", receiver.domain(), 3);
		dispatcher.addDLogRecord(record("m1"));
		dispatcher.addDLogRecord(record("m2"));
		Receiver.waitFor(() -> receiver.posts == 1);

		// While the post is held, these adds reach the threshold again and must not wait for it.
		Thread adder = new Thread(() -> {
			dispatcher.addDLogRecord(record("m3"));
			dispatcher.addDLogRecord(record("m4"));
		});
		adder.start();
		adder.join(5000);
		// Had the adds blocked on the held post, the thread would still be alive after the
		// five-second join.
		assertFalse(adder.isAlive());
		receiver.gate.countDown();

		assertEquals(Arrays.asList("m1", "m2", "m3", "m4"), methods(receiver.await(4)));
		// m3 and m4 go out together in a second post once the gate opens.
		assertEquals(2, receiver.posts);
	}

	@Test
	public void localModeWritesUserLog() throws Exception {
		final List<String> messages = new CopyOnWriteArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				messages.add(event.getRenderedMessage());
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger("user").addAppender(appender);
		try {
			// Size 2 means a single record is enough to send, here as a message on the user
			// logger.
			dispatcher = new WebLogDispatcher("app", "use-local-log", 2);
			dispatcher.addDLogRecord(record("m1"));
			Receiver.waitFor(() -> !messages.isEmpty());
			assertEquals(1, messages.size());
			// The message is the JSON line, trimmed of its line ending before parsing.
			assertEquals("m1", JSONMapper.getLogBean(messages.get(0).trim()).getMethod());
		} finally {
			Logger.getLogger("user").removeAppender(appender);
		}
	}
}

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

import com.sun.net.httpserver.HttpServer;

/** The subscription check's window of free starts, against this test's own responder. */
public class SubscriptionCheckerTest {
	/**
	 * Shared by the class and emptied before each test, so every test starts with no auth record.
	 */
	static final MemoryRecordStoreManager recordStores = new MemoryRecordStoreManager();
	static HttpServer responder;
	static volatile String answer;
	static volatile int requests;

	@BeforeClass
	public static void startHost() throws Exception {
		Phone.host(recordStores);
		responder = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		responder.createContext("/auth", exchange -> {
			// Counts the asks, so a test can see whether the server was asked at all.
			requests++;
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		responder.start();
	}

	@AfterClass
	public static void stopResponder() {
		responder.stop(0);
	}

	@Before
	public void clearRecords() {
		recordStores.deleteStores();
		requests = 0;
		answer = "AUTH: Y";
	}

	/** One start with CMAX 3 (two free starts) and TMAX 100 s. */
	SubscriptionChecker start(String url) {
		// The CMAX and TMAX limits are passed as strings, like their JAD values.
		SubscriptionChecker checker = new SubscriptionChecker("Y", url, "/auth?game=pacman&v=1.0.0", "3", "100");
		checker.updateAttempts();
		return checker;
	}

	SubscriptionChecker start() {
		return start("http://localhost:" + responder.getAddress().getPort());
	}

	static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	static void setRecord(int lastAttempt, int windowStart, int freeStartsUsed, int failures) throws Exception {
		// The record is four big-endian ints at offsets 0, 4, 8 and 12. They hold the last attempt
		// and the window start in seconds, the free starts used, and the network failures.
		byte[] record = ByteBuffer.allocate(16).putInt(lastAttempt).putInt(windowStart).putInt(freeStartsUsed).putInt(failures).array();
		RecordStore store = RecordStore.openRecordStore("auth", true);
		if (store.getNumRecords() == 0)
			store.addRecord(record, 0, 16);
		else
			store.setRecord(1, record, 0, 16);
		store.closeRecordStore();
	}

	static int recordInt(int offset) throws Exception {
		RecordStore store = RecordStore.openRecordStore("auth", false);
		int value = ByteBuffer.wrap(store.getRecord(1)).getInt(offset);
		store.closeRecordStore();
		return value;
	}

	@Test
	public void startsInsideTheWindowAreFreeUntilCmaxThenTheServerIsAsked() throws Exception {
		setRecord(now() - 10, now() - 10, 0, 0);
		// Inside the window with 0 free starts used, the start is granted without asking and the
		// count goes to 1.
		assertEquals(1, start().status);
		assertEquals(0, requests);
		assertEquals(1, recordInt(8));

		// With 2 used of CMAX 3, the server is asked. A grant clears the count and restarts the
		// window at now, within 1 s.
		setRecord(now() - 10, now() - 10, 2, 0);
		assertEquals(1, start().status);
		assertEquals(1, requests);
		assertEquals(0, recordInt(8));
		assertEquals(now(), recordInt(4), 1);
	}

	@Test
	public void theServerIsAskedOnTheFirstStartAfterTmaxOrWhenTheClockWentBack() throws Exception {
		start();
		assertEquals(1, requests);
		// The window began 100 s ago, which reaches TMAX, so the server is asked.
		setRecord(now() - 10, now() - 100, 0, 0);
		start();
		assertEquals(2, requests);
		// A last attempt in the future means the clock went back, so the server is asked.
		setRecord(now() + 100, now() - 10, 0, 0);
		start();
		assertEquals(3, requests);
	}

	@Test
	public void aRefusalUsesUpTheFreeStartsAndUMeansANewVersion() throws Exception {
		answer = "AUTH: N";
		assertEquals(0, start().status);
		// A refusal sets the free starts used to 2, CMAX - 1, so the next start asks again.
		assertEquals(2, recordInt(8));
		answer = "AUTH: U";
		assertEquals(2, start().status);
	}

	@Test
	public void theNetworkMayFailThreeTimesInARow() throws Exception {
		// Port 1 is taken to be closed, so every ask fails to connect.
		String closedPort = "http://localhost:1";
		for (int i = 1; i <= 3; i++) {
			// Each of the first three failures still grants a start and is counted at offset 12.
			// The fourth gives -1, and a granted ask sets the count back to 0.
			assertEquals(1, start(closedPort).status);
			assertEquals(i, recordInt(12));
		}
		assertEquals(-1, start(closedPort).status);
		assertEquals(1, start().status);
		assertEquals(0, recordInt(12));
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/** Credit and rent licences bought from the billing stand-in. */
public class LicenseManagerTest {
	static final long DAY = 24L * 3600 * 1000;
	/**
	 * Shared by every test of the class and emptied before each one, so no licence carries over
	 * between tests.
	 */
	static final MemoryRecordStoreManager recordStores = new MemoryRecordStoreManager();
	static ServerStandIn billing;
	static String url;

	@BeforeClass
	public static void startHost() throws Exception {
		Phone.host(recordStores);
		billing = new ServerStandIn(0, "2 EUR");
		url = "http://localhost:" + billing.port() + "/billing?item=rent";
	}

	@AfterClass
	public static void stopBilling() {
		billing.stop();
	}

	@Before
	public void clearRecords() {
		recordStores.deleteStores();
	}

	@Test
	public void creditsCountDownAtEachStartAndRunOut() {
		// A credit licence of 2 starts. The activation and the next two checks give 200, and the
		// third check gives 5 once the credits are spent.
		billing.answerPaid(0, 2);
		assertEquals(200, new LicenseManager().activateLicense(url));
		assertEquals(200, new LicenseManager().checkState());
		assertEquals(200, new LicenseManager().checkState());
		assertEquals(5, new LicenseManager().checkState());
	}

	@Test
	public void aRentAddsToALicenceThatHasNotRunOut() {
		billing.answerPaid(DAY, 0);
		long before = System.currentTimeMillis();
		LicenseManager licence = new LicenseManager();
		assertEquals(200, licence.activateLicense(url));
		// A second rent while the first is still running adds its day to the old end, so the
		// expiry lands two days after now.
		assertEquals(200, licence.activateLicense(url));
		long expiry = new LicenseManager().getExpiry();
		assertTrue(expiry >= before + 2 * DAY && expiry <= System.currentTimeMillis() + 2 * DAY);
		assertEquals(200, new LicenseManager().checkState());
	}
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The demo limit and the Rent/Buy licence, against the billing stand-in. */
public class LicenceTest {
	Phone phone;
	Pacman game;

	@Before
	public void setUp() throws Exception {
		phone = new Phone();
		game = phone.startAtTitle();
	}

	@After
	public void tearDown() throws Exception {
		phone.close();
	}

	/** Plays until the demo time is up: the last second of its 45. */
	void endTheDemo() throws Exception {
		phone.play();
		// 44000 ms is 44 s of the 45 s demo, so one second is left to run.
		game.menuIndex = 44000;
		phone.waitFor("the end of the demo", () -> phone.state() == 39);
	}

	String header() {
		return String.join(" ", OptionMenu.headerLines[OptionMenu.menuIndex]);
	}

	@Test
	public void whenTheDemoTimeIsUpTheRentBuyPromptShows() throws Exception {
		endTheDemo();
		assertEquals(15, OptionMenu.menuIndex);
		assertArrayEquals(new Object[] { "Rent", "Buy" }, OptionMenu.items[15]);
		// The demo's end is already in the stored record: byte 41 of vs_pacman is 1.
		assertEquals(1, phone.record("vs_pacman")[41]);
	}

	@Test
	public void rentShowsThePriceUnpaidEndsOnRetryExitAndPaidStoresTheLicence() throws Exception {
		endTheDemo();
		phone.choose(0);
		phone.waitFor("the price", () -> phone.state() == 42);
		assertTrue(header(), header().contains("You will be charged 2 EUR for 3 days"));
		assertArrayEquals(new Object[] { "Accept", "Decline" }, OptionMenu.items[17]);

		phone.choose(0);
		phone.waitFor("the answer", () -> phone.state() == 44);
		assertTrue(header(), header().contains("Your payment was not taken."));
		assertArrayEquals(new Object[] { "Retry", "Exit" }, OptionMenu.items[18]);

		// A paid rent of 3 days in milliseconds: 3 * 86,400,000 = 259,200,000.
		phone.servers.answerPaid(3L * 24 * 3600 * 1000, 0);
		phone.choose(0);
		phone.waitFor("the game", () -> phone.state() == 3);
		DataInputStream licence = new DataInputStream(new ByteArrayInputStream(phone.record("license")));
		assertEquals(50, licence.readByte());

		// This restarts on the same Phone and record stores, so the stored licence must let play
		// begin again.
		phone.stop();
		game = phone.startAtTitle();
		phone.play();
	}

	@Test
	public void buyOffersThePurchaseAndAPaidBuyIsKept() throws Exception {
		endTheDemo();
		phone.choose(1);
		phone.waitFor("the price", () -> phone.state() == 47);
		assertTrue(header(), header().contains("You will be charged 2 EUR to purchase this game"));
		// 0 ms asks for a credit licence, here of 5 starts.
		phone.servers.answerPaid(0, 5);
		phone.choose(0);
		phone.waitFor("the game", () -> phone.state() == 3);
		// Byte 42 of vs_pacman is 1 once the purchase is kept.
		assertEquals(1, phone.record("vs_pacman")[42]);
	}
}

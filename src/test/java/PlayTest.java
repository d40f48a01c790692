import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The jobs of play: a stage, the pause menu and the hi score. */
public class PlayTest {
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

	@Test
	public void fireStartsStageOneAndPacManEatsDots() throws Exception {
		phone.play();
		assertEquals(0, game.vars[25]);
		int x = game.vars[16];
		phone.waitFor("a dot eaten", () -> game.vars[11] > 0);
		// x falls, so Pac-Man moves left from the start.
		assertTrue(game.vars[16] < x);
		assertTrue(game.vars[4] > 0);
	}

	@Test
	public void pauseContinuesOrReturnsToTheTitleAndTheHostPausingShowsIt() throws Exception {
		phone.play();
		phone.press(Phone.SOFT1);
		assertEquals(11, phone.state());
		assertEquals(3, OptionMenu.menuIndex);
		int x = game.vars[16];
		// 300 ms of a running game would move Pac-Man, so an unchanged x shows the pause holds.
		Thread.sleep(300);
		assertEquals(x, game.vars[16]);
		phone.choose(0);
		assertEquals(10, phone.state());

		phone.press(Phone.SOFT1);
		phone.choose(1);
		assertEquals(16, phone.state());
		phone.choose(6);
		assertEquals(18, phone.state());
		phone.choose(0);
		assertEquals(3, phone.state());

		phone.play();
		// The host's pauseApp gives the same pause state and menu as SOFT1.
		game.pauseApp();
		assertEquals(11, phone.state());
		assertEquals(3, OptionMenu.menuIndex);
	}

	@Test
	public void aGameOverStoresTheHiScoreAndTheNextStartShowsIt() throws Exception {
		phone.play();
		phone.waitFor("a few dots eaten", () -> game.vars[11] >= 3);
		// With no lives left, the next catch ends the game.
		game.vars[28] = 0;
		int[] ghost = game.ghosts[0];
		// The ghost is put back on Pac-Man at every poll, since Pac-Man keeps moving until he is
		// caught.
		phone.waitFor("a ghost to catch Pac-Man", () -> {
			ghost[0] = game.vars[16];
			ghost[1] = game.vars[17];
			return game.vars[1] != 24;
		});
		int score = game.vars[11];
		phone.waitFor("the title", () -> phone.state() == 3);
		// The hi score is stored big-endian in the 4 bytes from offset 1 of vs_pacman.
		assertEquals(score, Pacman.screen.readBigEndian(phone.record("vs_pacman"), 1, 4));

		phone.stop();
		// A restart on the same record stores reads the stored hi score back into vars[47].
		game = phone.startAtTitle();
		assertEquals(score, game.vars[47]);
	}
}

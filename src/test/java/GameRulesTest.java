import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules of play, through GameScreen's own methods on a paused game, or on a running one. */
public class GameRulesTest {
	Phone phone;
	Pacman game;
	Pacman.GameScreen screen;
	int[] vars;

	@Before
	public void setUp() throws Exception {
		phone = new Phone();
		game = phone.startAtTitle();
		screen = Pacman.screen;
		vars = game.vars;
		phone.play();
	}

	@After
	public void tearDown() throws Exception {
		phone.close();
	}

	void pause() throws Exception {
		phone.press(Phone.SOFT1);
		assertEquals(11, phone.state());
	}

	/** Puts Pac-Man at the centre of a tile, heading in a direction. */
	void placePacMan(int col, int row, int direction) {
		// Tiles are 8 pixels wide and high, and +4 is the tile's centre: tile (1, 4) puts Pac-Man
		// at x 12, y 36.
		vars[16] = col * 8 + 4;
		vars[17] = row * 8 + 4;
		// One chained assignment sets both from the same direction, so the two always agree.
		vars[20] = screen.ghostTargets[4] = direction;
	}

	void placeGhostOnPacMan(int i) {
		game.ghosts[i][0] = vars[16];
		game.ghosts[i][1] = vars[17];
		game.ghosts[i][14] = 0;
	}

	@Test
	public void aPowerPelletTurnsTheGhostsBlueAndTwoEatenScore200Then400() throws Exception {
		pause();
		placePacMan(1, 4, 3);
		int score = vars[11];
		// Runs frames until the tile at (12, 28) no longer has 2 in its low four bits. The cap of
		// 100 frames makes a miss fail the assertion instead of hanging.
		for (int i = 0; i < 100 && (screen.tileAtPos(12, 28) & 0xf) == 2; i++)
			screen.advanceFrame();
		// The expected rise over the run is 1 + 5 = 6.
		assertEquals(score + 1 + 5, vars[11]);
		for (int i = 0; i < 10 && game.ghosts[0][7] != 2; i++)
			screen.moveGhosts();
		for (int[] ghost : game.ghosts)
			assertEquals(2, ghost[7]);

		score = vars[11];
		placeGhostOnPacMan(0);
		screen.checkPellets();
		// The 200 and 400 of the test name show in vars[11] as 20 and 40.
		assertEquals(score + 20, vars[11]);
		vars[13] = 0;
		placeGhostOnPacMan(1);
		screen.checkPellets();
		assertEquals(score + 20 + 40, vars[11]);
	}

	@Test
	public void theSideTunnelWrapsToTheOtherSide() throws Exception {
		pause();
		placePacMan(1, 14, 2);
		for (int i = 0; i < 40; i++)
			screen.advanceFrame();
		assertTrue("x " + vars[16], vars[16] > Pacman.mazePixelWidth / 2);
		assertEquals(14 * 8 + 4, vars[17]);
	}

	@Test
	public void aGhostCatchingPacManCostsALife() throws Exception {
		pause();
		int lives = vars[28];
		placeGhostOnPacMan(0);
		screen.checkPellets();
		assertEquals(13, vars[1]);
		// vars[85] is zeroed before every step. The cap of 100 steps makes a state that never
		// reaches 1 fail the assertions below instead of looping.
		for (int i = 0; i < 100 && vars[1] != 1; i++) {
			vars[85] = 0;
			screen.stepState();
		}
		assertEquals(1, vars[1]);
		assertEquals(lives - 1, vars[28]);
	}

	@Test
	public void aLowerScoreDoesNotReplaceTheHiScore() throws Exception {
		pause();
		vars[47] = 500;
		screen.writeBigEndian(500, Pacman.saveData, 1, 4);
		vars[11] = 100;
		vars[1] = 20;
		screen.stepState();
		assertEquals(500, vars[47]);
		assertEquals(500, screen.readBigEndian(Pacman.saveData, 1, 4));
	}

	@Test
	public void tenThousandPointsGiveOneExtraLifeOnly() throws Exception {
		int lives = vars[28];
		vars[11] = 1000;
		// 1000 in vars[11] stands for the 10,000 points of the test name.
		phone.waitFor("the extra life", () -> vars[28] == lives + 1);
		vars[11] = 2000;
		// This gives the running game time to award a second life, which the next line must not
		// see.
		Thread.sleep(300);
		assertEquals(lives + 1, vars[28]);
	}

	@Test
	public void clearingTheMazeInTheDemoEndsTheDemo() throws Exception {
		// vars[4] rises as dots are eaten (see PlayTest), so setting it to the maze's dot count
		// clears the maze at once.
		vars[4] = Pacman.dotCount;
		phone.waitFor("the end of the demo", () -> phone.state() == 39);
		assertEquals(15, OptionMenu.menuIndex);
		assertEquals(1, Pacman.saveData[41]);
	}
}

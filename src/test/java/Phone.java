import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The phone of the tests: boots Pacman in MicroEmulator's Headless runtime in this JVM, as
 * the README's command does in a window, and presses keys through the emulator's display.
 * Its record stores live as long as the Phone, so a second start() is a restart.
 */
final class Phone {
	/**
	 * Negative codes are for the phone's non-character keys. '*' and digits are pressed as their
	 * characters.
	 */
	static final int DOWN = -2, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	/**
	 * The record stores live as long as the Phone, so a stop() and a new start() see the stored
	 * records, as after a restart.
	 */
	final MemoryRecordStoreManager recordStores = new MemoryRecordStoreManager();
	final int port;
	final ServerStandIn servers;
	Pacman game;

	Phone() throws IOException {
		servers = new ServerStandIn(0, "2 EUR");
		port = servers.port();
	}

	/** Starts the MIDlet with the shipped JAD on this test's own port, changed by "Key: value" lines ("Key:" drops one). */
	Pacman start(String... changes) throws Exception {
		ArrayList<String> jad = new ArrayList<>();
		for (String line : Files.readAllLines(Path.of("Pacman.jad"))) {
			// The key keeps its colon, so "NAMCO-AUTH:" does not match "NAMCO-AUTHON". A line
			// without a colon gives an empty key, which every change matches, so such a line is
			// kept only when there are no changes.
			String key = line.substring(0, line.indexOf(':') + 1);
			if (Arrays.stream(changes).noneMatch(c -> c.startsWith(key)))
				jad.add(line.replace("localhost:18080", "localhost:" + port));
		}
		// A change that ends in ':' only removes its key.
		Arrays.stream(changes).filter(c -> !c.endsWith(":")).forEach(jad::add);
		Path file = Files.createTempFile("pacman", ".jad");
		Files.write(file, jad);
		file.toFile().deleteOnExit();

		// a new phone VM: the MIDlet's static state starts empty
		Pacman.screen = null;
		// 43 bytes, since the tests read indexes up to 42.
		Pacman.saveData = new byte[43];
		Pacman.packedMap = null;
		OptionMenu.menuIndex = OptionMenu.selectedIndex = ScrollableText.scrollPos = 0;
		host(recordStores, "Pacman", "--propertiesjad", file.toString()).initMIDlet(true);
		waitFor("the game screen", () -> Pacman.screen != null && Pacman.screen.isShown());
		game = Pacman.screen.midlet;
		return game;
	}

	/** MicroEmulator's Headless runtime with a 240x320 phone and the given record stores, the MIDlet not started. */
	static Common host(MemoryRecordStoreManager recordStores, String... args) throws Exception {
		Headless headless = new Headless();
		// Headless keeps its Common in a private field. Reflection reaches it so the record stores
		// can be set before the MIDlet starts.
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common emulator = (Common) field.get(headless);
		emulator.setRecordStoreManager(recordStores);
		// The system app class loader makes the MIDlet run on the test's own classes, so tests see
		// and set its statics.
		ArrayList<String> params = new ArrayList<>(Arrays.asList("--appclassloader", "system", "--resizableDevice", "240", "320"));
		params.addAll(Arrays.asList(args));
		emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		return emulator;
	}

	/** Starts behind the subscription check, at the title screen. */
	Pacman startAtTitle(String... changes) throws Exception {
		String[] all = Arrays.copyOf(changes, changes.length + 1);
		// Added last, this change drops the JAD's own NAMCO-AUTHON line.
		all[changes.length] = "NAMCO-AUTHON: N";
		start(all);
		waitFor("the title", () -> state() == 3);
		return game;
	}

	/** FIRE on the title: stage 1 starts, and waits for Pac-Man to move. */
	void play() throws Exception {
		press(FIRE);
		// Checked at once after the press: state 10 must already be set.
		if (state() != 10)
			throw new AssertionError("no play after FIRE (state " + state() + ")");
		waitFor("Pac-Man to move", () -> game.vars[1] == 24);
	}

	int state() {
		return game.vars[3];
	}

	/** One key press and release, each seen by the game's loop. */
	void press(int keyCode) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess(game).getDisplayAccess();
		display.keyPressed(keyCode);
		// 150 ms down and 150 ms up, so the game's loop sees both the press and the release.
		Thread.sleep(150);
		display.keyReleased(keyCode);
		Thread.sleep(150);
	}

	void press(int... keyCodes) throws InterruptedException {
		for (int keyCode : keyCodes)
			press(keyCode);
	}

	/** Presses FIRE on the given item of the current menu. */
	void choose(int item) throws InterruptedException {
		// Only DOWN is pressed, so items above the current one are reached by wrapping round past
		// the end.
		while (OptionMenu.selectedIndex != item)
			press(DOWN);
		press(FIRE);
	}

	void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Gives up after 20 s and polls every 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (state " + (game == null ? "-" : state()) + ")");
			Thread.sleep(20);
		}
	}

	byte[] record(String store) throws Exception {
		RecordStore rs = recordStores.openRecordStore(store, false);
		return rs.getRecord(1);
	}

	/** Ends the MIDlet as the host does and waits for its game thread to stop. */
	void stop() throws Exception {
		if (game != null) {
			game.destroyApp(true);
			// This waits until no thread is inside Pacman$GameScreen.run, so a following start
			// does not share statics with the old loop.
			waitFor("the game thread to end", () -> Thread.getAllStackTraces().values().stream()
					.noneMatch(trace -> Arrays.stream(trace).anyMatch(e -> e.getClassName().equals("Pacman$GameScreen") && e.getMethodName().equals("run"))));
			MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(game));
			game = null;
		}
	}

	void close() throws Exception {
		stop();
		servers.stop();
	}
}

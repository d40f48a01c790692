import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;

/** SoundPlayer's checks, and its mute, suspend and resume, with players that record their calls. */
public class SoundPlayerTest {
	final List<String> calls = new ArrayList<>();

	final SoundPlayer sound = new SoundPlayer() {
		// Each player is a proxy that logs every call as "name [first argument] index" and returns
		// 0 or null.
		protected Player createPlayer(int index) {
			calls.add("create " + index);
			return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] { Player.class },
					(proxy, method, args) -> {
						calls.add(method.getName() + (args == null ? "" : " " + args[0]) + " " + index);
						return method.getReturnType() == int.class ? 0 : null;
					});
		}
	};

	@Test
	public void setItemsRefusesArraysOfOtherLengths() {
		String[] names = { "/a.mid", "/b.mid" };
		// Each set has one array of the wrong length for two names: 1, 3 and 1.
		for (int[][] arrays : new int[][][] { { new int[1], null, null }, { null, new int[3], null }, { null, null, new int[1] } }) {
			try {
				sound.setItems(names, arrays[0], arrays[1], arrays[2]);
				throw new AssertionError("no IllegalArgumentException");
			} catch (IllegalArgumentException expected) {
			}
		}
		sound.setItems(names, null, null, null);
		assertEquals(2, sound.loadNext());
		assertEquals(0, sound.loadNext());
		// With null arrays, every sound defaults to a loop count of 1.
		assertEquals(1, sound.loopCounts[1]);
	}

	@Test
	public void mutedSoundsAreNotStartedAndSuspendedOnesAreIgnoredThenTheLoopResumes() {
		sound.setItems(new String[] { "/loop.mid", "/once.mid" }, null, null, new int[] { 0, 1 });
		sound.play(0, true);
		// In the fourth array, 0 makes the sound loop with a count of -1, and 1 makes it play
		// once.
		assertEquals(List.of("create 0", "setLoopCount -1 0", "start 0"), calls);

		calls.clear();
		sound.mute();
		sound.play(1, true);
		// Muting stops and closes the playing sound. A muted play still creates and sets up its
		// player but never starts it.
		assertEquals(List.of("stop 0", "close 0", "create 1", "setLoopCount 1 1"), calls);
		calls.clear();
		sound.unmute();
		// Unmuting starts nothing by itself.
		assertTrue(calls.isEmpty());

		sound.play(0, true);
		calls.clear();
		sound.pause();
		sound.play(1, true);
		sound.resume();
		// A play while paused is dropped, so there is no "create 1". resume rebuilds the looping
		// sound and starts it again.
		assertEquals(List.of("stop 0", "removePlayerListener " + sound + " 0", "close 0", "create 0", "setLoopCount -1 0", "start 0"), calls);

		// A null player must not throw on mute, play or resume.
		SoundPlayer missing = new SoundPlayer() {
			protected Player createPlayer(int index) {
				return null;
			}
		};
		missing.setItems(new String[] { "/none.mid" }, null, null, new int[] { 0 });
		missing.mute();
		missing.play(0, true);
		missing.resume();
	}
}

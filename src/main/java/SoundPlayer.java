/*
 * Plays one sound resource at a time through the MIDP media API, chosen by index into the name,
 * loop-count and volume arrays given to setItems. play closes any previous Player before creating
 * the next, so the player field is the only live one. A loop count of 0 makes a sound repeat
 * forever and marks its index in looping. mute and pause stop the player but keep that mark, so
 * unmute and resume can restart the endless sound, while stop clears it. suspended blocks play
 * entirely; enabled only keeps play from starting the player.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundPlayer implements Selectable, PlayerListener {

	protected int[] volumes;
	protected int[] loopCounts;
	protected int[] durations;
	/**
	 * Once play has run, at most one entry is true: the index last played with a loop count of 0.
	 */
	private boolean[] looping;
	private String[] soundNames;
	protected Player player;
	private boolean restartPending;
	protected boolean enabled = true;
	protected boolean suspended = false;
	protected int currentIndex;

	public SoundPlayer() {
		super();

		enabled = true;
	}

	boolean loaded;
	public void setItems(String[] names, int[] durations,
				int[] volumes, int[] loopCounts)
				throws IllegalArgumentException {
		loaded = false;
		soundNames = names;
		this.durations = durations;
		this.volumes = volumes;

		if (this.volumes == null) {
			this.volumes = new int[soundNames.length];
		}

		this.loopCounts = loopCounts;

		// With no loop counts given, each sound plays once; 0 would mean forever in play.
		if (this.loopCounts == null) {
			this.loopCounts = new int[soundNames.length];

			for(int i=this.loopCounts.length-1; i >= 0; i--)
				this.loopCounts[i] = 1;
		}
		// The check tests the arrays as passed in, so null volumes or loop counts replaced by
		// defaults above are never rejected.
		if (this.durations != null &&
			soundNames.length != this.durations.length ||
			volumes != null && soundNames.length !=
			volumes.length || loopCounts != null &&
				soundNames.length != loopCounts.length) throw new IllegalArgumentException("loadSoundsByName: lengths of arrays do not match");

		looping = new boolean[soundNames.length];
	}

	/**
	 * Reports all sounds as loaded in one step: the first call after setItems returns the number
	 * of names, later calls return 0.
	 */
	public int loadNext() {
		if (!loaded) {
			loaded = true;
			return soundNames.length;
		}
		return 0;
	}

	protected Player createPlayer(int index) {
		Player player = null;
		String soundName = soundNames[index];
		// The text from the last '.' picks the MIME type, compared case-insensitively, so
		// "Intro.MID" gives audio/midi.
		String type = soundName.substring(soundName.lastIndexOf('.')).toLowerCase();
		if (type.equals(".mid")) type = "audio/midi";
		else if (type.equals(".mp3")) type = "audio/mpeg";
		else if (type.equals(".amr")) type = "audio/amr";
		else if (type.equals(".wav")) type = "audio/wav";
		else throw new IllegalArgumentException("Unsupported sound type: " + type);

		try {
			player = Manager.createPlayer(getClass().
				getResourceAsStream(soundName), type);
		} catch (Exception e) {}
		// Null if the media manager could not create the player.
		return(player);
	}

	public void play(int index, boolean resume) {
		if (suspended || soundNames[index] == null) return;
		if (player != null) {
			try {	
				player.close();
				player = null;
			} catch (Exception e) {}
		}
		try {
			player = createPlayer(index);
			currentIndex = index;
			if (loopCounts[index] == 0) {
				// Player takes -1 as a loop count meaning repeat forever.
				player.setLoopCount(-1);
			} else {
				player.setLoopCount(loopCounts[index]);
			}
		} catch (Exception e) {}
		try {
			// When muted the player is created but not started, yet its looping flag is still set
			// so unmute can start it later.
			if (enabled) player.start();
			// only the current sound is remembered as looping,
			// and only if it loops forever
			for(int i=looping.length-1; i >= 0; i--) {
				looping[i] = (i == index)
					&& loopCounts[index] == 0;
			}
		} catch (Exception e) {}
		restartPending = false;
	}

	// makes the sound audible
	public void unmute() {
		enabled = true;
		if (looping != null) {
			for(int i=looping.length-1; i >= 0; i--)
				if (looping[i]) play(i, false);
		}
	}
	
	public void mute() {
		stopPlayer();
		enabled = false;
	}

	public void pause() {
		stopPlayer();
		suspended = true;
	}

	public void resume() {
		suspended = false;
		if (looping != null) {
			for(int i=looping.length-1; i >= 0; i--)
				if (looping[i] && !restartPending) {
					// The old player is closed and the current sound is recreated, so it restarts
					// from the beginning instead of continuing where pause stopped it.
					if (player != null) {
						player.removePlayerListener(this);
						player.close();
					}
					player = null;
					play(currentIndex, true);
				}
		}
	}

	private void stopPlayer() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) { }
		}
	}
	public void stop() {
		stopPlayer();
		// Clearing the flags keeps unmute and resume from restarting the sound.
		if (looping != null) {
			for(int i=looping.length-1; i >= 0; i--)
				looping[i] = false;
		}
	}
	public void clear() {
		stop();
		suspended = false;
	}
	public boolean isPlaying(int i) {
		return i == currentIndex && player != null &&
			player.getState() == Player.STARTED;
	}

	public void playerUpdate(Player player, String event, Object data) {
		if (event == PlayerListener.END_OF_MEDIA) {
			// Deallocates the player field, which after a later play may not be the Player that
			// sent this event.
			try { this.player.deallocate(); } catch (Exception e) {}
		}
	}
}

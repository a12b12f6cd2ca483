package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: shows the one GameCanvas and holds the shared helpers for resources, the saved
 * record, random numbers and sound.
 */
public final class GameMIDlet extends MIDlet {

	/**
	 * Set by the constructor. getInstance returns null until the platform has constructed the
	 * MIDlet.
	 */
	private static GameMIDlet instance;
	private GameCanvas canvas;
	/**
	 * The saved record: [0] progress, [1] sound on (1) or off (0), [2] saved stage (negative: none),
	 * [4] paid flag. A first start keeps these defaults.
	 */
	public static byte[] saveData = { 0, 0, -1, 0, 0 };
	public static Random random;
	/** The last track asked for; showNotify plays it again. */
	public static int currentTrack;
	private static javax.microedition.media.Player player;

	public GameMIDlet() {
		instance = this;
	}

	public static final GameMIDlet getInstance() {
		return instance;
	}

	protected final void startApp() {
		// startApp runs again after every resume. The canvas is built only on the first call, so
		// game state survives a pause.
		if (this.canvas == null) {
			this.canvas = new GameCanvas(this);
		}

		Display.getDisplay(this).setCurrent(this.canvas);
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		stopSound();
	}

	public static final void initialize() {
		// Must run before randomInt, which reads random without a null check.
		random = new Random();
	}

	/** Returns 0 to n - 1. */
	public static final int randomInt(int n) {
		// n must be positive, because % 0 throws ArithmeticException.
		return Math.abs(random.nextInt()) % n;
	}

	/**
	 * Reads a big-endian field of 1 or 2 bytes; the first byte carries the sign, as readByte and
	 * readShort do.
	 */
	public static final int readInt(byte[] data, int offset, int length) {
		// The first byte keeps its sign and later bytes are masked to 0..255. Bytes 0xFF 0x10 with
		// length 2 give -256 | 16 = -240. Length 1 gives the signed byte.
		int value = data[offset];
		for (int i = 1; i < length; ++i) {
			value = value << 8 | data[offset + i] & 0xFF;
		}

		return value;
	}

	public static final short readShort(InputStream stream) throws IOException {
		// Each call wraps a new DataInputStream and reads two big-endian bytes. Fewer than two
		// remaining throws EOFException.
		return new DataInputStream(stream).readShort();
	}

	public static final byte readByte(InputStream stream) throws IOException {
		return new DataInputStream(stream).readByte();
	}

	/**
	 * Returns entry index of a packed file: an int count N, N int lengths, then the entries back to
	 * back. A missing file or entry gives null.
	 */
	public static final byte[] readResource(String path, int index) {
		try {
			DataInputStream in = new DataInputStream(GameMIDlet.class.getResourceAsStream(path));
			int count = in.readInt();
			if (index < 0 || index >= count) {
				in.close();
				return null;
			}

			// All N lengths are read, which leaves the stream at the first entry's data. Lengths
			// 10, 20, 30 with index 2 give skip 30 and length 30.
			int skip = 0;
			int length = 0;
			for (int i = 0; i < count; ++i) {
				int n = in.readInt();
				if (i < index) {
					skip += n;
				} else if (i == index) {
					length = n;
				}
			}

			in.skipBytes(skip);
			byte[] data = new byte[length];
			in.readFully(data);
			in.close();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static final InputStream openResource(String path, int index) {
		byte[] data = readResource(path, index);
		return data == null ? null : new ByteArrayInputStream(data);
	}

	/** Returns the PNG in entry index, or null. */
	public static final Image loadImage(String path, int index) {
		try {
			byte[] data = readResource(path, index);
			// A null result from readResource throws here, and the catch turns that into a null
			// image.
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}

	/** 0 loads saveData from the record store (when a record exists), 1 writes it. */
	public static final void syncRecord(int mode) {
		try {
			// true creates the store on first use, so a load on a fresh install finds no records
			// and keeps the defaults.
			RecordStore store = RecordStore.openRecordStore("save", true);
			if (mode == 0) {
				if (store.getNumRecords() > 0) {
					// A new store numbers its first added record 1, which is the only record this
					// method uses.
					byte[] record = store.getRecord(1);
					// A shorter stored record fills only the front of saveData. The remaining
					// bytes keep their current values.
					System.arraycopy(record, 0, saveData, 0, Math.min(record.length, saveData.length));
				}
			} else if (store.getNumRecords() > 0) {
				store.setRecord(1, saveData, 0, saveData.length);
			} else {
				store.addRecord(saveData, 0, saveData.length);
			}

			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static final void stopSound() {
		if (player != null) {
			try {
				// Errors from stop are ignored so that close and the null reset still run.
				player.stop();
			} catch (Exception e) {
			}

			player.close();
			player = null;
		}
	}

	/**
	 * Plays entry track of /res/snd.bin loops times (-1: endless) while sound is on. A track that
	 * cannot play is skipped.
	 */
	public static final void playSound(int track, int loops, int unused) {
		// Recorded before the sound check, so a track asked for while sound is off can still be
		// replayed later.
		currentTrack = track;
		if (saveData[1] != 1) {
			return;
		}

		try {
			// Any failure, including a missing track entry, is swallowed and nothing plays. The
			// unused argument is ignored.
			player = Manager.createPlayer(openResource("/res/snd.bin", track), "audio/x-wav");
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
		}
	}
}

/*
 * The platform layer. It owns the full-screen canvas the phone shows and gives the game the screen
 * size, keys and softkey commands, texts by id in the current language, resource bytes and images,
 * the record store, music, vibration and the application properties. Everything is static: there
 * is one phone and one game.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Device {
	/** Raw key codes of the left and right softkeys (MicroEmulator's default device). */
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;

	/** A frame takes at least this long; endFrame sleeps off the rest. */
	private static final int FRAME_MS = 40;

	/** Application property names by the index getProperty takes; null where none. */
	private static final String[] PROPERTY_NAMES = {
		null, null, "Carrier", null, null, "More-Games-URLs", null, "Language", null, null,
		"Upsell-URL", "Upsell-Delay", "Trial-Plays", null, null, null, "Cheats", null, null, null,
		null, null, null, "Link-Suffix", null, "Link-Ignore" };

	/** What getSymbol(i) gives: copyright, registered and trade mark signs. */
	private static final String[] SYMBOLS = { "\u00A9", "\u00AE", "\u2122" };

	private static GameMidlet midlet;
	private static Screen canvas;

	/** 0 paused, 1 resuming, 2 a frame has been updated; the game is drawn unless paused. */
	private static int stage;
	private static long frameStart;

	/** Key events {keyArg, type} waiting for the next beginFrame. */
	private static final Vector events = new Vector();

	private static BitmapFont defaultFont;
	private static MenuController menuController;

	/** Softkey commands by id, as defineCommand registers them: label text id, image, kind. */
	private static final int[] commandTexts = new int[128];
	private static final Image[] commandImages = new Image[128];
	private static final int[] commandKinds = new int[128];

	/** The commands on the left and the right softkey, -1 for none. */
	private static final int[] softKeys = { -1, -1 };

	/** {display name, code} per language, from text/languages. */
	private static String[][] languages;
	private static int language;
	private static String[] texts;

	private static final Hashtable players = new Hashtable();
	private static Player music;
	private static int musicMode = 3;
	private static boolean vibration = true;

	private Device() {
	}

	// ----------------------------------------------------------------------------------------
	// Screen and frame loop
	// ----------------------------------------------------------------------------------------

	static void attach(GameMidlet owner) {
		midlet = owner;
		canvas = new Screen();
		canvas.setFullScreenMode(true);
	}

	static void setActive(boolean active) {
		if (active) {
			Display.getDisplay(midlet).setCurrent(canvas);
		}
	}

	/** Reads the language table and the texts of the forced language (property 7) or the first. */
	static void start() {
		String[] lines = readLines("/text/languages");
		languages = new String[lines.length][];
		String forced = getProperty(7);
		for (int i = 0; i < lines.length; i++) {
			int tab = lines[i].indexOf('\t');
			String code = lines[i].substring(0, tab);
			languages[i] = new String[] { lines[i].substring(tab + 1), code };
			if (code.equals(forced)) {
				language = i;
			}
		}
		loadTexts(languages[language][1]);
	}

	/** Hands the key events that came in since the last frame to the game. */
	static void beginFrame() {
		frameStart = System.currentTimeMillis();
		for (;;) {
			int[] event;
			synchronized (events) {
				if (events.isEmpty()) {
					return;
				}
				event = (int[]) events.elementAt(0);
				events.removeElementAt(0);
			}
			GameMidlet.instance.onInput(event[0], event[1]);
		}
	}

	static void setStage(int value) {
		stage = value;
	}

	static void flush() {
		canvas.repaint();
		canvas.serviceRepaints();
	}

	static void endFrame() {
		long rest = FRAME_MS - (System.currentTimeMillis() - frameStart);
		if (rest > 0) {
			try {
				Thread.sleep(rest);
			} catch (InterruptedException e) {
			}
		}
	}

	/** On pause: keys held now are never released, and a running vibration stops. */
	static void suspend() {
		flushInput();
		Display.getDisplay(midlet).vibrate(0);
	}

	/** At a screen change: the screen left behind keeps no softkeys (the next one sets its own). */
	static void cleanUp() {
		clearSoftKeys();
		System.gc();
	}

	static void releaseResources() {
		stopAll();
		Enumeration all = players.elements();
		while (all.hasMoreElements()) {
			((Player) all.nextElement()).close();
		}
		players.clear();
	}

	static int getWidth() {
		return canvas.getWidth();
	}

	static int getHeight() {
		return canvas.getHeight();
	}

	/**
	 * Graphics.drawRGB as MIDP defines it: blended by alpha, translated and clipped. MicroEmulator's
	 * own drawRGB copies the pixels unblended and fails past the screen edge, so the block goes
	 * through an image.
	 */
	static void drawRGB(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h,
		boolean alpha) {
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] block = new int[w * h];
		for (int row = 0; row < h; row++) {
			System.arraycopy(rgb, offset + row * scan, block, row * w, w);
		}
		g.drawImage(Image.createRGBImage(block, w, h, alpha), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Height of the softkey bar at the bottom of the screen. */
	static int getBarHeight() {
		return (defaultFont != null ? defaultFont.getHeight() : Font.getDefaultFont().getHeight()) + 2;
	}

	static void setDefaultFont(BitmapFont font) {
		defaultFont = font;
	}

	static MenuController getMenuController() {
		if (menuController == null) {
			menuController = new MenuController();
		}
		return menuController;
	}

	// ----------------------------------------------------------------------------------------
	// Keys and softkey commands
	// ----------------------------------------------------------------------------------------

	/** The game's code for a raw key: digits as they are, the directions and fire as 2/8/4/6/5. */
	static int getKeyCode(int key) {
		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			return key;
		}
		switch (canvas.getGameAction(key)) {
			case Canvas.UP:
				return Canvas.KEY_NUM2;
			case Canvas.DOWN:
				return Canvas.KEY_NUM8;
			case Canvas.LEFT:
				return Canvas.KEY_NUM4;
			case Canvas.RIGHT:
				return Canvas.KEY_NUM6;
			case Canvas.FIRE:
				return Canvas.KEY_NUM5;
		}
		return 0;
	}

	static void flushInput() {
		synchronized (events) {
			events.removeAllElements();
		}
	}

	/** Registers softkey command id with the label text id (or an image) and its kind. */
	static void defineCommand(int id, int textId, Image image, int kind) {
		commandTexts[id] = textId;
		commandImages[id] = image;
		commandKinds[id] = kind;
	}

	/** 2 for a back command. */
	static int getKind(int id) {
		return commandKinds[id];
	}

	/** Where the command is shown: 0 on the left (select) softkey, 1 on the right, -1 not shown. */
	static int getKeyAction(int id) {
		if (softKeys[0] == id) {
			return 0;
		}
		return softKeys[1] == id ? 1 : -1;
	}

	/**
	 * Shows a command on a softkey: side 1 left, 3 right, 0 by itself (a back command, or any
	 * command when the left one is taken, goes right; one already shown stays where it is). A
	 * command of -1 empties that side.
	 */
	static void setSoftKey(int id, int side) {
		if (side == 0) {
			if (id != -1 && (softKeys[0] == id || softKeys[1] == id)) {
				return;
			}
			side = id != -1 && commandKinds[id] == 2 || softKeys[0] != -1 ? 3 : 1;
		}
		softKeys[side == 1 ? 0 : 1] = id;
	}

	static int getPrimarySoftKey() {
		return softKeys[0];
	}

	static void clearSoftKeys() {
		softKeys[0] = -1;
		softKeys[1] = -1;
	}

	private static void post(int keyArg, int type) {
		synchronized (events) {
			events.addElement(new int[] { keyArg, type });
		}
	}

	// ----------------------------------------------------------------------------------------
	// Texts and languages
	// ----------------------------------------------------------------------------------------

	/** Text id in the current language; null for -1 or an id past the end. */
	static String getString(int id) {
		if (id < 0 || id >= texts.length) {
			return null;
		}
		return texts[id];
	}

	/** Puts args[n] where the text says {n}. */
	static String format(String text, String[] args) {
		for (int n = 0; n < args.length; n++) {
			String mark = "{" + n + "}";
			int at;
			while ((at = text.indexOf(mark)) != -1) {
				text = text.substring(0, at) + args[n] + text.substring(at + mark.length());
			}
		}
		return text;
	}

	static String getSymbol(int index) {
		return SYMBOLS[index];
	}

	static String[][] getLanguages() {
		return languages;
	}

	/** Switches to language index (the game saves the choice in its "settings" record). */
	static void setLanguage(int index) {
		language = index;
		loadTexts(languages[index][1]);
	}

	static int getLanguage() {
		return language;
	}

	/** Loads the texts of a language by code without making it the current one (a preview). */
	static void loadTexts(String code) {
		texts = readLines("/text/" + code);
	}

	private static String[] readLines(String path) {
		Vector lines = new Vector();
		try {
			String all = new String(readFile(path), "UTF-8");
			int from = 0;
			while (from < all.length()) {
				int end = all.indexOf('\n', from);
				if (end == -1) {
					end = all.length();
				}
				String line = all.substring(from, end);
				if (line.endsWith("\r")) {
					line = line.substring(0, line.length() - 1);
				}
				lines.addElement(line);
				from = end + 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// ----------------------------------------------------------------------------------------
	// Resources and records
	// ----------------------------------------------------------------------------------------

	/** The bytes of resource id (r/id), null if there is none. */
	static byte[] readBytes(int id) {
		return readFile("/r/" + id);
	}

	static DataInputStream getResource(int id) {
		byte[] data = readBytes(id);
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	/** The PNG image of resource id; null for -1 or when there is none. */
	static Image getImage(int id) {
		byte[] data = id == -1 ? null : readBytes(id);
		return data == null ? null : Image.createImage(data, 0, data.length);
	}

	private static byte[] readFile(String path) {
		InputStream in = Device.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/** The data saved under name (one record store per name), null if none. */
	static byte[] readRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Saves data under name; null data deletes it. Every write is done at once, so the last
	 * argument (0 or 1 at the callers) changes nothing.
	 */
	static void writeRecord(String name, byte[] data, int sync) {
		try {
			if (data == null) {
				RecordStore.deleteRecordStore(name);
				return;
			}
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static String getProperty(int index) {
		String name = index < PROPERTY_NAMES.length ? PROPERTY_NAMES[index] : null;
		return name == null ? null : midlet.getAppProperty(name);
	}

	static String getPropertyValue(String name) {
		return midlet.getAppProperty(name);
	}

	// ----------------------------------------------------------------------------------------
	// Music and vibration
	// ----------------------------------------------------------------------------------------

	/** Plays the MIDI music of resource id, loops times (-1 for ever), if music is on. */
	static void playMusic(int id, int loops) {
		stopAll();
		if (musicMode == 0) {
			return;
		}
		try {
			Player player = getPlayer(id);
			player.setLoopCount(loops);
			player.start();
			music = player;
		} catch (Exception e) {
			// music that cannot be played is left out
		}
	}

	/** Loads the music of resource id ahead of its first use. */
	static void preloadMusic(int id) {
		try {
			getPlayer(id);
		} catch (Exception e) {
		}
	}

	private static Player getPlayer(int id) throws Exception {
		Integer key = new Integer(id);
		Player player = (Player) players.get(key);
		if (player == null || player.getState() == Player.CLOSED) {
			player = Manager.createPlayer(new ByteArrayInputStream(readBytes(id)), "audio/midi");
			player.prefetch();
			players.put(key, player);
		}
		return player;
	}

	/** Stops the music. */
	static void stopAll() {
		if (music != null) {
			try {
				music.stop();
				music.setMediaTime(0);
			} catch (Exception e) {
			}
			music = null;
		}
	}

	/** 3 music on, 0 off. */
	static void setMusicMode(int mode) {
		musicMode = mode;
		if (mode == 0) {
			stopAll();
		}
	}

	static int getMusicMode() {
		return musicMode;
	}

	/** Vibration on or off. */
	static void setVibration(boolean on) {
		vibration = on;
	}

	static boolean isVibrationOn() {
		return vibration;
	}

	static void vibrate(int ms) {
		if (vibration) {
			Display.getDisplay(midlet).vibrate(ms);
		}
	}

	/** The canvas: draws the game and the softkey bar and queues key events for the game. */
	private static final class Screen extends Canvas {
		protected void paint(Graphics g) {
			int w = getWidth();
			int h = getHeight();
			if (stage == 0) {
				g.setColor(0);
				g.fillRect(0, 0, w, h);
				return;
			}
			GameMidlet.instance.render(g);
			g.setClip(0, 0, w, h);
			drawSoftKey(g, softKeys[0], 2, Graphics.LEFT | Graphics.BOTTOM);
			drawSoftKey(g, softKeys[1], w - 2, Graphics.RIGHT | Graphics.BOTTOM);
		}

		private void drawSoftKey(Graphics g, int id, int x, int anchor) {
			if (id == -1) {
				return;
			}
			int y = getHeight() - 1;
			if (commandImages[id] != null) {
				g.drawImage(commandImages[id], x, y, anchor);
			} else if (defaultFont != null) {
				String label = getString(commandTexts[id]);
				if (label != null) {
					defaultFont.drawString(g, label, x, y, anchor);
				}
			}
		}

		/** A softkey sends the command it shows (type 3); any other key its raw code (type 0). */
		protected void keyPressed(int key) {
			if (key == SOFT_LEFT || key == SOFT_RIGHT) {
				int id = softKeys[key == SOFT_LEFT ? 0 : 1];
				if (id != -1) {
					post(id, 3);
				}
			} else {
				post(key, 0);
			}
		}

		protected void keyReleased(int key) {
			if (key != SOFT_LEFT && key != SOFT_RIGHT) {
				post(key, 1);
			}
		}
	}
}

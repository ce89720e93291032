/*
 * Device's rules that the game rests on: key mapping and softkey commands, texts by id with
 * format, records, and a language switch. A small GameMidlet runs on MicroEmulator's headless
 * default device (Emulator.start), driven with MenuTest's key press and wait.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class DeviceTest {
	/** The MIDlet under test: it only counts frames and records the key events it gets. */
	public static class Phone extends GameMidlet {
		/**
		 * Every access locks this list, so the events that onInput adds and the copy that press
		 * takes never interleave.
		 */
		static final List<int[]> events = new ArrayList<int[]>();
		/**
		 * Volatile so the waiting checks see the count that update raises.
		 */
		static volatile int frames;

		public void render(Graphics graphics) {
		}

		public void update(int dt) {
			frames++;
		}

		public void onInput(int keyArg, int type) {
			synchronized (events) {
				events.add(new int[] { keyArg, type });
			}
		}

		public void setState(int state) {
		}
	}

	@BeforeClass
	public static void startPhone() throws Exception {
		Emulator.start("src/main/jad/DCSuper-cheat.jad", Phone.class);
		// Blocks until update has run at least once, so the MIDlet is ticking before any test
		// sends keys.
		MenuTest.waitFor("a frame", new MenuTest.Check() {
			public boolean done() {
				return Phone.frames > 0;
			}
		});
	}

	/** Presses and releases a raw key the way the phone's keypad does, returns the events. */
	private static List<int[]> press(int key) throws Exception {
		synchronized (Phone.events) {
			// Cleared first so the returned list holds only the events of this press.
			Phone.events.clear();
		}
		MenuTest.press(key);
		final int before = Phone.frames;
		// Waits for two frames beyond the count read after the press: with before = 10 it returns
		// once frames reaches 12.
		MenuTest.waitFor("two frames", new MenuTest.Check() {
			public boolean done() {
				return Phone.frames > before + 1;
			}
		});
		synchronized (Phone.events) {
			// A copy, so a later clear cannot change what the caller asserts on.
			return new ArrayList<int[]>(Phone.events);
		}
	}

	private static String[] lines(String path) {
		// One array entry per line of the UTF-8 resource, so entry i is compared with text id i.
		Scanner in = new Scanner(DeviceTest.class.getResourceAsStream(path), "UTF-8");
		List<String> lines = new ArrayList<String>();
		while (in.hasNextLine()) {
			lines.add(in.nextLine());
		}
		return lines.toArray(new String[0]);
	}

	@Test
	public void mapsDigitsAndGameActionsToTheGameCodes() {
		// Codes 48 to 57 are the digit keys, and each maps to itself.
		for (int key = 48; key <= 57; key++) {
			assertEquals(key, Device.getKeyCode(key));
		}
		// MicroEmulator's default device: up -1, down -2, left -3, right -4, select -5.
		assertEquals(50, Device.getKeyCode(-1));
		assertEquals(56, Device.getKeyCode(-2));
		assertEquals(52, Device.getKeyCode(-3));
		assertEquals(54, Device.getKeyCode(-4));
		assertEquals(53, Device.getKeyCode(-5));
		// A key with no game meaning maps to 0.
		assertEquals(0, Device.getKeyCode(42));
	}

	@Test
	public void softkeysSendTheirCommandsAndOtherKeysTheirCodes() throws Exception {
		Device.defineCommand(13, 5, null, 2);
		Device.defineCommand(19, 6, null, 0);
		Device.clearSoftKeys();
		Device.setSoftKey(13, 0);
		Device.setSoftKey(19, 0);
		assertEquals(19, Device.getPrimarySoftKey());
		assertEquals(0, Device.getKeyAction(19));
		assertEquals(1, Device.getKeyAction(13));
		assertEquals(2, Device.getKind(13));

		// A softkey yields a single event, its command id with type 3, and no press and release
		// pair.
		List<int[]> events = press(Device.SOFT_RIGHT);
		assertEquals(1, events.size());
		assertArrayEquals(new int[] { 13, 3 }, events.get(0));

		// An ordinary key yields two events with its own code, type 0 and then type 1.
		events = press(53);
		assertEquals(2, events.size());
		assertArrayEquals(new int[] { 53, 0 }, events.get(0));
		assertArrayEquals(new int[] { 53, 1 }, events.get(1));

		Device.clearSoftKeys();
		// With the softkeys cleared, pressing one yields no event at all.
		assertEquals(0, press(Device.SOFT_LEFT).size());
	}

	@Test
	public void looksUpTextsAndFormatsThem() {
		Device.setLanguage(0);
		String[] english = lines("/text/en");
		assertEquals(english[0], Device.getString(0));
		assertEquals(english[english.length - 1], Device.getString(english.length - 1));
		// An id below 0 or at the table's length gives null.
		assertNull(Device.getString(-1));
		assertNull(Device.getString(english.length));
		// A placeholder used twice is filled twice from the same argument.
		assertEquals("3 of 5, 3 left", Device.format("{0} of {1}, {0} left", new String[] { "3", "5" }));
	}

	@Test
	public void writesReadsAndDeletesARecord() {
		assertNull(Device.readRecord("device-test"));
		Device.writeRecord("device-test", new byte[] { 1, 2, 3 }, 1);
		assertArrayEquals(new byte[] { 1, 2, 3 }, Device.readRecord("device-test"));
		Device.writeRecord("device-test", new byte[] { 4 }, 0);
		assertArrayEquals(new byte[] { 4 }, Device.readRecord("device-test"));
		// Writing null deletes the record, so the next read gives null.
		Device.writeRecord("device-test", null, 1);
		assertNull(Device.readRecord("device-test"));
	}

	@Test
	public void switchesAndPreviewsLanguages() {
		String[][] table = Device.getLanguages();
		assertTrue(table.length >= 2);
		assertEquals("de", table[1][1]);
		Device.setLanguage(1);
		assertEquals(1, Device.getLanguage());
		assertEquals(lines("/text/de")[7], Device.getString(7));
		// Loading another language's texts leaves the index that getLanguage reports unchanged.
		Device.loadTexts("en");
		assertEquals(1, Device.getLanguage());
		assertEquals(lines("/text/en")[7], Device.getString(7));
		// Restores language 0 so the other tests read the English texts.
		Device.setLanguage(0);
		assertEquals(0, Device.getLanguage());
	}
}

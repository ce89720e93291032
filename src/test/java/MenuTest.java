/*
 * The menu jobs of issue 4, run as the program joins them: DCSuper on MicroEmulator's headless
 * default device with a record store in memory, driven by key presses; the screens are read from
 * DCSuper's board (current screen and panel). A screen change leaves no softkeys behind (the game
 * resumed from its pause menu). Then the ListItem rules the menus rest on: focus wrap and scroll,
 * option cycling, and a result handed out once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	// MicroEmulator's default device keys.
	static final int UP = -1;
	static final int DOWN = -2;
	static final int FIRE = -5;

	private static Common emulator;

	@BeforeClass
	public static void startPhone() throws Exception {
		emulator = Emulator.start("src/test/resources/DCSuper-full.jad", DCSuper.class);
	}

	interface Check {
		boolean done() throws Exception;
	}

	static void waitFor(String what, Check check) throws Exception {
		for (int i = 0; i < 1000 && !check.done(); i++) {
			Thread.sleep(20);
		}
		assertTrue("timed out waiting for " + what, check.done());
	}

	static Object field(Object owner, Class type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static TileLayer board() throws Exception {
		return (TileLayer) field(GameMidlet.instance, DCSuper.class, "activeBoard");
	}

	/** The screen shown, -1 while loading or during a transition. */
	static int screen() throws Exception {
		TileLayer board = board();
		if (board == null || board.inTransition || board.pendingTile != -1) {
			return -1;
		}
		return board.currentTile;
	}

	static ListItem panel() throws Exception {
		return board().currentPanel;
	}

	static void waitForScreen(final int screen) throws Exception {
		waitFor("screen " + screen, new Check() {
			public boolean done() throws Exception {
				return screen() == screen;
			}
		});
	}

	/** Presses and releases a key; the caller waits for what it does (the frame may be busy). */
	static void press(int key) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess();
		display.keyPressed(key);
		display.keyReleased(key);
	}

	/** Presses a key that moves the focus and waits until the focus has moved. */
	static void move(int key) throws Exception {
		final ListItem panel = panel();
		final int before = panel.selectedIndex;
		press(key);
		waitFor("the focus to move", new Check() {
			public boolean done() {
				return panel.selectedIndex != before;
			}
		});
	}

	/** The item of the current panel whose link leads to screen, -1 when none. */
	static int itemLeadingTo(int screen) throws Exception {
		ListItem panel = panel();
		int[] commands = (int[]) field(panel, ListItem.class, "commands");
		short[] links = (short[]) field(board(), TileLayer.class, "tileLinks");
		for (int i = 0; i < panel.itemCount; i++) {
			if (commands[i] >= 0 && links[commands[i]] == screen) {
				return i;
			}
		}
		return -1;
	}

	/** The item of the current panel that runs link command, -1 when none. */
	private static int itemRunning(int command) throws Exception {
		ListItem panel = panel();
		int[] commands = (int[]) field(panel, ListItem.class, "commands");
		for (int i = 0; i < panel.itemCount; i++) {
			if (commands[i] == command) {
				return i;
			}
		}
		return -1;
	}

	/** Moves the focus down to item, as a user would. */
	static void focus(int item) throws Exception {
		assertTrue("no such item", item >= 0);
		for (int n = 0; n <= panel().itemCount && panel().selectedIndex != item; n++) {
			move(DOWN);
		}
		assertEquals(item, panel().selectedIndex);
	}

	static void open(int screen) throws Exception {
		focus(itemLeadingTo(screen));
		press(FIRE);
		waitForScreen(screen);
	}

	/** Waits for screen target, pressing fire once on each of the screens passed on the way. */
	static void passTo(final int target, final int[] passed) throws Exception {
		waitFor("screen " + target, new Check() {
			public boolean done() throws Exception {
				final int screen = screen();
				for (int i = 0; i < passed.length; i++) {
					if (screen == passed[i]) {
						press(FIRE);
						waitFor("leaving screen " + screen, new Check() {
							public boolean done() throws Exception {
								return screen() != screen;
							}
						});
					}
				}
				return screen == target;
			}
		});
	}

	/**
	 * The main menu, as a player gets there: fire skips the intro and the splash and takes the
	 * language and sound prompts, the left softkey the trial notice; the right one goes back from a menu.
	 */
	static void goToMainMenu() throws Exception {
		waitFor("the main menu", new Check() {
			public boolean done() throws Exception {
				final int screen = screen();
				if (screen == 19 || screen == 20 || screen == 8 || screen == 7) {
					press(FIRE);
				} else if (screen == 24) {
					if (Device.getMenuController().activeMenu == null) {
						return false;    // the full version passes by itself, the trial shows its notice
					}
					press(Device.SOFT_LEFT);
				} else if (screen > 0 && screen < 19 || screen == 22 || screen == 23 || screen == 37 || screen == 38) {
					press(Device.SOFT_RIGHT);
				} else {
					return screen == 0;
				}
				waitFor("leaving screen " + screen, new Check() {
					public boolean done() throws Exception {
						return screen() != screen;
					}
				});
				return false;
			}
		});
	}

	@Test
	public void job1StartShowsIntroLanguageChoiceSoundPromptAndMainMenu() throws Exception {
		waitForScreen(19);
		passTo(20, new int[] { 19 });
		passTo(8, new int[] { 20 });
		assertEquals(Device.getLanguages().length, panel().itemCount);
		press(FIRE);
		waitForScreen(7);
		assertEquals(0, Device.getLanguage());
		assertEquals(0, Device.readRecord("settings")[0]);
		press(FIRE);
		waitForScreen(0);
		assertTrue(panel().selectedIndex >= 0);
		assertTrue(Device.getPrimarySoftKey() != -1);
	}

	@Test
	public void job2MainMenuMovesSelectsAndGoesBack() throws Exception {
		goToMainMenu();
		ListItem menu = panel();
		int first = menu.selectedIndex;
		move(DOWN);
		move(UP);
		assertEquals(first, menu.selectedIndex);

		// The left softkey runs the focused item like fire; the right one goes back.
		focus(itemLeadingTo(4));
		press(Device.SOFT_LEFT);
		waitForScreen(4);
		press(Device.SOFT_RIGHT);
		waitForScreen(0);
		assertEquals(itemLeadingTo(4), panel().selectedIndex);
	}

	@Test
	public void job3OptionsToggleAndAreSavedWhenLeaving() throws Exception {
		goToMainMenu();
		open(4);
		ListItem options = panel();
		boolean vibration = Device.isVibrationOn();
		boolean hints = Hud.isEnabled();
		int music = Device.getMusicMode();

		focus(itemRunning(52));
		final int musicNow = music == 0 ? 3 : 0;
		press(FIRE);
		waitFor("music switched", new Check() {
			public boolean done() {
				return Device.getMusicMode() == musicNow;
			}
		});
		focus(itemRunning(54));
		final boolean vibrationNow = !vibration;
		press(FIRE);
		waitFor("vibration switched", new Check() {
			public boolean done() {
				return Device.isVibrationOn() == vibrationNow;
			}
		});
		focus(itemRunning(55));
		final boolean hintsNow = !hints;
		press(FIRE);
		waitFor("hints switched", new Check() {
			public boolean done() {
				return Hud.isEnabled() == hintsNow;
			}
		});
		assertEquals(hints ? 0 : 1, options.choiceIndices[itemRunning(55)]);

		press(Device.SOFT_RIGHT);
		waitForScreen(0);
		// the game thread writes the record while leaving the screen
		waitFor("options saved", new Check() {
			public boolean done() {
				byte[] settings = Device.readRecord("settings");
				return settings != null && settings[2] == (vibration ? 0 : 1)
					&& settings[5] == (hints ? 0 : 1);
			}
		});
	}

	@Test
	public void job4LanguageChoiceReloadsTheTextsAndIsSaved() throws Exception {
		goToMainMenu();
		open(4);
		open(9);
		String before = Device.getString(0);
		focus(1);
		press(FIRE);
		waitFor("the new language", new Check() {
			public boolean done() throws Exception {
				return Device.getLanguage() == 1 && screen() != -1;
			}
		});
		assertFalse(before.equals(Device.getString(0)));
		assertEquals(1, Device.readRecord("settings")[0]);
	}

	@Test
	public void job5ExitEndsTheGameAndTheChoicesSurviveARestart() throws Exception {
		goToMainMenu();
		boolean vibration = Device.isVibrationOn();
		boolean hints = Hud.isEnabled();
		final GameMidlet first = GameMidlet.instance;
		// Exit is the main menu's right softkey (link 6).
		press(Device.SOFT_RIGHT);
		waitFor("the end", new Check() {
			public boolean done() {
				return first.destroyed;
			}
		});

		Device.setLanguage(0);
		Device.setVibration(!vibration);
		emulator.initMIDlet(true);
		waitFor("the new game", new Check() {
			public boolean done() throws Exception {
				return GameMidlet.instance != first && screen() != -1;
			}
		});
		goToMainMenu();
		assertEquals(1, Device.getLanguage());
		assertEquals(vibration, Device.isVibrationOn());
		assertEquals(hints, Hud.isEnabled());
	}

	/** The game resumed from its pause menu shows its pause softkey alone, on the left. */
	@Test
	public void ruleAScreenChangeLeavesNoSoftkeysBehind() throws Exception {
		goToMainMenu();
		focus(itemLeadingTo(42));
		press(FIRE);
		Check map = new Check() {
			public boolean done() throws Exception {
				if (screen() == 36) {
					press(Device.SOFT_RIGHT);
					Thread.sleep(200);
				}
				return screen() == 35 && Device.getPrimarySoftKey() != -1;
			}
		};
		waitFor("the map", map);
		press(Device.SOFT_LEFT);
		waitForScreen(27);
		Check playing = new Check() {
			public boolean done() throws Exception {
				if (Device.getKeyAction(14) == 1) {
					press(Device.SOFT_RIGHT);
					Thread.sleep(200);
				}
				return Device.getKeyAction(9) != -1;
			}
		};
		// the opening cutscene starts on the level's first frame of play
		waitFor("the opening cutscene", new Check() {
			public boolean done() {
				return Device.getKeyAction(14) == 1;
			}
		});
		waitFor("play", playing);
		press(Device.getKeyAction(9) == 0 ? Device.SOFT_LEFT : Device.SOFT_RIGHT);
		waitForScreen(10);
		press(Device.SOFT_RIGHT);
		waitForScreen(27);
		waitFor("play", playing);
		Thread.sleep(200);
		assertArrayEquals(new int[] { 9, -1 }, (int[]) field(null, Device.class, "softKeys"));

		// leave the level for the map, and the map for the main menu
		press(Device.SOFT_LEFT);
		waitForScreen(10);
		open(11);
		focus(itemLeadingTo(46));
		press(FIRE);
		waitFor("the map", map);
		press(Device.SOFT_RIGHT);
		waitForScreen(0);
	}

	// ---- ListItem rules -------------------------------------------------------------------

	private static BitmapFont font() throws Exception {
		return new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
	}

	/** An empty panel of n items in the system font. */
	private static ListItem panel(int n) throws Exception {
		ListItem panel = new ListItem();
		panel.initItem(2, n, 2);
		panel.setFonts(font(), font(), font());
		return panel;
	}

	/** A panel of n link items (item i runs link 100 + i) in a box h pixels high. */
	private static ListItem list(int n, int h) throws Exception {
		ListItem panel = panel(n);
		for (int i = 0; i < n; i++) {
			panel.setText(i, 0, "Item " + i, null, 100 + i);
		}
		panel.setBounds(0, 0, 120, h);
		panel.setSelectedIndex(0);
		return panel;
	}

	@Test
	public void ruleFocusWrapsAndSkipsTextAndHiddenItems() throws Exception {
		ListItem panel = panel(4);
		panel.setText(0, 1, "Title", null, -1);
		panel.setText(1, 0, "One", null, 1);
		panel.setText(3, 0, "Three", null, 3);
		panel.setBounds(0, 0, 120, 200);
		panel.setSelectedIndex(0);
		assertEquals(1, panel.selectedIndex);
		panel.handleInput('8', 0);
		assertEquals(3, panel.selectedIndex);
		panel.handleInput('8', 0);
		assertEquals(1, panel.selectedIndex);
		panel.handleInput('2', 0);
		assertEquals(3, panel.selectedIndex);
	}

	@Test
	public void ruleFocusScrollsTheListIntoView() throws Exception {
		ListItem panel = list(20, 60);
		assertFalse(panel.noScroll);
		assertTrue(panel.contentHeight > panel.viewHeight);
		for (int i = 0; i < 19; i++) {
			panel.handleInput('8', 0);
			assertShown(panel);
		}
		assertEquals(19, panel.selectedIndex);
		assertTrue(((Integer) field(panel, ListItem.class, "scroll")).intValue() > 0);
		panel.handleInput('8', 0);
		assertEquals(0, panel.selectedIndex);
		assertEquals(0, ((Integer) field(panel, ListItem.class, "scroll")).intValue());
	}

	/** The focused item lies inside the part of the list shown. */
	private static void assertShown(ListItem panel) throws Exception {
		int scroll = ((Integer) field(panel, ListItem.class, "scroll")).intValue();
		int view = ((Integer) field(panel, ListItem.class, "itemView")).intValue();
		int top = panel.cellData[(panel.selectedIndex << 2) + 1] - scroll;
		assertTrue(top >= 0 && top + panel.cellData[(panel.selectedIndex << 2) + 3] <= view);
	}

	@Test
	public void ruleFireAndSelectSoftkeyHandOutTheCommandOnce() throws Exception {
		ListItem panel = list(3, 200);
		panel.handleInput('8', 0);
		assertNull(panel.update(40));
		panel.handleInput('5', 0);
		assertArrayEquals(new int[] { 1, 101 }, panel.update(40));
		assertNull(panel.update(40));

		// A softkey on the left acts on the focused item, any other one is handed out as it is.
		Device.clearSoftKeys();
		Device.setSoftKey(2, 1);
		Device.setSoftKey(5, 3);
		panel.handleInput(2, 3);
		assertArrayEquals(new int[] { 1, 101 }, panel.update(40));
		panel.handleInput(5, 3);
		assertArrayEquals(new int[] { 0, 5 }, panel.update(40));
		Device.clearSoftKeys();
	}

	@Test
	public void ruleLockedItemsTakeTheFocusButDoNotRun() throws Exception {
		ListItem panel = list(2, 200);
		panel.locked[0] = 1;
		panel.handleInput('5', 0);
		assertNull(panel.update(40));
	}

	@Test
	public void ruleOptionsCycleTheirValueAndRunTheirCommandOnEveryChange() throws Exception {
		ListItem panel = panel(1);
		panel.setOptions(0, "Music", null, new String[] { "Off", "On", "Loud" }, null, 52);
		panel.setBounds(0, 0, 120, 100);
		panel.setSelectedIndex(0);
		panel.choiceIndices[0] = 1;
		panel.handleInput('5', 0);
		assertEquals(2, panel.choiceIndices[0]);
		assertArrayEquals(new int[] { 1, 52 }, panel.update(40));
		panel.handleInput('6', 0);
		assertEquals(0, panel.choiceIndices[0]);
		panel.handleInput('4', 0);
		assertEquals(2, panel.choiceIndices[0]);
		assertArrayEquals(new int[] { 1, 52 }, panel.update(40));
	}

	@Test
	public void ruleWrapBreaksAtLineBreaksAndSpaces() throws Exception {
		BitmapFont font = font();
		String[] lines = ListItem.wrap("one two three\\nfour", font, font.stringWidth("one two"));
		assertArrayEquals(new String[] { "one two", "three", "four" }, lines);
		int narrow = font.stringWidth("abc");
		String[] word = ListItem.wrap("abcdefgh", font, narrow);
		assertEquals("abcdefgh", word[0] + word[1] + (word.length > 2 ? word[2] : ""));
		for (int i = 0; i < word.length; i++) {
			assertTrue(font.stringWidth(word[i]) <= narrow);
		}
	}
}

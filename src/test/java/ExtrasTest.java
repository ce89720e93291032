/*
 * The jobs of issue 8, run as the program joins them: DCSuper on MicroEmulator's headless default
 * device, driven by key presses through MenuTest's helpers. Awards and the minigame run on the full
 * version (src/test/resources/DCSuper-full.jad, test data only); the cheat, more games and the trial
 * on src/main/jad/DCSuper-cheat.jad (trial, cheat and more-games properties), which the phone is
 * started again with.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtrasTest {
	private static final String FULL = "src/test/resources/DCSuper-full.jad";
	private static final String TRIAL = "src/main/jad/DCSuper-cheat.jad";

	private static Common emulator;
	private static String descriptor;

	/** A new run of the game with descriptor jad (the first one starts the phone), up to its first screen. */
	private static void run(String jad) throws Exception {
		final GameMidlet last = GameMidlet.instance;
		if (last != null && !last.destroyed) {
			MenuTest.goToMainMenu();
			endGame(Device.SOFT_RIGHT);
		}
		// A new run makes its own trial controller (Device keeps one per run).
		Field trial = Device.class.getDeclaredField("menuController");
		trial.setAccessible(true);
		trial.set(null, null);
		if (jad.equals(descriptor)) {
			emulator.initMIDlet(true);
		} else {
			emulator = Emulator.start(jad, DCSuper.class);
			descriptor = jad;
		}
		MenuTest.waitFor("the new game", new MenuTest.Check() {
			public boolean done() throws Exception {
				return GameMidlet.instance != last && GameMidlet.instance != null && MenuTest.screen() != -1;
			}
		});
	}

	private static Object get(Class type, String name) throws Exception {
		return MenuTest.field(null, type, name);
	}

	static int number(Class type, String name) throws Exception {
		return ((Integer) get(type, name)).intValue();
	}

	private static String text(ListItem panel, int item) throws Exception {
		return ((String[]) MenuTest.field(panel, ListItem.class, "texts"))[item];
	}

	private static DisplayAccess keys() {
		return MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess();
	}

	/** Holds key down for ms (a press and its release in one frame would cancel each other). */
	private static void hold(int key, int ms) throws Exception {
		keys().keyPressed(key);
		Thread.sleep(ms);
		keys().keyReleased(key);
	}

	/** Presses key and waits until check holds. */
	private static void pressUntil(int key, String what, MenuTest.Check check) throws Exception {
		MenuTest.press(key);
		MenuTest.waitFor(what, check);
	}

	private static MenuTest.Check awardShown(final int index) {
		return new MenuTest.Check() {
			public boolean done() throws Exception {
				// hudText is rebuilt after selectedIndex moves: wait for this award's title
				String title = awardText()[0];
				return number(ImageRenderer.class, "selectedIndex") == index
					&& (title.equals(ImageRenderer.getLabel(index)) || title.equals(ImageRenderer.getDescription(index)));
			}
		};
	}

	private static String[] awardText() throws Exception {
		return (String[]) get(ImageRenderer.class, "hudText");
	}

	@Test
	public void job1AwardsAreBrowsedWith4And6() throws Exception {
		run(FULL);
		MenuTest.goToMainMenu();
		for (int i = 0; i < 5; i++) {
			ImageRenderer.onEvent(3, null);    // five items collected: award 7 reached, 8 at 5 of 250
		}
		MenuTest.open(2);
		MenuTest.open(37);
		int shown = number(ImageRenderer.class, "selectedIndex");
		while (shown != 7) {
			shown = shown == 25 ? 1 : shown + 1;
			pressUntil('6', "award " + shown, awardShown(shown));
		}
		// unlocked: name and description
		assertArrayEquals(new String[] { ImageRenderer.getLabel(7), ImageRenderer.getDescription(7) }, awardText());
		// locked: its requirement and the progress
		pressUntil('6', "award 8", awardShown(8));
		assertEquals(ImageRenderer.getDescription(8), awardText()[0]);
		assertEquals(Device.format(Device.getString(278), new String[] { "5", "250" }), awardText()[1]);
		for (shown = 8; shown != 25; ) {
			shown = shown == 1 ? 25 : shown - 1;
			pressUntil('4', "award " + shown, awardShown(shown));
		}
		assertEquals(ImageRenderer.getDescription(25), awardText()[0]);
		MenuTest.press(Device.SOFT_RIGHT);
		MenuTest.waitForScreen(2);
	}

	private static Projectile player() throws Exception {
		return (Projectile) get(GameScreen4.class, "player");
	}

	/** A rock of the wave still flying. */
	private static Projectile rock() throws Exception {
		Projectile[] rocks = (Projectile[]) get(GameScreen4.class, "enemies");
		for (int i = 0; i < rocks.length; i++) {
			if (rocks[i] != null && rocks[i].state == 1) {
				return rocks[i];
			}
		}
		return null;
	}

	private static void waitForMinigameState(final int state) throws Exception {
		MenuTest.waitFor("minigame state " + state, new MenuTest.Check() {
			public boolean done() throws Exception {
				return number(GameScreen4.class, "state") == state;
			}
		});
	}

	@Test
	public void job2MinigameOnceUnlockedIsPlayedAndItsBestScoreKept() throws Exception {
		MenuTest.goToMainMenu();
		MenuTest.open(2);
		// locked until every award is reached (screen 51 leads to the notice 13)
		MenuTest.focus(MenuTest.itemLeadingTo(51));
		MenuTest.press(MenuTest.FIRE);
		MenuTest.waitForScreen(13);
		MenuTest.press(Device.SOFT_RIGHT);
		MenuTest.waitForScreen(2);
		while (!ImageRenderer.allUnlocked()) {
			ImageRenderer.unlockRandom();
		}
		// a player with every award has been on the level list or map, whose group makes the level
		// progress that the save writes first
		MenuTest.goToMainMenu();
		MenuTest.open(17);
		MenuTest.goToMainMenu();
		MenuTest.open(2);
		MenuTest.focus(MenuTest.itemLeadingTo(51));
		MenuTest.press(MenuTest.FIRE);
		MenuTest.waitForScreen(38);
		waitForMinigameState(GameScreen4.STATE_BEFORE_WAVE);
		MenuTest.press(Device.SOFT_LEFT);    // Start
		waitForMinigameState(GameScreen4.STATE_WAVE_LIFE);

		// move: thrust with 2 goes where the nose points (angle 0: right)
		final Projectile ship = player();
		final int x = ship.posX, y = ship.posY;
		hold('2', 300);
		assertTrue(ship.posX > x);
		assertEquals(y, ship.posY);
		// shoot: fire, after a turn with 4, launches a shot along the nose; a rock in its way breaks
		// and scores
		hold('4', 200);
		final Projectile[] shots = (Projectile[]) get(GameScreen4.class, "shots");
		hold(MenuTest.FIRE, 100);
		Projectile fired = null;
		for (int i = 0; i < shots.length; i++) {
			fired = shots[i] != null ? shots[i] : fired;
		}
		assertNotNull(fired);
		final Projectile shot = fired;
		MenuTest.waitFor("the shot away from the ship", new MenuTest.Check() {
			public boolean done() {
				int dx = shot.posX - ship.posX >> 8, dy = shot.posY - ship.posY >> 8;
				return dx * dx + dy * dy > 40 * 40;
			}
		});
		// the heading that update reads back from the shot's flight is the ship's angle (FixedMath.atan2's
		// table reads back within 1.2 degrees)
		assertTrue(ship.angle != 0);
		assertEquals(0, (short) (shot.angle - ship.angle), 65536 * 2 / 360);
		rock().setPosition(shot.posX, shot.posY);
		MenuTest.waitFor("a hit", new MenuTest.Check() {
			public boolean done() throws Exception {
				return number(GameScreen4.class, "score") > 0;
			}
		});
		// two shots on one rock in one frame break it once, and a rock they break spares the ship:
		// both shots, a small rock and the ship meet in the one frame after this
		final int[] scoreAndLives = { number(GameScreen4.class, "score"), -1 };
		final Display display = Display.getDisplay(GameMidlet.instance);
		display.callSerially(new Runnable() {
			public void run() {
				ship.velX = ship.velY = 0;
				shots[0] = new Projectile(2, ship.posX, ship.posY);
				shots[1] = new Projectile(2, ship.posX, ship.posY);
				GameScreen4.addEnemy(new Projectile(5, ship.posX, ship.posY));
				display.callSerially(new Runnable() {
					public void run() {
						try {
							scoreAndLives[0] = number(GameScreen4.class, "score") - scoreAndLives[0];
							scoreAndLives[1] = number(GameScreen4.class, "lives");
							shots[0] = shots[1] = null;
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				});
			}
		});
		MenuTest.waitFor("the frame", new MenuTest.Check() {
			public boolean done() {
				return scoreAndLives[1] != -1;
			}
		});
		assertArrayEquals(new int[] { 10, 3 }, scoreAndLives);
		final int best = number(GameScreen4.class, "score");
		assertEquals(best, number(GameScreen4.class, "bestScore"));

		// a rock on the ship costs a life; past the last one the game is over
		assertEquals(3, number(GameScreen4.class, "lives"));
		for (int lives = 3; lives >= 0; lives--) {
			rock().setPosition(ship.posX, ship.posY);
			MenuTest.waitFor("the ship lost", new MenuTest.Check() {
				public boolean done() throws Exception {
					return number(GameScreen4.class, "state") != GameScreen4.STATE_WAVE_LIFE;
				}
			});
			assertTrue(number(GameScreen4.class, "lives") < lives);
			if (number(GameScreen4.class, "state") == GameScreen4.STATE_GAME_OVER) {
				break;
			}
			MenuTest.press(Device.SOFT_LEFT);
			waitForMinigameState(GameScreen4.STATE_WAVE_LIFE);
		}
		assertEquals(GameScreen4.STATE_GAME_OVER, number(GameScreen4.class, "state"));
		MenuTest.press(Device.SOFT_RIGHT);    // Quit
		MenuTest.waitForScreen(2);

		// the best score survives a restart of the game
		GameScreen4.resetRecords();
		run(FULL);
		assertEquals(best, number(GameScreen4.class, "bestScore"));
	}

	/** The popup of the main menu after the cheat code, null when none. */
	private static ListItem cheatPopup() throws Exception {
		return (ListItem) MenuTest.field(MenuTest.board().owner, GameScreen.class, "cheatPopup");
	}

	private static void typeCheatCode() throws Exception {
		String code = "7863224328";
		for (int i = 0; i < code.length(); i++) {
			MenuTest.press(code.charAt(i));
			Thread.sleep(60);
		}
	}

	@Test
	public void job3CheatCodeOnlyWithProperty16() throws Exception {
		MenuTest.goToMainMenu();
		typeCheatCode();
		Thread.sleep(300);
		assertNull(cheatPopup());
		assertFalse(((Boolean) get(LevelProgress.class, "saveDisabled")).booleanValue());

		run(TRIAL);
		MenuTest.goToMainMenu();
		typeCheatCode();
		MenuTest.waitFor("the popup", new MenuTest.Check() {
			public boolean done() throws Exception {
				return cheatPopup() != null;
			}
		});
		assertEquals(Device.getString(21), text(cheatPopup(), 0));
		// the level list's debug key 1 opens every level
		MenuTest.open(17);
		MenuTest.press('1');
		MenuTest.waitFor("every level open", new MenuTest.Check() {
			public boolean done() {
				for (int i = 0; i < LevelProgress.unlocked.length; i++) {
					if (!LevelProgress.unlocked[i]) {
						return false;
					}
				}
				return true;
			}
		});
		// progress is no longer written
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		LevelProgress.save(new DataOutputStream(bytes));
		assertEquals(0, bytes.size());
	}

	private static final MenuTest.Check firstEntry = new MenuTest.Check() {
		public boolean done() {
			return ItemMenu.menuItemsA != null && ItemMenu.menuItemsA == ItemMenu.menuItems[0];
		}
	};

	@Test
	public void job4MoreGamesAreBrowsedOpenedAndLeft() throws Exception {
		MenuTest.goToMainMenu();
		MenuTest.open(22);
		MenuTest.waitFor("the first entry", firstEntry);
		assertEquals(2, ItemMenu.itemCount);
		// the second link is "nolink": Go shows the panel that says so, OK goes back to the entry
		pressUntil('6', "the second entry", new MenuTest.Check() {
			public boolean done() {
				return ItemMenu.menuItemsA == ItemMenu.menuItems[1];
			}
		});
		pressUntil(Device.SOFT_LEFT, "the no-link panel", new MenuTest.Check() {
			public boolean done() {
				return ItemMenu.menuItemsA == ItemMenu.exitPanel;
			}
		});
		assertEquals(Device.getString(381), text(ItemMenu.exitPanel, 0));
		pressUntil(Device.SOFT_LEFT, "the second entry", new MenuTest.Check() {
			public boolean done() {
				return ItemMenu.menuItemsA == ItemMenu.menuItems[1];
			}
		});
		pressUntil('4', "the first entry", firstEntry);
		// Go opens the first link (with the game's parameters) and leaves
		MenuTest.press(Device.SOFT_LEFT);
		MenuTest.waitForScreen(0);
		assertEquals("http://example.com/games?id=1&aid=YOUR_APP_ID&clk=0&car=null&lng=" + Device.getString(380),
			ItemMenu.selectedName);

		// back from the list
		MenuTest.open(23);
		MenuTest.waitFor("the first entry", firstEntry);
		MenuTest.press(Device.SOFT_RIGHT);
		MenuTest.waitForScreen(0);
	}

	/** The trial panel on screen once it is shown (fire skips the intro and the splash of a start). */
	private static ListItem trialNotice(int screen) throws Exception {
		MenuTest.passTo(screen, new int[] { 19, 20 });
		final MenuController trial = Device.getMenuController();
		MenuTest.waitFor("the trial panel", new MenuTest.Check() {
			public boolean done() {
				return trial.activeMenu != null;
			}
		});
		return trial.activeMenu;
	}

	@Test
	public void job5TrialCountsThePlaysAndThenOffersOnlyBuyAndExit() throws Exception {
		// play 1 of 3 (the run of job 3): once its Upsell-Delay of play is used up, the trial panel
		// (screen 29) comes by itself and offers only Buy, which opens the Upsell-URL, and Exit
		MenuTest.goToMainMenu();
		MenuTest.focus(MenuTest.itemLeadingTo(42));
		MenuTest.press(MenuTest.FIRE);
		final MenuController trial = Device.getMenuController();
		assertEquals(1, trialNotice(25).softKeyCommands[0]);
		MenuTest.press(Device.SOFT_LEFT);
		MenuTest.waitFor("a level", new MenuTest.Check() {
			public boolean done() throws Exception {
				int screen = MenuTest.screen();
				if (screen == 36 || screen == 35) {
					MenuTest.press(screen == 36 ? Device.SOFT_RIGHT : Device.SOFT_LEFT);
					Thread.sleep(300);
				}
				return screen == 27;
			}
		});
		trial.pendingAction = trial.delayMs;    // the time of play is up
		MenuTest.waitFor("the time out", new MenuTest.Check() {
			public boolean done() {
				return trial.state == 1;
			}
		});
		assertArrayEquals(new int[] { 24, 6 }, trialNotice(29).softKeyCommands);
		endGame(Device.SOFT_LEFT);    // Buy
		assertEquals("http://example.com/upsell", Emulator.requested);

		for (int play = 2; play <= 3; play++) {
			run(TRIAL);
			ListItem notice = trialNotice(24);
			String left = Device.format(Device.getString(384), new String[] { "" + (3 - play + 1) });
			assertTrue(text(notice, 1).endsWith(left));
			assertEquals(1, notice.softKeyCommands[0]);    // OK goes on
		}
		run(TRIAL);
		ListItem over = trialNotice(24);
		assertArrayEquals(new int[] { 24, 6 }, over.softKeyCommands);    // Buy, Exit
		int[] others = { MenuTest.FIRE, MenuTest.UP, MenuTest.DOWN, '5', '0', '#' };
		for (int i = 0; i < others.length; i++) {
			MenuTest.press(others[i]);
		}
		Thread.sleep(500);
		assertEquals(24, MenuTest.screen());
		assertEquals(1, Device.getMenuController().state);
		endGame(Device.SOFT_RIGHT);
	}

	/** The softkey ends the game (Exit on the right, on the trial panel Buy on the left). */
	private static void endGame(int softkey) throws Exception {
		final GameMidlet game = GameMidlet.instance;
		MenuTest.press(softkey);
		MenuTest.waitFor("the end", new MenuTest.Check() {
			public boolean done() {
				return game.destroyed;
			}
		});
	}
}

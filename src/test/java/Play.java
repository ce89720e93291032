/*
 * A level played on the phone for the tests that play (SessionTest, OverlayTest, LevelsTest; the
 * phone alone for AnimationTest): a GameScreen loads it as the game screen does (dialogs step of
 * group 2, start link 49, the 30 loading steps), then the session is run frame by frame either
 * through its AnimationListener (tick, render) or through the GameScreen (handleKey, paint and
 * onKeyEvent of screen 27).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Play {
	/** A MIDlet that only gives Device its screen; the test thread plays. */
	public static class Phone extends GameMidlet {
		public void render(Graphics graphics) {
		}

		public void update(int dt) {
		}

		public void onInput(int keyArg, int type) {
		}

		public void setState(int state) {
		}
	}

	static Image image;
	static Graphics screen;
	/** The one game screen of the run (the MIDlet makes one too), and its session. */
	static GameScreen game;
	static AnimationListener session;
	/** Whether frames and cutscene keys go through the GameScreen (screenFrame, press). */
	boolean viaScreen;

	/** Starts a Phone with the descriptor jad, unless one runs already, and waits until it is made. */
	static void phone(String jad) throws Exception {
		if (GameMidlet.instance == null) {
			Emulator.start(jad, Phone.class);
			for (int i = 0; i < 200 && GameMidlet.instance == null; i++) {
				Thread.sleep(20);
			}
		}
	}

	static void startPhone() throws Exception {
		phone("src/main/jad/DCSuper-cheat.jad");
		Thread.sleep(200);
		Device.start();
		FixedMath.initTables();
		Device.setMusicMode(0);
		image = Image.createImage(Device.getWidth(), Device.getHeight());
		screen = image.getGraphics();
		BitmapFont font = new BitmapFont(null, null, Font.getDefaultFont(), 0xFFFFFF, -1);
		game = new GameScreen(null, font, font, font);
		Field menu = GameScreen.class.getDeclaredField("session");
		menu.setAccessible(true);
		session = (AnimationListener) menu.get(game);
		// what the start group loads for the game (step 3: backgrounds, award sprites) and the game
		// group's dialogs step
		game.onStateChange(4, 3);
		game.onStateChange(2, 0);
	}

	/** Chooses level index level and loads it behind the progress bar, as screen 27 does. */
	Play(int level) {
		LevelProgress.currentLevel = level;
		AnimationListener.levelDataId = LevelTable.codeAt(level);
		game.onCommand(49);
		for (int step = 0; step < game.getTransitionTime(27); step++) {
			game.handleAction(27, step);
		}
		while (ResourceReader.pendingCount() > 0) {
			ResourceReader.processPending();
		}
	}

	/** Runs screen's loading steps and enters it, as DCSuper does behind its loading bar. */
	static void open(int screen) {
		for (int step = 0; step < game.getTransitionTime(screen); step++) {
			game.handleAction(screen, step);
		}
		while (ResourceReader.pendingCount() > 0) {
			ResourceReader.processPending();
		}
		game.enterScreen(0, screen, null);
	}

	/** One frame of the session: tick, paint the world; returns tick's result. */
	int frame() {
		if (viaScreen) {
			return screenFrame();
		}
		int result = session.tick(20);
		if (session.mCurrentState != 4) {
			session.mCurrentEngine.render(screen);
		}
		return result;
	}

	/** One frame of screen 27: GameScreen.handleKey then paint; returns the link it gives. */
	int screenFrame() {
		int link = game.handleKey(27, 20);
		game.paint(27, screen);
		return link;
	}

	/** A key as the phone hands it to screen 27: mode 0 pressed, 1 released, 3 soft key command. */
	void press(int key, int mode) {
		game.onKeyEvent(27, key, mode);
	}

	/**
	 * Plays frames until the session has stayed in the state for 5 frames (a queued cutscene
	 * starts on the first gameplay frame), reading every cutscene text with 5.
	 */
	void playUntil(int state, int ms) {
		int stayed = 0;
		for (int t = 0; t < ms && stayed < 5; t += 20) {
			frame();
			stayed = session.mCurrentState == state ? stayed + 1 : 0;
			if (session.mCurrentState == 11 && t % 400 == 0 && viaScreen) {
				press(53, 0);
				press(53, 1);
			} else if (session.mCurrentState == 11 && t % 400 == 0) {
				SceneController.onKey(53, 0, 53);
				SceneController.onKey(53, 1, 53);
			}
		}
		assertEquals(state, session.mCurrentState);
	}

	/** A key as GameScreen hands it on in state 3: mode 0 pressed, 1 released. */
	void key(int code, int mode) {
		session.mCurrentEngine.onKey(mode, code);
	}

	Vehicle player() {
		return session.mCurrentEngine.getActiveUnit();
	}

	void touch(int actor) {
		Vehicle v = session.mCurrentEngine.findUnit(actor);
		assertNotNull("actor " + actor, v);
		touch(v);
	}

	void touch(Vehicle v) {
		player().setPosition(v.posX, v.posY);
		frame();
		frame();
	}

	/** A unit of the kind in the current world, one still in play if there is one. */
	Vehicle unitOfKind(int kind) {
		GameScene engine = session.mCurrentEngine;
		SpriteList units = (engine instanceof GameWorld ? ((GameWorld) engine).world : ((MapEngine) engine).world).unitPool;
		Vehicle found = null;
		for (int i = 0; i < units.count; i++) {
			Vehicle v = units.sprites[i];
			if (v.kind == kind && (found == null || !inPlay(found) && inPlay(v))) {
				found = v;
			}
		}
		return found;
	}

	private static boolean inPlay(Vehicle v) {
		return v.active && v.visible && v.state != 0;
	}
}

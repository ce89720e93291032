/*
 * Drives the game loop as a MIDlet: each run call performs one frame and then requeues itself on
 * the display thread with callSerially until the app is paused or destroyed. Lifecycle callbacks
 * from the platform only set flags and schedule run, and the lock-guarded scheduled flag keeps
 * startApp from queueing a second loop while one is active. Subclasses supply update, render,
 * input handling and setState, and run passes update an 8-frame moving average of frame time.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {
	static GameMidlet instance;
	static boolean skipFrame;
	protected boolean destroyed;
	/**
	 * Ring of the last 8 frame deltas in ms; frameIndex is the next slot to overwrite.
	 */
	private int[] frameTimes;
	private int frameIndex;
	private int frameTimeSum;
	private long lastTime;
	private boolean initialized;
	private boolean started;
	private boolean scheduled;
	private boolean paused;
	private boolean resumePending;
	private boolean forcedDestroy;

	protected GameMidlet() {
		instance = this;
		Device.attach(this);
	}

	@Override
	public void run() {
		try {
			if (!initialized) {
				frameTimes = new int[8];
				resetTiming();
				Device.start();
				setState(2);
				initialized = true;
			}
			if (resumePending) {
				setState(1);
				Device.setStage(1);
				paused = false;
				resumePending = false;
				Device.flush();
			}
			if (!paused && !destroyed) {
				GameMidlet self = this;
				long now = System.currentTimeMillis();
				int deltaMs = (int) (now - self.lastTime);
				self.lastTime = now;
				// The running sum holds each delta clamped to 500 ms, so a 1200 ms stall counts as
				// 500 both when it is added and when it later leaves the ring; sum>>3 is the
				// average over 8 frames.
				self.frameTimeSum -= Math.min(self.frameTimes[self.frameIndex], 500);
				self.frameTimeSum += Math.min(deltaMs, 500);
				self.frameTimes[self.frameIndex] = deltaMs;
				self.frameIndex = self.frameIndex + 1 & 7;
				int avgFrameDt = self.frameTimeSum >> 3;

				if (!skipFrame) {
					MenuController menus = Device.getMenuController();
					GameMidlet parent = this;
					// The slot just written is frameIndex-1, wrapping from 0 to 7, so prevDt is
					// this frame's raw delta.
					int prevIdx = frameIndex - 1;
					if (prevIdx < 0) {
						prevIdx = 7;
					}
					int prevDt = parent.frameTimes[prevIdx];
					MenuController menu = menus;
					// Once a finished menu has a delay, elapsed time accumulates until it passes
					// delayMs, and then the menu returns to state 1 and the game to state 5.
					if (menu.finished && menu.delayMs != 0) {
						menu.pendingAction += prevDt;
						if (menu.pendingAction > menu.delayMs) {
							menu.state = 1;
							menu.finished = false;
							GameMidlet.instance.setState(5);
						}
					}
				}
				skipFrame = false;

				Device.beginFrame();
				update(avgFrameDt);
				Device.setStage(2);
				Device.flush();
				Device.endFrame();
			}
			Thread.yield();
		} catch (Exception e) {
			// a failed frame is dropped; the loop is still rescheduled below
		} finally {
			// Clearing scheduled lets the next startApp requeue the loop; otherwise the next frame
			// is queued.
			if (destroyed || paused) {
				synchronized (this) {
					scheduled = false;
				}
			} else {
				Display.getDisplay(this).callSerially(this);
			}
		}
		// A non-forced destroy is completed here, after the last frame, whereas a forced one
		// already called setState(3) in destroyApp.
		if (destroyed && !forcedDestroy) {
			Device.stopAll();
			Device.releaseResources();
			setState(3);
			notifyDestroyed();
		}
	}

	@Override
	protected void destroyApp(boolean forced) {
		Device.stopAll();
		Device.releaseResources();
		forcedDestroy = forced;
		destroyed = true;
		if (forced) {
			setState(3);
		}
	}

	@Override
	protected void pauseApp() {
		if (paused) {
			return;
		}
		Device.suspend();
		Device.stopAll();
		setState(0);
		Device.setStage(0);
		paused = true;
	}

	@Override
	protected void startApp() {
		if (started && paused) {
			// Resetting lastTime keeps the paused interval out of the first delta after resume.
			lastTime = System.currentTimeMillis();
			resumePending = true;
			synchronized (this) {
				if (paused && !scheduled) {
					scheduled = true;
					Display.getDisplay(this).callSerially(this);
				}
			}
		} else if (!started) {
			Device.setActive(true);
			synchronized (this) {
				if (!scheduled) {
					scheduled = true;
					Display.getDisplay(this).callSerially(this);
				}
			}
			started = true;
		}
	}

	public abstract void render(Graphics graphics);

	public abstract void update(int dt);

	public abstract void onInput(int x, int y);

	public abstract void setState(int state);

	protected final void resetTiming() {
		lastTime = System.currentTimeMillis();
		frameIndex = 0;
		for (int i = 0; i < 8; i++) {
			// Seeds every slot with 40 ms so the average starts at 320>>3 = 40.
			frameTimes[i] = 40;
		}
		frameTimeSum = 320;
	}

	public static boolean openUrl(String url) {
		boolean ok = true;
		try {
			// A true result means the MIDlet must exit before the platform can handle the request,
			// so the non-forced destroy path is started; only an exception makes this method
			// return false.
			if (instance.platformRequest(url)) {
				instance.destroyApp(false);
			}
		} catch (Exception e) {
			ok = false;
		}
		return ok;
	}
}

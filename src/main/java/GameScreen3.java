/*
 * Plays a timed, skippable walkthrough over a series of level animations: the view centres on each
 * step point of each level in turn, shows a framed, word-wrapped message per step, pans to the
 * next step or wipes to the next level, and ends with closing edge strips. init fills the shared
 * static tables in modes 0 to 2, start rewinds the indices, and each frame update moves the phase
 * machine while render draws the phase from the same timer. Key input goes through advanceLevel,
 * which moves the same indices update does.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen3 {
	private static int phase;
	private static int timer;
	private static int nextPhase;
	private static int delay;
	private static AnimationPlayer[] levels;
	private static NineSliceRenderer hud;
	private static int levelIndex;
	private static int stepIndex;
	/**
	 * Per level and step, the {x, y} point drawn at the screen centre, taken from the level's cels
	 * in init mode 1.
	 */
	private static int[][][] stepTable;
	private static String[] messages;
	private static String[] wrappedText;
	private static int messageIndex, hudX, hudY, textWidth, textHeight, screenHeight, screenWidth;
	private static BitmapFont font;
	private static TiledBackground background;
	private static TiledBackground overlay;
	private static boolean storyPending = true;

	/**
	 * Mode 0 reads the screen size and builds the frame (only once) and backgrounds, 1 loads
	 * levels and step points, 2 fetches messages, 3 resets to phase 0; update and render read all
	 * of these without null checks, so modes 0 to 2 must run first.
	 */
	public static final void init(int mode, BitmapFont font, int[] levelIds, int[] messageIds, int hudResourceId) {
		switch (mode) {
			case 0:
				GameScreen3.font = font;
				screenHeight = Device.getHeight();
				screenWidth = Device.getWidth();
				if (hud == null) {
					hud = new NineSliceRenderer(new AnimationPlayer(ResourceReader.load(hudResourceId)));
				}
				background = new TiledBackground(196715);
				overlay = new TiledBackground(131078);
				break;
			case 1:
				levels = new AnimationPlayer[levelIds.length];
				for (int i = 0; i < levelIds.length; i++) {
					levels[i] = new AnimationPlayer(ResourceReader.load(levelIds[i], true), true);
				}
				stepTable = new int[levels.length][][];
				for (int levelIndex = 0; levelIndex < levels.length; levelIndex++) {
					AnimationPlayer level = levels[levelIndex];
					Behavior[] behaviors = null;
					behaviors = level.getCurrentCels();
					stepTable[levelIndex] = new int[behaviors.length][2];
					for (int n = 0; n < behaviors.length; n++) {
						stepTable[levelIndex][n][0] = behaviors[n].x;
						stepTable[levelIndex][n][1] = behaviors[n].y;
					}
				}
				break;
			case 2:
				messages = new String[messageIds.length];
				for (int i = 0; i < messageIds.length; i++) {
					messages[i] = Device.getString(messageIds[i]);
				}
				break;
			case 3:
				changeState(0);
				break;
		}
	}

	public static final void start() {
		levelIndex = 0;
		stepIndex = 0;
		messageIndex = 0;
		storyPending = false;
		changeState(0);
		// Set after changeState, so the first four update calls only animate the backgrounds and
		// return -1 without moving the timer.
		delay = 4;
	}

	public static final int update(int delta) {
		background.setFrame(delta);
		overlay.setFrame(delta);
		if (hud != null) {
			hud.setFrame(delta);
		}
		if (delay > 0) {
			delay--;
			return -1;
		}
		timer += delta;
		switch (phase) {
			case 0:
				if (timer >= 1400) {
					changeState(1);
				}
				break;
			case 1:
				if (timer >= 600) {
					// A missing or null message skips phases 2 and 3; wrappedText is null, so
					// phase 4 draws no box.
					if (messageIndex < messages.length && messages[messageIndex] != null) {
						// The box is inset by 4 plus the frame's centre offset on each side; e.g.
						// screen width 240 and centre x 10 give hudX 14, textWidth 212 and
						// wrapping at 204.
						hudX = 4 + hud.getCenterX();
						hudY = 4 + hud.getCenterY();
						textWidth = screenWidth - (hud.getCenterX() << 1) - 8;
						wrappedText = ListItem.wrap(messages[messageIndex], font, textWidth - 8);
						textHeight = 4 + font.getHeight() * wrappedText.length;
						changeState(2);
					} else {
						wrappedText = null;
						changeState(4);
					}
				}
				break;
			case 2:
				if (timer >= 300) {
					changeState(3);
				}
				break;
			// Phase 3 has no case, so a shown box waits for advanceLevel. After the shrink this
			// takes the next step (pan), else the next level's first step (wipe), else closes;
			// messageIndex moves with every step, pairing messages with steps across all levels.
			case 4:
				if (timer >= 300) {
					if (stepIndex + 1 >= stepTable[levelIndex].length) {
						if (levelIndex + 1 >= stepTable.length) {
							changeState(7);
						} else {
							levelIndex++;
							stepIndex = 0;
							messageIndex++;
							changeState(6);
						}
					} else {
						stepIndex++;
						messageIndex++;
						changeState(5);
					}
				}
				break;
			case 7:
				if (timer >= 1400) {
					return 2;
				}
				break;
			case 5:
			// Returns 1 once as a pan or wipe ends, on the call that restarts phase 1 for the new
			// step.
			case 6:
				if (timer >= 1000) {
					changeState(1);
					return 1;
				}
				break;
		}
		return 0;
	}

	/**
	 * Each phase turns timer into progress t = timer * 128 / duration, so shifts by 7 scale by
	 * t/128; dy holds the step's x and offX its y, drawn at centre minus that point.
	 */
	public static final void render(Graphics graphics) {
		int cx, cy;
		int dx, dy;
		graphics.setColor(16251105);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		cx = screenWidth >> 1;
		cy = screenHeight >> 1;
		dx = timer << 7;
		dy = stepTable[levelIndex][stepIndex][0];
		int offX = stepTable[levelIndex][stepIndex][1];
		background.drawTiled(graphics, cx - dy, cy - offX);
		switch (phase) {
			default:
				break;
			case 0:
			case 7: {
				levels[levelIndex].draw(graphics, cx - dy, cy - offX);
				// E.g. timer 700 gives t 64 and v half of cy; phase 0 subtracts from the centre so
				// the strips shrink away, phase 7 lets them grow.
				int t = dx / 1400;
				int v = cy * t >> 7;
				int w = cx * t >> 7;
				if (phase == 0) {
					v = cy - v;
					w = cx - w;
				}
				graphics.setColor(930445);
				overlay.drawTiledClipped(graphics, 0, 0, 0, 0, screenWidth, v);
				overlay.drawTiledClipped(graphics, 0, 0, 0, screenHeight - v, screenWidth, v);
				overlay.drawTiledClipped(graphics, 0, 0, 0, 0, w, screenHeight);
				overlay.drawTiledClipped(graphics, 0, 0, screenWidth - w, 0, w, screenHeight);
				break;
			}
			case 5: {
				int t = dx / 1000;
				// Reached only after stepIndex++, so the previous step exists; e.g. old x 100, new
				// x 228, t 64 gives 100 + (128 * 64 >> 7) = 164.
				int oldTransX = stepTable[levelIndex][stepIndex - 1][0];
				int oldTransY = stepTable[levelIndex][stepIndex - 1][1];
				int newTransX = stepTable[levelIndex][stepIndex][0];
				int newTransY = stepTable[levelIndex][stepIndex][1];
				int interpX = oldTransX + ((newTransX - oldTransX) * t >> 7);
				int interpY = oldTransY + ((newTransY - oldTransY) * t >> 7);
				background.drawTiled(graphics, cx - interpX, cy - interpY);
				levels[levelIndex].draw(graphics, cx - interpX, cy - interpY);
				break;
			}
			case 6: {
				int t = dx / 1000;
				// The split moves right to left: the previous level at its last step on the left,
				// the new level at its first step on the right.
				int w = screenWidth - (screenWidth * t >> 7);
				graphics.setClip(0, 0, w, screenHeight);
				int[][] prevLevel = stepTable[levelIndex - 1];
				levels[levelIndex - 1].draw(graphics, cx - prevLevel[prevLevel.length - 1][0], cy - prevLevel[prevLevel.length - 1][1]);
				graphics.setClip(w, 0, screenWidth - w, screenHeight);
				levels[levelIndex].draw(graphics, cx - stepTable[levelIndex][0][0], cy - stepTable[levelIndex][0][1]);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0);
				graphics.drawLine(w, 0, w, screenHeight);
				break;
			}
			case 1:
			case 2:
			case 3:
			case 4:
				levels[levelIndex].draw(graphics, cx - dy, cy - offX);
				if (phase != 1 && wrappedText != null) {
					int t = dx / 300;
					int barWidth = textWidth + 1;
					int barX = hudX;
					// Phase 2 grows the box from its centre, phase 4 shrinks it by offsetting half
					// the lost width; e.g. textWidth 200 at t 64 gives width 100 starting 50 in
					// from hudX.
					if (phase == 2) {
						barWidth = textWidth * t >> 7;
						barX += textWidth - barWidth >> 1;
					} else if (phase == 4) {
						barWidth = textWidth - (textWidth * t >> 7);
						barX += textWidth * t >> 8;
					}
					hud.drawFrame(graphics, barX + (barWidth >> 1), hudY + (textHeight >> 1), barWidth, textHeight - hud.getCenterY(), 3);
					int clipWidth = barWidth - 8;
					if (clipWidth > 0) {
						graphics.setClip(barX + 4, 0, clipWidth, screenHeight);
						for (int index = 0; index < wrappedText.length; index++) {
							font.drawString(graphics, wrappedText[index], hudX + (textWidth >> 1), hudY + index * font.getHeight() + 2, Graphics.TOP | Graphics.HCENTER);
						}
						graphics.setClip(0, 0, screenWidth, screenHeight);
					}
				}
				break;
		}
	}

	/**
	 * Type 1 with key 5 or type 3 with action 12 advances, type 3 with action 14 closes at once;
	 * 12 and 14 are the soft keys changeState registers.
	 */
	public static final void onKeyEvent(int action, int type, int keyCode) {
		if (type == 1) {
			if (keyCode == Canvas.KEY_NUM5) {
				advanceLevel();
				return;
			}
		} else if (type == 3) {
			if (action == 14) {
				changeState(7);
				return;
			}
			if (action == 12) {
				advanceLevel();
			}
		}
	}

	private static void advanceLevel() {
		if (phase == 7) {
			return;
		}
		// a shown message box closes first; phase 4 then moves on as this does
		if (phase == 3) {
			changeState(4);
			return;
		}
		if (stepIndex + 1 >= stepTable[levelIndex].length) {
			if (levelIndex + 1 >= stepTable.length) {
				changeState(7);
				return;
			}
			levelIndex++;
			stepIndex = 0;
			messageIndex++;
			changeState(6);
			return;
		}
		stepIndex++;
		messageIndex++;
		changeState(5);
	}

	/**
	 * Every phase change restarts the timer; soft keys are cleared and re-registered in every
	 * phase but 0 and 7.
	 */
	private static void changeState(int newPhase) {
		nextPhase = newPhase;
		timer = 0;
		phase = nextPhase;
		Device.clearSoftKeys();
		switch (phase) {
			case 0:
			case 7:
				break;
			default:
				Device.setSoftKey(12, 0);
				Device.setSoftKey(14, 0);
				break;
		}
	}

	public static final boolean isStoryPending() {
		return storyPending;
	}

	public static final void load(DataInputStream stream) throws IOException {
		storyPending = stream.readBoolean();
	}

	public static final void save(DataOutputStream stream) throws IOException {
		stream.writeBoolean(storyPending);
	}

	public static final void setStoryPending() {
		storyPending = true;
	}
}

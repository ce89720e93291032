/*
 * Shows a single transient message in a framed box near the top of the screen. show stores the
 * text and its lifetime; tick counts both down and advances a marquee offset kept in Counters;
 * paint draws the frame and the text, scrolling text that is too wide for the box. init supplies
 * the renderer and font that tick and paint use, and enabled gates ticking and painting together.
 */
import javax.microedition.lcdui.Graphics;

public final class Hud {
	private static String message;
	private static int messageTime;
	private static NineSliceRenderer messageView;
	private static BitmapFont messageFont;
	private static int timer;
	private static boolean messageVisible;
	private static boolean enabled = true;

	public static final void show(String text, int time) {
		if (text == null || text.length() == 0) {
			return;
		}
		message = text;
		messageTime = time;
		timer = 0;
		Counters.marqueeTime = 0;
		messageVisible = true;
	}

	public static final void tick(int dt) {
		if (!enabled) {
			return;
		}
		if (messageVisible) {
			timer -= dt;
			// A time of zero or less keeps the message up until hide is called.
			if (messageTime > 0) {
				messageTime -= dt;
				if (messageTime <= 0) {
					messageVisible = false;
				}
			}
		}
		if (message != null) {
			messageView.setFrame(dt);
			Counters.marqueeTime += dt;
			// The marquee runs a 7000 ms cycle: it holds at 0 for 1 s, ramps to 256 over 2.5 s,
			// holds for 1 s, then ramps back over 2.5 s; at 2250 ms the shift is (1250<<8)/2500 =
			// 128.
			if (Counters.marqueeTime > 7000) {
				Counters.marqueeTime -= 7000;
			}
			if (Counters.marqueeTime < 1000) {
				Counters.marqueeShift = 0;
			} else if (Counters.marqueeTime < 3500) {
				Counters.marqueeShift = (Counters.marqueeTime - 1000 << 8) / 2500;
			} else if (Counters.marqueeTime < 4500) {
				Counters.marqueeShift = 256;
			} else {
				int extra = 1000 + 1000 + 2500;
				Counters.marqueeShift = 256 - (Counters.marqueeTime - extra << 8) / 2500;
			}
		}
	}

	public static void init(AnimationPlayer player, BitmapFont font) {
		messageView = new NineSliceRenderer(player);
		messageFont = font;
	}

	public static final void paint(Graphics graphics) {
		if (!enabled) {
			return;
		}
		if (!messageVisible) {
			return;
		}
		// While timer is positive the text blinks, hidden in the upper half of each 200 ms period;
		// once timer goes negative, Java's signed remainder is never above 100, so the message
		// stays steady. show starts timer at 0, and resetTimer starts it at 600.
		if (timer % 200 > 100) {
			return;
		}
		int width = Device.getWidth();
		int height = Device.getHeight();
		int centerX = width >> 1;
		int margin = width >> 1 >> 3;
		if (messageView != null) {
			int boxY = Device.getHeight() * 20 / 100;
			int boxWidth = width - (margin << 1);
			int fontHeight = messageFont.getHeight();
			messageView.drawFrame(graphics, centerX, boxY, boxWidth, 10, 1 + 2);
			BitmapFont textFont = messageFont;
			String string = message;
			int areaWidth = boxWidth;
			int textY = boxY - (fontHeight >> 1);
			int textX = centerX - (boxWidth >> 1);
			String str = string;
			BitmapFont font = textFont;
			Graphics g = graphics;
			int textWidth = font.stringWidth(str);
			int oldClipX = g.getClipX();
			int oldClipY = g.getClipY();
			int oldClipWidth = g.getClipWidth();
			int oldClipHeight = g.getClipHeight();
			g.setClip(textX, textY, areaWidth, font.getHeight());
			// text wider than the box scrolls back and forth, otherwise it is centered
			if (textWidth > areaWidth - 1) {
				// marqueeShift is the fraction, out of 256, of the overflow to scroll, so at 128
				// the text is shifted left by half of the hidden width.
				font.drawString(g, str, textX - ((textWidth - (areaWidth - 1)) * Counters.marqueeShift >> 8), textY, Graphics.LEFT | Graphics.TOP);
			} else {
				font.drawString(g, str, textX + ((areaWidth - 1) >> 1), textY, Graphics.TOP | Graphics.HCENTER);
			}
			g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		}
	}

	public static final void resetTimer() {
		timer = 600;
	}

	public static final void hide() {
		messageVisible = false;
	}

	public static final boolean isEnabled() {
		return enabled;
	}

	public static final void setEnabled(boolean enabled) {
		Hud.enabled = enabled;
	}

	public static final void enable() {
		enabled = true;
	}
}

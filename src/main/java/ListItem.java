/*
 * Menu panel widget: an optional header (text, image or animation) over a column of items. An item
 * is a line of text with optional images or an icon animation; kind 0 items can be focused, kind 1
 * items are plain text. An option item (setOptions) shows one of several values, flags[index] being
 * the current one. Up/down move the focus (wrapping) and scroll the items when they are taller
 * than the panel, the scroll markers showing that more lies above or below. Fire or a softkey whose
 * key action is select runs the focused item; left/right/fire cycle an option's value. handleKey,
 * called once a frame, animates the panel and hands out what happened, once, as {kind, value}:
 * kind 1 an item's command, kind 0 a softkey command.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListItem {
	// Fonts and scroll markers shared by every panel; DCSuper sets them while loading.
	static BitmapFont focusFont;
	static BitmapFont normalFont;
	static BitmapFont labelFont;
	static AnimationPlayer topMarker;
	static AnimationPlayer bottomMarker;
	static int topMarkerHeight;
	static int bottomMarkerHeight;

	// Room left and right of every cell, and between an icon, the text and an option's value.
	private static final int SIDE = 4;

	/** Panel mode: 2 and 8 keep the content at the top, 4 and 5 are boxed popups, 8 aligns items left. */
	int type;
	int itemCount;
	int selectedIndex = -1;
	int x;
	int y;
	int width;
	int height;
	/** Height of the header and all items with the margins. */
	int contentHeight;
	/** Height of what is shown: contentHeight, or less when the items scroll (or the softkey bar covers it). */
	int viewHeight;
	/** Room kept above and below the items for the scroll markers; 0 when nothing scrolls. */
	int marginTop;
	int marginBottom;
	boolean noScroll = true;
	/** Softkey commands activate puts on the keys: [0] left, [1] right; -1 none. */
	int[] softKeyCommands = { -1, -1 };
	/** Per item x, y (inside the item area, before scrolling), width (with the margins) and height. */
	int[] cellData;
	/** Per option item, the index of the value shown. */
	int[] choiceIndices;
	/** Per item, 1 when the item can be focused but not run. */
	int[] locked;
	/** Per option item, the number of values. */
	int[] choiceCounts;
	/** Per item, a blink pattern: durations in ms, the item is shown highlighted on odd steps. */
	int[][] timings;
	/** Per item icon animation (sequence 1, when it has one, while focused). */
	AnimationPlayer[] icons;
	/** Per option item, an animation whose sequence is the value shown. */
	AnimationPlayer[] valueAnims;

	private int spacing;
	private int margin;
	private int[] kinds;
	private int[] commands;
	private String[] texts;
	private Image[][] images;
	private String[][] choices;
	private Image[][] choiceImages;
	private String[][] lines;

	private String headerText;
	private Image headerImage;
	private AnimationPlayer headerAnim;
	private int headerAlign;
	private String[] headerLines;
	private int headerHeight;

	private boolean ownFonts;
	private BitmapFont focus;
	private BitmapFont normal;
	private BitmapFont label;

	private int itemTop;
	private int itemView;
	private int itemsHeight;
	private int scroll;
	private int[] result;
	private int clock;

	/**
	 * Starts the panel over: count empty items, spacing pixels between items and margin pixels
	 * around the content. Items never set stay hidden.
	 */
	final void initItem(int spacing, int count, int margin) {
		this.spacing = spacing;
		this.margin = margin;
		itemCount = count;
		kinds = new int[count];
		commands = new int[count];
		texts = new String[count];
		images = new Image[count][];
		choices = new String[count][];
		choiceImages = new Image[count][];
		lines = new String[count][];
		cellData = new int[count << 2];
		choiceIndices = new int[count];
		locked = new int[count];
		choiceCounts = new int[count];
		icons = new AnimationPlayer[count];
		valueAnims = new AnimationPlayer[count];
		timings = null;
		for (int i = 0; i < count; i++) {
			kinds[i] = -1;
			commands[i] = -1;
		}
		selectedIndex = -1;
		scroll = 0;
		result = null;
	}

	final void setType(int type) {
		this.type = type;
	}

	/** Header of text (shown when there is no image) or an image; align 1 centres, 8 right, else left. */
	final void setHeaderImage(String text, Image image, int align) {
		headerText = text;
		headerImage = image;
		headerAnim = null;
		headerAlign = align;
	}

	final void setHeaderAnimation(String text, AnimationPlayer anim, int align) {
		headerText = text;
		headerImage = null;
		headerAnim = anim;
		headerAlign = align;
	}

	/** Item index: kind 0 can be focused and runs command (-1 none), kind 1 is plain text. */
	final void setText(int index, int kind, String text, Image[] images, int command) {
		kinds[index] = kind;
		texts[index] = text;
		this.images[index] = images;
		commands[index] = command;
	}

	/**
	 * Option item: text with one of values (or valueImages) after it, flags[index] the one shown.
	 * Changing it runs command.
	 */
	final void setOptions(int index, String text, Image[] images, String[] values, Image[] valueImages, int command) {
		setText(index, 0, text, images, command);
		choices[index] = values;
		choiceImages[index] = valueImages;
		int count = values != null ? values.length : 0;
		if (valueImages != null) {
			count = Math.max(count, valueImages.length);
		}
		choiceCounts[index] = count;
	}

	/** Fonts of this panel: focused item (null: normal font in a frame), other items, header and text. */
	final void setFonts(BitmapFont focus, BitmapFont normal, BitmapFont label) {
		ownFonts = true;
		this.focus = focus;
		this.normal = normal;
		this.label = label;
	}

	private BitmapFont focusFont() {
		return ownFonts ? focus : focusFont;
	}

	private BitmapFont normalFont() {
		return ownFonts ? normal : normalFont;
	}

	private BitmapFont labelFont() {
		return ownFonts ? label : labelFont;
	}

	private BitmapFont fontOf(int index, boolean focused) {
		if (kinds[index] != 0) {
			return labelFont();
		}
		if (focused && focusFont() != null) {
			return focusFont();
		}
		return normalFont();
	}

	/** Lays the panel out w wide; h is its height, or with fit its largest height (the content's if less). */
	final void layout(int w, int h, boolean fit) {
		width = w;
		int inner = w - (margin << 1) - (SIDE << 1);
		headerLines = null;
		headerHeight = 0;
		if (headerAnim != null) {
			headerHeight = headerAnim.getBoundsHeight();
		} else if (headerImage != null) {
			headerHeight = headerImage.getHeight();
		} else if (headerText != null && headerText.length() > 0) {
			headerLines = wrap(headerText, labelFont(), inner);
			headerHeight = headerLines.length * labelFont().getHeight();
		}
		if (headerHeight > 0) {
			headerHeight += Math.max(spacing, SIDE);
		}

		int top = 0;
		for (int i = 0; i < itemCount; i++) {
			int cell = i << 2;
			if (kinds[i] == -1) {
				cellData[cell] = 0;
				cellData[cell + 1] = top;
				cellData[cell + 2] = 0;
				cellData[cell + 3] = 0;
				continue;
			}
			BitmapFont font = fontOf(i, false);
			BitmapFont big = fontOf(i, true);
			int iconW = 0;
			int iconH = 0;
			if (icons[i] != null) {
				iconW = icons[i].getBoundsWidth();
				iconH = icons[i].getBoundsHeight();
			} else if (images[i] != null) {
				for (int k = 0; k < images[i].length; k++) {
					if (images[i][k] != null) {
						iconW = Math.max(iconW, images[i][k].getWidth());
						iconH = Math.max(iconH, images[i][k].getHeight());
					}
				}
			}
			int valueW = 0;
			int valueH = 0;
			if (valueAnims[i] != null) {
				valueW = valueAnims[i].getBoundsWidth();
				valueH = valueAnims[i].getBoundsHeight();
			} else if (choiceImages[i] != null) {
				for (int k = 0; k < choiceImages[i].length; k++) {
					if (choiceImages[i][k] != null) {
						valueW = Math.max(valueW, choiceImages[i][k].getWidth());
						valueH = Math.max(valueH, choiceImages[i][k].getHeight());
					}
				}
			} else if (choices[i] != null) {
				for (int k = 0; k < choices[i].length; k++) {
					if (choices[i][k] != null) {
						valueW = Math.max(valueW, Math.max(font.stringWidth(choices[i][k]), big.stringWidth(choices[i][k])));
					}
				}
				valueH = Math.max(font.getHeight(), big.getHeight());
			}
			int textRoom = inner - iconW - valueW - (iconW > 0 ? SIDE : 0) - (valueW > 0 ? SIDE : 0);
			String[] text = texts[i] != null && texts[i].length() > 0 ? wrap(texts[i], big, Math.max(textRoom, 1)) : new String[0];
			lines[i] = text;
			int textW = 0;
			for (int k = 0; k < text.length; k++) {
				textW = Math.max(textW, Math.max(font.stringWidth(text[k]), big.stringWidth(text[k])));
			}
			// A cell spans the margins too, so a panel as wide as its widest cell fits that cell.
			int cellW = (margin << 1) + (SIDE << 1) + iconW + textW + valueW;
			if (iconW > 0 && (textW > 0 || valueW > 0)) {
				cellW += SIDE;
			}
			if (valueW > 0 && textW > 0) {
				cellW += SIDE;
			}
			int cellH = Math.max(Math.max(iconH, valueH), text.length * Math.max(font.getHeight(), big.getHeight()));
			if (top > 0) {
				top += spacing;
			}
			cellData[cell] = type == 8 ? 0 : (w - cellW) >> 1;
			cellData[cell + 1] = top;
			cellData[cell + 2] = cellW;
			cellData[cell + 3] = cellH;
			top += cellH;
		}
		itemsHeight = top;
		contentHeight = (margin << 1) + headerHeight + itemsHeight;
		height = fit ? Math.min(h, contentHeight) : h;
		// A panel down to the bottom of the screen keeps its content clear of the softkey bar.
		int room = height - (!fit && y + h >= Device.getHeight() ? Device.getBarHeight() : 0);
		noScroll = contentHeight <= room;
		marginTop = noScroll ? 0 : topMarkerHeight;
		marginBottom = noScroll ? 0 : bottomMarkerHeight;
		viewHeight = Math.min(contentHeight, room);
		itemTop = margin + headerHeight + marginTop;
		itemView = Math.max(0, room - itemTop - marginBottom - margin);
		if (noScroll && type != 2 && type != 8) {
			// Content smaller than the panel is centred in it.
			itemTop += (room - contentHeight) >> 1;
		}
		scrollTo(scroll);
		if (selectedIndex >= 0) {
			showSelected();
		}
	}

	/** Lays the panel out w wide and returns its height: the content's, at most maxHeight. */
	final int measureHeight(int w, int maxHeight) {
		layout(w, maxHeight, true);
		return height;
	}

	final void setBounds(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		layout(w, h, false);
	}

	private void scrollTo(int offset) {
		scroll = Math.max(0, Math.min(offset, itemsHeight - itemView));
	}

	private void showSelected() {
		int cell = selectedIndex << 2;
		int top = cellData[cell + 1];
		int bottom = top + cellData[cell + 3];
		if (top < scroll) {
			scrollTo(top);
		} else if (bottom > scroll + itemView) {
			scrollTo(bottom - itemView);
		}
	}

	private boolean isSelectable(int index) {
		return kinds[index] == 0;
	}

	/**
	 * Focuses item index, or when it cannot be focused the next one that can (wrapping); -1 when
	 * none can.
	 */
	final void setSelectedIndex(int index) {
		int found = -1;
		if (index < 0 || index >= itemCount) {
			index = 0;
		}
		for (int n = 0; n < itemCount && found == -1; n++) {
			int i = (index + n) % itemCount;
			if (isSelectable(i)) {
				found = i;
			}
		}
		focusItem(found);
	}

	private void focusItem(int index) {
		if (selectedIndex >= 0 && selectedIndex < itemCount && icons[selectedIndex] != null) {
			icons[selectedIndex].setSequence(0, -1, true);
		}
		selectedIndex = index;
		if (index >= 0) {
			if (icons[index] != null && icons[index].sequenceCount() > 1) {
				icons[index].setSequence(1, -1, true);
			}
			showSelected();
		}
	}

	/** Entering the panel: its softkey commands go on the keys and no old result is left. */
	final void activate() {
		result = null;
		clock = 0;
		if (selectedIndex < 0 || selectedIndex >= itemCount || !isSelectable(selectedIndex)) {
			setSelectedIndex(selectedIndex);
		}
		for (int i = 0; i < itemCount; i++) {
			showValue(i);
		}
		Device.clearSoftKeys();
		if (softKeyCommands[0] != -1) {
			Device.setSoftKey(softKeyCommands[0], 1);
		}
		if (softKeyCommands[1] != -1) {
			Device.setSoftKey(softKeyCommands[1], 3);
		}
	}

	/** Gives back the animations this panel holds. */
	final void release() {
		release(icons);
		release(valueAnims);
		if (headerAnim != null) {
			headerAnim.release();
			headerAnim = null;
		}
	}

	private static void release(AnimationPlayer[] players) {
		if (players != null) {
			for (int i = 0; i < players.length; i++) {
				if (players[i] != null) {
					players[i].release();
					players[i] = null;
				}
			}
		}
	}

	/** Once a frame: dt ms of animation; returns what happened since, once, or null. */
	final int[] update(int dt) {
		clock += dt;
		if (headerAnim != null) {
			headerAnim.update(dt);
		}
		for (int i = 0; i < itemCount; i++) {
			if (icons[i] != null) {
				icons[i].update(dt);
			}
			if (valueAnims[i] != null) {
				valueAnims[i].update(dt);
			}
		}
		if (!noScroll) {
			if (topMarker != null) {
				topMarker.update(dt);
			}
			if (bottomMarker != null) {
				bottomMarker.update(dt);
			}
		}
		int[] done = result;
		result = null;
		return done;
	}

	/**
	 * Input as the device delivers it: type 0 a key pressed (raw code), 1 released, 3 softkey command
	 * keyArg.
	 */
	final void handleInput(int keyArg, int type) {
		if (type == 0) {
			int code = Device.getKeyCode(keyArg);
			if (code == Canvas.KEY_NUM2) {
				move(-1);
			} else if (code == Canvas.KEY_NUM8) {
				move(1);
			} else if (code == Canvas.KEY_NUM4) {
				cycle(-1);
			} else if (code == Canvas.KEY_NUM6) {
				cycle(1);
			} else if (code == Canvas.KEY_NUM5) {
				fire();
			}
		} else if (type == 3) {
			if (Device.getKeyAction(keyArg) == 0 && fire()) {
				return;
			}
			result = new int[] { 0, keyArg };
		}
	}

	private void move(int direction) {
		if (selectedIndex < 0) {
			// Nothing to focus: the keys scroll the text by a line.
			scrollTo(scroll + direction * labelFont().getHeight());
			return;
		}
		for (int n = 1; n < itemCount; n++) {
			int i = (selectedIndex + direction * n + itemCount * n) % itemCount;
			if (isSelectable(i)) {
				focusItem(i);
				return;
			}
		}
	}

	private boolean cycle(int direction) {
		int i = selectedIndex;
		if (i < 0 || choiceCounts[i] <= 0) {
			return false;
		}
		choiceIndices[i] = (choiceIndices[i] + direction + choiceCounts[i]) % choiceCounts[i];
		showValue(i);
		if (commands[i] != -1) {
			result = new int[] { 1, commands[i] };
		}
		return true;
	}

	/** Runs the focused item; false when there is none or it has no command. */
	private boolean fire() {
		int i = selectedIndex;
		if (i < 0) {
			return false;
		}
		if (choiceCounts[i] > 0) {
			return cycle(1);
		}
		if (locked[i] == 0 && commands[i] != -1) {
			result = new int[] { 1, commands[i] };
			return true;
		}
		return locked[i] != 0;
	}

	private void showValue(int index) {
		AnimationPlayer value = valueAnims[index];
		if (value != null && choiceIndices[index] < value.sequenceCount() && value.currentSequenceIndex() != choiceIndices[index]) {
			value.setSequence(choiceIndices[index], -1, true);
		}
	}

	final void paint(Graphics g) {
		paintAt(g, x, y);
	}

	/** Draws the panel with its top left corner at (left, top). */
	final void paintAt(Graphics g, int left, int top) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		if (type == 4 || type == 5) {
			g.setColor(0x0e328d);
			g.fillRect(left, top, width, height);
			g.setColor(0xffffff);
			g.drawRect(left, top, width - 1, height - 1);
		}

		int headerTop = top + margin;
		if (itemTop > margin + headerHeight + marginTop) {
			headerTop += itemTop - (margin + headerHeight + marginTop);
		}
		if (headerAnim != null) {
			headerAnim.draw(g, alignX(left, headerAnim.getBoundsWidth()) + headerAnim.getAnchorX(), headerTop + headerAnim.getAnchorY());
		} else if (headerImage != null) {
			g.drawImage(headerImage, alignX(left, headerImage.getWidth()), headerTop, Graphics.TOP | Graphics.LEFT);
		} else if (headerLines != null) {
			BitmapFont font = labelFont();
			for (int k = 0; k < headerLines.length; k++) {
				font.drawString(g, headerLines[k], alignX(left, font.stringWidth(headerLines[k])), headerTop + k * font.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
		}

		int areaTop = top + itemTop;
		g.clipRect(left, areaTop, width, noScroll ? height - itemTop : itemView);
		for (int i = 0; i < itemCount; i++) {
			int cell = i << 2;
			if (kinds[i] == -1) {
				continue;
			}
			int cy = areaTop + cellData[cell + 1] - scroll;
			if (cy + cellData[cell + 3] < areaTop || cy > areaTop + height) {
				continue;
			}
			paintItem(g, i, left + cellData[cell], cy);
		}
		g.setClip(clipX, clipY, clipW, clipH);

		if (!noScroll) {
			int middle = left + (width >> 1);
			if (scroll > 0 && topMarker != null) {
				topMarker.draw(g, middle - (topMarker.getBoundsWidth() >> 1) + topMarker.getAnchorX(), areaTop - marginTop + 1 + topMarker.getAnchorY());
			}
			if (scroll < itemsHeight - itemView && bottomMarker != null) {
				bottomMarker.draw(g, middle - (bottomMarker.getBoundsWidth() >> 1) + bottomMarker.getAnchorX(), areaTop + itemView + 1 + bottomMarker.getAnchorY());
			}
		}
	}

	private int alignX(int left, int w) {
		if ((headerAlign & 1) != 0) {
			return left + (width - w >> 1);
		}
		if ((headerAlign & 8) != 0) {
			return left + width - margin - SIDE - w;
		}
		return left + margin + SIDE;
	}

	private boolean blinkOn(int index) {
		if (timings == null || timings[index] == null || timings[index].length == 0) {
			return false;
		}
		int[] steps = timings[index];
		int total = 0;
		for (int k = 0; k < steps.length; k++) {
			total += steps[k];
		}
		if (total <= 0) {
			return false;
		}
		int t = clock % total;
		int step = 0;
		while (t >= steps[step]) {
			t -= steps[step++];
		}
		return (step & 1) != 0;
	}

	private void paintItem(Graphics g, int index, int left, int top) {
		int cell = index << 2;
		int w = cellData[cell + 2] - (margin << 1);
		int h = cellData[cell + 3];
		left += margin;
		boolean focused = index == selectedIndex;
		BitmapFont font = fontOf(index, focused || blinkOn(index));
		if (focused && focusFont() == null) {
			// Without a focus font the focused item is framed.
			g.setColor(0x0e328d);
			g.drawRect(left, top - 1, w - 1, h + 1);
		}
		int cx = left + SIDE;
		if (icons[index] != null) {
			AnimationPlayer icon = icons[index];
			icon.draw(g, cx + icon.getAnchorX(), top + (h - icon.getBoundsHeight() >> 1) + icon.getAnchorY());
			cx += icon.getBoundsWidth() + SIDE;
		} else if (images[index] != null) {
			Image[] set = images[index];
			Image image = focused && set.length > 1 && set[1] != null ? set[1] : set[0];
			if (image != null) {
				g.drawImage(image, cx, top + (h - image.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
				cx += image.getWidth() + SIDE;
			}
		}
		String[] text = lines[index];
		if (text != null && text.length > 0) {
			int textTop = top + (h - text.length * font.getHeight() >> 1);
			int textW = 0;
			for (int k = 0; k < text.length; k++) {
				font.drawString(g, text[k], cx, textTop + k * font.getHeight(), Graphics.TOP | Graphics.LEFT);
				textW = Math.max(textW, font.stringWidth(text[k]));
			}
			cx += textW + SIDE;
		}
		if (choiceCounts[index] > 0) {
			int value = choiceIndices[index];
			if (valueAnims[index] != null) {
				AnimationPlayer anim = valueAnims[index];
				anim.draw(g, cx + anim.getAnchorX(), top + (h - anim.getBoundsHeight() >> 1) + anim.getAnchorY());
			} else if (choiceImages[index] != null && value < choiceImages[index].length && choiceImages[index][value] != null) {
				Image image = choiceImages[index][value];
				g.drawImage(image, cx, top + (h - image.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
			} else if (choices[index] != null && value < choices[index].length && choices[index][value] != null) {
				font.drawString(g, choices[index][value], cx, top + (h - font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Breaks text into lines no wider than width in font: at line breaks (a newline or a literal
	 * backslash-n), then at spaces, and inside a word only when the word alone is too wide.
	 */
	static String[] wrap(String text, BitmapFont font, int width) {
		Vector out = new Vector();
		if (text != null) {
			int start = 0;
			int length = text.length();
			while (true) {
				int end = start;
				int skip = 0;
				while (end < length) {
					char c = text.charAt(end);
					if (c == '\n') {
						skip = 1;
						break;
					}
					if (c == '\\' && end + 1 < length && text.charAt(end + 1) == 'n') {
						skip = 2;
						break;
					}
					end++;
				}
				wrapLine(text.substring(start, end), font, width, out);
				if (skip == 0) {
					break;
				}
				start = end + skip;
			}
		}
		String[] result = new String[out.size()];
		out.copyInto(result);
		return result;
	}

	private static void wrapLine(String line, BitmapFont font, int width, Vector out) {
		while (font.stringWidth(line) > width && line.length() > 1) {
			int cut = -1;
			int space = line.indexOf(' ');
			while (space > 0 && font.stringWidth(line.substring(0, space)) <= width) {
				cut = space;
				space = line.indexOf(' ', space + 1);
			}
			if (cut > 0) {
				out.addElement(line.substring(0, cut));
				line = line.substring(cut + 1);
			} else {
				int n = 1;
				while (n < line.length() - 1 && font.stringWidth(line.substring(0, n + 1)) <= width) {
					n++;
				}
				out.addElement(line.substring(0, n));
				line = line.substring(n);
			}
		}
		out.addElement(line);
	}
}

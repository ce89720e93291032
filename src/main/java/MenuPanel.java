/*
 * Draws one ListItem inside a nine-slice frame built from an AnimationPlayer. setItems fills and
 * sizes the panel, drawAbove and drawCentered place frame and panel around an x centre, update
 * resizes both the frame and the panel, and handleInput passes through to the panel.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuPanel {
    private NineSliceRenderer frame;
    private ListItem panel;

    public MenuPanel(AnimationPlayer i) {
        this.frame = new NineSliceRenderer(i);
        this.panel = new ListItem();
    }

    /**
    * Draws the framed panel above y and returns the y position for the next panel above it
    */
    public final int drawAbove(Graphics g, int x, int y, int w, int padding) {
        if (this.panel != null) {
            // The padding argument is ignored and replaced by the panel height; with y 200, height
            // 40 and frame centre 6 the next y is 200 - 40 - 12 + 1 = 149. A null panel draws
            // nothing and returns 0.
            padding = this.panel.height;
            this.frame.drawFrame(g, x, y - (padding >> 1) - this.frame.getCenterY(), w, padding, 3);
            this.panel.paintAt(g, x - (this.panel.width >> 1), y - this.panel.height - this.frame.getCenterY());
            return y - padding - (this.frame.getCenterY() << 1) + 1;
        }
        return 0;
    }

    public final void drawCentered(Graphics g, int x, int y, int w) {
        int h = this.panel.height;
        // The frame gets the panel height less the frame's centre value, while the panel itself is
        // centred on x and y.
        this.frame.drawFrame(g, x, y, w, h - this.frame.getCenterY(), 3);
        this.panel.paintAt(g, x - (this.panel.width >> 1), y - (this.panel.height >> 1));
    }

    public final void setPanel(ListItem newPanel) {
        this.panel = newPanel;
    }

    public final int getHeight() {
        int height = panel.height;
        return height;
    }

    /**
    * Sets the menu panel with given items array, null entries are ignored
    */
    public final void setItems(String[] items, int itemWidth) {
        int count = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                count++;
            }
        }
        panel.initItem(1, count, 1);
        panel.setType(8);
        panel.setHeaderImage(null, null, 0);
        int index = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) continue;
            panel.setText(index, 1, items[i], null, -1);
            index++;
        }
        // The height is capped at the screen height less the bar height before layout.
        int maxHeight = Device.getHeight() - Device.getBarHeight();
        int height = panel.measureHeight(itemWidth, maxHeight);
        panel.layout(itemWidth, height, false);
    }

    public final void update(int width) {
        frame.setFrame(width);
        panel.update(width);
    }

    public final void handleInput(int x, int y) {
        panel.handleInput(x, y);
    }

}

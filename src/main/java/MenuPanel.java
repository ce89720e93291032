import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
            padding = this.panel.height;
            this.frame.draw(g, x, y - (padding >> 1) - this.frame.getBorder(), w, padding, 3);
            this.panel.paint(g, x - (this.panel.width >> 1), y - this.panel.height - this.frame.getBorder());
            return y - padding - (this.frame.getBorder() << 1) + 1;
        }
        return 0;
    }

    public final void drawCentered(Graphics g, int x, int y, int w) {
        int h = this.panel.height;
        this.frame.draw(g, x, y, w, h - this.frame.getBorder(), 3);
        this.panel.paint(g, x - (this.panel.width >> 1), y - (this.panel.height >> 1));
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
        panel.init(1, count, 1);
        panel.setStyle(8);
        panel.setHeader((String) null, (Image) null, 0);
        int index = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) continue;
            panel.setCell(index, 1, items[i], null, -1);
            index++;
        }
        int maxHeight = MainCanvas.getHeight() - MainCanvas.getSoftKeyBarHeight();
        int height = panel.measureHeight(itemWidth, maxHeight);
        panel.layout(itemWidth, height, false);
    }

    public final void setWidth(int width) {
        frame.setWidth(width);
        panel.setWidth(width);
    }

    public final void setPosition(int x, int y) {
        panel.setPosition(x, y);
    }

}

/*
 * Builds a set of ListItem pages, one per non-null category, plus an exit panel and a help panel,
 * keeping all of them in static fields for other code to show. run opens the URL in selectedName
 * through GameMidlet.openUrl and sets pendingResult to -1 when that returns false.
 */
import javax.microedition.lcdui.Image;

public final class ItemMenu
implements Runnable {
    static ListItem menuItemsA;
    /**
     * Pages in the order of the non-null categories, parallel to titles.
     */
    static ListItem[] menuItems;
    static String selectedName;
    static int scoreDisplayed;
    static int pendingResult;
    static int layoutIndex;
    public static int spacing;
    static String[] titles;
    static ListItem helpPanel;
    /**
     * Loaded, with rightIcon, only when there is more than one page.
     */
    static Image leftIcon;
    static Image rightIcon;
    static int itemHeight;
    static int[][] itemColors;
    /**
     * Number of non-null categories, and so of pages.
     */
    static int itemCount;
    static ListItem exitPanel;

    public final void run() {
        if (!GameMidlet.openUrl(ItemMenu.selectedName)) {
            pendingResult = -1;
        }
    }

    /**
     * The four id arrays are read at every index of titleIds, so each must be at least that long,
     * and categories must be no longer than titleIds. A page takes its strings and images from its
     * category's original index, while menuItems and titles are packed with nulls removed, so a
     * third category after a null one lands at index 1.
     */
    public static void buildMenu(int[] titleIds, int[] iconIds, int[] subtitleIds, int[] icon2Ids, String[] categories, int n, int n2) {
        String[] nullString = new String[titleIds.length];
        Image[] leftIconImage = new Image[titleIds.length];
        String[] rightIconImage = new String[titleIds.length];
        Image[] rightIconImage2 = new Image[titleIds.length];
        for (int i = 0; i < titleIds.length; ++i) {
            nullString[i] = Device.getString(titleIds[i]);
            leftIconImage[i] = Device.getImage(iconIds[i]);
            rightIconImage[i] = Device.getString(subtitleIds[i]);
            rightIconImage2[i] = Device.getImage(icon2Ids[i]);
        }
        Image[] rightIconImage22 = rightIconImage2;
        String[] stringConst = rightIconImage;
        Image[] iconImage = leftIconImage;
        String[] label = nullString;
        ItemMenu.titles = categories;
        ItemMenu.itemCount = 0;
        for (int i = 0; i < categories.length; ++i) {
            if (categories[i] == null) continue;
            ++ItemMenu.itemCount;
        }
        ItemMenu.itemHeight = 34;
        int n3 = 0;
        if (ItemMenu.itemCount > 1) {
            ItemMenu.leftIcon = Device.getImage(65548);
            ItemMenu.rightIcon = Device.getImage(65549);
            // With more than one page each page is narrowed by both arrow widths plus 10 px, so 12
            // px arrows on a 240 px screen leave 206 px.
            n3 = ItemMenu.leftIcon.getWidth() + ItemMenu.rightIcon.getWidth() + 10;
        }
        ItemMenu.titles = new String[ItemMenu.itemCount];
        ItemMenu.menuItems = new ListItem[ItemMenu.itemCount];
        int n5 = 0;
        for (int i = 0; i < categories.length; ++i) {
            if (categories[i] == null) continue;
            ItemMenu.titles[n5] = categories[i];
            Image image = null;
            int n6 = 0;
            if (iconImage[i] != null) {
                image = iconImage[i];
            }
            String string2 = null;
            if (label[i] != null) {
                string2 = label[i];
            }
            Image image2 = null;
            if (rightIconImage22[i] != null) {
                image2 = rightIconImage22[i];
                n6 = 1;
            }
            String string3 = null;
            if (stringConst[i] != null) {
                string3 = stringConst[i];
                // A symbol from Device.getSymbol(2) is appended to each subtitle.
                string3 = new StringBuffer().append(string3).append(Device.getSymbol(2)).toString();
            }
            ListItem item = new ListItem();
            item.initItem(1, 2, n6);
            item.setHeaderImage(string2, image, 1);
            // With a second image the page shows the image in text slot 0 and the subtitle in slot
            // 1; without it the subtitle takes slot 0, and the third initItem argument is 1 only
            // in the image case.
            if (image2 != null) {
                item.setText(0, 1, null, new Image[]{image2}, 0);
                item.setText(1, 1, string3, null, 0);
            } else {
                item.setText(0, 1, string3, null, 0);
            }
            item.softKeyCommands[0] = 34;
            item.softKeyCommands[1] = 5;
            // Leave room for the side arrows when there is more than one item
            int n11 = Device.getWidth() - n3;
            int n9 = Device.getHeight();
            item.layout(n11, n9, false);
            ItemMenu.menuItems[n5] = item;
            ++n5;
        }
        // The exit and help panels share header string 48, differ only in body string 381 or 382,
        // have soft key command 1, and use the full screen width.
        String string = Device.getString(48);
        ItemMenu.exitPanel = new ListItem();
        ItemMenu.exitPanel.initItem(1, 1, 0);
        ItemMenu.exitPanel.setHeaderImage(string, (Image)null, 1);
        ItemMenu.exitPanel.setText(0, 1, Device.getString(381), null, 0);
        ItemMenu.exitPanel.softKeyCommands[0] = 1;
        int n12 = Device.getWidth();
        int n14 = Device.getHeight();
        ItemMenu.exitPanel.layout(n12, n14, false);
        ItemMenu.helpPanel = new ListItem();
        ItemMenu.helpPanel.initItem(1, 1, 0);
        ItemMenu.helpPanel.setHeaderImage(string, (Image)null, 1);
        ItemMenu.helpPanel.setText(0, 1, Device.getString(382), null, 0);
        ItemMenu.helpPanel.softKeyCommands[0] = 1;
        n12 = Device.getWidth();
        n14 = Device.getHeight();
        ItemMenu.helpPanel.layout(n12, n14, false);
    }
}

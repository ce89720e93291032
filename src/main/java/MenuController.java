/*
 * Shows up to three message screens governed by app properties 10 to 12. The constructor reads
 * them, counts launches in the persistent record "pc", and sets state 1 once the count passes the
 * limit. update lazily builds the screens and activates the one indexed by state, then on later
 * calls polls it. It maps the returned command codes to a result or to ending the app. handleInput
 * changes state, and the next update switches to the matching screen.
 */
import javax.microedition.lcdui.Image;

public final class MenuController implements Runnable {
    ListItem activeMenu;
    private ListItem[] menus;
    private String linkUrl;

    int state = 0;
    int pendingAction;
    int delayMs;
    boolean finished;

    private int playCount;
    private int maxPlays;

    private boolean linkEnabled;
    boolean available;
    boolean done;

    public MenuController() {
        // available is true only when property 10 is set, and linkEnabled is false only when that
        // property equals "nolink".
        this.linkUrl = Device.getProperty(10);
        this.available = this.linkUrl != null;
        this.linkEnabled = !"nolink".equals(this.linkUrl);

        String delayStr = Device.getProperty(11);
        if (delayStr != null) {
            // The value is in seconds and is stored as milliseconds; a non-numeric value throws
            // NumberFormatException.
            this.delayMs = Integer.parseInt(delayStr) * 1000;
        }

        String maxStr = Device.getProperty(12);
        if (maxStr != null) {
            this.maxPlays = Integer.parseInt(maxStr);
            // A limit of 0 turns launch counting off entirely.
            if (this.maxPlays != 0) {
                byte[] saveData = Device.readRecord("pc");
                if (saveData != null) {
                    // The count lives in one signed byte, so it holds -128..127; storing 128
                    // writes back as -128.
                    this.playCount = saveData[0];
                } else {
                    saveData = new byte[1];
                }
                this.playCount++;
                saveData[0] = (byte) this.playCount;
                Device.writeRecord("pc", saveData, 1);

                // For example, with maxPlays 3, the fourth launch gives playCount 4, which is
                // greater than 3, so state starts at 1.
                if (this.playCount > this.maxPlays) {
                    this.state = 1;
                }
            }
        }
    }

    /**
     * Returns true only for handled keys. Key 2 clears the soft keys and returns to screen 0, or
     * to screen 1 once the limit has passed. Key 4 opens screen 2. Every key is ignored when
     * unavailable.
     */
    public final boolean handleInput(int keyCode) {
        if (!this.available) return false;

        if (keyCode == 2) {
            Device.clearSoftKeys();

            if (this.playCount > this.maxPlays) {
                this.state = 1;
            } else {
                this.state = 0;
            }
            return true;
        }

        if (keyCode == 4) {
            this.finished = false;
            this.state = 2;
            return true;
        }

        return false;
    }

    /**
     * Returns 2 when unavailable and 4 when a continue command finishes the flow; otherwise it
     * returns 0, including on every call after done.
     */
    public final int update(int dt) {
        if (!this.available) return 2;
        if (this.done) return 0;

        int result = 0;

        if (this.menus == null) {
            buildMenus();
        }

        // A change of state makes this call only activate the new screen; polling starts on the
        // following call.
        if (this.activeMenu == null || this.activeMenu != this.menus[state]) {
            this.activeMenu = this.menus[state];
            this.activeMenu.activate();
        } else {
            int[] menuResult = this.activeMenu.update(dt);
            if (menuResult != null) {
                // The command code sits in menuResult[1].
                if (menuResult[1] == 1) {
                    this.finished = true;
                    result = 4;
                } else if (menuResult[1] == 24) {
                    GameMidlet.openUrl(this.linkUrl);
                    this.done = true;
                } else if (menuResult[1] == 5) {
                    this.finished = true;
                    result = 4;
                } else if (menuResult[1] == 6) {
                    this.done = true;
                }
            }
        }

        // After a finish, the screens are dropped and state reset, so the next update rebuilds
        // them and starts on screen 0.
        if (result != 0) {
            this.state = 0;
            Device.clearSoftKeys();
            this.activeMenu = null;
            this.menus = null;
        }

        if (this.done) {
            try {
                // Any exception from destroyApp is ignored; done stays true either way.
                GameMidlet.instance.destroyApp(false);
            } catch (Exception e) {
            }
        }

        return result;
    }

    public final void run() {
        // No-op
    }

    /**
     * Builds three screens indexed by state. Screen 0 shows status and remaining plays, screen 1
     * shows the info text plus the link prompt, and screen 2 shows the button text. The soft keys
     * on each carry the command codes that update maps.
     */
    public final void buildMenus() {
        String statusStr = Device.getString(383);
        String infoStr;

        if (this.maxPlays > 0) {
            String leftStr = Device.getString(384);
            // The remaining count includes the current play; for example, maxPlays 5 with
            // playCount 2 shows 4.
            String countStr = "" + (this.maxPlays - this.playCount + 1);
            // The separator is the two-character sequence backslash-n, not a newline character.
            statusStr = statusStr + "\\n" + Device.format(leftStr, new String[]{countStr});

            if (this.playCount > this.maxPlays) {
                infoStr = Device.getString(385);
            } else {
                infoStr = Device.getString(386);
            }
        } else {
            infoStr = Device.getString(386);
        }

        String linkMsg;
        String btnText;

        if (this.linkEnabled) {
            // Command 24 is defined only when the link is enabled, which matches the screens that
            // assign it.
            Device.defineCommand(24, 387, null, 0);
            linkMsg = infoStr + "\\n" + Device.getString(388);
            btnText = Device.getString(389);
        } else {
            btnText = Device.getString(390);
            linkMsg = infoStr + "\\n" + btnText;
        }

        this.menus = new ListItem[3];

        String nextText = Device.getString(391);

        this.menus[0] = new ListItem();
        this.menus[0].initItem(1, 2, 0);
        this.menus[0].setHeaderImage(nextText, (Image) null, 1);
        this.menus[0].setText(1, 1, statusStr, null, 0);

        this.menus[0].softKeyCommands[0] = 1; // Continue action
        this.menus[0].layout(Device.getWidth(), Device.getHeight(), false);

        this.menus[1] = new ListItem();
        this.menus[1].initItem(1, 2, 0);
        this.menus[1].setHeaderImage(nextText, (Image) null, 1);
        this.menus[1].setText(1, 1, linkMsg, null, 0);
        if (this.linkEnabled) {
            this.menus[1].softKeyCommands[0] = 24; // Open Link action
        }
        this.menus[1].softKeyCommands[1] = 6; // Exit action
        this.menus[1].layout(Device.getWidth(), Device.getHeight(), false);

        this.menus[2] = new ListItem();
        this.menus[2].initItem(1, 2, 0);
        this.menus[2].setHeaderImage(nextText, (Image) null, 1);
        this.menus[2].setText(1, 1, btnText, null, 0);
        if (this.linkEnabled) {
            this.menus[2].softKeyCommands[0] = 24;
        }

        // Past the limit, screen 2's second key exits (6) instead of continuing (5).
        if (this.playCount > this.maxPlays) {
            this.menus[2].softKeyCommands[1] = 6;
        } else {
            this.menus[2].softKeyCommands[1] = 5;
        }
        this.menus[2].layout(Device.getWidth(), Device.getHeight(), false);
    }

    public final String getLinkUrl() {
        // Returns localized string 47, not the stored property value, and null when unavailable.
        return !this.available ? null : Device.getString(47);
    }

    public final int getButtonCount() {
        // Four buttons when available, otherwise two.
        return this.available ? 4 : 2;
    }
}

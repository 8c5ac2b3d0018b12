/*
 * Runs the game's front-end menus as a state machine. The integer state decides what onKeyPressed
 * does with a key, what tick advances and what paintBackground draws. setState is where every
 * transition happens: it resets cursor and tick, rebuilds menuItems through buildMenuItems and
 * loads the images the new state needs. A java.util.Timer started by resume calls tick every 75
 * ms, and tick and most key handling end by asking the canvas to repaint, so drawing is done later
 * in paintBackground. Team choice for a friendly or a tournament uses the items Vector of team
 * names still free and the squad array of team indexes; saving, loading and starting matches are
 * passed to the midlet.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * init must run before any other method, because almost every method reaches the midlet or the
 * canvas it stores.
 */
public class MenuScreen implements Screen {

    /**
     * Values of state. Each one selects a branch in setState, tick, buildMenuItems,
     * paintBackground, onKeyPressed, goBack and drawSoftKeys. No state uses the value 8.
     */
    public static final int STATE_LOGO = 0;
    public static final int STATE_SPLASH = 1;
    public static final int STATE_MAIN_MENU = 2;
    /**
     * The three main menu variants share input and drawing, but buildMenuItems gives
     * STATE_MAIN_MENU the default list, without the resume entry that the other two variants start
     * with.
     */
    public static final int STATE_MENU_EXTRA = 3;
    public static final int STATE_MENU_DEFAULT = 4;
    public static final int STATE_PICK_TEAM = 5;
    public static final int STATE_PICK_PLAYER = 6;
    public static final int STATE_TEAM_NAME = 7;
    public static final int STATE_SUB_OPTIONS = 9;
    public static final int STATE_SETTINGS = 10;
    public static final int STATE_CONFIRM = 11;
    public static final int STATE_SETUP_MENU = 12;
    public static final int STATE_LIST_ALL = 13;
    public static final int STATE_LINEUP = 14;
    public static final int STATE_ABOUT = 15;
    public static final int STATE_LOAD = 16;
    public static final int STATE_CUP = 17;
    public static final int STATE_SQUAD = 18;

    protected GameMidlet midlet;
    protected GameScreen canvas;
    protected Image menuImage;
    /**
     * Logo, splash and cup states load their own image here; the menu states reuse the menu
     * background, which is reloaded only when backgroundDirty is set.
     */
    protected Image backgroundImage;
    protected Image cupImage;
    protected Image starsImage;
    protected Image arrowsImage;
    protected Image playerSelectImage;
    /**
     * Non-null only between startTimer and stopTimer.
     */
    private Timer timer;
    /**
     * Team names still free to pick, as Strings. It stays null until setup, list-all or goBack
     * first fills it, and it shrinks as teams are taken, so cursor in the pick states indexes into
     * it.
     */
    protected Vector items = null;
    /**
     * Name of the first team picked or of the home team. It is shown on the team-name screen and
     * passed to the midlet when a match starts.
     */
    protected String selectedName;
    /**
     * Name of the second team, the friendly opponent or the tournament opponent from the midlet.
     */
    protected String enteredName;
    /**
     * Labels of the current list. onKeyPressed picks an action by comparing the label under the
     * cursor with GameConstants messages, so the label text, not its position, decides the action.
     */
    protected String[] menuItems = null;
    protected int state;
    /**
     * Row or list index in the current state: into menuItems in menu states and into items in the
     * pick states.
     */
    protected int cursor;
    /**
     * Counter reset by every setState. The logo counts it to 20, the pick states use it to pace
     * the arrow blink, and the lineup uses it as the ticker scroll position.
     */
    protected int tick;
    protected int progress;
    /**
     * 0 or 1. It selects one of the two 17 px frames of a team in playerSelectImage.
     */
    protected int arrowFrame;
    /**
     * Cursor position of the first team chosen for a friendly.
     */
    protected int savedIndex;
    protected boolean running;
    /**
     * Created fresh each time the options entry is chosen, so the options screen starts from the
     * midlet's current settings each time.
     */
    protected OptionsMenu subScreen;
    /**
     * True while choosing a tournament squad and false while choosing friendly teams. It routes
     * fire and back in the pick states.
     */
    protected boolean pickMode;
    /**
     * Ticker text for the lineup screen; it holds fixtures or, when altLineup is set, results.
     */
    protected String lineupText;
    protected boolean altLineup;
    /**
     * Tick count after which the ticker restarts; set by buildLineupText from the text width.
     */
    protected int tickerTicks;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Set when leaving the splash, which freed the shared background, so the next menu state
     * reloads the menu background.
     */
    protected boolean backgroundDirty;
    /**
     * Index 0 holds the player's team and indexes 1 to 5 the tournament opponents. Each entry is
     * an index into midlet.getTeamNames(), or -1 for an empty slot. Entries are bytes, so team
     * indexes above 127 would not fit.
     */
    protected byte[] squad = new byte[6];
    /**
     * Squad index from 1 to 5 that the next player pick fills.
     */
    protected int slotIndex;
    /**
     * Squad list row whose slot was last opened, or -1 right after a new squad is started; it
     * places the cursor when returning to the squad list.
     */
    protected int lastSlot;

    public void init(GameMidlet midlet, GameScreen canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /**
     * Returns the array itself, so changes made by the caller show up here and in the squad list.
     */
    public byte[] getSquad() {
        return squad;
    }

    /**
     * The array is kept by reference. It needs six entries, because buildMenuItems reads indexes 1
     * to 5 and removeUsedTeams reads 0 to 5.
     */
    public void setSquad(byte[] data) {
        squad = data;
    }

    // Builds the text of the scrolling ticker shown on the lineup screen.
    private void buildLineupText() {
        // Only the first three rows of the midlet's table are shown. Each row holds two squad
        // positions followed by two scores, and squad maps each position to a team index.
        int rows = 3;
        int col0 = 0;
        int col1 = 1;
        int scoreHome = 2;
        int scoreAway = 3;
        if (altLineup) {
            // Example: a row {0, 3, 12, 7} appends the name of team squad[0], then 12, then the
            // name of team squad[3], then 7, with six spaces before the next row.
            int[][] table = midlet.getResults();
            lineupText = new StringBuffer()
                    .append(GameConstants.getMessage(73))
                    .append("      ").toString();
            // Each pass copies the text built so far into a new StringBuffer and appends one row.
            for (int i = 0; i < rows; i++) {
                lineupText = new StringBuffer()
                        .append(lineupText)
                        .append(midlet.getTeamNames()[squad[table[i][col0]]])
                        .append(" ")
                        .append(table[i][scoreHome])
                        .append("  ")
                        .append(midlet.getTeamNames()[squad[table[i][col1]]])
                        .append(" ")
                        .append(table[i][scoreAway]).append("      ").toString();
            }
        } else {
            // Fixtures use only the two team columns, joined by message 15.
            int[][] table = midlet.getFixtures();
            lineupText = new StringBuffer()
                    .append(GameConstants.getMessage(75))
                    .append("      ").toString();
            for (int i = 0; i < rows; i++) {
                lineupText = new StringBuffer()
                        .append(lineupText)
                        .append(midlet.getTeamNames()[squad[table[i][col0]]])
                        .append(" ")
                        .append(GameConstants.getMessage(15))
                        .append(" ")
                        .append(midlet.getTeamNames()[squad[table[i][col1]]])
                        .append("      ").toString();
            }
        }
        // This is the number of ticks needed to scroll the whole text off the screen.
        // paintBackground draws the text at x = 176 - 2 * tick. With a text 300 px wide,
        // tickerTicks = (300 + 176) / 2 = 238. At tick 238 the text starts at x = -300, so its
        // right edge reaches 0.
        tickerTicks = (font.stringWidth(lineupText)
                + 176) / 2;
    }

    /**
     * The splash check runs before state is overwritten, so it sees the state being left. Leaving
     * the splash drops its large image and asks for a collection before the menu background loads.
     */
    public void setState(int i) {
        if (state == STATE_SPLASH) {
            backgroundImage = null;
            Runtime.getRuntime().gc();
            backgroundDirty = true;
        }
        // state has to be assigned before buildMenuItems, because buildMenuItems switches on it.
        state = i;
        cursor = 0;
        tick = 0;
        menuItems = buildMenuItems();
        try {
            // Logo, splash and cup return early and skip the shared image loading below. The
            // lineup goes on to it after building its ticker.
            switch (state) {
                case STATE_LOGO:
                    backgroundImage = Image.createImage("/gfx/logo.png");
                    return;
                case STATE_SPLASH:
                    backgroundImage = Image.createImage("/gfx/splash.png");
                    return;
                case STATE_LINEUP:
                    // Alternate ticker mode starts on only when the midlet reports results.
                    altLineup = midlet.hasResults();
                    buildLineupText();
                    break;
                case STATE_CUP:
                    cupImage = Image.createImage("/gfx/cup2.png");
                    backgroundImage = Image.createImage("/gfx/menuBg.png");
                    return;
            }
            if (menuImage != null) {
                menuImage = null;
            }
            // Only the first menu state after the splash reloads the background. Logo and splash
            // replace backgroundImage themselves, and the cup reloads it without touching the
            // flag.
            if (backgroundDirty) {
                backgroundImage = Image.createImage("/gfx/menuBg.png");
                backgroundDirty = false;
            }
            // The star, arrow and player-select strips load once and are kept for later states.
            if (starsImage == null) {
                starsImage = Image.createImage("/gfx/stars.png");
            }
            if (arrowsImage == null) {
                arrowsImage = Image.createImage("/gfx/arrows.png");
            }
            if (playerSelectImage == null) {
                playerSelectImage = Image.createImage("/gfx/playerSelect.png");
            }
        } catch (IOException e) {
        }
    }

    /**
     * Returns the raw byte, -1 for an empty slot.
     */
    public int getSquadEntry(int i) {
        return squad[i];
    }

    /**
     * Chooses one of the three main menu variants. All three share input handling. The list items
     * depend on hasSavedTournament.
     */
    protected void showMainMenu() {
        // When isNoMatch is false the default variant is used, whatever hasSavedMatch says.
        // Otherwise a saved match selects the extra variant, and its absence selects the plain
        // main menu.
        if (!midlet.isNoMatch()) {
            setState(STATE_MENU_DEFAULT);
        } else if (midlet.hasSavedMatch()) {
            setState(STATE_MENU_EXTRA);
        } else {
            setState(STATE_MAIN_MENU);
        }
        cursor = 0;
        menuItems = buildMenuItems();
    }

    /**
     * Handles the back soft key (keyCode -7) and what it means in each state.
     */
    public void goBack() {
        switch (state) {
            // Back on any main menu variant leaves the game.
            case STATE_MAIN_MENU:
            case STATE_MENU_EXTRA:
            case STATE_MENU_DEFAULT:
                midlet.exitGame();
                break;
            case STATE_PICK_TEAM:
            case STATE_SQUAD:
                setState(STATE_SETUP_MENU);
                menuItems = buildMenuItems();
                cursor = 0;
                break;
            case STATE_PICK_PLAYER:
                // In squad picking, back returns to the squad list with the cursor on the slot
                // that was opened.
                if (pickMode) {
                    // Opening a filled slot put its team back on the list, so the list is built
                    // again without the squad's teams.
                    removeUsedTeams(-1);
                    setState(STATE_SQUAD);
                    cursor = lastSlot;
                } else {
                    // For a friendly the list is refilled with every team, which puts back the
                    // first team taken on the previous screen, and the user picks the first team
                    // again.
                    items.removeAllElements();
                    for (int i = 0; i < midlet.getTeamNames().length; i++) {
                        items.addElement(midlet.getTeamNames()[i]);
                    }
                    setState(STATE_PICK_TEAM);
                }
                break;
            // The team-name and load screens ignore back while the midlet is busy.
            case STATE_TEAM_NAME:
            case STATE_LOAD:
            default:
                break;
            case STATE_SUB_OPTIONS:
                // No break follows: the options are saved and control falls through to
                // showMainMenu below.
                midlet.saveSettings(
                        subScreen.getChecked()[0],
                        subScreen.getChecked()[1],
                        subScreen.getMatchMinutes());
            case STATE_SETUP_MENU:
            case STATE_LIST_ALL:
            case STATE_LINEUP:
            case STATE_ABOUT:
                showMainMenu();
                break;
            case STATE_SETTINGS:
                // Leaving help notifies the midlet before returning to the main menu.
                midlet.focusHelp();
                showMainMenu();
                break;
            case STATE_CONFIRM:
                // The table screen returns to the lineup it was opened from.
                setState(STATE_LINEUP);
                menuItems = buildMenuItems();
                cursor = 0;
                break;
        }
    }

    /**
     * Called from the Timer thread every 75 ms while running, and ends each call with a repaint
     * request.
     */
    public void tick() {
        switch (state) {
            case STATE_LOGO:
                tick++;
                // 20 ticks at 75 ms is about 1.5 s of logo before the splash and its sound effect.
                if (tick == 20) {
                    setState(STATE_SPLASH);
                    midlet.playEffect(0);
                }
                break;
            case STATE_PICK_TEAM:
            case STATE_PICK_PLAYER:
                tick++;
                // The counter resets after reaching 2, so arrowFrame flips every second tick,
                // about every 150 ms.
                if (tick > 1) {
                    tick = 0;
                    arrowFrame = arrowFrame == 1 ? 0 : 1;
                }
                break;
            case STATE_TEAM_NAME:
            case STATE_LOAD:
                // progress follows the midlet's loading step while a match is being prepared.
                progress = midlet.getLoadStep();
                break;
            case STATE_LINEUP:
                tick++;
                // Once the text has scrolled fully off, the ticker restarts at tick 0. It switches
                // between fixtures and results only while results exist and the tournament is not
                // over.
                if (tick > tickerTicks) {
                    if (midlet.hasResults() && !midlet.isTournamentOver()) {
                        altLineup = !altLineup;
                    }
                    buildLineupText();
                    tick = 0;
                }
        }
        repaint();
    }

    /**
     * The order of each returned list sets the rows drawn and the cursor range. Actions are
     * matched by label, so an entry's position can change without breaking its action.
     */
    public String[] buildMenuItems() {
        switch (state) {
            case STATE_MENU_EXTRA:
            case STATE_MENU_DEFAULT:
                // Message 30 appears in the list only when a saved tournament exists, so the list
                // has six entries with it and five without.
                if (midlet.hasSavedTournament()) {
                    return new String[]{
                        GameConstants.getMessage(22),
                        GameConstants.getMessage(29),
                        GameConstants.getMessage(30),
                        GameConstants.getMessage(10),
                        GameConstants.getMessage(11),
                        GameConstants.getMessage(31)
                    };
                } else {
                    return new String[]{
                        GameConstants.getMessage(22),
                        GameConstants.getMessage(29),
                        GameConstants.getMessage(10),
                        GameConstants.getMessage(11),
                        GameConstants.getMessage(31)
                    };
                }
            case STATE_SETUP_MENU:
                return new String[]{
                    GameConstants.getMessage(GameConstants.msgFriendly),
                    GameConstants.getMessage(9)
                };
            case STATE_LIST_ALL:
            case STATE_LOAD:
            case STATE_ABOUT:
            // The default branch also serves STATE_MAIN_MENU and every state not named, giving it
            // the list without message 22.
            default:
                if (!midlet.hasSavedTournament()) {
                    return new String[]{
                        GameConstants.getMessage(29),
                        GameConstants.getMessage(10),
                        GameConstants.getMessage(11),
                        GameConstants.getMessage(31)
                    };
                } else {
                    return new String[]{
                        GameConstants.getMessage(29),
                        GameConstants.getMessage(30),
                        GameConstants.getMessage(10),
                        GameConstants.getMessage(11),
                        GameConstants.getMessage(31)
                    };
                }
            case STATE_LINEUP:
                // Message 35 is offered only while the tournament is not over, so a finished
                // tournament leaves a one-item list.
                if (!midlet.isTournamentOver()) {
                    return new String[]{
                        GameConstants.getMessage(35),
                        GameConstants.getMessage(36)
                    };
                } else {
                    return new String[]{
                        GameConstants.getMessage(36)
                    };
                }
            case STATE_SQUAD:
                // allFilled ends true only if all five opponent slots, squad[1] to squad[5], hold
                // a team.
                boolean allFilled = true;
                int i;
                for (i = 0; i < 5; i++) {
                    if (squad[i + 1] == -1) {
                        allFilled = false;
                    }
                }
                String[] labels = new String[6];
                // Row i shows slot i + 1. With squad[1] == -1, row 0 reads "- ", message 85, " 1
                // -"; a filled slot shows its team name.
                for (i = 0; i < 5; i++) {
                    if (squad[i + 1] == -1) {
                        labels[i] = new StringBuffer()
                                .append("- ")
                                .append(GameConstants.getMessage(85))
                                .append(" ")
                                .append(i + 1)
                                .append(" -").toString();
                    } else {
                        labels[i] = midlet.getTeamNames()[squad[i + 1]];
                    }
                }
                // The sixth row is message 82 when all slots are filled and message 84 otherwise;
                // onKeyPressed starts the tournament on 82 and fills the slots at random on 84.
                labels[5] = allFilled
                        ? GameConstants.getMessage(82)
                        : GameConstants.getMessage(84);
                return labels;
        }
    }

    private void startTimer() {
        // The first call comes 75 ms after scheduling and then one every 75 ms, on the Timer's own
        // thread.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                tick();
            }
        }, 75L, 75L);
    }

    protected void stopTimer() {
        if (timer != null) {
            // A cancelled java.util.Timer cannot be scheduled again, so the field is cleared and
            // resume creates a new one.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Returns true only between resume() and pause(). Input is ignored while it is false.
     */
    public boolean isRunning() {
        return running;
    }

    public void pause() {
        // running is cleared first, so key presses stop being handled before the timer is stopped.
        running = false;
        midlet.stopMelody();
        // A pause during the logo moves straight to the splash, so resuming does not continue the
        // logo countdown.
        if (state == STATE_LOGO) {
            setState(STATE_SPLASH);
        }
        stopTimer();
    }

    public void resume() {
        // The timer starts before running is set, so the first tick can come before key input is
        // accepted.
        startTimer();
        running = true;
    }

    public int getRowCount() {
        return 6;
    }

    /**
     * Anchor 3 centres the image on the point given, and anchor 20 places it by its top left
     * corner. Any exception while painting is printed, and drawing of that frame stops.
     */
    public void paintBackground(Graphics g) {
        try {
            g.setFont(font);
            // Screen centre coordinates. i is reused further down as a y position.
            int centerX = getWidth() >> 1;
            int i = getHeight() >> 1;
            // The logo is centred on a plain screen, the team-name screen is a solid fill, and
            // every other state draws the full background. All of them except the splash add a bar
            // near y 188 for the soft keys.
            if (state == STATE_LOGO) {
                g.drawImage(backgroundImage, centerX, i, 3);
            } else if (state != STATE_TEAM_NAME) {
                g.drawImage(backgroundImage, 0, 0, 20);
                if (state != STATE_SPLASH) {
                    g.setColor(0);
                    g.fillRect(0, 190, getWidth(), 18);
                    g.drawLine(0, 188, getWidth(), 188);
                    g.setColor(16777215);
                    g.drawLine(0, 189, getWidth(), 189);
                }
            } else {
                g.setColor(3373055);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            g.setColor(0);
            switch (state) {
                case STATE_SPLASH:
                    BitmapFont.drawString(g, GameConstants.getMessage(GameConstants.msgPressFire), centerX - (BitmapFont.stringWidth(GameConstants.getMessage(GameConstants.msgPressFire)) >> 1), 170);
                    break;
                case STATE_MAIN_MENU:
                case STATE_MENU_EXTRA:
                case STATE_MENU_DEFAULT:
                    BitmapFont.drawString(g, midlet.getAppProperty("MIDlet-Name"), centerX - (BitmapFont.stringWidth(midlet.getAppProperty("MIDlet-Name")) >> 1), 2);
                    // The highlight box sits 2 px above its text row: with cursor 2 the box starts
                    // at y 62 and row 2 is drawn at y 64.
                    g.fillRoundRect(centerX - 80, 28 + 17 * cursor, 160, BitmapFont.getFontHeight() + 2, 5, 5);
                    for (int i2 = 0; i2 < menuItems.length; i2++) {
                        BitmapFont.drawString(g, menuItems[i2], centerX - (BitmapFont.stringWidth(menuItems[i2]) >> 1), 30 + i2 * 17);
                    }
                    break;
                case STATE_PICK_TEAM:
                case STATE_PICK_PLAYER:
                    String label = GameConstants.getMessage(state == STATE_PICK_TEAM
                            ? 12
                            : 13);
                    BitmapFont.drawString(g, label, centerX - (BitmapFont.stringWidth(label) >> 1), 2);
                    // Only the team under the cursor is shown, and the arrows below show that left
                    // and right step through the list.
                    BitmapFont.drawString(g, (String) items.elementAt(cursor), 5, 30);
                    g.setColor(0);
                    g.drawRect(149, 28, 22, 13);
                    // The clip opens a 21 by 12 window on the flag strip, and the strip moves up
                    // 12 px per team index. Index 3 draws it at y -7, so only the fourth flag
                    // shows.
                    g.setClip(150, 29, 21, 12);
                    g.drawImage(GameConstants.flagsImage, 150, 29 - GameConstants.getTeamIndex((String) items.elementAt(cursor)) * 12, 20);
                    // Each star gets a 13 by 12 clip. Star i2 shows the strip's left frame when
                    // the rating is below i2, and otherwise the frame 13 px to the right. A rating
                    // of 3 gives the right frame to stars 0 to 3 and the left frame to star 4.
                    for (int i2 = 0; i2 < 5; i2++) {
                        int rating = getPassingRating((String) items.elementAt(cursor));
                        g.setClip(5 + i2 * 14, 54, 13, 12);
                        if (rating < i2) {
                            g.drawImage(starsImage, 5 + i2 * 14, 54, 20);
                        } else {
                            g.drawImage(starsImage, -8 + i2 * 14, 54, 20);
                        }
                    }
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.setClip(152, 52, 17, 17);
                    // Each team takes 34 px in the strip, two 17 px frames, and arrowFrame picks
                    // one. Team 2 in frame 1 draws the strip at y 52 - 68 - 17 = -33.
                    g.drawImage(playerSelectImage, 152, 52 - indexOfTeam((String) items.elementAt(cursor)) * 34 - arrowFrame * 17, 20);
                    // Two 6 by 11 clips show the arrow strip. The right one draws the strip 5 px
                    // left of its window, so it shows columns 5 to 10 of the image.
                    g.setClip(5, 175, 6, 11);
                    g.drawImage(arrowsImage, 5, 175, 20);
                    g.setClip(165, 175, 6, 11);
                    g.drawImage(arrowsImage, 160, 175, 20);
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.setColor(16777215);
                    // Each rating point fills 10 px inside a 50 px outline, so a rating of 5 fills
                    // the bar and 0 leaves it empty.
                    g.fillRect(60, 81, getTackleRating((String) items.elementAt(cursor)) * 10, 8);
                    g.drawRect(60, 81, 50, 8);
                    BitmapFont.drawString(g, GameConstants.getMessage(62), 5, 80);
                    g.drawRect(60, 100, 50, 8);
                    g.fillRect(60, 100, getPaceRating((String) items.elementAt(cursor)) * 10, 8);
                    BitmapFont.drawString(g, GameConstants.getMessage(63), 5, 99);
                    g.drawRect(60, 119, 50, 8);
                    g.fillRect(60, 119, getKickingRating((String) items.elementAt(cursor)) * 10, 8);
                    BitmapFont.drawString(g, GameConstants.getMessage(64), 5, 118);
                    break;
                case STATE_TEAM_NAME:
                    BitmapFont.drawString(g, GameConstants.getMessage(14), centerX - (BitmapFont.stringWidth(GameConstants.getMessage(14)) >> 1), i - 51);
                    BitmapFont.drawString(g, selectedName, centerX - (BitmapFont.stringWidth(selectedName) >> 1), i - 34);
                    BitmapFont.drawString(g, GameConstants.getMessage(15), centerX - (BitmapFont.stringWidth(GameConstants.getMessage(15)) >> 1), i - 17);
                    BitmapFont.drawString(g, enteredName, centerX - (BitmapFont.stringWidth(enteredName) >> 1), i);
                    break;
                case STATE_SUB_OPTIONS:
                    subScreen.paint(g);
                    break;
                case STATE_SETTINGS:
                    midlet.paintHelp(g);
                    break;
                case STATE_CONFIRM:
                    midlet.drawTable(g);
                    break;
                case STATE_SETUP_MENU:
                    BitmapFont.drawString(g, GameConstants.getMessage(29), centerX - (BitmapFont.stringWidth(GameConstants.getMessage(29)) >> 1), 2);
                    g.fillRoundRect(centerX - 80, 28 + 17 * cursor, 160, BitmapFont.getFontHeight() + 2, 5, 5);
                    for (int i3 = 0; i3 < menuItems.length; i3++) {
                        BitmapFont.drawString(g, menuItems[i3], centerX - (BitmapFont.stringWidth(menuItems[i3]) >> 1), 30 + i3 * 17);
                    }
                    break;
                case STATE_LIST_ALL:
                    // Warning lines start at y 30 and are spaced 17 px apart, like menu rows.
                    for (int i2 = 0; i2 < GameConstants.getWarningText().length; i2++) {
                        BitmapFont.drawString(g, GameConstants.getWarningText()[i2], centerX - (BitmapFont.stringWidth(GameConstants.getWarningText()[i2]) >> 1), 30 + i2 * 17);
                    }
                    break;
                case STATE_LINEUP:
                    BitmapFont.drawString(g, GameConstants.getMessage(9), centerX - (BitmapFont.stringWidth(GameConstants.getMessage(9)) >> 1), 2);
                    g.fillRoundRect(centerX - 80, 28 + 17 * cursor, 160, BitmapFont.getFontHeight() + 2, 5, 5);
                    for (int i2 = 0; i2 < menuItems.length; i2++) {
                        BitmapFont.drawString(g, menuItems[i2], centerX - (BitmapFont.stringWidth(menuItems[i2]) >> 1), 30 + i2 * 17);
                    }
                    g.setColor(16776960);
                    // The ticker band and its start position use a fixed 176 px width, not the
                    // canvas width.
                    g.fillRect(0, 166, 176, 18);
                    g.setColor(0);
                    g.drawRect(-1, 166, 177, 18);
                    // x moves 2 px left per tick, and tick returns to 0 once it passes
                    // tickerTicks.
                    g.drawString(lineupText, 176 - (tick << 1), 169, 20);
                    break;
                case STATE_ABOUT:
                    BitmapFont.drawString(g, GameConstants.getMessage(31), centerX - (BitmapFont.stringWidth(GameConstants.getMessage(31)) >> 1), 2);
                    BitmapFont.drawString(g, GameConstants.getMessage(86), centerX - (BitmapFont.stringWidth(GameConstants.getMessage(86)) >> 1), 30);
                    BitmapFont.drawString(g, GameConstants.getMessage(37), centerX - (BitmapFont.stringWidth(GameConstants.getMessage(37)) >> 1), 47);
                    BitmapFont.drawString(g, GameConstants.getMessage(38), centerX - (BitmapFont.stringWidth(GameConstants.getMessage(38)) >> 1), 75);
                    BitmapFont.drawString(g, GameConstants.getMessage(39), centerX - (BitmapFont.stringWidth(GameConstants.getMessage(39)) >> 1), 92);
                    BitmapFont.drawString(g,
                            new StringBuffer()
                            .append(GameConstants.getMessage(15))
                            .append(midlet.getAppProperty("MIDlet-Version")).toString(),
                            centerX - (BitmapFont.stringWidth(
                                    new StringBuffer()
                                    .append(GameConstants.getMessage(15))
                                    .append(midlet.getAppProperty("MIDlet-Version")).toString()) >> 1),
                            120);
                    break;
                case STATE_LOAD:
                    break;
                case STATE_CUP:
                    BitmapFont.drawString(g, GameConstants.getMessage(42), centerX - (BitmapFont.stringWidth(GameConstants.getMessage(42)) >> 1), 2);
                    int place = midlet.getTablePlace();
                    // First place shows messages 43 and 44 and the cup image. Any other place
                    // shows message 45 with the ordinal of the place, then message 46.
                    if (place == 1) {
                        BitmapFont.drawString(g, GameConstants.getMessage(43), centerX - (BitmapFont.stringWidth(GameConstants.getMessage(43)) >> 1), 30);
                        BitmapFont.drawString(g, GameConstants.getMessage(44), centerX - (BitmapFont.stringWidth(GameConstants.getMessage(44)) >> 1), 47);
                        g.drawImage(cupImage, centerX, i + 10, 3);
                    } else {
                        BitmapFont.drawString(g, new StringBuffer().append(GameConstants.getMessage(45)).append(" ").append(GameConstants.getOrdinal(place)).toString(), centerX - (BitmapFont.stringWidth(new StringBuffer().append(GameConstants.getMessage(45)).append(" ").append(GameConstants.getOrdinal(place)).toString()) >> 1), 30);
                        BitmapFont.drawString(g, GameConstants.getMessage(46), centerX - (BitmapFont.stringWidth(GameConstants.getMessage(46)) >> 1), 47);
                        break;
                    }
                    break;
                case STATE_SQUAD:
                    BitmapFont.drawString(g, GameConstants.getMessage(83), centerX - (BitmapFont.stringWidth(GameConstants.getMessage(83)) >> 1), 2);
                    // i is reused here as the top of the highlight box.
                    i = 28;
                    // The last entry sits below a gap after the five team slots.
                    if (cursor > 4) {
                        i += 20;
                    }
                    // With cursor 5 the box starts at 48 + 85 = 133, 2 px above the last row,
                    // which is drawn at 50 + 85 = 135.
                    g.fillRoundRect(centerX - 80, i + 17 * cursor, 160, BitmapFont.getFontHeight() + 2, 5, 5);
                    for (int i2 = 0; i2 < 5; i2++) {
                        BitmapFont.drawString(g, menuItems[i2], centerX - (BitmapFont.stringWidth(menuItems[i2]) >> 1), 30 + i2 * 17);
                    }
                    for (int i2 = 5; i2 < menuItems.length; i2++) {
                        BitmapFont.drawString(g, menuItems[i2], centerX - (BitmapFont.stringWidth(menuItems[i2]) >> 1), 50 + i2 * 17);
                    }
                    break;
            }
            // The soft key labels are drawn after the state's content, so they stay on top.
            drawSoftKeys(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each empty slot gets a random team from items, and that team is removed from items so one
     * draw cannot repeat a team. items must not be empty while a slot is still empty, since a zero
     * size throws ArithmeticException at the modulo.
     */
    private void randomizeSquad() {
        Random rand = new Random();
        for (int i = 0; i < 5; i++) {
            if (squad[i + 1] == -1) {
                int idx = Math.abs(rand.nextInt()) % items.size();
                squad[i + 1] = (byte) indexOfTeam((String) items.elementAt(idx));
                items.removeElementAt(idx);
            }
        }
    }

    /**
     * A fixed rating per team name; any name not listed gets the last return value. Ireland and
     * Wales share every rating. Passing values 0 to 4 drive the five stars; the other three
     * ratings, 0 to 5, size the bars.
     */
    public static int getPassingRating(String teamName) {
        if (teamName.equals("Argentina")) {
            return 0;
        }
        if (teamName.equals("Australia")) {
            return 4;
        }
        if (teamName.equals("England")) {
            return 4;
        }
        if (teamName.equals("France")) {
            return 3;
        }
        if (teamName.equals("Ireland") || teamName.equals("Wales")) {
            return 2;
        }
        if (teamName.equals("Italy")) {
            return 0;
        }
        if (teamName.equals("New Zealand")) {
            return 3;
        }
        if (teamName.equals("Scotland")) {
            return 1;
        }
        return 2;
    }

    /**
     * Tackling bar length in 10 px steps; unlisted teams get 3.
     */
    public int getTackleRating(String teamName) {
        if (teamName.equals("Argentina")) {
            return 1;
        }
        if (teamName.equals("Australia")) {
            return 4;
        }
        if (teamName.equals("England")) {
            return 3;
        }
        if (teamName.equals("France")) {
            return 4;
        }
        if (teamName.equals("Ireland") || teamName.equals("Wales")) {
            return 3;
        }
        if (teamName.equals("Italy")) {
            return 1;
        }
        if (teamName.equals("New Zealand")) {
            return 3;
        }
        if (teamName.equals("Scotland")) {
            return 2;
        }
        return 3;
    }

    /**
     * Pace bar length in 10 px steps; unlisted teams get 3.
     */
    public int getPaceRating(String teamName) {
        if (teamName.equals("Argentina")) {
            return 1;
        }
        if (teamName.equals("Australia")) {
            return 3;
        }
        if (teamName.equals("England")) {
            return 5;
        }
        if (teamName.equals("France")) {
            return 4;
        }
        if (teamName.equals("Ireland") || teamName.equals("Wales")) {
            return 4;
        }
        if (teamName.equals("Italy")) {
            return 2;
        }
        if (teamName.equals("New Zealand")) {
            return 2;
        }
        if (teamName.equals("Scotland")) {
            return 4;
        }
        return 3;
    }

    /**
     * Kicking bar length in 10 px steps; unlisted teams get 2.
     */
    public int getKickingRating(String teamName) {
        if (teamName.equals("Argentina")) {
            return 0;
        }
        if (teamName.equals("Australia")) {
            return 4;
        }
        if (teamName.equals("England")) {
            return 5;
        }
        if (teamName.equals("France")) {
            return 4;
        }
        if (teamName.equals("Ireland") || teamName.equals("Wales")) {
            return 3;
        }
        if (teamName.equals("Italy")) {
            return 1;
        }
        if (teamName.equals("New Zealand")) {
            return 3;
        }
        if (teamName.equals("Scotland")) {
            return 2;
        }
        return 2;
    }

    private void drawScrollbar(Graphics g) {
        // 82 px are shared among all teams with integer division. With 10 teams each step is 8 px,
        // and cursor 3 puts the thumb at y 39.
        int itemHeight = 82 / midlet.getTeamNames().length;
        int y = 15 + cursor * itemHeight;
        // The track runs from y 14 to 13 plus the total step height, 93 for 10 teams.
        g.drawLine(getWidth() - 4, 14, getWidth() - 4, 10 + (itemHeight * midlet.getTeamNames().length) + 3);
        g.drawRect(getWidth() - 5, y, 2, itemHeight);
        g.setColor(16777215);
        g.drawLine(getWidth() - 4, y, getWidth() - 4, y + itemHeight);
        g.setColor(0);
    }

    /**
     * Linear search that returns the first position whose name equals the argument, or -1. A -1
     * cast to byte stays -1, the empty-slot marker.
     */
    private int indexOfTeam(String name) {
        for (int i = 0; i < midlet.getTeamNames().length; i++) {
            if (midlet.getTeamNames()[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebuilds items as the full team list minus every team in the squad. The team at skipIndex
     * stays in the list so the slot being edited can keep it; -1 matches no index, so every squad
     * team is removed.
     */
    private void removeUsedTeams(int skipIndex) {
        items.removeAllElements();
        int i;
        for (i = 0; i < midlet.getTeamNames().length; i++) {
            items.addElement(midlet.getTeamNames()[i]);
        }
        for (i = 0; i < 6; i++) {
            if (squad[i] != -1 && i != skipIndex) {
                for (int j = 0; j < items.size(); j++) {
                    if (((String) items.elementAt(j)).equals(midlet.getTeamNames()[squad[i]])) {
                        items.removeElementAt(j);
                    }
                }
            }
        }
    }

    /**
     * action takes the MIDP game action codes: UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8. keyCode -6
     * is treated as fire by calling this method again, and keyCode -7 acts as back. Every handled
     * key ends with a repaint request.
     */
    public void onKeyPressed(int keyCode, int action) {
        if (!isRunning()) {
            return;
        }
        // The -6 soft key is handled as fire by calling again with the canvas key code for action
        // 8.
        if (keyCode == -6) {
            onKeyPressed(canvas.getKeyCode(8), 8);
        } else if (keyCode == -7) {
            goBack();
        } else {
            switch (state) {
                case STATE_LOGO:
                    break;
                case STATE_SPLASH:
                    if (action == 8) {
                        showMainMenu();
                        midlet.stopMelody();
                        break;
                    }
                    break;
                case STATE_MAIN_MENU:
                case STATE_MENU_EXTRA:
                case STATE_MENU_DEFAULT:
                    // Up and down wrap: with five items, up from row 0 goes to row 4 and down from
                    // row 4 goes to row 0.
                    if (action == 1) {
                        cursor--;
                        if (cursor < 0) {
                            cursor = menuItems.length - 1;
                            break;
                        }
                    } else if (action == 6) {
                        cursor++;
                        if (cursor >= menuItems.length) {
                            cursor = 0;
                            break;
                        }
                    } else if (action == 8 && menuItems[cursor].equals(
                            GameConstants.getMessage(22))) {
                        setState(STATE_LOAD);
                        midlet.resumeMatch();
                        break;
                    } else if (action == 8 && menuItems[cursor].equals(
                            GameConstants.getMessage(10))) {
                        subScreen = new OptionsMenu(midlet);
                        setState(STATE_SUB_OPTIONS);
                        break;
                    } else if (action == 8 && menuItems[cursor].equals(
                            GameConstants.getMessage(11))) {
                        midlet.setHelpList(0);
                        setState(STATE_SETTINGS);
                        // Returns here, so this branch skips the repaint request at the end of the
                        // method.
                        return;
                    } else if (action == 8 && menuItems[cursor].equals(
                            GameConstants.getMessage(19))) {
                        midlet.exitGame();
                        break;
                    } else if (action == 8 && menuItems[cursor].equals(
                            GameConstants.getMessage(29))) {
                        setState(STATE_SETUP_MENU);
                        menuItems = buildMenuItems();
                        break;
                    } else if (action == 8 && menuItems[cursor].equals(
                            GameConstants.getMessage(30))) {
                        // Loading a saved tournament goes straight to the lineup with the midlet's
                        // home team as the selected name.
                        midlet.loadTournament();
                        setState(STATE_LINEUP);
                        menuItems = buildMenuItems();
                        selectedName = midlet.getHomeTeam();
                        break;
                    } else if (action == 8 && menuItems[cursor].equals(
                            GameConstants.getMessage(31))) {
                        setState(STATE_ABOUT);
                        break;
                    } else if (action == 8) {
                        setState(STATE_MENU_DEFAULT);
                        break;
                    }
                    break;
                case STATE_PICK_TEAM:
                case STATE_PICK_PLAYER:
                    // Left and right wrap through items the same way up and down wrap through
                    // menus.
                    if (action == 2) {
                        cursor--;
                        if (cursor < 0) {
                            cursor = items.size() - 1;
                            break;
                        }
                    } else if (action == 5) {
                        cursor++;
                        if (cursor >= items.size()) {
                            cursor = 0;
                            break;
                        }
                    } else if (action == 8) {
                        if (state == STATE_PICK_TEAM) {
                            if (pickMode) {
                                selectedName = (String) items.elementAt(cursor);
                                // A new squad starts with all six entries empty and lastSlot -1,
                                // so the first return from a pick leaves the cursor where setState
                                // puts it.
                                for (int i = 0; i < squad.length; i++) {
                                    squad[i] = -1;
                                }
                                lastSlot = -1;
                                // items still holds every team in team order when the first team
                                // is chosen, so cursor equals the team index here.
                                squad[0] = (byte) cursor;
                                items.removeElementAt(cursor);
                                setState(STATE_SQUAD);
                                menuItems = buildMenuItems();
                                break;
                            }
                            selectedName = (String) items.elementAt(cursor);
                            // The first friendly team is removed from items so it cannot be chosen
                            // as its own opponent.
                            savedIndex = cursor;
                            items.removeElementAt(cursor);
                            setState(STATE_PICK_PLAYER);
                            break;
                        } else if (pickMode) {
                            // items is no longer in team order once teams are removed, so the slot
                            // stores the index found by name rather than cursor.
                            squad[slotIndex] = (byte) indexOfTeam((String) items.elementAt(cursor));
                            items.removeElementAt(cursor);
                            setState(STATE_SQUAD);
                            // The cursor moves to the row after the slot just filled: filling row
                            // 2 puts it on row 3, and filling row 4 puts it on the final entry.
                            if (lastSlot != -1) {
                                cursor = lastSlot + 1;
                            }
                            break;
                        } else {
                            enteredName = (String) items.elementAt(cursor);
                            items.removeElementAt(cursor);
                            setState(STATE_TEAM_NAME);
                            // The state changes before startFriendly, so tick begins polling the
                            // midlet's load step while the match is prepared.
                            midlet.startFriendly(selectedName, enteredName);
                            break;
                        }
                    }
                    break;
                case STATE_SUB_OPTIONS:
                    // The options screen handles its own cursor and toggles; this code only
                    // forwards the keys.
                    if (action == 6) {
                        subScreen.moveDown();
                        break;
                    } else if (action == 1) {
                        subScreen.moveUp();
                        break;
                    } else if (action == 8) {
                        subScreen.toggleSelected();
                        break;
                    }
                    break;
                case STATE_SETTINGS:
                    if (action == 6) {
                        midlet.scrollHelpDown();
                        break;
                    } else if (action == 1) {
                        midlet.scrollHelpUp();
                        break;
                    } else if (action == 8) {
                        // Fire in help moves on to the midlet's next help list.
                        midlet.nextHelpList();
                        break;
                    }
                    break;
                case STATE_CONFIRM:
                    // The table screen scrolls with up and down and changes its selection with
                    // left and right, all inside the midlet.
                    if (action == 6) {
                        midlet.scrollDown();
                        break;
                    } else if (action == 1) {
                        midlet.scrollUp();
                        break;
                    } else if (action == 5) {
                        midlet.selectNext();
                        break;
                    } else if (action == 2) {
                        midlet.selectPrevious();
                        break;
                    }
                    break;
                case STATE_SETUP_MENU:
                    if (action == 6) {
                        cursor++;
                        if (cursor >= menuItems.length) {
                            cursor = 0;
                            break;
                        }
                    } else if (action == 1) {
                        cursor--;
                        if (cursor < 0) {
                            cursor = menuItems.length - 1;
                            break;
                        }
                    } else if (action == 8 && (menuItems[cursor].equals(
                            GameConstants.getMessage(GameConstants.msgFriendly))
                            || menuItems[cursor].equals(
                            GameConstants.getMessage(9)))) {
                        if (menuItems[cursor].equals(
                                GameConstants.getMessage(GameConstants.msgFriendly))) {
                            pickMode = false;
                        } else {
                            pickMode = true;
                            // When a tournament is already saved, the warning screen comes first,
                            // and fire there, handled below, starts team picking in squad mode.
                            if (midlet.hasSavedTournament()) {
                                setState(STATE_LIST_ALL);
                                menuItems = buildMenuItems();
                                return;
                            }
                        }
                        // Both modes start team picking from the full team list.
                        items = new Vector(midlet.getTeamNames().length);
                        for (int i = 0; i < midlet.getTeamNames().length; i++) {
                            items.addElement(midlet.getTeamNames()[i]);
                        }
                        setState(STATE_PICK_TEAM);
                        break;
                    }
                    break;
                case STATE_LIST_ALL:
                    if (action == 8) {
                        pickMode = true;
                        items = new Vector(midlet.getTeamNames().length);
                        for (int i = 0; i < midlet.getTeamNames().length; i++) {
                            items.addElement(midlet.getTeamNames()[i]);
                        }
                        setState(STATE_PICK_TEAM);
                        break;
                    }
                    break;
                case STATE_LINEUP:
                    // Starting a tournament match fetches the opponent from the midlet;
                    // selectedName falls back to the home team when no team name is set yet.
                    if (action == 8 && menuItems[cursor].equals(
                            GameConstants.getMessage(35))) {
                        setState(STATE_TEAM_NAME);
                        enteredName = midlet.getOpponentName();
                        if (selectedName == null) {
                            selectedName = midlet.getHomeTeam();
                        }
                        midlet.startTournamentMatch(selectedName, enteredName);
                        break;
                    } else if (action == 8 && menuItems[cursor].equals(
                            GameConstants.getMessage(36))) {
                        // The other entry opens the table screen, and back returns from it to the
                        // lineup.
                        setState(STATE_CONFIRM);
                        break;
                    } else if (action == 6) {
                        cursor++;
                        if (cursor >= menuItems.length) {
                            cursor = 0;
                            break;
                        }
                    } else if (action == 1) {
                        cursor--;
                        if (cursor < 0) {
                            cursor = menuItems.length - 1;
                            break;
                        }
                    }
                    break;
                case STATE_ABOUT:
                case STATE_LOAD:
                default:
                    break;
                case STATE_CUP:
                    // Fire leaves the cup screen for the lineup and drops the cup image, which
                    // setState loads again on the next visit.
                    if (action == 8) {
                        setState(STATE_LINEUP);
                        cupImage = null;
                        break;
                    }
                    break;
                case STATE_SQUAD:
                    if (action == 1) {
                        cursor--;
                        if (cursor < 0) {
                            cursor = menuItems.length - 1;
                            break;
                        }
                    } else if (action == 6) {
                        cursor++;
                        if (cursor >= menuItems.length) {
                            cursor = 0;
                            break;
                        }
                    } else if (action == 8 && cursor < 5) {
                        // Squad rows 0 to 4 map to squad slots 1 to 5, since slot 0 holds the
                        // player's own team.
                        slotIndex = 1 + cursor;
                        // Opening a filled slot puts its current team back into items so it can be
                        // chosen again; back from the pick then removes it again through
                        // removeUsedTeams.
                        if (squad[slotIndex] != -1) {
                            removeUsedTeams(slotIndex);
                        }
                        lastSlot = cursor;
                        setState(STATE_PICK_PLAYER);
                        break;
                    } else if (action == 8 && menuItems[cursor].equals(
                            GameConstants.getMessage(84))) {
                        // After the random fill, setState rebuilds the labels so the final row
                        // becomes message 82, and the cursor is put back on that row.
                        randomizeSquad();
                        setState(STATE_SQUAD);
                        cursor = 5;
                        break;
                    } else if (action == 8 && menuItems[cursor].equals(
                            GameConstants.getMessage(82))) {
                        // With every slot filled, the midlet creates the tournament and the lineup
                        // screen shows its first fixtures.
                        midlet.newTournament();
                        setState(STATE_LINEUP);
                        break;
                    }
                    break;
            }
            // Every key that reaches the state switch asks for a repaint, whether or not it
            // changed anything.
            repaint();
        }
    }

    /**
     * Message ids for the left and right soft key labels of each state; -1 leaves that side blank.
     * States not listed, such as logo, splash, team name and load, draw no labels.
     */
    private void drawSoftKeys(Graphics g) {
        switch (state) {
            case STATE_MAIN_MENU:
            case STATE_MENU_EXTRA:
            case STATE_MENU_DEFAULT:
                drawSoftKeyLabels(g, 18, 19);
                break;
            case STATE_PICK_TEAM:
            case STATE_PICK_PLAYER:
            case STATE_SETUP_MENU:
            case STATE_LINEUP:
            case STATE_SQUAD:
                drawSoftKeyLabels(g, 18, 20);
                break;
            case STATE_SUB_OPTIONS:
                drawSoftKeyLabels(g, 28, 20);
                break;
            case STATE_SETTINGS:
                drawSoftKeyLabels(g, 81, 8);
                break;
            case STATE_CONFIRM:
            case STATE_ABOUT:
                drawSoftKeyLabels(g, -1, 20);
                break;
            case STATE_LIST_ALL:
                drawSoftKeyLabels(g, 40, 41);
                break;
            case STATE_CUP:
                drawSoftKeyLabels(g, 47, -1);
                break;
        }
    }

    /**
     * The left label is drawn 2 px from the left edge and the right label ends 2 px from the right
     * edge, both 2 px above the bottom of the canvas.
     */
    public void drawSoftKeyLabels(Graphics g, int leftKey, int rightKey) {
        g.setColor(16777215);
        if (leftKey != -1) {
            BitmapFont.drawString(g, GameConstants.getMessage(leftKey), 2, getHeight() - BitmapFont.getFontHeight() - 2);
        }
        if (rightKey != -1) {
            BitmapFont.drawString(g, GameConstants.getMessage(rightKey), getWidth() - BitmapFont.stringWidth(GameConstants.getMessage(rightKey)) - 2, getHeight() - BitmapFont.getFontHeight() - 2);
        }
    }

    /**
     * Releases and key repeats are ignored, so holding a key moves the cursor only once.
     */
    public void onKeyReleased(int keyCode, int action) {
    }

    public void onKeyRepeated(int keyCode, int action) {
    }

    /**
     * This screen does all its drawing in paintBackground; this hook and paintOverlay draw
     * nothing.
     */
    public void paintScreen(Graphics g) {
    }

    public void paintOverlay(Graphics g) {
    }

    public void repaint() {
        // Only requests a repaint; the drawing happens later when the canvas paints.
        canvas.repaint();
    }

    public void serviceRepaints() {
        canvas.serviceRepaints();
    }

    /**
     * Returns the canvas width in pixels.
     */
    public int getWidth() {
        return canvas.getWidth();
    }

    public int getHeight() {
        return canvas.getHeight();
    }
}

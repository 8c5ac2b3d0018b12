/*
 * Runs the game as the MIDlet entry point and wires together the canvas, the menu, the league
 * table, the team data, the sounds and the help list, forwarding most calls to those objects. The
 * constructor restores the settings record, builds the screens and shows the menu. A match is
 * created by startMatch and brought up on a worker thread through run(), or rebuilt from its saved
 * record by resumeMatch. endMatch feeds the score to the league table in tournament mode and then
 * drops the match. Three record stores are kept: settings, tournament and an unfinished match.
 * destroyApp saves the match state before the MIDlet exits.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Implements Runnable only so that run() can serve as the body of the match-loading worker thread.
 */
public class GameMidlet extends MIDlet implements Runnable {
    private MenuScreen menu;
    private MatchSession match;
    private StandingsTable table;
    private SoundPlayer soundController;
    private ListMenu help;
    private TeamDatabase teams;
    private RecordStorage recordStore;
    private GameScreen canvas;
    private String homeTeam;
    private String awayTeam;
    private Thread worker;
    /**
     * This is the full match length in minutes; each MatchSession gets half of it in milliseconds,
     * so the default 3 gives 60000 * 3 / 2 = 90000 ms.
     */
    private int matchMinutes = 3;
    private boolean musicOn;
    private boolean vibrationOn;
    /**
     * Set once a match has been started or resumed, so saveMatch can tell a finished match (delete
     * its record) from a session in which no match was ever played (leave the record alone).
     */
    private boolean matchStarted = false;
    private boolean tournamentMode;
    /**
     * New matches reset this to true; a resumed match takes the value from its saved state.
     */
    private boolean awayChangesKit = true;
    /**
     * One shared instance, handed to other objects through getCrc.
     */
    private Crc32 crc = new Crc32();

    public GameMidlet() {
        teams = new TeamDatabase(this);
        try {
            recordStore = new RecordStorage();
            // The settings record holds a boolean, a boolean and an int, in the same order that
            // saveSettings writes them; changing one side needs the same change on the other.
            byte[] bytes = recordStore.readRecord(RecordStorage.STORE_SETTINGS);
            if (bytes != null) {
                ByteArrayInputStream bufferStream = new ByteArrayInputStream(bytes);
                DataInputStream in = new DataInputStream(bufferStream);
                musicOn = in.readBoolean();
                vibrationOn = in.readBoolean();
                matchMinutes = in.readInt();
                bufferStream.close();
                bufferStream = null;
                in = null;
            } else {
                // No record yet (first run): sound and vibration default to on and matchMinutes
                // keeps its default.
                musicOn = true;
                vibrationOn = true;
            }
        } catch (Exception e) {
            // Any failure, such as a truncated record, turns both off even if they were read;
            // matchMinutes keeps whatever was read before the failure, or 3.
            musicOn = false;
            vibrationOn = false;
        }
        // Order matters here: menu.init needs the canvas, table.setup needs the menu's size, and
        // the table must get this MIDlet before it can look up team names.
        canvas = new GameScreen();
        canvas.setMidlet(this);
        menu = new MenuScreen();
        menu.init(this, canvas);
        menu.setState(MenuScreen.STATE_LOGO);
        soundController = new SoundPlayer();
        table = new StandingsTable();
        table.setup(this, menu.getWidth(), menu.getHeight());
        canvas.setScreen(menu);
        help = new ListMenu();
    }

    protected void pauseApp() {
        // Only a running match is sent back to the menu; the match object is kept, so resumeMatch
        // can show it again. GameScreen.hideNotify also calls this.
        if (canvas.getScreen() instanceof MatchSession) {
            showMenu();
        }
    }

    protected void startApp() throws MIDletStateChangeException {
        if (canvas instanceof Displayable) Display.getDisplay(this).setCurrent(canvas);
    }

    public void exitGame() {
        destroyApp(false);
    }

    protected void destroyApp(boolean unconditional) {
        // The unfinished match is written to its store before the platform is told the MIDlet is
        // gone.
        saveMatch();
        notifyDestroyed();
    }

    public void endMatch() {
        if (tournamentMode) {
            // In league mode the two teams' scores are passed to the table.
            table.playMatch(match.getPlayerTeam().getScore(), match.getOpponentTeam().getScore());
            // The result has already been counted by playMatch, so this check shows whether the
            // player's team has now played all of its games.
            if (table.isFinished()) {
                menu.setState(MenuScreen.STATE_CUP);
            } else {
                menu.setState(MenuScreen.STATE_LINEUP);
            }
            // The tournament record is rewritten after every match and includes the menu's squad
            // bytes; deserialize reads those bytes back.
            recordStore.writeRecord(RecordStorage.STORE_TOURNAMENT, table.serialize(menu.getSquad()));
        } else {
            menu.setState(MenuScreen.STATE_MAIN_MENU);
        }
        // The match is over, so its saved state is removed; hasSavedMatch then reports false.
        recordStore.deleteStore(RecordStorage.STORE_MATCH);
        canvas.setScreen(menu);
        match = null;
        Runtime.getRuntime().gc();
    }

    public void showMenu() {
        menu.setState(MenuScreen.STATE_MENU_DEFAULT);
        canvas.setScreen(menu);
    }

    public void startMatch(String home, String away) {
        if (match != null) {
            match = null;
            Runtime.getRuntime().gc();
        }
        match = new MatchSession();
        // Gives the session half the match length in milliseconds, which is one half of play.
        match.init(this, canvas, 60000 * matchMinutes / 2);
        homeTeam = home;
        awayTeam = away;
        awayChangesKit = true;
        // The slow match set-up runs on its own thread, so startMatch returns at once; run() shows
        // the match screen when set-up completes.
        worker = new Thread(this);
        worker.start();
    }

    public void resumeMatch() {
        if (match != null) {
            canvas.setScreen(match);
        } else {
            match = new MatchSession();
            match.init(this, canvas, 60000 * matchMinutes / 2);
            // Restores a saved match; team names and the kit flag are then read back from the
            // restored session rather than from the fields.
            match.loadState(recordStore.readRecord(RecordStorage.STORE_MATCH));
            homeTeam = match.getOpponentName(false);
            awayTeam = match.getOpponentName(true);
            awayChangesKit = match.isAwayChangingKit();
            canvas.setScreen(match);
            matchStarted = true;
        }
    }

    public void run() {
        match.startMatch(homeTeam, awayTeam, awayChangesKit);
        canvas.setScreen(match);
        matchStarted = true;
        // Only this worker sets matchStarted and switches to the match screen for a new match.
        worker = null;
    }

    public BattleField findTeam(String name, int side, boolean hasAi) {
        return teams.findTeam(name, side, hasAi);
    }

    public String[] getTeamNames() {
        return teams.getTeamNames();
    }

    public int getSquadEntry(int index) {
        return menu.getSquadEntry(index);
    }

    public void startFriendly(String home, String away) {
        tournamentMode = false;
        startMatch(home, away);
    }

    public void loadTournament() {
        // Nothing happens when no tournament is saved. deserialize also restores the squad, which
        // getCurrentTeam and sortTable need in order to look up names, and sortTable rebuilds the
        // display order because it is not stored.
        byte[] bytes = recordStore.readRecord(RecordStorage.STORE_TOURNAMENT);
        if (bytes != null) {
            table.deserialize(bytes);
            bytes = null;
            homeTeam = table.getCurrentTeam();
            table.sortTable();
        }
    }

    public boolean hasSavedTournament() {
        return recordStore.hasRecords(RecordStorage.STORE_TOURNAMENT);
    }

    public String getHomeTeam() {
        return homeTeam;
    }

    public void startTournamentMatch(String home, String away) {
        tournamentMode = true;
        startMatch(home, away);
    }

    public void newTournament() {
        // The fresh table is saved at once, so hasSavedTournament is true even before the first
        // match.
        table.reset();
        recordStore.writeRecord(RecordStorage.STORE_TOURNAMENT, table.serialize(menu.getSquad()));
    }

    public byte[] getSquad() {
        return menu.getSquad();
    }

    public void setSquad(byte[] bs) {
        menu.setSquad(bs);
    }

    public int getTablePlace() {
        return table.findCurrent();
    }

    public boolean isTournamentOver() {
        return table.isFinished();
    }

    public boolean hasResults() {
        // getScores returns null until a round has been played, so this is false at the start of a
        // tournament.
        return table.getScores() != null;
    }

    public String getOpponentName() {
        return table.getOpponentName();
    }

    public int[][] getFixtures() {
        return table.getFixtures();
    }

    public int[][] getResults() {
        return table.getResults();
    }

    public void drawTable(Graphics g) {
        table.drawTable(g);
    }

    public void scrollUp() {
        table.scrollBack();
    }

    public void scrollDown() {
        table.scrollForward();
    }

    public void selectPrevious() {
        table.selectUp();
    }

    public void selectNext() {
        table.selectDown();
    }

    public boolean isTournament() {
        return tournamentMode;
    }

    public void setTournament(boolean tournament) {
        tournamentMode = tournament;
        // Turning tournament mode on also reloads the saved league.
        if (tournamentMode) loadTournament();
    }

    public void playEffect(int action) {
        // Action codes: 0 title tune, 1 kick-off tune, 2 silent, 3 vibrate, 4 stop; each is muted
        // by its setting.
        if (action == 0 && musicOn) {
            soundController.playTitle();
        } else if (action == 1 && musicOn) {
            soundController.playKickOff();
        } else if (action == 2 && musicOn) {
            // no sound is assigned to this action
        } else if (action == 3 && vibrationOn) {
            soundController.vibrate();
        } else if (action == 4 && musicOn) {
            soundController.onStop();
        }
    }

    public void stopMelody() {
        if (musicOn) soundController.stopMelody();
    }

    public int getLoadStep() {
        return match.getLoadStep();
    }

    public void paintHelp(Graphics g) {
        help.paint(g);
    }

    public void scrollHelpDown() {
        help.scrollDown();
    }

    public void scrollHelpUp() {
        help.scrollUp();
    }

    public void focusHelp() {
        help.onFocus();
    }

    public void nextHelpList() {
        help.nextList();
    }

    public void setHelpList(int mode) {
        help.setList(mode);
    }

    public void saveSettings(boolean musicOn, boolean vibrationOn, int matchMinutes) {
        // The fields are updated before the write, so new settings take effect for this session
        // even if saving fails.
        this.musicOn = musicOn;
        this.vibrationOn = vibrationOn;
        this.matchMinutes = matchMinutes;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeBoolean(musicOn);
            out.writeBoolean(vibrationOn);
            out.writeInt(matchMinutes);
            // The layout matches what the constructor reads: music flag, vibration flag, then
            // minutes as an int.
            recordStore.writeRecord(RecordStorage.STORE_SETTINGS, buffer.toByteArray());
            buffer.close();
            buffer = null;
            out = null;
        } catch (IOException e) {
        }
    }

    public void saveMatch() {
        // A live match is saved. With no match, a record is deleted only if a match ran in this
        // session; otherwise a record left from an earlier session is kept.
        if (match != null) recordStore.writeRecord(RecordStorage.STORE_MATCH, match.saveState());
        else if (matchStarted) recordStore.deleteStore(RecordStorage.STORE_MATCH);
    }

    public boolean hasSavedMatch() {
        return recordStore.hasRecords(RecordStorage.STORE_MATCH);
    }

    public boolean isNoMatch() {
        return match == null;
    }

    public boolean isMusicOn() {
        return musicOn;
    }

    public boolean isVibrationOn() {
        return vibrationOn;
    }

    public int getMatchMinutes() {
        return matchMinutes;
    }

    public Crc32 getCrc() {
        return crc;
    }
}

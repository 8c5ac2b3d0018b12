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
 * Owns the game's lifetime: record 2 holds settings, record 1 the league table plus squad, record
 * 0 a paused match.
 */
public class GameMidlet extends MIDlet implements Runnable {
    private MenuScreen menu;
    private MatchSession match;
    private StandingsTable controller;
    private SoundPlayer soundController;
    private ListMenu overlay;
    private TeamDatabase teams;
    private RecordStorage recordStore;
    private GameScreen canvas;
    private String homeTeam;
    private String awayTeam;
    private Thread worker;
    private int matchMinutes = 3;
    private boolean musicOn;
    private boolean vibrationOn;
    private boolean finished = false;
    private boolean replayMode;
    private boolean flag = true;
    private Crc32 settings = new Crc32();

    public GameMidlet() {
        teams = new TeamDatabase(this);
        try {
            recordStore = new RecordStorage();
            // Settings record layout is two booleans then an int, the same order saveSettings
            // writes them.
            byte[] bytes = recordStore.readRecord(2);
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
                // First launch with no settings record turns sound and vibration on; matchMinutes
                // keeps its default of 3.
                musicOn = true;
                vibrationOn = true;
            }
        } catch (Exception e) {
            // A failed read turns sound and vibration off; matchMinutes keeps whatever was read
            // before the failure.
            musicOn = false;
            vibrationOn = false;
        }
        canvas = new GameScreen();
        canvas.setMidlet(this);
        menu = new MenuScreen();
        menu.init(this, canvas);
        menu.setState(0);
        soundController = new SoundPlayer();
        controller = new StandingsTable();
        // The table is set up before the menu becomes the screen so menu states can query
        // standings at once.
        controller.setup(this, menu.getWidth(), menu.getHeight());
        canvas.setScreen(menu);
        overlay = new ListMenu();
    }

    protected void pauseApp() {
        // Leaving a running match drops to the pause menu; the match object is kept so resumeMatch
        // can continue it.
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
        // Saving here writes the in-progress match to record 0 so it survives the exit.
        saveMatch();
        notifyDestroyed();
    }

    public void endMatch() {
        if (replayMode) {
            // In league mode the two teams' scores are passed to the table.
            controller.playMatch(match.getPlayerCar().getProgress(), match.getOpponentCar().getProgress());
            if (controller.isFinished()) {
                menu.setState(17);
            } else {
                menu.setState(14);
            }
            // The table is written back after every league match so progress persists even if the
            // app is killed.
            recordStore.writeRecord(1, controller.serialize(menu.getSquad()));
        } else {
            menu.setState(2);
        }
        // A finished match must not be offered for resume, so its saved snapshot is removed.
        recordStore.deleteStore(0);
        canvas.setScreen(menu);
        match = null;
        // Dropping the match and forcing a collection frees its memory before the menu needs it.
        Runtime.getRuntime().gc();
    }

    public void showMenu() {
        menu.setState(4);
        canvas.setScreen(menu);
    }

    public void startMatch(String home, String away) {
        if (match != null) {
            match = null;
            Runtime.getRuntime().gc();
        }
        match = new MatchSession();
        // Duration is split per half in milliseconds, for example 3 minutes gives 60000 * 3 / 2 =
        // 90000.
        match.init(this, canvas, 60000 * matchMinutes / 2);
        homeTeam = home;
        awayTeam = away;
        flag = true;
        // Loading runs on a worker thread so the UI thread keeps painting during setup.
        worker = new Thread(this);
        worker.start();
    }

    public void resumeMatch() {
        if (match != null) {
            canvas.setScreen(match);
        } else {
            match = new MatchSession();
            match.init(this, canvas, 60000 * matchMinutes / 2);
            // Rebuilds a match from record 0; home and away names come from the restored state.
            match.loadState(recordStore.readRecord(0));
            homeTeam = match.getOpponentName(false);
            awayTeam = match.getOpponentName(true);
            flag = match.isSingleLap();
            canvas.setScreen(match);
            // Marks that a match was started, so saveMatch later deletes record 0 if no match is
            // live.
            finished = true;
        }
    }

    public void run() {
        match.startRace(homeTeam, awayTeam, flag);
        canvas.setScreen(match);
        // Set only after the match becomes the screen, so saveMatch sees a started match.
        finished = true;
        worker = null;
    }

    public BattleField findTeam(String name, int index, boolean flag) {
        return teams.findTeam(name, index, flag);
    }

    public String[] getTeamNames() {
        return teams.getTeamNames();
    }

    public int getScreenState(int index) {
        return menu.getSquadEntry(index);
    }

    public void startNewMatch(String home, String away) {
        replayMode = false;
        startMatch(home, away);
    }

    public void loadState() {
        byte[] bytes = recordStore.readRecord(1);
        if (bytes != null) {
            controller.deserialize(bytes);
            bytes = null;
            homeTeam = controller.getCurrentTeam();
            controller.sortTable();
        }
    }

    public boolean hasSavedState() {
        return recordStore.hasRecords(1);
    }

    public String getHomeTeam() {
        return homeTeam;
    }

    public void startReplay(String home, String away) {
        replayMode = true;
        startMatch(home, away);
    }

    /**
     * Starts a new league: clears the table and overwrites record 1 with the empty standings and
     * current squad.
     */
    public void saveState() {
        controller.reset();
        recordStore.writeRecord(1, controller.serialize(menu.getSquad()));
    }

    public byte[] getBoardState() {
        return menu.getSquad();
    }

    public void setBoardState(byte[] bs) {
        menu.setSquad(bs);
    }

    public int getTurn() {
        return controller.findCurrent();
    }

    public boolean isGameOver() {
        return controller.isFinished();
    }

    public boolean hasLastMove() {
        return controller.getScores() != null;
    }

    public String getPlayerName() {
        return controller.getOpponentName();
    }

    public int[][] getTable() {
        return controller.getPairs();
    }

    public int[][] getPreviousTable() {
        return controller.getPairStats();
    }

    public void paintGame(Graphics g) {
        controller.drawTable(g);
    }

    public void scrollUp() {
        controller.scrollBack();
    }

    public void scrollDown() {
        controller.scrollForward();
    }

    public void selectPrevious() {
        controller.selectUp();
    }

    public void selectNext() {
        controller.selectDown();
    }

    public boolean isReplay() {
        return replayMode;
    }

    public void setReplay(boolean replay) {
        replayMode = replay;
        if (replayMode) loadState();
    }

    public void handleKey(int action) {
        // Action codes: 0 hit, 1 fail, 2 silent, 3 vibrate, 4 stop; each is muted by its setting.
        if (action == 0 && musicOn) {
            soundController.playHit();
        } else if (action == 1 && musicOn) {
            soundController.playFail();
        } else if (action == 2 && musicOn) {
            // no sound is assigned to this action
        } else if (action == 3 && vibrationOn) {
            soundController.vibrate();
        } else if (action == 4 && musicOn) {
            soundController.onStop();
        }
    }

    public void onFocus() {
        if (musicOn) soundController.stopMelody();
    }

    public int getMatchScore() {
        return match.getLoadStep();
    }

    public void paintOverlay(Graphics g) {
        overlay.paint(g);
    }

    public void showOverlay() {
        overlay.scrollDown();
    }

    public void hideOverlay() {
        overlay.scrollUp();
    }

    public void updateOverlay() {
        overlay.onFocus();
    }

    public void tickOverlay() {
        overlay.nextList();
    }

    public void setOverlayMode(int mode) {
        overlay.setList(mode);
    }

    /**
     * Stored layout must match the constructor's read order: music, vibration, minutes.
     */
    public void saveSettings(boolean musicOn, boolean vibrationOn, int matchMinutes) {
        this.musicOn = musicOn;
        this.vibrationOn = vibrationOn;
        this.matchMinutes = matchMinutes;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeBoolean(musicOn);
            out.writeBoolean(vibrationOn);
            out.writeInt(matchMinutes);
            recordStore.writeRecord(2, buffer.toByteArray());
            buffer.close();
            buffer = null;
            out = null;
        } catch (IOException e) {
        }
    }

    public void saveMatch() {
        // A live match is saved; otherwise a leftover snapshot is deleted once any match was
        // started.
        if (match != null) recordStore.writeRecord(0, match.saveState());
        else if (finished) recordStore.deleteStore(0);
    }

    public boolean hasSavedMatch() {
        return recordStore.hasRecords(0);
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

    public Crc32 getSettings() {
        return settings;
    }
}

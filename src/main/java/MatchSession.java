/*
 * Runs one match between the player team and an opponent team. A 100 ms timer calls tick(), which
 * advances the state machine kept in state; the key callbacks set inputAction, inputMode,
 * stateCounter and other fields that the next tick reads. Open play runs in STATE_PLACE. Most
 * stoppages set state to STATE_MOVE with a nextState, and after a 15-tick banner switchState()
 * copies nextState into state and calls the matching start method, which lays out the units and
 * gives the ball to one team's selected unit. The opponent's restarts release by themselves,
 * usually from STATE_SELECT after 10 ticks, while the player aims, charges and times kicks with
 * keys; every kick, pass and throw is launched through endMove(). paintBackground, paintScreen and
 * paintOverlay draw each frame in layers, gated by needsRedraw and repaintPending, and saveState
 * and loadState write and read the session's fields in one fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One match session: runs the game state machine on a timer, handles key
 * input, draws the field and the overlay, and saves or restores its state.
 */
public class MatchSession implements Screen {

    //session states
    protected static final int STATE_NONE = 0;
    /**
     * tick() has no case for this state, so the session waits here after startMatch until FIRE
     * moves it to STATE_OVER, where the player aims the first kick-off. The overlay shows the
     * scoreboard meanwhile.
     */
    protected static final int STATE_START = 1;
    /**
     * Opponent wind-up before a restart release: tick() waits 10 ticks, one second at the 100 ms
     * timer, then calls endMove(true) and goes back to previousState or on to PLACE.
     */
    protected static final int STATE_SELECT = 2;
    /**
     * Open play: the clock, unit updates, ball flight, pick-ups, tackles and every out-of-play
     * test run in this tick case.
     */
    protected static final int STATE_PLACE = 3;
    /**
     * Banner state: after 15 ticks tick() clears message and switchState() enters nextState.
     */
    protected static final int STATE_MOVE = 4;
    /**
     * Half-time banner: after 15 ticks both teams flip ends and switchState() runs the kick-off.
     */
    protected static final int STATE_TURN = 5;
    /**
     * Entered when the full-time banner ends; its tick calls the controller's endMatch.
     */
    protected static final int STATE_CROSS = 6;
    /**
     * Line-out: the player picks a receiver here, then the throw flies for 5 ticks before play
     * returns to PLACE.
     */
    protected static final int STATE_WAIT = 7;
    /**
     * Drop-out kick, aimed with the reticle in the same way as the kick-off.
     */
    protected static final int STATE_SPEED = 8;
    /**
     * First penalty menu after a foul. The opponent chooses through its team phase, the player
     * with keys 1 and 2.
     */
    protected static final int STATE_BRAKE = 9;
    /**
     * Second penalty menu, answered with keys 1 to 3. tick() has no case for it, so it only waits
     * for a key.
     */
    protected static final int STATE_COUNT = 10;
    /**
     * Penalty kick at goal, driven by the same meters and flight code as STATE_REPLAY.
     */
    protected static final int STATE_DECIDE = 11;
    /**
     * Scrum contest, which shares its tick case with STATE_HINT.
     */
    protected static final int STATE_PAUSE = 12;
    /**
     * Only a switchState target: startFiveYardScrum ends in startScrum, which sets STATE_PAUSE, so
     * tick() never runs in this state.
     */
    protected static final int STATE_RESULT = 13;
    protected static final int STATE_OVER = 14;
    /**
     * Conversion kick after a try, using the aim and power meters.
     */
    protected static final int STATE_REPLAY = 15;
    /**
     * Contest started by a tackle; it ticks exactly like STATE_PAUSE.
     */
    protected static final int STATE_HINT = 16;
    /**
     * Restart in which the holder set up by startCountdown keeps the ball for 10 ticks, after
     * which play resumes in PLACE without a kick.
     */
    protected static final int STATE_LOAD = 17;
    /**
     * The contest winner's unit runs to the ball, picks it up and releases it at once.
     */
    protected static final int STATE_EXIT = 18;
    /**
     * Penalty option kicked from a startCountdown layout; when the player kicks it is aimed like
     * the kick-off.
     */
    protected static final int STATE_MENU = 19;
    private final int SIDE_NONE = 0;
    private final int SIDE_LEFT = 1;
    private final int SIDE_RIGHT = 2;
    private final int SIDE_CENTER = 3;
    /**
     * Values for sideByte and prevSide. The end of the PLACE tick sets DIR_UP (0) while the player
     * team holds the ball and DIR_DOWN (1) while the opponent does.
     */
    private final byte DIR_UP = 0;
    private final byte DIR_DOWN = 1;
    protected static final int LIMIT_SHORT = 100;
    /**
     * Compared with ticksSinceKey × 100, so a direction key less than 4 ticks after the last one
     * counts as quick: 3 ticks give 300, under 400.
     */
    protected static final int LIMIT_MEDIUM = 400;
    protected static final int LIMIT_LONG = 750;
    /**
     * Length of the swerve window after a release in PLACE. stateCounter × 100 reaches 1250 at 13,
     * so rotation can happen on window ticks 1 to 12.
     */
    protected static final int LIMIT_MAX = 1250;
    protected static final int FRAME_SKIP = 3;
    private final int MAX_TURNS = 10;

    //active match components
    private GameMidlet controller;
    /**
     * Source of the view size and target of repaint requests; getWidth, getHeight, repaint and
     * serviceRepaints all forward to it, so init must run before any of them.
     */
    private GameScreen canvas;
    /**
     * The team the keys drive: its selected unit is the one handleKey moves, the arrow marks and
     * the charge releases.
     */
    private BattleField playerTeam;
    private BattleField opponentTeam;
    /**
     * Shared by both teams. While a selected unit holds it, the PLACE tick moves it to that unit's
     * draw position.
     */
    private Ball ball;
    private CourseRenderer pitch;
    /**
     * Non-null only between resume() and pause(); its thread is the one that calls tick().
     */
    private Timer timer;
    private Image postImage;
    private Image swerveImage;
    private Image targetImage;
    private Image arrowImage;
    private Image passRingImage;
    private Image directionMeterImage;
    private Image hitAndMissImage;

    //message text
    private String message;
    /**
     * Second line of both penalty menus, built when the penalty is awarded in the PLACE tick.
     */
    private String outcomeText;

    /**
     * Drives the opponent's chances and the random line-out receiver.
     */
    private Random random;

    //session flags
    private boolean running;
    /**
     * When true, restarts give the ball to the opponent team's selected unit and the opponent
     * releases it with endMove(true); when false, the player team's unit takes it and the keys
     * release it. scoreTry and the award methods set it for the restart they queue.
     */
    private boolean isPlayerTurn;
    /**
     * Makes the 40-minute swap of ends happen once per match.
     */
    private boolean halfTimeReached;
    /**
     * Passed to both teams' loadSprite and saved with the session, so a loaded match rebuilds the
     * same kits.
     */
    private boolean awayChangesKit;
    /**
     * Becomes true in a contest once both teams report allReady() or 76 ticks have passed; the
     * lane meter runs only after that.
     */
    private boolean settled;
    /**
     * True from the tick the ball enters an in-goal area until it leaves the in-goal test, so
     * prevSide is recorded on entry only.
     */
    private boolean inGoal;
    /**
     * Cleared at the start of every tick and set again only while the player carries the ball in
     * an in-goal area. While set, tick forces an immediate paint and the overlay shows the
     * grounding prompt.
     */
    private boolean showHint;
    /**
     * Whether paintOverlay draws the vertical lane bar. It is toggled on each meter tick while a
     * contest is finishing, which makes the bar blink.
     */
    private boolean inverted;
    /**
     * Set when laneIndex first reaches 5. From then on the contest ends after more than 8 marker
     * reversals or the first lane lost.
     */
    private boolean finishing;

    //scroll position
    private int cameraX;
    private int cameraY;
    /**
     * World position of the aiming reticle's top-left; the aimed kick points at targetX + 8,
     * targetY + 8.
     */
    private int targetX;
    private int targetY;

    //active indexes
    private int selectedIndex;
    /**
     * Contest position from 0 to 5, counted as lanes of the 5-lane bar held by the player team. 0
     * ends the contest, and startResult gives the ball to the player team whenever it is above 0.
     */
    private int laneIndex;
    /**
     * Ball y recorded by endMove at every release.
     */
    private int lastY;

    /**
     * Marker reversals in the current contest. While it is 5 or less and isPlayerTurn is false,
     * the marker moves 1 per tick instead of 2.
     */
    private int turnCount;

    //state machine values
    private int state;
    /**
     * Where switchState() goes when a banner or menu state ends; usually set together with state =
     * STATE_MOVE.
     */
    private int nextState;
    /**
     * The held game action: 1, 2, 5 or 6 for scrolling or swerving, 8 while a kick is being
     * charged, or 0.
     */
    private int inputAction;
    /**
     * 0 when idle, 1 after the player's release, 2 after the opponent's release, 3 while the
     * player swerves the ball. Modes 1 and 3 also stop the selected units' own tick in PLACE.
     */
    private int inputMode;
    /**
     * Per-state tick count, reset by the start methods and by endMove. It also carries the power
     * that a player release passes to launch.
     */
    private int stateCounter;
    /**
     * Match clock in minutes: half time at 40, full time at 80.
     */
    private int clockMinutes;

    private int laneOffset;
    private int direction;
    /**
     * Duration given to init; halfLength / 40 milliseconds make one clock minute.
     */
    private int halfLength;
    /**
     * Ticks counted since the last clock minute.
     */
    private int clockTicks;
    /**
     * Heading given to the kicking or throwing unit by the restart setups and by the aimed kick.
     */
    private int targetAngle;
    /**
     * State left by the last switchState, or the state a start method moved away from when it went
     * to SELECT. The SELECT tick and moveDelay read it to know which restart is ending.
     */
    private int previousState;
    /**
     * Progress from 0 to 100 that getLoadStep reports while startMatch or loadState runs.
     */
    private int loadStep;
    /**
     * Line-out flag: 0 while the throw is being aimed, 1 once it is in the air. The WAIT tick
     * follows the receiver while 0 and the ball while 1.
     */
    private int pending;
    /**
     * Result of the last contest check: 1 for a lane won, -1 for a lane lost, 0 before any check.
     * It picks the hit or miss label.
     */
    private int swerveDirection;
    /**
     * PLACE ticks since the last key passed to the selected unit.
     */
    private int ticksSinceKey;
    /**
     * Kick meter phase: 0 and 1 sweep meterA up and down, 2 and 3 sweep meterB, 4 cycles
     * meterStep, and 5 means the ball is in flight.
     */
    private int phase;
    /**
     * Aim reading from 0 to 32 in steps of 4, with 16 as the middle; meterB works the same way.
     */
    private int meterA;
    private int meterB;
    /**
     * Power reading from 0 to 8; the player's kick gets launch power 8 + 2 × meterStep.
     */
    private int meterStep;
    /**
     * laneOffset at the moment FIRE was pressed in a contest, cleared on every meter tick. 0 means
     * no press, so a press with the marker at 0 also counts as none.
     */
    private int queuedLane;
    /**
     * Tick counter shared by two uses: the line-out flight (PLACE after 5) and the 10-tick wait
     * after a contest settles.
     */
    private int countdown;
    /**
     * Marker reversals, counted like turnCount but reset when the contest starts finishing; more
     * than 8 ends it.
     */
    private int turnsTaken;

    /**
     * Which team last held the ball, as DIR_UP or DIR_DOWN. The dead-ball rules read it to choose
     * between a five-yard scrum and a drop-out.
     */
    private byte sideByte;
    /**
     * sideByte as it was when the ball entered an in-goal area; touchDown reads it when a team
     * grounds in its own in-goal.
     */
    private byte prevSide;

    //paint flags
    private boolean needsRedraw;
    /**
     * One-shot request to draw the field and units, cleared at the end of paintOverlay.
     */
    private boolean repaintPending;

    /**
     * message and outcomeText start as empty strings, so paintOverlay's width call and saveState's
     * writeUTF have a string before anything else sets them.
     */
    public MatchSession() {
        this.message = new String();
        this.outcomeText = new String();
        random = new Random();
    }

    /**
     * Must run before startMatch or loadState: it stores controller and canvas, which every size
     * and repaint call goes through. It does not start the timer; resume() does that.
     */
    public void init(GameMidlet controller, GameScreen canvas,
            int val) {
        this.controller = controller;
        this.halfLength = val;
        this.canvas = canvas;
        try {
            postImage = Image.createImage("/gfx/posts.png");
            swerveImage = Image.createImage("/gfx/swerve.png");
            targetImage = Image.createImage("/gfx/target.png");
            arrowImage = Image.createImage("/gfx/arrow.png");
            passRingImage = Image.createImage("/gfx/passRing.png");
            directionMeterImage = Image.createImage("/gfx/directionMeter.png");
            hitAndMissImage = Image.createImage("/gfx/hitAndMiss.png");
        } catch (IOException e) {
        }
        // STATE_NONE has no tick() case, so ticks do nothing until startMatch or loadState sets a
        // real state.
        state = STATE_NONE;
        inputAction = 0;
        inputMode = 0;
        this.message = GameConstants.getMessage(GameConstants.msgPressFire);
        needsRedraw = true;
        repaintPending = false;
    }

    /**
     * First tick after 100 ms, then one every 100 ms; every tick count in this class is in these
     * steps.
     */
    private void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {

            public void run() {
                tick();
            }
        }, 100L, 100L);
    }

    /**
     * Cancelling and dropping the reference lets resume() build a new Timer, because a cancelled
     * java.util.Timer cannot schedule again.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Builds a match in a fixed order. Both teams come first, because the colour test needs both;
     * then the pitch, then the ball at the player's selected unit, since startKickOff reads the
     * pitch size and moves the ball. loadStep rises from 0 to 100 for getLoadStep, and state is
     * then forced to STATE_START whatever startKickOff chose.
     */
    public void startMatch(String playerName, String opponentName,
            boolean awayChangesKit) {
        loadStep = 0;
        this.awayChangesKit = awayChangesKit;
        loadStep = 10;

        playerTeam = controller.findTeam(playerName, 4, false);
        loadStep = 30;

        opponentTeam = controller.findTeam(opponentName, 0, true);
        loadStep = 50;

        resolveColourClash();
        initPitch();
        loadStep = 80;

        this.showHint = false;
        halfTimeReached = false;
        clockTicks = 0;
        clockMinutes = 0;
        this.ball = new Ball(playerTeam.selectedUnit().getDrawX(), playerTeam.selectedUnit().getDrawY(), getWidth(), getHeight());
        loadStep = 90;

        cameraX = ball.getX() - (getWidth() >> 1);
        cameraY = ball.getY() - (getHeight() >> 1);
        // On a new MatchSession isPlayerTurn is false and previousState is 0, so this first
        // kick-off gives the ball to the player team's selected unit.
        startKickOff();
        state = STATE_START;
        loadStep = 100;
    }

    // Treats similar team colours as clashing so the sprites can tell them apart.
    private void resolveColourClash() {
        int pCol = playerTeam.getPrimaryColor();
        int oCol = opponentTeam.getPrimaryColor();

        // Equal colours clash, and so does any pair inside {BLUE_RGB, DARK_BLUE_RGB} or inside
        // {GREEN_RGB, DARK_GREEN_RGB}: blue against dark blue counts, blue against green does not.
        boolean coloursClash = pCol == oCol;

        if (!coloursClash && ((((pCol == BattleField.BLUE_RGB) || (pCol == BattleField.DARK_BLUE_RGB))
                && ((oCol == BattleField.BLUE_RGB) || (oCol == BattleField.DARK_BLUE_RGB)))
                || (((pCol == BattleField.GREEN_RGB) || (pCol == BattleField.DARK_GREEN_RGB))
                && ((oCol == BattleField.GREEN_RGB) || (oCol == BattleField.DARK_GREEN_RGB))))) {
            coloursClash = true;
        }

        // Both teams get the same clash flag and awayChangesKit; loadState also calls this method
        // after it has read awayChangesKit back.
        playerTeam.loadSprite(controller.getCrc(), coloursClash, awayChangesKit);
        loadStep = 60;
        opponentTeam.loadSprite(controller.getCrc(), coloursClash, awayChangesKit);
        loadStep = 70;
    }

    public int getLoadStep() {
        return loadStep;
    }

    private void initPitch() {
        pitch = new CourseRenderer();
        pitch.setView(getWidth(), getHeight());
    }

    /**
     * Lays out both teams, puts the ball on the ground at the world centre and gives it to one
     * selected unit. It runs from startMatch and from switchState for STATE_OVER after
     * conversions, penalty goals and half time.
     */
    private void startKickOff() {
        controller.playEffect(1);
        this.stateCounter = 0;

        this.inputMode = 0;
        this.inputAction = 0;

        this.selectedIndex = -1;

        clearBallCarriers();

        // switchState has just set previousState to STATE_TURN when this follows half time, so the
        // second half starts with the opponent team kicking.
        if (this.previousState == STATE_TURN) {
            this.isPlayerTurn = true;
        }
        // sideByte starts as DIR_DOWN when the opponent has the ball and DIR_UP when the player
        // does, matching what the PLACE tick sets for a holder.
        this.sideByte = (this.isPlayerTurn) ? DIR_DOWN : DIR_UP;
        this.inputAction = 0;
        this.inputMode = 0;

        playerTeam.layoutUnits(14, 0, 0);
        opponentTeam.layoutUnits(14, 0, 0);

        ball.setX(pitch.getWorldWidth() >> 1);
        ball.setY(pitch.getWorldHeight() >> 1);
        this.ball.setAltitude(0);
        this.ball.reset(true);

        // With the opponent kicking, state moves to SELECT so tick() releases after 10 ticks with
        // moveDelay power 8. Otherwise state stays as it was, and the player aims from the reticle
        // placed below.
        if (this.isPlayerTurn) {
            previousState = state;
            state = STATE_SELECT;
            this.opponentTeam.selectedUnit()
                    .setPositionAndDirection(this.ball.getX(), this.ball.getY(),
                    this.opponentTeam.getSide());
            this.opponentTeam.selectedUnit().setHoldingBall(true);
            this.opponentTeam.removeFromOrder(opponentTeam.selectedUnit().getIndex());
        } else {
            this.playerTeam.selectedUnit()
                    .setPositionAndDirection(this.ball.getX(), this.ball.getY(),
                    this.playerTeam.getSide());
            this.playerTeam.selectedUnit().setHoldingBall(true);
            this.playerTeam.removeFromOrder(playerTeam.selectedUnit().getIndex());
            // The reticle sits 8 left of the kicker and 55 above it for side 4 or 35 below it
            // otherwise, that is toward the end the side attacks: pushTowardGoal credits side 4
            // with tries past y 96 at the top.
            this.targetX = this.playerTeam.selectedUnit().getScreenX() - 8;
            this.targetY = this.playerTeam.selectedUnit().getScreenY()
                    + ((this.playerTeam.getSide() == 4) ? -55 : 35);
        }

        cameraX = ball.getX() - (getWidth() >> 1);
        cameraY = ball.getY() - (getHeight() >> 1);

        this.ball.setLandscape(false);
    }

    /**
     * Runs from switchState for STATE_WAIT after the ball crossed a touchline. The team that did
     * not last hold the ball throws: sideByte DIR_UP, the player last, makes isPlayerTurn true and
     * so gives the throw to the opponent's unit 1.
     */
    private void startLineOut() {
        this.countdown = 0;
        this.pending = 0;
        this.stateCounter = 0;
        this.inputMode = 0;
        this.inputAction = 0;

        clearBallCarriers();

        this.isPlayerTurn = this.sideByte == DIR_UP;
        this.sideByte = (this.isPlayerTurn) ? DIR_DOWN : DIR_UP;

        // The ball is pulled back onto the touchline, and the thrower will face into the field: 90
        // degrees from the left line at x 0, 270 from the right line at the world width.
        if (ball.getX() < 0) {
            ball.setX(0);
            this.targetAngle = GameConstants.toRadians(GameConstants.toFixed(90));
        } else if (this.ball.getX() > this.pitch.getWorldWidth()) {
            this.ball.setX(this.pitch.getWorldWidth());
            this.targetAngle = GameConstants.toRadians(GameConstants.toFixed(270));
        }

        // A ball that went out without bouncing is thrown in level with the y it was released
        // from, as endMove recorded it in lastY.
        if (!this.ball.hasBounced()) {
            this.ball.setY(this.lastY);
        }
        this.ball.setAltitude(10);

        playerTeam
                .layoutUnits(7, this.ball.getX(), this.ball.getY());
        opponentTeam
                .layoutUnits(7, this.ball.getX(), this.ball.getY());

        if (this.isPlayerTurn) {
            this.previousState = this.state;
            this.state = STATE_SELECT;
            // Unit 1 throws; indexes 0 and 2 to 7 are the receivers that onKeyPressed cycles
            // through.
            this.opponentTeam.setSelected(1);
            this.opponentTeam.selectedUnit()
                    .setPositionAndDirection(this.ball.getX(), this.ball.getY(),
                    (this.ball.getX() <= 0) ? 2 : 6);
            this.opponentTeam.selectedUnit().setHoldingBall(true);
            this.opponentTeam.removeFromOrder(opponentTeam.selectedUnit().getIndex());
            this.pending = 1;
            // The opponent picks a receiver at random. Math.abs(nextInt() % 7) gives 0 to 6, with
            // 0 about half as likely as each other value because only a remainder of 0 maps to it;
            // randomThrowDirection turns that rank into a unit index.
            this.selectedIndex = randomThrowDirection(Math.abs(this.random.nextInt() % 7));
            this.opponentTeam.selectedUnit().setHeading(this.targetAngle);
        } else {
            this.playerTeam.setSelected(1);
            this.playerTeam.selectedUnit()
                    .setPositionAndDirection(this.ball.getX(), this.ball.getY(),
                    (this.ball.getX() <= 0) ? 2 : 6);
            this.playerTeam.selectedUnit().setHoldingBall(true);
            this.playerTeam.removeFromOrder(playerTeam.selectedUnit().getIndex());
            this.playerTeam.selectedUnit().setHeading(this.targetAngle);
            // The player starts on receiver 0, the first in the cycle. pending is still 0, so the
            // WAIT tick keeps the camera on that receiver until FIRE.
            this.selectedIndex = 0;
        }
        // Lifted by 10 here; endMove adds the 10 back when the throw is released in WAIT, or in
        // SELECT with nextState WAIT.
        ball.setY(ball.getY() - 10);

        cameraX = ball.getX() - (getWidth() >> 1);
        cameraY = ball.getY() - (getHeight() >> 1);

        this.ball.setLandscape(true);
    }

    /**
     * Sets up a drop-out after the ball went dead in an in-goal. The ball goes on the ground at x
     * 224 when it was on the right half, else 160, and startCountdown places kicker and receiver.
     * The player team kicks when isPlayerTurn is false and stays in SPEED to aim; otherwise SELECT
     * releases for the opponent after 10 ticks with power 8.
     */
    private void startDropOut() {
        this.stateCounter = 0;
        this.inputMode = 0;
        this.inputAction = 0;

        this.sideByte = (this.isPlayerTurn) ? DIR_DOWN : DIR_UP;

        this.targetAngle =
                Player.directionToAngle((this.isPlayerTurn) ? opponentTeam.getSide() : this.playerTeam.getSide());

        if (ball.getX() > this.pitch.getWorldWidth() >> 1) {
            ball.setX(224);
        } else {
            ball.setX(160);
        }

        // The kicking team's side picks the line: side 4 kicks from y 544, anything else from y
        // 224.
        if (((this.isPlayerTurn) && (opponentTeam.getSide() == 4))
                || ((!this.isPlayerTurn) && (this.playerTeam.getSide() == 4))) {
            this.ball.setY(544);
        } else {
            this.ball.setY(224);
        }

        this.ball.setAltitude(0);

        startCountdown();

        if (this.isPlayerTurn) {
            this.previousState = this.state;
            this.state = STATE_SELECT;
        }
    }

    /**
     * Sets up the conversion after a try. Only y moves; x stays where the try was scored. rowSide
     * is the kicking team's side, so side 4 places the ball at y 192 and side 0 at y 576, while
     * any other value leaves y unchanged.
     */
    private void startConversion() {
        this.inputMode = 0;
        this.inputAction = 0;
        this.message = GameConstants.getMessage(48);
        this.meterStep = 0;
        this.meterB = 0;
        this.meterA = 0;
        this.phase = 0;
        this.stateCounter = 0;

        clearBallCarriers();

        int rowSide = (this.isPlayerTurn) ? this.opponentTeam.getSide() : this.playerTeam
                .getSide();

        if (rowSide == 4) {
            this.ball.setY(192);
        } else if (rowSide == 0) {
            this.ball.setY(576);
        }
        this.ball.setAltitude(0);

        playerTeam.layoutUnits(15, 0, 0);
        opponentTeam.layoutUnits(15, 0, 0);

        if (this.isPlayerTurn) {
            this.opponentTeam.setSelected(9);
        } else {
            this.playerTeam.setSelected(9);
        }

        cameraX = ball.getX() - (getWidth() >> 1);
        cameraY = ball.getY() - (getHeight() >> 1);

        this.targetX = (this.cameraX - (getWidth() >> 1));
        this.targetY = (this.cameraY - (getHeight() >> 1));

        if (this.isPlayerTurn) {
            this.previousState = this.state;
            this.state = STATE_SELECT;

            this.opponentTeam
                    .selectedUnit()
                    .setPositionAndDirection(this.ball.getX(), this.ball.getY(),
                    this.opponentTeam.getSide());
            this.opponentTeam.selectedUnit().setHoldingBall(true);
            this.opponentTeam.removeFromOrder(opponentTeam.selectedUnit().getIndex());

            // atan2 gets the x distance to the world centre and the negated y distance to y 54
            // (side 4) or 682 (side 0), the same dx, -dy form used by the aimed kick in
            // onKeyPressed. The result is the kicker's heading, and meters frozen at 16 and 16
            // later add no swerve to it.
            this.targetAngle = GameConstants.atan2(
                    GameConstants.toFixed((pitch.getWorldWidth() >> 1)
                    - this.opponentTeam.selectedUnit().getScreenX()),
                    -GameConstants.toFixed(((this.opponentTeam.getSide() == 4)
                    ? 54 : 682) - this.opponentTeam.selectedUnit()
                    .getScreenY()));
            this.opponentTeam.selectedUnit().setHeading(this.targetAngle);
        } else {
            this.playerTeam
                    .selectedUnit()
                    .setPositionAndDirection(this.ball.getX(), this.ball.getY(),
                    this.playerTeam.getSide());
            this.playerTeam.selectedUnit().setHoldingBall(true);
            this.playerTeam.removeFromOrder(playerTeam.selectedUnit().getIndex());

            this.targetAngle = GameConstants.atan2(
                    GameConstants.toFixed((pitch.getWorldWidth() >> 1)
                    - this.playerTeam.selectedUnit().getScreenX()),
                    -GameConstants.toFixed(((this.playerTeam.getSide() == 4)
                    ? 54 : 682) - this.playerTeam.selectedUnit()
                    .getScreenY()));
            this.playerTeam.selectedUnit().setHeading(this.targetAngle);
        }

        this.ball.setLandscape(false);
    }

    /**
     * Shared by drop-outs, LOAD and MENU. Both teams select unit 9; the acting team's unit takes
     * the ball where it lies, and the other unit 9 stands 50 further along y, +50 for side 4 and
     * -50 otherwise. snapToTargets then puts everyone in place at once, and the reticle goes to
     * the player's unit 9 as in the kick-off.
     */
    private void startCountdown() {
        this.stateCounter = 0;
        clearBallCarriers();
        this.inputMode = 0;
        this.inputAction = 0;
        this.playerTeam.setSelected(9);
        this.opponentTeam.setSelected(9);

        if (this.isPlayerTurn) {
            this.opponentTeam
                    .selectedUnit()
                    .setPositionAndDirection(this.ball.getX(), this.ball.getY(),
                    this.opponentTeam.getSide());
            this.opponentTeam.selectedUnit().setHoldingBall(true);
            this.opponentTeam.removeFromOrder(opponentTeam.selectedUnit().getIndex());

            this.playerTeam
                    .selectedUnit()
                    .setPositionAndDirection(this.ball.getX(),
                    this.ball.getY() + ((this.playerTeam.getSide() == 4) ? 50 : -50),
                    this.playerTeam.getSide());
        } else {
            this.playerTeam
                    .selectedUnit()
                    .setPositionAndDirection(this.ball.getX(), this.ball.getY(),
                    this.playerTeam.getSide());
            this.playerTeam.selectedUnit().setHoldingBall(true);
            this.playerTeam.removeFromOrder(playerTeam.selectedUnit().getIndex());

            this.opponentTeam
                    .selectedUnit()
                    .setPositionAndDirection(
                    this.ball.getX(),
                    this.ball.getY()
                    + ((this.opponentTeam.getSide() == 4) ? 50 : -50),
                    this.opponentTeam.getSide());
        }

        this.playerTeam.snapToTargets();
        this.opponentTeam.snapToTargets();

        cameraX = ball.getX() - (getWidth() >> 1);
        cameraY = ball.getY() - (getHeight() >> 1);

        this.targetX = (this.playerTeam.selectedUnit().getScreenX() - 8);
        this.targetY = (this.playerTeam.selectedUnit().getScreenY() + ((this.playerTeam
                .getSide() == 4) ? -55 : 35));

        this.message = "";
    }

    /**
     * Sets up a penalty kick at goal. Unlike the conversion, y only moves when the ball lies
     * nearer that goal than 192 (side 4) or 576 (side 0): for side 4 a ball at y 150 moves to 192,
     * one at y 300 stays. The heading aims at y 64 or 672 rather than 54 or 682.
     */
    private void startPenalty() {
        this.inputMode = 0;
        this.inputAction = 0;
        this.message = GameConstants.getMessage(59);

        clearBallCarriers();

        this.meterStep = 0;
        this.meterB = 0;
        this.meterA = 0;
        this.phase = 0;
        this.stateCounter = 0;

        this.sideByte = (this.isPlayerTurn) ? DIR_DOWN : DIR_UP;

        int rowSide = (this.isPlayerTurn) ? opponentTeam.getSide() : this.playerTeam
                .getSide();

        if ((rowSide == 4) && (ball.getY() < 192)) {
            ball.setY(192);
        } else if ((rowSide == 0)
                && (ball.getY() > 576)) {
            ball.setY(576);
        }
        ball.setAltitude(0);

        playerTeam.layoutUnits(15, 0, 0);
        opponentTeam.layoutUnits(15, 0, 0);

        if (this.isPlayerTurn) {
            this.opponentTeam.setSelected(9);
        } else {
            this.playerTeam.setSelected(9);
        }

        this.cameraX = (ball.getX() - (getWidth() >> 1));
        this.cameraY = (ball.getY() - (getHeight() >> 1));

        this.targetX = (this.cameraX - (getWidth() >> 1));
        this.targetY = (this.cameraY - (getHeight() >> 1));

        if (this.isPlayerTurn) {
            this.previousState = state;
            this.state = STATE_SELECT;

            this.opponentTeam
                    .selectedUnit()
                    .setPositionAndDirection(this.ball.getX(), this.ball.getY(),
                    this.opponentTeam.getSide());
            this.opponentTeam.selectedUnit().setHoldingBall(true);
            this.opponentTeam.removeFromOrder(opponentTeam.selectedUnit().getIndex());

            this.targetAngle = GameConstants.atan2(
                    GameConstants.toFixed((pitch.getWorldWidth() >> 1)
                    - this.opponentTeam.selectedUnit().getScreenX()),
                    -GameConstants.toFixed(((this.opponentTeam.getSide() == 4) ? 64
                    : 672) - this.opponentTeam.selectedUnit().getScreenY()));
            this.opponentTeam.selectedUnit().setHeading(this.targetAngle);
        } else {
            this.playerTeam
                    .selectedUnit()
                    .setPositionAndDirection(this.ball.getX(), this.ball.getY(),
                    this.playerTeam.getSide());
            this.playerTeam.selectedUnit().setHoldingBall(true);
            this.playerTeam.removeFromOrder(playerTeam.selectedUnit().getIndex());

            this.targetAngle = GameConstants.atan2(GameConstants
                    .toFixed((this.pitch.getWorldWidth() >> 1)
                    - this.playerTeam.selectedUnit().getScreenX()),
                    -GameConstants.toFixed(((this.playerTeam.getSide() == 4) ? 64
                    : 672) - this.playerTeam.selectedUnit().getScreenY()));
            this.playerTeam.selectedUnit().setHeading(this.targetAngle);
        }

        this.ball.setLandscape(false);
    }

    /**
     * The team in isPlayerTurn's role decides the spot: side 4 puts the scrum at y 128 and side 0
     * at y 640, 32 inside the lines at 96 and 672.
     */
    private void startFiveYardScrum() {
        int rowSide = (this.isPlayerTurn) ? opponentTeam.getSide() : this.playerTeam
                .getSide();
        this.ball.setY((rowSide == 4) ? 128 : 640);

        startScrum();
    }

    /**
     * Builds a scrum: both teams' unit 1 bind 17 pixels apart over the ball, and x is clamped to
     * 25..359, so a ball at x 10 moves to 25. laneIndex starts at 2 when isPlayerTurn is true and
     * 3 when false, so the team the scrum is awarded to holds 3 of the 5 lanes. The contest then
     * runs in STATE_PAUSE.
     */
    private void startScrum() {
        this.turnsTaken = 0;
        this.turnCount = 0;
        this.swerveDirection = 0;
        this.laneOffset = 0;
        this.inputMode = 0;
        this.inputAction = 0;
        this.direction = 1;

        // inverted starts true so the lane bar is visible from the first settled frame.
        this.inverted = true;
        this.finishing = false;
        this.settled = false;
        this.message = "";
        this.stateCounter = 0;
        this.sideByte = (this.isPlayerTurn) ? DIR_DOWN : DIR_UP;

        int rowSide = (this.isPlayerTurn) ? opponentTeam.getSide() : this.playerTeam
                .getSide();

        this.ball.setAltitude(0);

        if (ball.getX() < 25) {
            ball.setX(25);
        } else if (this.ball.getX() > 359) {
            this.ball.setX(359);
        }
        clearBallCarriers();

        cameraX = ball.getX() - (getWidth() >> 1);
        cameraY = ball.getY() - (getHeight() >> 1);

        this.state = STATE_PAUSE;

        this.laneIndex = ((this.isPlayerTurn) ? 2 : 3);

        this.playerTeam.setSelected(1);
        this.playerTeam.selectedUnit().setPosX(this.ball.getX());
        this.playerTeam.selectedUnit().setPosY(this.ball.getY());
        this.playerTeam.selectedUnit().setMode(Player.STATE_FLIP);

        this.opponentTeam.setSelected(1);
        this.opponentTeam.selectedUnit().setPosX(this.playerTeam.selectedUnit().getRawX());
        this.opponentTeam.selectedUnit().setPosY(
                this.playerTeam.selectedUnit().getRawY() + ((this.opponentTeam.getSide() == 4) ? 17 : -17));
        this.opponentTeam.selectedUnit().setMode(Player.STATE_FLIP);

        this.playerTeam.removeFromOrder(playerTeam.selectedUnit().getIndex());
        this.opponentTeam.removeFromOrder(opponentTeam.selectedUnit().getIndex());
    }

    // Restarts play from the side that lost the contest.
    private void startResult() {
        // A full redraw is needed from now on; STATE_EXIT runs the chase to the ball.
        this.needsRedraw = true;
        this.state = STATE_EXIT;
        this.playerTeam.setSelected(this.playerTeam.getLeadIndex());
        this.opponentTeam.setSelected(this.opponentTeam.getLeadIndex());
        // laneIndex above 0 sends the player team's lead unit to the ball and anything else the
        // opponent's. The ball is placed 5 pixels from that team's focus unit, +5 for side 4 and
        // -5 otherwise.
        if (this.laneIndex > 0) {
            Player unit = this.playerTeam.getFocusUnit();
            this.ball.setX(unit.getScreenX());
            this.ball.setY(unit.getScreenY() + ((this.playerTeam.getSide() == 4) ? 5 : -5));
            this.playerTeam.selectedUnit().aimAt(this.ball.getX(), this.ball.getY());
            this.playerTeam.selectedUnit().setTarget(this.ball.getX(), this.ball.getY());
            this.playerTeam.selectedUnit().setMode(Player.STATE_SLIDE);
            this.sideByte = DIR_UP;
        } else {
            Player unit = this.opponentTeam.getFocusUnit();
            this.ball.setX(unit.getScreenX());
            this.ball.setY(unit.getScreenY() + ((this.opponentTeam.getSide() == 4) ? 5 : -5));
            this.opponentTeam.selectedUnit().aimAt(this.ball.getX(), this.ball.getY());
            this.opponentTeam.selectedUnit().setTarget(this.ball.getX(), this.ball.getY());
            this.opponentTeam.selectedUnit().setMode(Player.STATE_SLIDE);
            this.sideByte = DIR_DOWN;
        }
        cameraX = ball.getX() - (getWidth() >> 1);
        cameraY = ball.getY() - (getHeight() >> 1);
    }

    /**
     * Turns a tackle into the same lane contest as a scrum, but in STATE_HINT and at the carrier's
     * position. With isPlayerTurn true the opponent's selected unit stays and the player's is
     * placed 17 pixels from it, and the reverse when false. laneIndex starts at 2 or 3 as in
     * startScrum.
     */
    private void startContest() {
        this.state = STATE_HINT;
        this.inputMode = 0;
        this.inputAction = 0;
        this.turnsTaken = 0;
        this.turnCount = 0;
        this.stateCounter = 0;
        this.swerveDirection = 0;
        this.laneOffset = 0;
        this.direction = 1;
        clearBallCarriers();
        this.finishing = false;
        this.settled = false;
        this.inverted = true;
        this.laneIndex = ((this.isPlayerTurn) ? 2 : 3);
        if (this.isPlayerTurn) {
            this.opponentTeam.selectedUnit().setMode(Player.STATE_FLIP);
            this.playerTeam.selectedUnit().setPosX(this.opponentTeam.selectedUnit().getRawX());
            this.playerTeam.selectedUnit().setPosY(
                    this.opponentTeam.selectedUnit().getRawY() + ((this.playerTeam.getSide() == 4) ? 17 : -17));
            this.playerTeam.selectedUnit().setMode(Player.STATE_FLIP);
        } else {
            this.playerTeam.selectedUnit().setMode(Player.STATE_FLIP);
            this.opponentTeam.selectedUnit().setPosX(this.playerTeam.selectedUnit().getRawX());
            this.opponentTeam.selectedUnit().setPosY(
                    this.playerTeam.selectedUnit().getRawY() + ((this.opponentTeam.getSide() == 4) ? 17 : -17));
            this.opponentTeam.selectedUnit().setMode(Player.STATE_FLIP);
        }
        this.playerTeam.removeFromOrder(playerTeam.selectedUnit().getIndex());
        this.opponentTeam.removeFromOrder(opponentTeam.selectedUnit().getIndex());
        cameraX = ball.getX() - (getWidth() >> 1);
        cameraY = ball.getY() - (getHeight() >> 1);
        this.targetX = (this.cameraX - (getWidth() >> 1));
        this.targetY = (this.cameraY - (getHeight() >> 1));
    }

    /**
     * Runs for STATE_MENU. The layout comes from startCountdown; an opponent kicker releases at
     * once through aimOpponent, while the player kicker stays in MENU to aim.
     */
    private void chooseOpponent() {
        startCountdown();
        if (this.isPlayerTurn) {
            this.sideByte = DIR_UP;
            aimOpponent();
        } else {
            this.sideByte = DIR_DOWN;
        }
    }

    // The opponent picks a heading depending on its half of the field.
    private void aimOpponent() {
        int side = this.opponentTeam.getSide();
        int unitX = this.opponentTeam.selectedUnit().getScreenX();
        int heading;
        // Each side value gets a neighbouring direction: 5 or 3 for side 4, 7 or 1 for side 0,
        // chosen by whether the unit is left or right of the world's middle.
        if (side == 4) {
            if (unitX < this.pitch.getWorldWidth() >> 1) {
                heading = Player.directionToAngle(5);
            } else {
                heading = Player.directionToAngle(3);
            }
        } else if (unitX < this.pitch.getWorldWidth() >> 1) {
            heading = Player.directionToAngle(7);
        } else {
            heading = Player.directionToAngle(1);
        }
        this.opponentTeam.selectedUnit().setHeading(heading);
        // endMove runs while state is still STATE_MENU, so moveDelay gives power 13; state becomes
        // PLACE afterwards.
        endMove(true);
        this.state = STATE_PLACE;
    }

    private void clearBallCarriers() {
        // Only the two selected units are cleared; the restart setups call this before they choose
        // a new holder.
        this.playerTeam.selectedUnit().setHoldingBall(false);
        this.opponentTeam.selectedUnit().setHoldingBall(false);
    }

    private int randomThrowDirection(int val) {
        // Maps a rank from 0 to 6 onto a line-out receiver in the order 0, 5, 3, 4, 6, 2, 7, the
        // same order the LEFT and RIGHT keys step through in WAIT; any other value gives 7.
        // turnLeft is its inverse.
        switch (val) {
            case 0:
                return 0;
            case 1:
                return 5;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 6;
            case 5:
                return 2;
        }
        return 7;
    }

    private int turnLeft(int val) {
        // Inverse of randomThrowDirection: the rank of a receiver in the order 0, 5, 3, 4, 6, 2,
        // 7, so unit 5 gives 1 and unit 7 gives 6. Units 0 and 1, and any other value, give 0. The
        // rank is added to the throw's power.
        switch (val) {
            case 2:
                return 5;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 1;
            case 6:
                return 4;
            case 7:
                return 6;
        }
        return 0;
    }

    /**
     * Runs on the timer thread every 100 ms and is synchronized on this session. Each case
     * advances one state. Branches that hand over the ball mostly set STATE_MOVE with a nextState
     * instead of starting the restart, so the banner shows first. After the switch it requests a
     * repaint and, while showHint is set, forces the paint at once; cases that return early skip
     * both.
     */
    final synchronized void tick() {
        this.showHint = false;
        switch (this.state) {
            case STATE_SELECT:
                this.stateCounter += 1;
                // After 10 ticks the opponent releases, with power from moveDelay, which uses
                // previousState to tell the restarts apart.
                if (this.stateCounter == 10) {
                    endMove(true);
                    if (this.previousState == STATE_WAIT) {
                        this.state = this.previousState;
                        break;
                    }
                    // Only a conversion or penalty kick comes back this way: phase 5 puts the ball
                    // in flight, and both meters at 16 mean no swerve.
                    if ((this.previousState != STATE_REPLAY)
                            && (this.previousState != STATE_DECIDE)) {
                        this.state = STATE_PLACE;
                        break;
                    }
                    this.state = this.previousState;
                    this.phase = 5;
                    this.meterB = 16;
                    this.meterA = 16;
                }
                break;
            case STATE_PLACE: {

                // Java's % keeps the sign of nextInt(), so remainders run from -49 to 49 and 1
                // comes up about once in 100 ticks, not 50.
                if (random.nextInt() % 50 == 1) {
                    this.controller.playEffect(2);
                }

                this.ticksSinceKey += 1;
                this.clockTicks += 1;

                // halfLength is a duration, and each tick is 100 ms. For example, halfLength
                // 120000 gives 3000, so the clock adds one minute every 30 ticks. At 40 minutes
                // the sides swap once; at 80 the match ends.
                if (this.clockTicks * 100 >= (this.halfLength / 40)) {
                    this.clockTicks = 0;
                    this.clockMinutes += 1;
                    if ((this.clockMinutes >= 40) && (!this.halfTimeReached)) {
                        this.stateCounter = 0;
                        this.state = STATE_TURN;
                        this.nextState = STATE_OVER;
                        this.halfTimeReached = true;
                        this.message = GameConstants.getMessage(GameConstants.msgHalfTime);
                        break;
                    }
                    if (this.clockMinutes >= 80) {
                        this.state = STATE_MOVE;
                        this.nextState = STATE_CROSS;
                        this.message = GameConstants.getMessage(GameConstants.msgFullTime);
                        this.stateCounter = 0;
                        break;
                    }
                }
                // Each team is told whether the other side's selected unit holds the ball; only
                // the opponent team also gets the player's selected unit position, the player team
                // gets zeros.
                this.playerTeam.updateUnits(this.ball.getX(), this.ball.getY(),
                        cameraX, cameraY, 0, 0, this.opponentTeam.selectedUnit()
                        .isHoldingBall(), this.state, this.isPlayerTurn);
                // A release's swerve window (modes 1 and 3) stops the player's selected unit from
                // running its own tick; mode 2 does not stop it. Team phase 8 also skips it.
                if ((this.inputMode != 1) && (this.inputMode != 3)
                        && (this.playerTeam.getPhase() != 8)) {
                    this.playerTeam.selectedUnit().tick(
                            true, this.state, false, this.ball.getY());
                }

                this.opponentTeam.updateUnits(ball.getX(), this.ball.getY(),
                        cameraX, cameraY, this.playerTeam.selectedUnit()
                        .getScreenX(), this.playerTeam.selectedUnit()
                        .getScreenY(), this.playerTeam.selectedUnit()
                        .isHoldingBall(), this.state, this.isPlayerTurn);
                if ((this.inputMode != 1) && (this.inputMode != 3)
                        && (this.opponentTeam.getPhase() != 8)) {
                    this.opponentTeam.selectedUnit().tick(
                            true, this.state, true, this.ball.getY());
                }

                // Opponent phase 4 asks for a new running direction: within 10 pixels of either
                // touchline the unit turns to its side's direction, otherwise chooseDirection
                // reacts to the player's selected unit. A low nibble of 2 asks for a pass through
                // endMove(true). The phase is reset to 0 so each request acts once.
                if (this.opponentTeam.getPhase() == 4) {
                    if (this.opponentTeam.selectedUnit().getScreenX() < 10) {
                        this.opponentTeam.selectedUnit().setHeading(this.opponentTeam.getSide());
                    } else if (this.opponentTeam.selectedUnit().getScreenX() > this.pitch.getWorldWidth() - 10) {
                        this.opponentTeam.selectedUnit()
                                .setHeading(this.opponentTeam.getSide());
                    } else {
                        this.opponentTeam.selectedUnit().chooseDirection(this.playerTeam
                                .selectedUnit().getScreenX(), this.playerTeam
                                .selectedUnit().getScreenY(),
                                Math.abs(this.random.nextInt()));
                    }
                    this.opponentTeam.setPhase(0);
                } else if ((this.opponentTeam.getPhase() & 0xF) == 2) {
                    endMove(true);
                    this.opponentTeam.setPhase(0);
                }

                // The timestep passed is 100 / 1000 in fixed point, one tenth of a second per
                // tick.
                this.ball.update(
                        GameConstants.div(GameConstants.toFixed(100),
                        GameConstants.toFixed(1000)), this.state);

                // A unit that holds the ball carries it, so the ball follows that unit's draw
                // position.
                if (this.playerTeam.selectedUnit().isHoldingBall()) {
                    this.ball.setX(this.playerTeam.selectedUnit().getDrawX());
                    this.ball.setY(this.playerTeam.selectedUnit().getDrawY());
                } else if (this.opponentTeam.selectedUnit().isHoldingBall()) {
                    this.ball.setX(this.opponentTeam.selectedUnit().getDrawX());
                    this.ball.setY(this.opponentTeam.selectedUnit().getDrawY());
                }
                int cx = this.ball.getX();
                int cy = this.ball.getY();

                // Refreshed every tick; paintField draws the pass ring over this unit while the
                // player carries the ball.
                this.selectedIndex = this.playerTeam.findClosestAlly();

                // A loose ball below altitude 1 inside a unit is picked up. The player is checked
                // first, so the player wins a tie. Action 4 is excluded for the player only.
                if (!this.ball.isHeld()) {
                    if (this.playerTeam.unitAt(cx, cy).containsPoint(cx, cy)
                            && (this.ball.getAltitude() < 1)
                            && (this.playerTeam.unitAt(cx, cy).getMode() != Player.STATE_ROLL)) {
                        this.playerTeam.selectNearest(cx, cy, true);
                        this.playerTeam.selectedUnit().setHoldingBall(true);
                        this.playerTeam.selectedUnit().setHeading(
                                Player.directionToAngle(this.playerTeam.getSide()));
                        this.playerTeam.removeFromOrder(playerTeam.selectedUnit().getIndex());
                        this.ball.reset(true);
                        this.inputMode = 0;
                        this.inputAction = 0;
                    } else if (this.opponentTeam.unitAt(cx, cy).containsPoint(cx, cy)
                            && (this.ball.getAltitude() < 1)) {
                        this.opponentTeam.selectNearest(cx, cy, true);
                        this.opponentTeam.selectedUnit().setHoldingBall(true);
                        this.opponentTeam.selectedUnit().setHeading(
                                Player.directionToAngle(this.opponentTeam.getSide()));
                        this.opponentTeam.removeFromOrder(opponentTeam.selectedUnit().getIndex());
                        this.ball.reset(true);
                    }
                } else if (this.opponentTeam.selectedUnit().isHoldingBall()) {
                    // The opponent carries. A player unit in STATE_TURN mode that covers the ball
                    // starts a contest while y is inside 97..671, else calls touchDown(true). If
                    // it only covers the carrier, a 1-in-10 chance (a remainder of 0 comes up for
                    // either sign) awards a penalty to the opponent, or a penalty try outside that
                    // band.
                    if (this.playerTeam.selectedUnit().getMode() == Player.STATE_TURN) {
                        if (this.playerTeam.selectedUnit().containsPoint(
                                this.ball.getX(), this.ball.getY())) {
                            if ((this.ball.getY() > 96)
                                    && (this.ball.getY() < 672)) {
                                this.isPlayerTurn = true;
                                startContest();
                            } else {
                                touchDown(true);
                            }
                        } else if (this.playerTeam.selectedUnit().containsPoint(
                                this.opponentTeam.selectedUnit().getScreenX(),
                                this.opponentTeam.selectedUnit().getScreenY())
                                && (this.random.nextInt() % 10 == 0)) {
                            if ((this.ball.getY() > 96)
                                    && (this.ball.getY() < 672)) {
                                this.controller.playEffect(3);
                                this.isPlayerTurn = true;
                                this.state = STATE_MOVE;
                                this.nextState = STATE_BRAKE;
                                // Menu line: message 60, then distance(...) / 5, then message 74;
                                // BRAKE and COUNT both draw it under their titles.
                                this.outcomeText = new StringBuffer()
                                        .append(GameConstants.getMessage(60))
                                        .append(this.opponentTeam.distance(
                                        cx, 192, cy,
                                        opponentTeam.getSide() == 4 ? 96 : 672) / 5)
                                        .append(GameConstants.getMessage(74))
                                        .toString();
                                this.message = GameConstants.getMessage(16);
                                this.stateCounter = 0;
                                // updateAi gets 9, the value of STATE_BRAKE. The BRAKE tick then
                                // waits until the opponent team's getPhase() reads 11, 12, 17 or
                                // 19.
                                this.opponentTeam.updateAi(cx, cy,
                                        0, 0, false, 9, true);
                            } else {
                                scoreTry(true, true);
                            }
                        }
                    }
                } else if (this.opponentTeam.selectedUnit().getMode() == Player.STATE_TURN) {
                    // The player carries and the opponent's selected unit is in STATE_TURN mode.
                    // Each tick has a 1-in-4 chance of a contest, or of touchDown(false) outside
                    // the band. Failing that, if the tackler covers the player's unit, a 1-in-20
                    // chance awards a penalty to the player team.
                    if (Math.abs(this.random.nextInt()) % 4 == 0) {
                        if ((this.ball.getY() > 96)
                                && (this.ball.getY() < 672)) {
                            this.isPlayerTurn = false;
                            startContest();
                        } else {
                            touchDown(false);
                        }
                    } else if (this.opponentTeam.selectedUnit().containsPoint(
                            this.playerTeam.selectedUnit().getScreenX(),
                            this.playerTeam.selectedUnit().getScreenY())
                            && (this.random.nextInt() % 20 == 0)) {
                        if ((this.ball.getY() > 96)
                                && (this.ball.getY() < 672)) {
                            this.controller.playEffect(3);
                            this.isPlayerTurn = false;
                            this.state = STATE_MOVE;
                            this.nextState = STATE_BRAKE;
                            this.outcomeText = new StringBuffer()
                                    .append(GameConstants.getMessage(60))
                                    .append(this.playerTeam.distance(
                                    cx, 192, cy,
                                    playerTeam.getSide() == 4 ? 96 : 672) / 5)
                                    .append(GameConstants.getMessage(74))
                                    .toString();
                            this.message = GameConstants.getMessage(16);
                            this.stateCounter = 0;
                            this.inputAction = 0;
                            this.inputMode = 0;
                        } else {
                            scoreTry(false, true);
                        }
                    }
                }

                // Keeps the camera centred on the ball.
                cameraX = (cx - (getWidth() >> 1));
                cameraY = (cy - (getHeight() >> 1));
                // Field band: y from 96 to 672 with x from 0 to the world width. Crossing a
                // touchline inside the band leads to a line-out; y below 0 or above 768 is over a
                // dead-ball line; y between 0 and 96 or 672 and 768 is an in-goal area.
                if ((cy >= 96) && (cy <= 672)) {
                    if ((cx >= 0) && (cx <= this.pitch.getWorldWidth())) {
                        this.inGoal = false;
                    } else {
                        this.inGoal = false;
                        this.state = STATE_MOVE;
                        this.nextState = STATE_WAIT;
                        this.stateCounter = 0;
                        this.message = GameConstants.getMessage(GameConstants.msgLineOut);
                    }
                } else if (cy < 0) {
                    this.inGoal = false;
                    // Over the top dead-ball line, which the side-0 team defends. If that team
                    // last held the ball (sideByte), the other team gets a five-yard scrum;
                    // otherwise the side-0 team takes a drop-out. In both award methods false goes
                    // to the player team and true to the opponent.
                    if (this.sideByte == 1 && opponentTeam.getSide() == 0) {
                        awardFiveYardScrum(false);
                    } else if (this.sideByte == 0 && playerTeam.getSide() == 0) {
                        awardFiveYardScrum(true);
                    } else if (playerTeam.getSide() == 0) {
                        awardDropOut(false);
                    } else {
                        awardDropOut(true);
                    }
                } else if (cy > 768) {
                    this.inGoal = false;
                    // The same rules mirrored for the bottom dead-ball line, which the side-4 team
                    // defends.
                    if (this.sideByte == 1 && opponentTeam.getSide() == 4) {
                        awardFiveYardScrum(false);
                    } else if (this.sideByte == 0 && playerTeam.getSide() == 4) {
                        awardFiveYardScrum(true);
                    } else if (playerTeam.getSide() == 4) {
                        awardDropOut(false);
                    } else {
                        awardDropOut(true);
                    }
                } else if ((cx >= 0) && (cx <= this.pitch.getWorldWidth())) {
                    // In the in-goal areas (y < 96 or y > 672), the side that was attacking when
                    // the ball entered is recorded once in prevSide. touchDown() later uses it to
                    // decide the restart.
                    if (cy < 96) {
                        // The player carrying the ball in either in-goal only gets the grounding
                        // prompt; FIRE in onKeyPressed grounds it. The opponent grounds at once,
                        // but only in the in-goal it attacks.
                        if (this.playerTeam.selectedUnit().isHoldingBall()) {
                            this.showHint = true;
                        } else if (this.opponentTeam.selectedUnit().isHoldingBall()
                                && (this.opponentTeam.getSide() == 4)) {
                            touchDown(true);
                        }

                        if (!this.inGoal) {
                            this.inGoal = true;
                            this.prevSide = this.sideByte;
                        }
                    } else if (cy > 672) {
                        if (this.playerTeam.selectedUnit().isHoldingBall()) {
                            this.showHint = true;
                        } else if (this.opponentTeam.selectedUnit().isHoldingBall()
                                && (this.opponentTeam.getSide() == 0)) {
                            touchDown(true);
                        }

                        if (!this.inGoal) {
                            this.inGoal = true;
                            this.prevSide = this.sideByte;
                        }
                    }
                } else {
                    this.inGoal = false;
                    // Touchline crossed inside an in-goal area: treated as a dead ball at that
                    // end, the top for y under 96, otherwise the bottom.
                    if (cy < 96) {
                        if (this.sideByte == 1 && opponentTeam.getSide() == 0) {
                            awardFiveYardScrum(false);
                        } else if (this.sideByte == 0 && playerTeam.getSide() == 0) {
                            awardFiveYardScrum(true);
                        } else if (playerTeam.getSide() == 0) {
                            awardDropOut(false);
                        } else {
                            awardDropOut(true);
                        }
                    } else if (this.sideByte == 1 && opponentTeam.getSide() == 4) {
                        awardFiveYardScrum(false);
                    } else if (this.sideByte == 0 && playerTeam.getSide() == 4) {
                        awardFiveYardScrum(true);
                    } else if (playerTeam.getSide() == 4) {
                        awardDropOut(false);
                    } else {
                        awardDropOut(true);
                    }
                }
                // sideByte is updated after the out-of-play tests, so those tests see the holder
                // from before this tick.
                if (this.opponentTeam.selectedUnit().isHoldingBall()) {
                    this.sideByte = DIR_DOWN;
                }
                if (this.playerTeam.selectedUnit().isHoldingBall()) {
                    this.sideByte = DIR_UP;
                } else if ((this.state == STATE_PLACE)
                        && (this.playerTeam.bestTarget(cx, cy) != this.playerTeam.getSelected())) {
                    // While the player does not hold the ball and play is still in PLACE, control
                    // switches to the unit bestTarget picks for the ball, and that unit goes idle.
                    this.playerTeam.selectTarget(cx, cy, true);
                    this.playerTeam.selectedUnit().setMode(Player.STATE_IDLE);
                }
                // A charged kick releases by itself once the count passes 7, so its power never
                // exceeds 8.
                if (this.inputAction == 8) {
                    this.stateCounter += 1;
                    if (this.stateCounter > 7) {
                        endMove(false);
                    }
                }
                if ((this.inputMode != 1) && (this.inputMode != 3)
                        && (this.inputMode != 2)) {
                    break;
                }
                // stateCounter is shared with the charge above; endMove zeroes it, so after a
                // release it counts the swerve window. When the window closes, swerving stops and
                // both input values reset.
                this.stateCounter += 1;
                if (this.stateCounter * 100 >= LIMIT_MAX) {
                    this.inputMode = 0;
                    this.inputAction = 0;
                    break;
                }
                if (this.inputMode == 3) {
                    this.ball.rotate(this.inputAction);
                }
                break;
            }
            case STATE_MOVE:
                this.stateCounter += 1;
                // 15 ticks, one and a half seconds. message is cleared before switchState so a
                // start method can set its own banner, as startConversion and startPenalty do.
                if (this.stateCounter == 15) {
                    this.message = "";
                    switchState();
                }
                break;
            case STATE_TURN:
                this.stateCounter += 1;
                if (this.stateCounter == 15) {
                    // Both teams swap ends around the ball's position before switchState runs the
                    // second-half kick-off.
                    this.playerTeam.flipSide(this.ball.getX(), this.ball.getY());
                    this.opponentTeam.flipSide(this.ball.getX(), this.ball.getY());
                    switchState();
                    this.message = "";
                }
                break;
            case STATE_CROSS:
                this.message = GameConstants.getMessage(GameConstants.msgFullTime);
                // Nothing in this case changes state, so endMatch runs again on each later tick
                // that finds STATE_CROSS.
                this.controller.endMatch();
                break;
            case STATE_WAIT: {
                // pending 0 means the player is still choosing, so the view centres on the chosen
                // receiver and nothing else moves.
                if (this.pending == 0) {
                    this.cameraX = (this.playerTeam.getUnit(this.selectedIndex)
                            .getScreenX() - (getWidth() >> 1));

                    this.cameraY = (this.playerTeam.getUnit(this.selectedIndex)
                            .getScreenY() - (getHeight() >> 1));
                    break;
                }
                this.ball.update(
                        GameConstants.div(GameConstants.toFixed(100),
                        GameConstants.toFixed(1000)), this.state);

                // Each team's shiftRows gets true when it is the throwing team, because sideByte
                // was set to DIR_DOWN for an opponent throw and DIR_UP for a player throw.
                this.opponentTeam.shiftRows(this.sideByte == DIR_DOWN);
                this.playerTeam.shiftRows(this.sideByte == DIR_UP);
                // countdown was zeroed in startLineOut, so play resumes on the fifth flight tick,
                // half a second after the throw.
                if (++this.countdown == 5) {
                    this.state = STATE_PLACE;
                }
                this.cameraX = (this.ball.getX() - (getWidth() >> 1));
                this.cameraY = (this.ball.getY() - (getHeight() >> 1));
                break;
            }
            case STATE_SPEED:
            case STATE_OVER:
            case STATE_MENU:
                // SPEED, OVER and MENU share the aimed-kick handling: directions scroll the camera
                // and reticle, FIRE starts the charge, and past 7 ticks the kick leaves at power
                // 8.
                moveCamera();
                if (this.inputAction == 8) {
                    this.stateCounter += 1;
                    if (this.stateCounter > 7) {
                        this.state = STATE_PLACE;
                        endMove(false);
                    }
                    break;
                }
                this.stateCounter += 1;
                // While aiming, the kicker faces the reticle's top-left; the exact heading is set
                // from the reticle's centre only when FIRE is pressed.
                if (this.playerTeam.selectedUnit().isHoldingBall()) {
                    this.playerTeam.selectedUnit().aimAt(this.targetX, this.targetY);
                }
                break;
            case STATE_BRAKE:
                // Only the opponent's choice is made here, while isPlayerTurn is true. Phase 11
                // leads to a kick at goal (DECIDE), 12 to a scrum (PAUSE), 17 to LOAD, 19 to a
                // kick from MENU; any other phase leaves BRAKE as it is for the next tick.
                if (this.isPlayerTurn) {
                    switch (this.opponentTeam.getPhase()) {
                        case 11:
                            this.message = GameConstants.getMessage(59);
                            this.nextState = STATE_DECIDE;
                            this.switchState();
                            break;
                        case 12:
                            this.message = GameConstants.getMessage(55);
                            this.nextState = STATE_PAUSE;
                            this.switchState();
                            break;
                        case 17:
                            this.message = GameConstants.getMessage(56);
                            this.nextState = STATE_LOAD;
                            this.switchState();
                            break;
                        case 19:
                            this.message = GameConstants.getMessage(57);
                            this.nextState = STATE_MENU;
                            this.switchState();
                            break;
                    }
                }
                break;
            case STATE_DECIDE:
            case STATE_REPLAY:
                // phase 0 and 1 sweep meterA between 0 and 32 in steps of 4, reaching 32 after 8
                // ticks and bouncing at both ends; 2 and 3 do the same for meterB; phase 4 cycles
                // meterStep from 0 to 8 and wraps. FIRE in onKeyPressed moves the phase on,
                // freezing each reading in turn.
                if (this.phase == 0) {
                    this.meterA += 4;
                    if (this.meterA >= 32) {
                        this.meterA = 32;
                        this.phase = 1;
                    }
                } else if (this.phase == 1) {
                    this.meterA -= 4;
                    if (this.meterA < 0) {
                        this.meterA = 0;
                        this.phase = 0;
                    }
                } else if (this.phase == 2) {
                    this.meterB += 4;
                    if (this.meterB >= 32) {
                        this.meterB = 32;
                        this.phase = 3;
                    }
                } else if (this.phase == 3) {
                    this.meterB -= 4;
                    if (this.meterB < 0) {
                        this.meterB = 0;
                        this.phase = 2;
                    }
                } else if (this.phase == 4) {
                    this.meterStep += 1;
                    if (this.meterStep > 8) {
                        this.meterStep = 0;
                    }
                } else if (this.phase == 5) {
                    // Swerve from the frozen meters: 16 and 16 flies straight. If either reading
                    // is under 16 the ball turns with action 2 every tick; otherwise, if either is
                    // over 16, with action 5. meterA 20 with meterB 12 gives action 2, because the
                    // under-16 test comes first.
                    if ((this.meterA >= 16) && (this.meterB >= 16)) {
                        if ((this.meterA > 16) || (this.meterB > 16)) {
                            this.ball.rotate(5);
                        }
                    } else {
                        this.ball.rotate(2);
                    }
                    this.ball.update(
                            GameConstants.div(GameConstants.toFixed(100),
                            GameConstants.toFixed(1000)), this.state);

                    this.cameraX = (this.ball.getX() - (getWidth() >> 1));
                    this.cameraY = (this.ball.getY() - (getHeight() >> 1));
                    // The kick ends when the ball dies or lands. After a conversion a banner leads
                    // to a kick-off by the other team; a penalty kick that comes down goes
                    // straight back to open play. return skips moveCamera and the repaint for this
                    // tick.
                    if ((this.ball.isDead())
                            || (this.ball.getAltitude() <= 0)) {
                        this.stateCounter = 0;
                        if (this.state == STATE_REPLAY) {
                            this.state = STATE_MOVE;
                            this.message = GameConstants.getMessage(50);
                            this.nextState = STATE_OVER;
                            this.isPlayerTurn = (!this.isPlayerTurn);
                        } else {
                            this.state = STATE_PLACE;
                            this.message = "";
                        }
                        return;
                    }
                    // _pt is the kicking team's side: side 4 kicks at the top goal, side 0 at the
                    // bottom one.
                    int _pt = (isPlayerTurn) ? opponentTeam.getSide() : this.playerTeam.getSide();
                    if (_pt == 4) {
                        // The ball past the defended end line (54 at the top, 704 at the bottom)
                        // scores when isBetweenPosts() accepts its x. The reward is addConversion
                        // for REPLAY and addGoal for DECIDE. Either way the turn then passes over.
                        if (ball.getY() < 54) {
                            if (isBetweenPosts()) {
                                this.message = GameConstants.getMessage(49);
                                this.controller.playEffect(4);
                                if (this.state == STATE_REPLAY) {
                                    if (this.isPlayerTurn) {
                                        this.opponentTeam.addConversion();
                                    } else {
                                        this.playerTeam.addConversion();
                                    }
                                } else if (this.isPlayerTurn) {
                                    this.opponentTeam.addGoal();
                                } else {
                                    this.playerTeam.addGoal();
                                }
                            } else {
                                this.message = GameConstants.getMessage(50);
                            }
                            this.stateCounter = 0;
                            this.state = STATE_MOVE;
                            this.nextState = STATE_OVER;
                            this.isPlayerTurn = (!this.isPlayerTurn);
                        }
                    } else if ((_pt == 0) && (this.ball.getY() > 704)) {
                        if (isBetweenPosts()) {
                            this.message = GameConstants.getMessage(49);
                            this.controller.playEffect(4);
                            if (this.state == STATE_REPLAY) {
                                if (this.isPlayerTurn) {
                                    this.opponentTeam.addConversion();
                                } else {
                                    this.playerTeam.addConversion();
                                }
                            } else if (this.isPlayerTurn) {
                                this.opponentTeam.addGoal();
                            } else {
                                this.playerTeam.addGoal();
                            }
                        } else {
                            this.message = GameConstants.getMessage(50);
                        }
                        this.stateCounter = 0;
                        this.state = STATE_MOVE;
                        this.nextState = STATE_OVER;
                        this.isPlayerTurn = (!this.isPlayerTurn);
                    }
                }
                moveCamera();
                break;
            case STATE_PAUSE:
            case STATE_HINT:
                // Contest tick. Units walk into place until both teams are allReady or 76 ticks
                // have passed; then 10 quiet ticks pass before the lane meter moves one step per
                // tick.
                this.playerTeam.updateUnits(this.ball.getX(), this.ball.getY(),
                        cameraX, cameraY, 0, 0, false, this.state, false);
                this.opponentTeam.updateUnits(this.ball.getX(), this.ball.getY(),
                        cameraX, cameraY, this.playerTeam.selectedUnit().getScreenX(),
                        this.playerTeam.selectedUnit().getScreenY(), false, this.state, false);
                if (!this.settled) {
                    // ++stateCounter > 75 first holds on the 76th unsettled tick, about 7.6
                    // seconds. Settling resets both counters for the meter.
                    this.settled = (this.playerTeam.allReady() && this.opponentTeam.allReady())
                            || (++this.stateCounter > 75);
                    if (this.settled) {
                        this.countdown = 0;
                        this.stateCounter = 0;
                        this.repaintPending = true;
                        this.needsRedraw = false;
                    }
                }
                if (this.settled) {
                    if (++this.countdown > 10) {
                        this.stateCounter += 1;
                        // A FIRE press landed on a zone: offset 2 while moving down or offset 14
                        // while moving up, where the marker at 100 + offset × 4 falls inside the
                        // zones drawn at x 107 and 155. Once at least 3 meter ticks have passed
                        // since stateCounter was last reset, the player team gains a lane and the
                        // pack is pushed; reaching 5 lanes for the first time starts the finishing
                        // phase.
                        if ((this.queuedLane == 2 && this.direction == -1)
                                || (this.queuedLane == 14 && this.direction == 1)) {
                            if (this.stateCounter > 2) {
                                this.laneIndex += 1;
                                this.swerveDirection = 1;
                                if (pushTowardGoal(false)) {
                                    return;
                                }
                                if (!this.finishing && this.laneIndex == 5) {
                                    this.finishing = true;
                                    this.turnsTaken = 0;
                                }
                            }
                        } else if ((this.laneOffset == 2 && this.direction == -1)
                                || (this.laneOffset == 14 && this.direction == 1)) {
                            // The marker is on a zone and no press came (queuedLane 0): the player
                            // team loses a lane after the same 3-tick guard, and stateCounter
                            // restarts.
                            if (this.stateCounter > 2 && this.queuedLane == 0) {
                                this.laneIndex -= 1;
                                this.swerveDirection = -1;
                                this.stateCounter = 0;
                                if (pushTowardGoal(true)) {
                                    return;
                                }
                            }
                        } else if (this.queuedLane > 0 && this.stateCounter > 2) {
                            // A press that matches no zone while the marker is off the zones also
                            // loses a lane.
                            this.laneIndex -= 1;
                            this.swerveDirection = -1;
                            this.stateCounter = 0;
                            if (pushTowardGoal(true)) {
                                return;
                            }
                        }
                        // The marker sweeps from 0 to 16: it adds the step until it passes 16 and
                        // then restarts at 14 going down, subtracts it until it goes below 0 and
                        // then restarts at 2 going up. Each reversal counts in turnCount and
                        // turnsTaken. At step 2 from 14 going up: 16, then 18 gives 14 going down.
                        if (this.direction == 1) {
                            this.laneOffset += (!this.isPlayerTurn && this.turnCount <= 5) ? 1 : 2;
                            if (this.laneOffset > 16) {
                                this.direction = -1;
                                this.laneOffset = 14;
                                this.turnCount += 1;
                                this.turnsTaken += 1;
                            } else if (this.laneOffset == 4) {
                                this.repaintPending = true;
                            }
                        } else if (this.direction == -1) {
                            this.laneOffset -= (!this.isPlayerTurn && this.turnCount <= 5) ? 1 : 2;
                            if (this.laneOffset < 0) {
                                this.direction = 1;
                                this.laneOffset = 2;
                                this.turnCount += 1;
                                this.turnsTaken += 1;
                            } else if (this.laneOffset == 12) {
                                this.repaintPending = true;
                            }
                        }
                        // Losing every lane hands the ball over through startResult. In the
                        // finishing phase the bar blinks until more than 8 reversals have passed
                        // or a lane is lost; startResult then runs with laneIndex still above 0,
                        // so the player team gets the ball.
                        if (this.laneIndex <= 0) {
                            startResult();
                        } else if (this.laneIndex >= 5 || this.finishing) {
                            if (this.turnsTaken <= 8 && this.swerveDirection != -1) {
                                this.needsRedraw = true;
                                this.inverted = !this.inverted;
                            } else {
                                startResult();
                            }
                        }
                        // Opponent phase and the queued press are cleared after every meter step,
                        // so a press counts for one tick only.
                        this.opponentTeam.setPhase(0);
                        this.queuedLane = 0;
                        break;
                    }
                    // During the 10-tick wait after settling, every tick asks for a redraw.
                    this.repaintPending = true;
                }
                break;
            case STATE_LOAD:
                // The holder set up by startCountdown keeps the ball; after 10 ticks play resumes
                // in PLACE without a release.
                this.stateCounter += 1;
                if (this.stateCounter == 10) {
                    this.state = STATE_PLACE;
                }
                break;
            case STATE_EXIT:
                // The winner's selected unit runs toward the ball. If it has gone past the ball's
                // y in the direction its side attacks (above it for side 4, below it for side 0),
                // it is put on the ball.
                if (this.laneIndex > 0) {
                    this.playerTeam.selectedUnit().tick(true, this.state, false, 0);
                    if ((this.playerTeam.getSide() == 4) && (this.playerTeam.selectedUnit().getScreenY() < this.ball.getY())) {
                        this.playerTeam.selectedUnit().setPosX(this.ball.getX());
                        this.playerTeam.selectedUnit().setPosY(this.ball.getY());
                    } else if ((this.playerTeam.getSide() == 0) && (this.playerTeam.selectedUnit().getScreenY() > this.ball.getY())) {
                        this.playerTeam.selectedUnit().setPosX(this.ball.getX());
                        this.playerTeam.selectedUnit().setPosY(this.ball.getY());
                    }
                    if (this.playerTeam.selectedUnit().containsPoint(
                            this.ball.getX(), this.ball.getY())) {
                        this.state = STATE_PLACE;
                        this.playerTeam.selectedUnit().setHoldingBall(true);
                        this.playerTeam.removeFromOrder(playerTeam.selectedUnit().getIndex());
                        this.ball.reset(true);
                        // 3 makes the endMove(false) below take its pass branch with power 3, so
                        // the player's unit passes at once.
                        this.stateCounter = 3;
                    }
                } else {
                    this.opponentTeam.selectedUnit().tick(true, this.state, true, 0);
                    if ((this.opponentTeam.getSide() == 4) && (this.opponentTeam.selectedUnit()
                            .getScreenY() < this.ball.getY())) {
                        this.opponentTeam.selectedUnit().setPosX(this.ball.getX());
                        this.opponentTeam.selectedUnit().setPosY(this.ball.getY());
                    } else if ((this.opponentTeam.getSide() == 0) && (this.opponentTeam
                            .selectedUnit().getScreenY() > this.ball.getY())) {
                        this.opponentTeam.selectedUnit().setPosX(this.ball.getX());
                        this.opponentTeam.selectedUnit().setPosY(this.ball.getY());
                    }
                    if (this.opponentTeam.selectedUnit().containsPoint(
                            this.ball.getX(), this.ball.getY())) {
                        this.state = STATE_PLACE;
                        this.opponentTeam.selectedUnit().setHoldingBall(true);
                        this.opponentTeam.removeFromOrder(opponentTeam.selectedUnit().getIndex());
                        this.ball.reset(true);
                    }
                }
                // With the ball collected, the winner releases at once. The player's unit passes
                // as set up above; the opponent gets phase 2, so endMove(true) passes if
                // findClosestAlly finds a unit, with moveDelay power 2.
                if (this.state == STATE_PLACE) {
                    if (this.laneIndex > 0) {
                        this.opponentTeam.setPhase(0);
                        endMove(false);
                    } else {
                        this.opponentTeam.setPhase(2);
                        endMove(true);
                    }
                    this.playerTeam.resetUnits();
                    this.opponentTeam.resetUnits();
                }
                break;
        }
        // Reached by every case except those that return early.
        repaint();
        if (this.showHint) {
            serviceRepaints();
        }
    }

    /**
     * The scoring window is x 161 to 221 just past y 62 and widens by 1 pixel on each side for
     * every 7 pixels further, using integer division. At y 48, (62 - 48) / 7 = 2, so x must be
     * over 158 and under 224. Past the bottom line the widening counts from 704, so y 718 gives
     * the same window. Between 62 and 704 nothing scores.
     */
    private boolean isBetweenPosts() {
        if (ball.getY() < 62) {
            return (ball.getX() > 160 - (62 - ball.getY()) / 7)
                    && (ball.getX() < 222 + (62 - ball.getY()) / 7);
        }

        if (ball.getY() > 704) {
            return (ball.getX() > 160 - (ball.getY() - 704) / 7)
                    && (this.ball.getX() < 222 + (ball.getY() - 704) / 7);
        }
        return false;
    }

    /**
     * Shifts both groups 10 units toward the defending end and scrolls the camera with them. It
     * returns true when the selected player leaves the field band, which scores a try.
     */
    private boolean pushTowardGoal(boolean playerTurn) {
        this.repaintPending = true;

        this.opponentTeam.shiftGroup(playerTurn, 10);
        this.playerTeam.shiftGroup(!playerTurn, 10);

        // The view follows the winning team: +10 when its side is 0, which attacks toward larger
        // y, otherwise -10. playerTurn true means the opponent won the check.
        this.cameraY += 10 * ((((playerTurn) && (this.opponentTeam.getSide() == 0))
                || ((!playerTurn) && (this.playerTeam.getSide() == 0))) ? 1
                : -1);

        // Only the player team's selected unit is tested. Past y 96 going up, the opponent is
        // credited when its side is 4 and the player team otherwise; past 672, the opponent when
        // its side is 0.
        if (this.playerTeam.selectedUnit().getScreenY() < 96) {
            this.needsRedraw = true;
            scoreTry((this.opponentTeam.getSide() == 4), false);
            return true;
        }
        if (this.playerTeam.selectedUnit().getScreenY() > 672) {
            this.needsRedraw = true;
            scoreTry((this.opponentTeam.getSide() == 0), false);
            return true;
        }
        return false;
    }

    /**
     * Grounding the ball in the other side's in-goal scores a try. In a side's own in-goal,
     * prevSide, recorded on entry to it, chooses between the two restarts.
     */
    private void touchDown(boolean playerTurn) {
        int cy = this.ball.getY();

        // playerTurn true is the opponent grounding, and scoreTry(true) credits the opponent team;
        // false is the player. For the player grounding in its own in-goal after the opponent sent
        // the ball in, prevSide is 1, so awardDropOut(false) gives the drop-out to the player
        // team.
        if (playerTurn) {
            if (((cy < 96) && (this.opponentTeam.getSide() == 4))
                    || ((cy > 672) && (this.opponentTeam.getSide() == 0))) {
                scoreTry(true, false);
            } else if (this.prevSide == 0) {
                awardDropOut(true);
            } else {
                awardFiveYardScrum(false);
            }
        } else if (((cy < 96) && (this.playerTeam.getSide() == 4))
                || ((cy > 672) && (this.playerTeam.getSide() == 0))) {
            scoreTry(false, false);
        } else if (this.prevSide == 1) {
            awardDropOut(false);
        } else {
            awardFiveYardScrum(true);
        }
    }

    /**
     * Every try goes through MOVE into the conversion (REPLAY). The side other than playerTurn's
     * scores five points.
     */
    private void scoreTry(boolean playerTurn, boolean penaltyTry) {
        this.controller.playEffect(4);
        this.state = STATE_MOVE;
        this.nextState = STATE_REPLAY;
        // isPlayerTurn takes the scoring team's role, true for the opponent, so startConversion
        // gives the kick to the scorer.
        this.isPlayerTurn = playerTurn;
        this.sideByte = (this.isPlayerTurn) ? DIR_UP : DIR_DOWN;
        this.stateCounter = 0;
        // A penalty try gets its own banner; the score change below is the same.
        if (penaltyTry) {
            this.message = GameConstants.getMessage(78);
        } else {
            this.message = GameConstants.getMessage(GameConstants.msgTry);
        }
        if (playerTurn) {
            this.opponentTeam.addTry();
        } else {
            this.playerTeam.addTry();
        }
    }

    /**
     * True only inside the in-goal areas, y between 0 and 96 or between 672 and 768, with both
     * bounds exclusive.
     */
    public boolean isInGoal() {
        int cy = this.ball.getY();
        return ((cy < 96) && (cy > 0))
                || ((cy < 768) && (cy > 672));
    }

    /**
     * Like awardDropOut, this only queues the restart behind the MOVE banner. switchState later
     * runs startFiveYardScrum, which places the ball and starts the contest; false gives the scrum
     * to the player team, which then starts with 3 of the 5 lanes.
     */
    private void awardFiveYardScrum(boolean playerTurn) {
        this.state = STATE_MOVE;
        this.sideByte = (playerTurn) ? DIR_UP : DIR_DOWN;
        this.stateCounter = 0;
        this.isPlayerTurn = playerTurn;
        this.nextState = STATE_RESULT;
        this.message = GameConstants.getMessage(67);
    }

    /**
     * After the banner, startDropOut runs with the isPlayerTurn given here: false lets the player
     * team kick, true the opponent.
     */
    private void awardDropOut(boolean playerTurn) {
        this.state = STATE_MOVE;
        this.sideByte = (playerTurn) ? DIR_UP : DIR_DOWN;
        this.stateCounter = 0;
        this.isPlayerTurn = playerTurn;
        this.nextState = STATE_SPEED;
        this.message = GameConstants.getMessage(54);
    }

    // Scrolls the camera and the aiming target by the held direction.
    private void moveCamera() {
        // Each tick moves 8 pixels in the held direction within limits. cameraX stays between
        // -width/2 and worldWidth - width/2, so the view centre stays on 0..worldWidth; with a
        // 176-pixel wide view the lower limit is -88. cameraY stays between -10 and worldHeight -
        // height + 5.
        switch (this.state) {
            case STATE_SPEED:
            case STATE_OVER: {
                if (this.inputAction == 2) {
                    // In the aimed-kick states UP is refused for side 0 once targetY - 16 <= ball
                    // y, and DOWN for side 4 once targetY + 16 + the reticle's height reaches ball
                    // y, so the reticle cannot be moved behind the ball.
                    if (this.cameraX - 8 >= -(getWidth() >> 1)) {
                        this.cameraX -= 8;
                        this.targetX -= 8;
                    }
                    break;
                }
                if (this.inputAction == 5) {
                    if (this.cameraX + 8 <= this.pitch.getWorldWidth()
                            - (getWidth() >> 1)) {
                        this.cameraX += 8;
                        this.targetX += 8;
                    }
                    break;
                }
                if (this.inputAction == 1) {
                    if ((this.playerTeam.getSide() == 0
                            && this.targetY - 16 <= this.ball.getY())
                            || (this.cameraY - 8 < -10)) {
                        break;
                    }
                    this.cameraY -= 8;
                    this.targetY -= 8;
                    break;
                }
                if ((this.inputAction == 6)
                        && ((this.playerTeam.getSide() != 4)
                        || (this.targetY + 16 + this.targetImage
                        .getHeight() < this.ball.getY()))
                        && (this.cameraY + 8 <= this.pitch
                        .getWorldHeight()
                        - getHeight() + 5)) {
                    this.cameraY += 8;
                    this.targetY += 8;
                }
                break;
            }
            default: {
                if (this.inputAction == 2) {
                    if (this.cameraX - 8 >= -(getWidth() >> 1)) {
                        this.cameraX -= 8;
                        this.targetX -= 8;
                    }
                    break;
                }
                if (this.inputAction == 5) {
                    if (this.cameraX + 8 <= this.pitch.getWorldWidth()
                            - (getWidth() >> 1)) {
                        this.cameraX += 8;
                        this.targetX += 8;
                    }
                    break;
                }
                if (this.inputAction == 1) {
                    if (this.cameraY - 8 >= -10) {
                        this.cameraY -= 8;
                        this.targetY -= 8;
                    }
                    break;
                }
                if ((this.inputAction == 6)
                        && (this.cameraY + 8 <= this.pitch.getWorldHeight()
                        - getHeight() + 5)) {
                    this.cameraY += 8;
                    this.targetY += 8;
                }
                break;
            }
        }
    }

    /**
     * previousState keeps the state being left for the start methods and moveDelay. States without
     * a case below, such as BRAKE, COUNT, CROSS and TURN, are entered as they are. Several start
     * methods then replace state again: startScrum always ends in PAUSE, and an opponent restart
     * moves to SELECT.
     */
    private void switchState() {
        this.previousState = this.state;
        this.state = this.nextState;
        switch (this.state) {
            case STATE_WAIT:
                startLineOut();
                break;
            case STATE_SPEED:
                startDropOut();
                break;
            case STATE_DECIDE:
                startPenalty();
                break;
            case STATE_PAUSE:
                startScrum();
                break;
            case STATE_RESULT:
                startFiveYardScrum();
                break;
            case STATE_OVER:
                startKickOff();
                break;
            case STATE_REPLAY:
                startConversion();
                break;
            case STATE_LOAD:
                startCountdown();
                break;
            case STATE_MENU:
                chooseOpponent();
                break;
        }
    }

    /**
     * action is the MIDP game action for keyCode (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8). keyCode
     * is compared with the keypad codes 35 '#', 42 '*' and 49 to 54 for '1' to '6'; -6 and -7 open
     * the controller's menu instead.
     */
    public void onKeyPressed(int keyCode, int action) {
        // '#' has its action cleared so it never also counts as FIRE or a direction; in PLACE it
        // gives the selected unit a speed bonus.
        if (keyCode == 35) {
            action = 0;
        }
        // FIRE while holding the ball in an in-goal area grounds it, whether or not input is
        // paused.
        if ((isInGoal()) && (this.inputAction == 0) && (action == 8)
                && (this.state != STATE_MOVE)
                && (this.playerTeam.selectedUnit().isHoldingBall())) {
            touchDown(false);
            return;
        }
        // Input is ignored while the session is paused (resume() has not run since pause()).
        if (!isRunning()) {
            return;
        }
        if ((keyCode == -7) || (keyCode == -6)) {
            this.controller.showMenu();
        } else {
            switch (this.state) {
                case STATE_START:
                    // FIRE moves to the kick-off, which startMatch has already laid out for the
                    // player team.
                    if (action == 8) {
                        this.state = STATE_OVER;
                        this.message = "";
                    }
                    break;
                case STATE_PLACE:
                    // Right after the player's release (mode 1), LEFT or '4' and RIGHT or '6'
                    // start swerving; onKeyReleased ends it.
                    if (this.inputMode == 1) {
                        if ((keyCode == 52) || (action == 2)) {
                            this.inputMode = 3;
                            this.inputAction = 2;
                        } else if ((keyCode == 54) || (action == 5)) {
                            this.inputMode = 3;
                            this.inputAction = 5;
                        }
                    }

                    // FIRE with the ball starts a charge: the PLACE tick counts stateCounter, and
                    // the key's release or the count passing 7 calls endMove.
                    if ((this.inputAction == 0) && (action == 8)
                            && (this.playerTeam.selectedUnit().isHoldingBall())) {
                        this.inputAction = 8;
                        this.stateCounter = 0;
                        break;
                    }

                    if (keyCode == 42) {
                        this.playerTeam.selectTarget(
                                this.ball.getX(),
                                this.ball.getY(), false);
                    } else if (keyCode == 35) {
                        this.playerTeam.selectedUnit().applySpeedBonus();
                    } else if (this.inputMode == 0) {
                        // A key pressed within 4 ticks of the previous one (ticksSinceKey × 100 <
                        // 400) counts as a quick follow-up.
                        if (this.ticksSinceKey * 100 < LIMIT_MEDIUM) {
                            this.playerTeam.selectedUnit().handleKey(keyCode, action, true);
                        } else {
                            this.playerTeam.selectedUnit().handleKey(keyCode, action, false);
                        }
                        this.ticksSinceKey = 0;
                    }
                    break;
                case STATE_WAIT: {
                    // LEFT and RIGHT step the receiver along 0, 5, 3, 4, 6, 2, 7, toward higher
                    // turnLeft ranks, or back. Which key goes forward depends on the touchline:
                    // RIGHT from the left line at x 0, LEFT from the right line. The ends of the
                    // order do not wrap, and index 1, the thrower, has no case.
                    if (((action == 5) && (this.ball.getX() <= 0))
                            || ((action == 2) && (this.ball.getX() > 0))) {
                        switch (this.selectedIndex) {
                            case 0:
                                this.selectedIndex = 5;
                                break;
                            case 2:
                                this.selectedIndex = 7;
                                break;
                            case 3:
                                this.selectedIndex = 4;
                                break;
                            case 4:
                                this.selectedIndex = 6;
                                break;
                            case 5:
                                this.selectedIndex = 3;
                                break;
                            case 6:
                                this.selectedIndex = 2;
                                break;
                        }
                    } else if (((action == 2) && (this.ball.getX() <= 0))
                            || ((action == 5) && (this.ball.getX() > 0))) {
                        switch (this.selectedIndex) {
                            case 2:
                                this.selectedIndex = 6;
                                break;
                            case 3:
                                this.selectedIndex = 5;
                                break;
                            case 4:
                                this.selectedIndex = 3;
                                break;
                            case 5:
                                this.selectedIndex = 0;
                                break;
                            case 6:
                                this.selectedIndex = 4;
                                break;
                            case 7:
                                this.selectedIndex = 2;
                                break;
                        }
                    } else if (action == 8) {
                        // Throw power is the rank plus 2, moveDelay's value in WAIT: receiver 6
                        // has rank 4, so the power is 6. It is stored first because endMove reads
                        // stateCounter; pending = 1 then starts the flight in the WAIT tick.
                        this.stateCounter = (turnLeft(this.selectedIndex)
                                + moveDelay());
                        this.cameraX = (this.ball.getX() - (getWidth() >> 1));
                        this.cameraY = (this.ball.getY()
                                - (getHeight() >> 1));

                        this.message = "";
                        endMove(false);
                        this.pending = 1;
                    }
                    break;
                }
                case STATE_SPEED:
                case STATE_OVER:
                case STATE_MENU:
                    // Directions are stored in inputAction for moveCamera. FIRE starts the charge,
                    // recentres the view on the ball and fixes the heading from the ball to the
                    // reticle's centre, targetX + 8 and targetY + 8.
                    if ((action != 2) && (action != 5) && (action != 1)
                            && (action != 6)) {
                        if (action == 8) {
                            this.stateCounter = 0;
                            this.inputAction = 8;
                            this.cameraX = (this.ball.getX() - (getWidth() >> 1));
                            this.cameraY = (this.ball.getY()
                                    - (getHeight() >> 1));
                            this.targetAngle = GameConstants.atan2(GameConstants
                                    .toFixed(this.targetX + 8
                                    - this.ball.getX()),
                                    -GameConstants.toFixed(this.targetY + 8
                                    - this.ball.getY()));
                            this.playerTeam.selectedUnit().setHeading(this.targetAngle);

                            this.message = "";
                        }
                    } else {
                        this.inputAction = action;
                    }
                    break;
                case STATE_BRAKE:
                    // '1' takes a scrum, and '2' opens the second menu, STATE_COUNT.
                    if (keyCode == 49) {
                        this.nextState = STATE_PAUSE;
                        this.switchState();
                    } else if (keyCode == 50) {
                        this.nextState = STATE_COUNT;
                        this.switchState();
                    }
                    break;
                case STATE_COUNT:
                    // '1' moves to a kick from MENU, '2' to a LOAD restart, '3' to a kick at goal
                    // in DECIDE.
                    if (keyCode == 49) {
                        this.nextState = STATE_MENU;
                        this.switchState();
                    } else if (keyCode == 50) {
                        this.nextState = STATE_LOAD;
                        this.switchState();
                    } else if (keyCode == 51) {
                        this.nextState = STATE_DECIDE;
                        this.switchState();
                    }
                    break;
                case STATE_DECIDE:
                case STATE_REPLAY: {
                    // Once phase 5 has launched the ball, keys are ignored until the kick ends.
                    if (this.phase >= 5) {
                        return;
                    }
                    if ((action == 2) || (action == 5) || (action == 1)
                            || (action == 6)) {
                        this.inputAction = action;
                    } else if (action == 8) {
                        // Each FIRE freezes the running meter and starts the next: phases 0 and 1
                        // go to 2, 2 and 3 go to 4, and 4 goes to 5 and kicks.
                        if (this.phase < 2) {
                            this.phase = 2;
                        } else if (this.phase < 4) {
                            this.phase = 4;
                        } else if (this.phase < 5) {
                            this.phase = 5;

                            this.message = "";
                            // Power is 8 + 2 × meterStep, since moveDelay gives 8 in these states:
                            // meterStep 4 gives 16, the maximum 8 gives 24. For the player's kick
                            // endMove reads this value before zeroing stateCounter.
                            this.stateCounter =
                                    (moveDelay() + (this.meterStep << 1));
                            endMove(this.isPlayerTurn);
                        }
                    }
                    break;
                }
                case STATE_PAUSE:
                case STATE_HINT:
                case STATE_EXIT:
                    // FIRE in a contest stores the marker's offset for the next meter tick;
                    // directions only set inputAction.
                    if (action == 8) {
                        this.queuedLane = this.laneOffset;
                        this.repaintPending = true;
                    } else if ((action == 2) || (action == 5) || (action == 1)
                            || (action == 6)) {
                        this.inputAction = action;
                    }
                    break;
            }
        }
    }

    /**
     * A held key repeats directions only. A repeated FIRE would release twice.
     */
    public void onKeyRepeated(int keyCode, int action) {
        switch (this.state) {
            case STATE_WAIT:
            case STATE_SPEED:
            case STATE_OVER:
            case STATE_MENU:
                if (action != 8) {
                    onKeyPressed(keyCode, action);
                }
                break;
        }
    }

    public void onKeyReleased(int keyCode, int action) {
        // Releasing a key ends what its press started: a swerve (mode 3) in PLACE, a charged kick
        // in PLACE when FIRE comes up while the ball is still held, or an aimed kick in SPEED,
        // OVER or MENU. Otherwise, in the aim, contest and kick-meter states, it only clears
        // inputAction so scrolling stops.
        if ((this.state == STATE_PLACE) && (this.inputMode == 3)) {
            this.inputAction = 0;
            this.inputMode = 0;
        } else if ((this.state == STATE_PLACE) && (this.inputAction == 8)
                && (action == 8)
                && (this.playerTeam.selectedUnit().isHoldingBall())) {
            endMove(false);
        } else if ((this.state != STATE_REPLAY) && (this.state != STATE_DECIDE)
                && (this.state != STATE_HINT)
                && (this.state != STATE_EXIT) && (this.state != STATE_PAUSE)) {
            if ((this.state == STATE_WAIT) || (this.state == STATE_SPEED)
                    || (this.state == STATE_OVER) || (this.state == STATE_MENU)) {
                if ((this.inputAction == 8) && (!this.isPlayerTurn)) {
                    // A kick-off released early still goes with power 5: stateCounter is raised
                    // before endMove reads it. endMove runs while state is still the aim state, so
                    // it takes the heading branch and not the pass branch.
                    if ((this.state == STATE_OVER) && (this.stateCounter < 5)) {
                        this.stateCounter = 5;
                    }
                    endMove(false);
                    this.state = STATE_PLACE;
                } else {
                    this.inputAction = 0;
                }
            }
        } else {
            this.inputAction = 0;
        }
    }

    // Releases the ball from the opponent (true) or the player (false).
    private void endMove(boolean playerTurn) {
        this.inputAction = 0;
        // inputMode records who released: 2 for the opponent, 1 for the player. Mode 1 opens the
        // player's swerve window in PLACE.
        this.inputMode = ((playerTurn) ? 2 : 1);

        // lastY is the ball's height at release; startLineOut() restores it when the ball did not
        // bounce.
        this.lastY = this.ball.getY();

        // A line-out throw adds back the 10 that startLineOut lifted and opens no swerve window.
        if ((this.state == STATE_WAIT)
                || ((this.state == STATE_SELECT)
                && (this.nextState == STATE_WAIT))) {
            this.ball.setY(this.ball.getY() + 10);
            this.inputMode = 0;
        }

        if (playerTurn) {
            // In open play the opponent only launches when its phase's low nibble is 2 and
            // findClosestAlly returns an index other than -1: a pass along passAngle at 45 degrees
            // with moveDelay power, which is 2 in this case. Outside PLACE it kicks or throws
            // along its heading with moveDelay power.
            if (this.state == STATE_PLACE) {
                if (((this.opponentTeam.getPhase()
                        & 0xF) == 2)
                        && (this.opponentTeam.findClosestAlly() != -1)) {
                    this.ball.launch(this.opponentTeam.passAngle(),
                            GameConstants
                            .toRadians(GameConstants
                            .toFixed(45)), moveDelay());
                    this.opponentTeam.selectedUnit().setMode(Player.STATE_ROLL);
                }
            } else {
                this.ball.launch(this.opponentTeam.selectedUnit().getHeading(),
                        GameConstants.toRadians(GameConstants.toFixed(45)),
                        moveDelay());
            }
            this.opponentTeam.selectedUnit().setHoldingBall(false);
        } else {
            if ((this.state != STATE_WAIT) && (this.state != STATE_SPEED)
                    && (this.state != STATE_OVER)
                    && (this.stateCounter <= 3)) {
                // A release within 3 ticks of the press becomes a pass along passAngle(); a longer
                // hold shoots along the unit's heading. stateCounter must be read here, before it
                // is reset below.
                this.ball.launch(this.playerTeam.passAngle(),
                        GameConstants.toRadians(GameConstants.toFixed(45)),
                        this.stateCounter);
                this.playerTeam.selectedUnit().setMode(Player.STATE_ROLL);
            } else {
                this.ball.setLandscape(false);
                this.ball.launch(this.playerTeam.selectedUnit().getHeading(),
                        GameConstants.toRadians(GameConstants.toFixed(45)),
                        this.stateCounter);
            }
            this.playerTeam.selectedUnit().setHoldingBall(false);
        }
        // Zeroed last, after every launch above has read it.
        this.stateCounter = 0;
    }

    /**
     * Power for releases that no key timed. In SELECT it depends on the restart being left: the
     * line-out rank, 8 for drop-outs and kick-offs, 15 for kicks at goal, otherwise 3. WAIT gives
     * 2, DECIDE and REPLAY 8 (the base of the meter power), MENU 13; any other state gives 2 for
     * an opponent pass request (low nibble 2) and 8 otherwise.
     */
    private int moveDelay() {
        switch (this.state) {
            case STATE_SELECT:
                switch (this.previousState) {
                    case STATE_WAIT:
                        return turnLeft(this.selectedIndex);
                    case STATE_SPEED:
                    case STATE_OVER:
                        return 8;
                    case STATE_DECIDE:
                    case STATE_REPLAY:
                        return 15;
                }
                return 3;
            case STATE_WAIT:
                return 2;
            case STATE_DECIDE:
            case STATE_REPLAY:
                return 8;
            case STATE_MENU:
                return 13;
        }
        if ((this.opponentTeam.getPhase() & 0xF) == 2) {
            return 2;
        }
        return 8;
    }

    public boolean isRunning() {
        return this.running;
    }

    public void pause() {
        stopTimer();
        this.running = false;
    }

    /**
     * A timer is created only when none is running, so calling resume twice does not double the
     * tick rate. The redraw request makes the next frame draw the field and units.
     */
    public void resume() {
        if (this.timer == null) {
            startTimer();
        }
        this.running = true;
        this.repaintPending = true;
    }

    /**
     * true returns the opponent team's name, false the player team's.
     */
    public String getOpponentName(boolean player) {
        return (player) ? this.opponentTeam.getName() : this.playerTeam.getName();
    }

    public boolean isAwayChangingKit() {
        return this.awayChangesKit;
    }

    /**
     * Draws the field only on frames where needsRedraw or repaintPending is set; otherwise it
     * draws nothing.
     */
    public void paintBackground(Graphics g) {
        if ((this.needsRedraw) || (this.repaintPending)) {
            paintField(g);
        }
    }

    /**
     * Clears the view to white (16777215 is 0xFFFFFF), then draws the pitch from the camera, the
     * reticle only while the player team aims a kick, the posts at each end when hitTest finds
     * them in view, the pass ring, and a 2×2 dot for a ball in the air.
     */
    private void paintField(Graphics g) {
        g.setColor(16777215);

        g.fillRect(0, 0, getWidth(), getHeight());

        this.pitch.paintPitch(g, this.cameraX, this.cameraY);

        if ((((this.state == STATE_OVER) || (this.state == STATE_SPEED))
                || (this.state == STATE_MENU)) && (!this.isPlayerTurn)) {
            g.drawImage(this.targetImage, this.targetX - this.cameraX,
                    this.targetY - this.cameraY, 20);
        }

        // Top posts: anchor 36 is BOTTOM|LEFT, so the image ends at world y 100, and the clip
        // keeps the drawing inside a 64×64 box starting at the image's top.
        if (CourseRenderer.hitTest(this.cameraX, this.cameraY, 160, 100 - this.postImage.getHeight(), this.postImage.getWidth() / 2, this.postImage.getHeight())) {
            g.setClip(160 - this.cameraX,
                    100 - this.cameraY - this.postImage.getHeight(), 64, 64);

            g.drawImage(this.postImage, 160 - this.cameraX,
                    100 - this.cameraY, 36);
        }

        // Bottom posts: anchor 20 is TOP|LEFT, drawn from world y 668 and shifted left by half the
        // image width.
        if (CourseRenderer.hitTest(this.cameraX, this.cameraY, 160, 676 - this.postImage.getHeight(), this.postImage.getWidth() / 2, this.postImage.getHeight())) {
            g.setClip(160 - this.cameraX, 668 - this.cameraY, 64, 64);

            g.drawImage(this.postImage,
                    160 - this.cameraX - this.postImage.getWidth() / 2,
                    668 - this.cameraY, 20);
        }
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        if ((this.playerTeam.selectedUnit().isHoldingBall()) && (this.selectedIndex != -1)) {
            // Anchor 17 is TOP|HCENTER, which centres the ring on the receiver's x.
            g.drawImage(this.passRingImage, this.playerTeam.getUnit(selectedIndex)
                    .getScreenX() - this.cameraX,
                    this.playerTeam.getUnit(selectedIndex).getScreenY()
                    - this.cameraY, 17);
        }

        // The dot is offset 4 pixels per unit of altitude, up while isPastMiddle is true and down
        // otherwise: altitude 3 gives 12 pixels.
        if (this.ball.getAltitude() > 0) {
            if (ball.isPastMiddle()) {
                g.fillRect(this.ball.getX() - this.cameraX - 1,
                        this.ball.getY() - 4
                        * this.ball.getAltitude()
                        - this.cameraY, 2, 2);
            } else {
                g.fillRect(this.ball.getX() - this.cameraX - 1,
                        this.ball.getY() + 4
                        * this.ball.getAltitude()
                        - this.cameraY, 2, 2);
            }
        }
    }

    private boolean isOnScreen(int x, int y) {
        // True when an 8×10 arrow at (x, y) fits strictly inside the view.
        return (x > 0) && (x + 8 < getWidth()) && (y > 0)
                && (y + 10 < getHeight());
    }

    /**
     * This draws only while needsRedraw or repaintPending is set; paintOverlay clears
     * repaintPending. The ball goes before or after the unit holding it depending on whether
     * that unit faces south, so the ball is hidden behind or shown in front.
     */
    public void paintScreen(Graphics g) {
        if ((this.needsRedraw) || (this.repaintPending)) {
            this.opponentTeam.drawUnits(g, this.cameraX, this.cameraY);

            this.playerTeam.drawUnits(g, this.cameraX, this.cameraY);
            if (this.opponentTeam.selectedUnit().isHoldingBall()) {
                this.playerTeam.drawSelected(g, this.cameraX, this.cameraY,
                        this.ball);
                if (this.opponentTeam.selectedUnit().isFacingSouth()) {
                    this.ball.draw(g, this.cameraX, this.cameraY, this.state);
                    this.opponentTeam.drawSelected(g, this.cameraX, this.cameraY,
                            this.ball);
                } else {
                    this.opponentTeam.drawSelected(g, this.cameraX, this.cameraY,
                            this.ball);
                    this.ball.draw(g, this.cameraX, this.cameraY, this.state);
                }
            } else {
                this.opponentTeam.drawSelected(g, this.cameraX, this.cameraY,
                        this.ball);
                if (this.playerTeam.selectedUnit().isFacingSouth()) {
                    this.ball.draw(g, this.cameraX, this.cameraY, this.state);
                    this.playerTeam.drawSelected(g, this.cameraX, this.cameraY,
                            this.ball);
                } else {
                    this.playerTeam.drawSelected(g, this.cameraX, this.cameraY,
                            this.ball);
                    this.ball.draw(g, this.cameraX, this.cameraY, this.state);
                }
            }
            int x = this.playerTeam.selectedUnit().getRawX();
            int y = this.playerTeam.selectedUnit().getRawY();

            // Arrow over the selected player, or an edge arrow when off screen.
            int cx = x + 3 - this.cameraX;
            int cy = y - 10 - this.cameraY;
            // The arrow goes 3 right of and 10 above the unit. If it fits on screen, the arrow
            // strip is clipped to 8×10 and shifted left by 36 so that frame shows through the
            // clip.
            if (isOnScreen(cx, cy)) {
                g.setClip(cx, cy, 8, 10);
                g.drawImage(this.arrowImage, cx - 36, cy, 20);
            } else if ((x < this.cameraX) && (y < this.cameraY)) {
                // Off screen, the four corners are tested first, then the four edges. These
                // branches use 176 and 208 as the view's width and height and fixed clip boxes,
                // each shifting the strip so a different arrow frame shows through its clip.
                g.setClip(5, 5, 9, 10);
                g.drawImage(this.arrowImage, -3, 5, 20);
            } else if ((x > this.cameraX + 176) && (y < this.cameraY)) {
                g.setClip(162, 5, 9, 9);
                g.drawImage(this.arrowImage, 99, 5, 20);
            } else if ((x < this.cameraX)
                    && (y > this.cameraY + 208)) {
                g.setClip(5, 194, 9, 9);
                g.drawImage(this.arrowImage, -22, 194, 20);
            } else if ((x > this.cameraX + 176)
                    && (y > this.cameraY + 208)) {
                g.setClip(162, 194, 9, 9);
                g.drawImage(this.arrowImage, 118, 194, 20);
            } else if (x < this.cameraX) {
                g.setClip(5, this.playerTeam.selectedUnit().getRawY()
                        - this.cameraY, 10, 9);
                g.drawImage(this.arrowImage, -12,
                        this.playerTeam.selectedUnit().getRawY() - this.cameraY,
                        20);
            } else if (x > this.cameraX + 176) {
                g.setClip(161, this.playerTeam.selectedUnit().getRawY()
                        - this.cameraY, 10, 9);
                g.drawImage(this.arrowImage, 108,
                        this.playerTeam.selectedUnit().getRawY() - this.cameraY,
                        20);
            } else if (y < this.cameraY) {
                g.setClip(this.playerTeam.selectedUnit().getRawX()
                        - this.cameraX, 5, 8, 10);
                g.drawImage(this.arrowImage, this.playerTeam.selectedUnit()
                        .getRawX() - this.cameraX, 5, 20);
            } else if (y > this.cameraY + 208) {
                g.setClip(this.playerTeam.selectedUnit().getRawX()
                        - this.cameraX, 193, 8, 10);
                g.drawImage(this.arrowImage, this.playerTeam.selectedUnit()
                        .getRawX() - this.cameraX - 36, 193, 20);
            }
            g.setClip(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Draws the state's extras over the units and then the banner message, and finally clears
     * repaintPending, so paintBackground and paintScreen draw again only once something sets it or
     * needsRedraw.
     */
    public void paintOverlay(Graphics g) {
        switch (this.state) {
            case STATE_START:
            case STATE_MOVE:
            case STATE_TURN:
            case STATE_CROSS: {
                // Scoreboard: each line, the team name and its score, is centred at y 140 and 157.
                // flagsImage holds one 12-pixel row per team; clipping to 21×12 and drawing at 147
                // - index × 12 shows that team's row.
                int playerWidth = BitmapFont.stringWidth(new StringBuffer().append(this.playerTeam.getName())
                        .append(" ").append(this.playerTeam.getScore()).toString());
                int playerX = (getWidth() >> 1) - (playerWidth >> 1);
                BitmapFont.drawString(g, new StringBuffer().append(this.playerTeam.getName())
                        .append(" ").append(this.playerTeam.getScore()).toString(), playerX, 140);

                int opponentWidth = BitmapFont.stringWidth(new StringBuffer().append(this.opponentTeam.getName())
                        .append(" ").append(this.opponentTeam.getScore()).toString());
                int opponentX = (getWidth() >> 1) - (opponentWidth >> 1);
                BitmapFont.drawString(g, new StringBuffer().append(this.opponentTeam.getName())
                        .append(" ").append(this.opponentTeam.getScore()).toString(), opponentX, 157);

                // The left flag sits 26 pixels left of the wider line's start, and the right flag
                // mirrors it: with a width of 176 and leftFlagX 30, rightFlagX is 176 - 30 - 21 =
                // 125.
                int leftFlagX = Math.min(playerX, opponentX) - 26;
                int rightFlagX = getWidth() - leftFlagX - 21;

                g.setClip(leftFlagX, 147, 21, 12);

                g.drawImage(GameConstants.flagsImage,
                        leftFlagX,
                        147 - GameConstants.getTeamIndex(this.playerTeam
                        .getName())
                        * 12, 20);

                g.setClip(rightFlagX, 147, 21, 12);

                g.drawImage(GameConstants.flagsImage,
                        rightFlagX,
                        147 - GameConstants.getTeamIndex(this.opponentTeam
                        .getName())
                        * 12, 20);
                g.setClip(0, 0, getWidth(), getHeight());

                g.setColor(0);
                g.drawRect(leftFlagX - 1, 146, 22, 13);

                g.drawRect(rightFlagX - 1, 146, 22, 13);
                break;
            }
            case STATE_DECIDE:
            case STATE_REPLAY:
                // Kick meters while aiming: meterA moves a 4×12 marker across x 20 to 52, from
                // phase 2 meterB moves a 12×4 marker down y 141 to 173, and the power bar fills
                // meterStep × 5 of its 40 pixels.
                if (this.phase < 5) {
                    BitmapFont.getFontHeight();
                    g.drawImage(this.directionMeterImage, 19, 140, 20);

                    g.setColor(0);
                    g.fillRect(20 + this.meterA, 153, 4, 12);
                    if (this.phase >= 2) {
                        g.fillRect(32, 141 + this.meterB, 12, 4);
                    }
                    BitmapFont.stringWidth(GameConstants.getMessage(51));
                    BitmapFont.drawString(g, GameConstants.getMessage(51), 7, 180);

                    g.setColor(16777215);

                    g.drawRect(124, 171, 40, 6);
                    g.fillRect(124, 171, this.meterStep * 5, 6);
                    BitmapFont.stringWidth(GameConstants.getMessage(52));
                    BitmapFont.drawString(g, GameConstants.getMessage(52), 121, 180);

                    g.setColor(0);
                }
                // fall through
            case STATE_SELECT:
            case STATE_PLACE:
            case STATE_WAIT:
            case STATE_SPEED:
            case STATE_PAUSE:
            case STATE_OVER:
            case STATE_HINT:
            case STATE_EXIT:
            case STATE_MENU:
                // Charge bar: stateCounter × 40 / 7 pixels, full at 7, so a count of 3 gives 17.
                if ((this.state != STATE_SELECT) && (this.inputAction == 8)) {
                    g.setColor(16777215);

                    g.drawRect(2, getHeight() - 22, 40, 5);

                    g.fillRect(2, getHeight() - 22,
                            this.stateCounter * 40 / 7, 5);
                }
                // The swerve icon shows only while the player steers a released ball (mode 3).
                if (this.inputMode == 3) {
                    g.setClip(2, getHeight() - 22, 10, 11);

                    // A 9-pixel shift picks the left or right swerve frame. The lower row shows
                    // when the ball cannot rotate that way.
                    g.drawImage(this.swerveImage,
                            2 - ((this.inputAction == 5) ? 9 : 0),
                            getHeight()
                            - 22
                            - ((this.ball
                            .canRotate(this.inputAction)) ? 0
                            : 10), 20);

                    g.setClip(0, 0, getWidth(), getHeight());
                }

                // Clock, the selected unit's description (not during kicks at goal), the score and
                // two small flags, drawn only on frames with a redraw request. smallFlagsImage has
                // 7-pixel rows picked as with the large flags; the score text starts at 148 -
                // scoreWidth, with the player's flag 18 to its left.
                if ((this.needsRedraw) || (this.repaintPending)) {
                    if ((this.state != STATE_REPLAY) && (this.state != STATE_DECIDE)) {
                        BitmapFont.drawString(g, this.playerTeam.selectedUnit().describe(), 2, getHeight()
                                - BitmapFont.getFontHeight() - 2);
                    }
                    BitmapFont.drawString(g, new StringBuffer().append(this.clockMinutes).append(" ")
                            .append(GameConstants.getMessage(GameConstants.msgMins)).toString(), 2, 2);

                    int scoreWidth = BitmapFont.stringWidth(new StringBuffer().append(this.playerTeam.getScore())
                            .append(" - ")
                            .append(this.opponentTeam.getScore()).toString());

                    g.setClip(130 - scoreWidth, 4, 16, 7);

                    g.drawImage(GameConstants.smallFlagsImage,
                            130 - scoreWidth,
                            4 - GameConstants.getTeamIndex(this.playerTeam.getName()) * 7, 20);

                    g.setClip(0, 0, getWidth(), getHeight());

                    g.setColor(0);

                    g.drawRect(129 - scoreWidth, 3, 17, 8);

                    g.setClip(150, 4, 16, 7);

                    g.drawImage(GameConstants.smallFlagsImage, 150, 4 - GameConstants.getTeamIndex(this.opponentTeam.getName()) * 7, 20);

                    g.setClip(0, 0, getWidth(), getHeight());

                    g.drawRect(149, 3, 17, 8);

                    BitmapFont.drawString(g,
                            new StringBuffer().append(this.playerTeam.getScore())
                            .append(" - ")
                            .append(this.opponentTeam.getScore()).toString(), 148 - scoreWidth, 2);
                }

                // Contest display once settled. The vertical bar, drawn only while inverted so it
                // blinks when finishing, gives 16 of its 80 pixels per lane: side 4 fills up from
                // y 186, side 0 down from y 106. laneIndex 2 gives the player 32 pixels and the
                // opponent 48.
                if (((this.state == STATE_PAUSE) || (this.state == STATE_HINT))
                        && (this.settled)) {
                    if (this.inverted) {
                        g.setColor(0);
                        g.drawRect(7, 105, 10, 81);
                        g.setColor(this.playerTeam.getPrimaryColor());
                        g.setClip(8, 106, 10, 80);
                        if (this.playerTeam.getSide() == 4) {
                            g.fillRect(8, 186 - 16 * this.laneIndex, 9,
                                    16 * this.laneIndex);
                        } else {
                            g.fillRect(8, 106, 9, 16 * this.laneIndex);
                        }
                        g.setColor(this.opponentTeam.getPrimaryColor());
                        if (this.opponentTeam.getSide() == 4) {
                            g.fillRect(8,
                                    186 - 16
                                    * (5 - this.laneIndex), 9,
                                    16 * (5 - this.laneIndex));
                        } else {
                            g.fillRect(8, 106, 9,
                                    16 * (5 - this.laneIndex));
                        }
                        g.setClip(0, 0, getWidth(), getHeight());
                    }
                    // Horizontal meter: a 69-pixel box with zones at x 107 and 155 and the marker
                    // at 100 + laneOffset × 4, so offsets 2 and 14 land in the zones.
                    g.setColor(16777215);

                    g.fillRect(99, 176, 69, 10);
                    g.setColor(11381161);

                    g.fillRect(107, 176, 4, 10);
                    g.fillRect(155, 176, 4, 10);
                    g.setColor(0);

                    g.drawRect(99, 176, 69, 10);

                    g.fillRect(100 + this.laneOffset * 4, 176, 2, 10);
                    // The label shows only near an end, just after the marker passed that end's
                    // zone: on the right for offsets past 14, or past 12 while moving down; on the
                    // left for offsets below 2, or 2 and 3 while moving up. A lane won shows the
                    // 19-pixel frame, a lane lost the 26-pixel frame.
                    if ((this.laneOffset >= 2)
                            && ((this.laneOffset >= 4) || (this.direction != 1))) {
                        if ((this.laneOffset > 14)
                                || ((this.laneOffset > 12) && (this.direction == -1))) {
                            if (this.swerveDirection == 1) {
                                g.setClip(148, 166, 19, 7);

                                g.drawImage(this.hitAndMissImage, 148, 166, 20);

                            } else if (this.swerveDirection == -1) {
                                g.setClip(143, 166, 26, 7);

                                g.drawImage(this.hitAndMissImage, 124, 166, 20);
                            }
                        }
                    } else if (this.swerveDirection == 1) {
                        g.setClip(99, 166, 19, 7);

                        g.drawImage(this.hitAndMissImage, 99, 166, 20);

                    } else if (this.swerveDirection == -1) {
                        g.setClip(97, 166, 26, 7);

                        g.drawImage(this.hitAndMissImage, 78, 166, 20);
                    }
                }
                // Grounding prompt, set by the PLACE tick while the player carries the ball in an
                // in-goal area.
                if (this.showHint) {
                    int hintWidth = BitmapFont.stringWidth(GameConstants.getMessage(76));
                    BitmapFont.drawString(
                            g, GameConstants.getMessage(76),
                            (getWidth() >> 1) - (hintWidth >> 1), 25);
                    hintWidth = BitmapFont.stringWidth(GameConstants.getMessage(77));
                    BitmapFont.drawString(g, GameConstants.getMessage(77), (getWidth() >> 1) - (hintWidth >> 1), 40);
                }
                break;
            case STATE_BRAKE: {
                // The player's penalty menu, shown only when isPlayerTurn is false: title,
                // outcomeText, then option '1' (message 55, a scrum in onKeyPressed) and option
                // '2' (message 57, which opens COUNT).
                if (isPlayerTurn) {
                    return;
                }
                g.setColor(3824016);

                g.fillRect(0, 118, getWidth() - 1, 89);
                g.setColor(0);

                g.drawRect(0, 118, getWidth() - 1, 89);
                int titleWidth = BitmapFont.stringWidth(GameConstants.getMessage(58));
                BitmapFont.drawString(g, GameConstants.getMessage(58), (getWidth() >> 1)
                        - (titleWidth >> 1), 122);

                int outcomeWidth = BitmapFont.stringWidth(this.outcomeText);
                BitmapFont.drawString(g, this.outcomeText, (getWidth() >> 1)
                        - (outcomeWidth >> 1), 139);

                String first = GameConstants.getMessage(55);
                BitmapFont.stringWidth(first);
                int firstX = 25;
                g.fillArc(firstX, 160, 20, 20, 0, 360);
                BitmapFont.drawString(g, first, 13, 185);
                BitmapFont.drawString(g, "1", firstX + 6, 165);

                String second = GameConstants.getMessage(57);
                int secondWidth = BitmapFont.stringWidth(second);
                int secondX = 131;
                g.fillArc(secondX, 160, 20, 20, 0, 360);
                BitmapFont.drawString(g, second, getWidth()
                        - secondWidth - 21, 185);
                BitmapFont.drawString(g, "2", secondX + 6, 165);
                break;
            }
            case STATE_COUNT: {
                // Second menu with options '1', '2' and '3', matching the MENU, LOAD and DECIDE
                // keys in onKeyPressed.
                g.setColor(3824016);

                g.fillRect(0, 118, getWidth() - 1, 89);
                g.setColor(0);

                g.drawRect(0, 118, getWidth() - 1, 89);
                int titleWidth = BitmapFont.stringWidth(GameConstants.getMessage(65));
                BitmapFont.drawString(g, GameConstants.getMessage(65), (getWidth() >> 1)
                        - (titleWidth >> 1), 122);

                int outcomeWidth = BitmapFont.stringWidth(this.outcomeText);
                BitmapFont.drawString(g, this.outcomeText, (getWidth() >> 1)
                        - (outcomeWidth >> 1), 139);

                String first = GameConstants.getMessage(66);
                BitmapFont.stringWidth(first);
                int firstX = 16;
                g.fillArc(firstX, 160, 20, 20, 0, 360);
                BitmapFont.drawString(g, first, 4, 185);
                BitmapFont.drawString(g, "1", firstX + 6, 165);

                String second = GameConstants.getMessage(56);
                int secondWidth = BitmapFont.stringWidth(second);
                int secondX = 78;
                g.fillArc(secondX, 160, 20, 20, 0, 360);
                BitmapFont.drawString(g, second, (getWidth() >> 1)
                        - (secondWidth >> 1), 185);
                BitmapFont.drawString(g, "2", secondX + 6, 165);

                String third = GameConstants.getMessage(49);
                BitmapFont.stringWidth(third);
                int thirdX = 140;
                g.fillArc(thirdX, 160, 20, 20, 0, 360);
                BitmapFont.drawString(g, third, thirdX - 3, 185);
                BitmapFont.drawString(g, "3", thirdX + 6, 165);
                break;
            }
        }
        // Banner text, drawn centred at y 40 in every state; most code clears it to an empty
        // string rather than null.
        if (this.message != null) {
            int messageWidth = BitmapFont.stringWidth(this.message);

            BitmapFont.drawString(g, this.message, (getWidth() >> 1)
                    - (messageWidth >> 1), 40);
        }
        if (this.repaintPending) {
            this.repaintPending = false;
        }
    }

    public BattleField getPlayerTeam() {
        return this.playerTeam;
    }

    public BattleField getOpponentTeam() {
        return this.opponentTeam;
    }

    /**
     * Writes every session field in a fixed order, then the tournament flag, each team and the
     * ball; loadState must read them in exactly this order. Returns null if any write throws.
     */
    public byte[] saveState() {
        byte[] rms = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(stream);

            dos.writeInt(this.cameraX);
            dos.writeInt(this.cameraY);
            dos.writeInt(this.targetX);
            dos.writeInt(this.targetY);

            dos.writeInt(this.selectedIndex);
            dos.writeInt(this.laneIndex);
            dos.writeInt(this.lastY);

            dos.writeInt(this.turnCount);

            dos.writeInt(this.state);
            dos.writeInt(this.nextState);
            dos.writeInt(this.inputAction);
            dos.writeInt(this.inputMode);
            dos.writeInt(this.stateCounter);
            dos.writeInt(this.clockMinutes);
            dos.writeInt(this.laneOffset);
            dos.writeInt(this.direction);

            dos.writeInt(this.halfLength);
            dos.writeInt(this.clockTicks);

            dos.writeInt(this.targetAngle);
            dos.writeInt(this.previousState);
            dos.writeInt(this.loadStep);
            dos.writeInt(this.pending);

            dos.writeInt(this.swerveDirection);
            dos.writeInt(this.ticksSinceKey);
            dos.writeInt(this.phase);
            dos.writeInt(this.meterA);
            dos.writeInt(this.meterB);
            dos.writeInt(this.meterStep);
            dos.writeInt(this.queuedLane);
            dos.writeInt(this.countdown);
            dos.writeInt(this.turnsTaken);

            dos.writeByte(this.sideByte);
            dos.writeByte(this.prevSide);

            dos.writeBoolean(this.isPlayerTurn);
            dos.writeBoolean(this.halfTimeReached);
            dos.writeBoolean(this.awayChangesKit);
            dos.writeBoolean(this.settled);
            dos.writeBoolean(this.inGoal);
            dos.writeBoolean(this.showHint);

            dos.writeBoolean(this.inverted);
            dos.writeUTF(this.message);
            dos.writeUTF(this.outcomeText);
            dos.writeBoolean(this.controller.isTournament());

            // Each team's block must begin with what loadState reads for init (a UTF string, an
            // int, a byte, two shorts and a boolean), followed by what that team's load reads.
            this.playerTeam.save(dos);
            this.opponentTeam.save(dos);
            this.ball.save(dos);

            rms = stream.toByteArray();

            stream.close();
            stream = null;
            dos = null;
        } catch (Exception e) {
        }
        return rms;
    }

    /**
     * Restores a saveState image in the same order. The loaded loadStep is overwritten by the
     * progress steps that follow. Team sprites and the pitch are rebuilt rather than stored. On a
     * short or corrupt image, the fields read before the failure stay changed.
     */
    public void loadState(byte[] rms) {
        try {
            // init must already have run: controller, canvas and the images are used here but are
            // not part of the saved data.
            this.loadStep = 10;

            ByteArrayInputStream stream = new ByteArrayInputStream(rms);
            DataInputStream dis = new DataInputStream(stream);

            this.loadStep = 20;

            this.cameraX = dis.readInt();
            this.cameraY = dis.readInt();
            this.targetX = dis.readInt();
            this.targetY = dis.readInt();

            this.selectedIndex = dis.readInt();
            this.laneIndex = dis.readInt();
            this.lastY = dis.readInt();

            this.turnCount = dis.readInt();

            this.state = dis.readInt();
            this.nextState = dis.readInt();
            this.inputAction = dis.readInt();
            this.inputMode = dis.readInt();
            this.stateCounter = dis.readInt();
            this.clockMinutes = dis.readInt();
            this.laneOffset = dis.readInt();
            this.direction = dis.readInt();

            this.halfLength = dis.readInt();
            this.clockTicks = dis.readInt();

            this.targetAngle = dis.readInt();
            this.previousState = dis.readInt();
            this.loadStep = dis.readInt();
            this.pending = dis.readInt();

            this.swerveDirection = dis.readInt();
            this.ticksSinceKey = dis.readInt();
            this.phase = dis.readInt();
            this.meterA = dis.readInt();
            this.meterB = dis.readInt();
            this.meterStep = dis.readInt();
            this.queuedLane = dis.readInt();
            this.countdown = dis.readInt();
            this.turnsTaken = dis.readInt();

            this.sideByte = dis.readByte();
            this.prevSide = dis.readByte();

            this.isPlayerTurn = dis.readBoolean();
            this.halfTimeReached = dis.readBoolean();
            // awayChangesKit is restored before resolveColourClash below uses it for the sprites.
            this.awayChangesKit = dis.readBoolean();
            this.settled = dis.readBoolean();
            this.inGoal = dis.readBoolean();
            this.showHint = dis.readBoolean();

            this.inverted = dis.readBoolean();
            this.message = dis.readUTF();
            this.outcomeText = dis.readUTF();
            this.controller.setTournament(dis.readBoolean());

            this.loadStep = 30;

            // New teams are built and filled from the stream in place of the old ones.
            this.playerTeam = new BattleField();
            this.opponentTeam = new BattleField();

            this.playerTeam.init(dis.readUTF(), dis.readInt(), dis
                    .readByte(), dis.readShort(), dis
                    .readShort(), dis
                    .readBoolean());
            this.playerTeam.load(dis);
            this.loadStep = 40;
            this.opponentTeam.init(dis
                    .readUTF(), dis.readInt(), dis
                    .readByte(), dis.readShort(), dis
                    .readShort(), dis
                    .readBoolean());
            this.opponentTeam.load(dis);
            this.loadStep = 50;

            resolveColourClash();

            initPitch();
            this.loadStep = 90;
            // The ball is built at 0, 0 and then filled from the stream. The timer is not started
            // here; resume() does that.
            this.ball = new Ball(0, 0, getWidth(), getHeight());
            this.ball.load(dis);
            this.loadStep = 100;

            stream.close();
            stream = null;
            dis = null;
        } catch (Exception e) {
        }
    }

    public void repaint() {
        this.canvas.repaint();
    }

    /**
     * Forces pending paints to finish now; tick uses it while the grounding prompt shows.
     */
    public void serviceRepaints() {
        this.canvas.serviceRepaints();
    }

    /**
     * The view size comes from the canvas; most centring code subtracts half of it.
     */
    public int getWidth() {
        return this.canvas.getWidth();
    }

    public int getHeight() {
        return this.canvas.getHeight();
    }

}

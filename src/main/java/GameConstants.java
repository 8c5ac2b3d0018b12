/*
 * Holds the game's shared text, flag images and tables, plus integer fixed-point math where 4096
 * stands for 1.0. Message ids map to strings through getMessage, and the help, settings and
 * warning methods build new string arrays on each call. The math builds on mul and div: sqrt, tan
 * and toRadians call them. sin folds any angle into a quarter-circle lookup on sinTable, while
 * asin and atan binary-search that same table and convert their degree result with toRadians.
 */
import javax.microedition.lcdui.Image;

public abstract class GameConstants {

	/**
	 * Both flag images load when the class initialises, and either is null if loading throws, so
	 * code using them must allow for a missing image.
	 */
	public static final Image flagsImage = loadFlagImage(true);

	public static final Image smallFlagsImage = loadFlagImage(false);

	/**
	 * Message ids for getMessage; these eight have names here, and the other ids are passed as
	 * bare numbers.
	 */
	public static final int msgPressFire = 0, msgMins = 1, msgHalfTime = 2, msgFullTime = 3, msgLineOut = 4, msgTry = 5,
	          msgFriendly = 7, msgMenu = 8;

	/**
	 * Mode ids form their own numbering from 0 to 14 and are not message ids, even where values
	 * coincide.
	 */
	public static final int modeFriendly = 0, modeTournament = 1, modeSettings = 2, modeInstructions = 3,
	          modeSelectTeam = 4, modeSelectOpponent = 5, modeNextMatch = 6, modeResume = 7, modeAbout = 8, modeSound = 9,
	          modeVibration = 10, modeGameLength = 11, modeViewTable = 12, modeRandomTeams = 13, modeWorldCup = 14;

	/**
	 * Speeds kept as decimal text; parseFixed turns such a string into fixed point, e.g. "4.05"
	 * gives 16384 + 204 = 16588.
	 */
	public static final String[] runSpeeds = { "4.05", "4.35", "4.65", "4.95", "5.25" };

	public static final String[] carrySpeeds = { "3.7", "3.9", "4.1", "4.3", "4.5" };

	/**
	 * These three arrays each hold eight entries and are public and not final, so any code can
	 * rewrite them.
	 */
	public static int[] powerAngles = { 240, 225, 195, 135, 15, 30, 60, 120 };

	public static int[] drawOffsetX = { 7, 8, 10, 10, 7, 1, 2, 4 };

	public static int[] drawOffsetY = { 13, 14, 12, 13, 5, 7, 12, 13 };

	private static Image loadFlagImage(final boolean bg) {
		try {
			return Image.createImage(bg ? "/gfx/flags.png" : "/gfx/smallFlags.png");
		} catch (final Exception ex) {
			return null;
		}
	}

	/**
	 * Ids with no case, such as 6, 17, 21, 23 to 27, 61, 72 or anything above 86, return null, so
	 * callers must check before drawing or measuring; ids 50 and 69 both give "miss" and 52 and 63
	 * both give "power".
	 */
	public static final String getMessage(final int id) {
		switch (id) {
			case msgPressFire:
				return "press fire to start";
			case msgMins:
				return "mins";
			case msgHalfTime:
				return "half time";
			case msgFullTime:
				return "full time";
			case msgLineOut:
				return "line out";
			case msgTry:
				return "try";
			case 7:
				return "friendly";
			case 8:
				return "Menu";
			case 9:
				return "tournament";
			case 10:
				return "settings";
			case 11:
				return "instructions";
			case 12:
				return "select team";
			case 13:
				return "select opponent";
			case 14:
				return "next match";
			case 15:
				return "v";
			case 16:
				return "high tackle - penalty";
			case 18:
				return "Select";
			case 19:
				return "Exit";
			case 20:
				return "Back";
			case 22:
				return "continue";
			case 28:
				return "Toggle";
			case 29:
				return "new game";
			case 30:
				return "resume tournament";
			case 31:
				return "about";
			case 32:
				return "sound";
			case 33:
				return "vibration";
			case 34:
				return "game length";
			case 35:
				return "play next match";
			case 36:
				return "view table";
			case 37:
				return "Rugby";
			case 38:
				return "(c) 2004";
			case 39:
				return "Acclaim Entertainment";
			case 40:
				return "Yes";
			case 41:
				return "No";
			case 42:
				return "Tournament Complete";
			case 43:
				return "Congratulations";
			case 44:
				return "You won the tournament";
			case 45:
				return "You came";
			case 46:
				return "Please try again";
			case 47:
				return "OK";
			case 48:
				return "conversion attempt";
			case 49:
				return "goal";
			case 50:
				return "miss";
			case 51:
				return "direction";
			case 52:
				return "power";
			case 53:
				return "drop goal attempt";
			case 54:
				return "22m drop out";
			case 55:
				return "scrum";
			case 56:
				return "tap";
			case 57:
				return "kick";
			case 58:
				return "choose play";
			case 59:
				return "kick to goal";
			case 60:
				return "to goal: ";
			case 62:
				return "speed";
			case 63:
				return "power";
			case 64:
				return "skill";
			case 65:
				return "choose kick";
			case 66:
				return "touch";
			case 67:
				return "five yard scrum";
			case 68:
				return "hit";
			case 69:
				return "miss";
			case 70:
				return "Tournament Table";
			case 71:
				return "Final Standings";
			case 73:
				return "Latest Results";
			case 74:
				return " m";
			case 75:
				return "Next Fixtures";
			case 76:
				return "press fire";
			case 77:
				return "to touchdown";
			case 78:
				return "penalty try";
			case 79:
				return "page ";
			case 80:
				return " of ";
			case 81:
				return "next";
			case 82:
				return "Start Tournament";
			case 83:
				return "Tournament Select";
			case 84:
				return "Random Teams";
			case 85:
				return "Slot";
			case 86:
				return "World Championship";
			default:
				return null;
		}
	}

	/**
	 * Fifteen two-element pairs; entries 9 and 10 hold the same pair.
	 */
	public static int[][] playerPositions = {
	          { 106, 450 }, { 126, 450 }, { 146, 450 }, { 116, 475 }, { 131, 475 }, { 106, 500 },
	          { 146, 500 }, { 126, 525 }, { 126, 550 }, { 126, 575 }, { 126, 575 }, { 166, 575 },
	          { 186, 600 }, { 206, 625 }, { 126, 650 } };

	/**
	 * Only 1, 2 and 3 get their own suffixes; every other value gets "th", e.g. 4 gives "4th" and
	 * 0 gives "0th".
	 */
	public static final String getOrdinal(final int i) {
		switch (i) {
			case 1:
				return "1st";
			case 2:
				return "2nd";
			case 3:
				return "3rd";
			default:
				return i + "th";
		}
	}

	/**
	 * Columns 0 to 6 have headers; any other column gives an empty string rather than null.
	 */
	public static String getTableHeader(final int column) {
		switch (column) {
			case 0:
				return "PLD";
			case 1:
				return "WIN";
			case 2:
				return "DRW";
			case 3:
				return "LOS";
			case 4:
				return "GF";
			case 5:
				return "GA";
			case 6:
				return "PTS";

		}
		return "";
	}

	/**
	 * Pages 0 to 2 each return a new array of display lines whose text runs on from one page to
	 * the next; any other page gives null.
	 */
	public static final String[] getHelpText(final int page) {
		switch (page) {
			case 0:
				return new String[]{"Can you finish the", "tournament at the top", "of the league?", "", "Game modes :", "To play a friendly game,",
				          "first select the team", "you wish to control", "and then your", "opponent. To play a", "tournament, select",
				          "from one of the top", "international rugby", "sides and begin a", "new tournament. The",
				          "phone will save your", "progress between", "games so you can", "resume at any time.", "", "Control the player :",
				          "You control one", "player at a time. An", "arrow highlights the", "player you are ", "controlling.", "",
				          "For the Nokia 7650 or", "Nokia 6600, use the", "numeric keys or the", "joystick to control", "your player. The",
				          "numeric keys (1-9)", "allow you to move", "your player in eight", "compass directions.", "The 5 key lets you",
				          "pass or kick the ball.", "", "For the Nokia 3650, use", "the control pad to", "control your player.",
				          "The FIRE button on the", "control pad lets you", "pass or kick the ball.", "", "You can make a player",
				          "run diagonally by", "pressing the two", "required directional", "keys in rapid", "succession. For",
				          "example, to produce", "a diagonal run up and", "right, press up and ", "right in quick", "succession.", "",
				          "To make a player", "sprint for a limited", "amount of time press", "the # button."};
			case 1:
				return new String[]{"Controlling a different", "player :", "When you don't have", "the ball, press the * key",
				          "to change to the", "nearest onside player.", "", "In possession of the", "ball :", "When you are in",
				          "possession of the", "ball and press 5 (or", "FIRE on the Nokia 3650),", "a power bar appears",
				          "above the player's", "name. To pass the", "ball to your nearest", "team-mate, apply no", "more than 50%",
				          "power. Apply more", "than 50% power to", "kick the ball", "in the direction you", "are running.", "",
				          "You can add swerve to", "a kick by pressing left", "or right shortly after", "kicking the ball.", "",
				          "Tackling :", "When your opponents", "are in possession of", "the ball pressing 5", "(or FIRE on the Nokia",
				          "3650), when near to", "the player with the", "ball will make your", "player perform a", "tackle. If the tackle",
				          "is good, a maul will", "form around the two", "players. However,", "a mistimed tackle", "will result in a",
				          "penalty being", "awarded to your", "opponent.", "", "Scrums and Mauls :", "The process is the same",
				          "for both scrums and", "mauls. When a scrum is", "formed, two meters", "will appear on", "screen. The meter",
				          "on the left is the", "possession meter and", "displays who is", "winning the current", "scrum. The meter on",
				          "the right is the", "scrum meter. After", "a brief delay once", "the scrum has formed,", "a marker will move"};
			case 2:
				return new String[]{"up and down the scrum", "meter. The aim is", "to time hitting the", "5 button (or FIRE on",
				          "the Nokia 3650) as the", "marker crosses one", "of the two target", "areas on the meter. If",
				          "you are successful you", "will gain some", "possession. If", "you miss the opponent",
				          "will gain some", "possession. The aim", "is to completely fill", "the possession meter",
				          "with your teams ", "colour.", "", "If you have won a", "scrum, the ", "possession meter will",
				          "flash. This indicates", "that you have won", "the scrum and cannot", "be pushed back",
				          "anymore. However, the", "scrum will continue", "and you can gain", "ground until you ",
				          "miss a target and the", "ball is passed out.", "", "Conversions and ", "Penalties :",
				          "When kicking at goal,", "two meters will", "appear on the screen.", "The meter on the left",
				          "is the directional", "meter. The aim is to", "stop both markers in", "the middle so they",
				          "form a cross. You stop", "a marker by pressing", "5 (or FIRE on the Nokia", "3650). Once this is",
				          "completed, the meter", "on the right will ", "start to fill.", "This meter is the",
				          "power meter. Stop", "the meter by", "pressing 5 (or FIRE on", "the Nokia 3650) when",
				          "you feel the correct", "power setting has", "been reached.", "", "Pausing :",
				          "The game can be paused", "at any stage of the game", "by pressing the left or", "right softkey.",
				          "", "Settings :", "Use the settings", "option to toggle sound.", "You can also set the",
				          "duration of each game", "to 2, 3 or 5 minutes."};
		}
		return null;
	}

	/**
	 * In this format Integer.MAX_VALUE reads as just under 524288.0.
	 */
	public static final int MAX_VALUE_FIXED = Integer.MAX_VALUE;

	/**
	 * 12868 / 4096 is about 3.1416; the trig code uses 2 * PI_FIXED = 25736 for a full turn and
	 * 6434 for a quarter turn.
	 */
	public static final int PI_FIXED = 12868;

	public static final int ONE_FIXED = 4096;

	// sine of 0..90 degrees in fixed point (4096 == 1.0)
	private static final int[] sinTable = { 0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990,
	          1060, 1128, 1197, 1265, 1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109,
	          2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043,
	          3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712,
	          3741, 3770, 3797, 3823, 3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056,
	          4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096};

	public static String[] getWarningText() {
		return new String[] { "Warning this will", "overwrite an existing", "tournament game.", "OK to continue?" };
	}

	public static String[] getSettingsOptions() {
		// The labels come from message ids 32 ("sound") and 34 ("game length"), so editing those
		// cases changes this list.
		return new String[] { getMessage(32), getMessage(34) };
	}

	public static int getTeamIndex(final String name) {
		// Matching is exact and case-sensitive; unknown names give 8, which no listed name uses,
		// and Argentina gets 9. A null name throws NullPointerException.
		if (name.equals("England")) {
			return 0;
		}
		if (name.equals("Scotland")) {
			return 1;
		}
		if (name.equals("Wales")) {
			return 2;
		}
		if (name.equals("Ireland")) {
			return 3;
		}
		if (name.equals("France")) {
			return 4;
		}
		if (name.equals("Italy")) {
			return 5;
		}
		if (name.equals("Australia")) {
			return 6;
		}
		if (name.equals("New Zealand")) {
			return 7;
		}
		if (name.equals("Argentina")) {
			return 9;
		}
		return 8;
	}

	// Fixed point helpers: 12 fractional bits.
	public static int toFixed(final int value) {
		// Example: 3 becomes 12288; inputs outside -524288 to 524287 overflow the int.
		return value << 12;
	}

	public static int parseFixed(final String text) {
		boolean negative = false;
		// The sign is noted here because the whole part is later parsed without it, so "-0.5"
		// keeps its sign even though its whole part is 0.
		if (text.charAt(0) == '-') {
			negative = true;
		}
		final int dot = text.indexOf('.');
		if (dot == -1) {
			// Without a dot, Integer.parseInt reads a leading minus itself.
			return toFixed(Integer.parseInt(text));
		}
		// fraction is read as ten-thousandths
		String fraction = text.substring(dot + 1, text.length()) + "0000";
		// Padding and then cutting to four digits makes "5" read as 5000 and "12345" as 1234.
		// Trace "1.5": whole 1, fraction 5000, result 4096 + (5000 << 12) / 10000 = 4096 + 2048 =
		// 6144.
		if (fraction.length() > 4) {
			fraction = fraction.substring(0, 4);
		}
		final int whole = Integer.parseInt(text.substring(negative ? 1 : 0, dot));
		final int fractionValue = Integer.parseInt(fraction);
		final int result = toFixed(whole) + toFixed(fractionValue) / 10000;
		return negative ? -result : result;
	}

	public static int fromFixed(final int value) {
		// The arithmetic shift rounds toward negative infinity, so -6144 (-1.5) gives -2, not -1.
		return value >> 12;
	}

	public static int mul(int a, int b) {
		boolean negative = false;
		// A factor with no fractional bits is a whole number, so one plain integer product gives
		// the answer; e.g. a = 8192 (2.0) returns 2 * b.
		if ((a & 0xfff) == 0) {
			return (a >> 12) * b;
		}
		if ((b & 0xfff) == 0) {
			return a * (b >> 12);
		}
		// The sign is taken out here and reapplied at the end, so the checks below only need to
		// catch a product turning negative.
		if (a < 0 && b > 0 || a > 0 && b < 0) {
			negative = true;
		}
		if (a < 0) {
			a = -a;
		}
		if (b < 0) {
			b = -b;
		}
		// multiply in 16 bit halves to detect overflow
		final int high = (a >> 16) * (b >> 16);
		if (high < 0) {
			throw new ArithmeticException("overflow");
		}
		final int middle = (a >> 16) * (b & 0xffff) + (b >> 16) * (a & 0xffff);
		if (middle < 0) {
			throw new ArithmeticException("overflow");
		}
		// The parts rebuild the 64-bit product shifted right by 12: high moves left 32 - 12 = 20,
		// middle left 16 - 12 = 4, and the low product right 12, rounded by shifting 11, adding 1
		// and shifting once more. Example 6144 (1.5) times 10240 (2.5): high and middle are 0, and
		// 62914560 becomes 15360, which is 3.75.
		final int result = (high << 20) + (middle << 4) + (((a & 0xffff) * (b & 0xffff) >>> 11) + 1 >> 1);
		if (result < 0) {
			throw new ArithmeticException("overflow");
		}
		return negative ? -result : result;
	}

	public static int div(int num, int den) {
		boolean negative = false;
		// A divisor of 1.0 returns num as is, and a whole-number divisor uses plain integer
		// division, e.g. den 8192 gives num / 2.
		if (den == ONE_FIXED) {
			return num;
		}
		if ((den & 0xfff) == 0) {
			return num / (den >> 12);
		}
		// As in mul, signs are stripped and reapplied so the shifts below work on magnitudes.
		if (num < 0) {
			num = -num;
			negative = true;
		}
		if (den < 0) {
			den = -den;
			negative = !negative;
		}
		// scale down large numerators to avoid overflowing the shift
		int shift = 0;
		// num is moved left by 12 - shift bits, so the thresholds raise the shift as num grows to
		// leave room in an int, and den loses the same number of low bits.
		if (num > 413695) {
			shift = 3;
		}
		if (num > 4100095) {
			shift = 4;
		}
		if (num > 8257535) {
			shift = 6;
		}
		if (num > 32833535) {
			shift = 8;
		}
		if (num > 132120575) {
			shift = 10;
		}
		if (shift > 0) {
			// Subtraction binds tighter than the shift, so round is 2 << (shift - 1), which equals
			// 1 << shift; it is added to both operands before the shifts.
			final int round = 2 << shift - 1;
			num += round;
			den += round;
		}
		// Example: num 12288 (3.0) and den 6144 (1.5) keep shift 0, and (12288 << 12) / 6144 =
		// 8192, which is 2.0.
		final int result = (num << 12 - shift) / (den >> shift);
		return negative ? -result : result;
	}

	public static int isqrt(final int value) {
		if (value <= 0) {
			return 0;
		}
		// Newton's iteration on plain integers runs 16 times from (value + 1) / 2; for 100 the
		// guesses go 50, 26, 14, 10 and stay at 10. Values at or below 0 give 0.
		int guess = value + 1 >> 1;
		for (int iter = 16; iter > 0; iter--) {
			guess = guess + value / guess >> 1;
		}
		return guess;
	}

	public static int sqrt(final int value) {
		if (value <= 0) {
			return 0;
		}
		// Same iteration on fixed-point values using div; for 16384 (4.0) the first guess is 10240
		// (2.5) and the next is 8396, closing on 8192 (2.0).
		int guess = value + ONE_FIXED >> 1;
		for (int iter = 16; iter > 0; iter--) {
			guess = guess + div(value, guess) >> 1;
		}
		return guess;
	}

	// angle in fixed point radians
	public static int sin(int angle) {
		int tenths = 0;
		// 25736 is one full turn; negative angles are raised by whole turns and larger ones
		// reduced with %, leaving 0 to 25736.
		while (angle < 0) {
			angle += 25736;
		}
		if (angle > 25736) {
			angle %= 25736;
		}
		// Multiplying by 10 / 714 gives whole degrees, since 25736 * 10 / 714 is about 360, and
		// tenths takes the next digit. Example 2144 (about PI_FIXED / 6): degrees 30, tenths 300 -
		// 300 = 0, and sinTable[30] gives 2048, which is 0.5.
		final int degrees = angle * 10 / 714;
		// At 0, a quarter, a half, three quarters and a full turn the tenths stay 0, so those
		// angles read a table entry exactly.
		if (angle != 0 && angle != 6434 && angle != PI_FIXED && angle != 19302 && angle != 25736) {
			tenths = angle * 100 / 714 - degrees * 10;
		}
		// Each branch folds the angle into 0 to 90 degrees and sets the sign by quadrant: the
		// second quadrant mirrors about 90, and the third and fourth are negated. E.g. 120 degrees
		// reads sinTable[60].
		if (degrees <= 90) {
			return sinLookup(degrees, tenths);
		}
		if (degrees <= 180) {
			return sinLookup(180 - degrees, tenths);
		}
		if (degrees <= 270) {
			return -sinLookup(degrees - 180, tenths);
		}
		return -sinLookup(360 - degrees, tenths);
	}

	private static int sinLookup(final int degrees, final int tenths) {
		// The degrees < 90 check keeps degrees + 1 inside the table; between entries the lower
		// entry gets tenths of the step to the next one.
		if (tenths > 0 && tenths < 10 && degrees < 90) {
			return sinTable[degrees] + (sinTable[degrees + 1] - sinTable[degrees]) / 10 * tenths;
		}
		return sinTable[degrees];
	}

	public static int cos(final int angle) {
		// Adds about a quarter turn (6435, near PI_FIXED / 2) and reads the sine.
		return sin(angle + 6435);
	}

	public static int tan(final int angle) {
		// The ratio goes through div, so it takes div's whole-number fast paths and scaling.
		return div(sin(angle), cos(angle));
	}

	/**
	 * pi/2 less asin, both in fixed point radians.
	 */
	public static int acos(final int value) {
		// value must lie in -4096 to 4096, because asin throws outside that range.
		return PI_FIXED / 2 - asin(value);
	}

	public static int asin(int value) {
		boolean negative = false;
		if (value < 0) {
			value = -value;
			negative = true;
		}
		// Values above 1.0 in size have no arcsine, so they throw.
		if (value > ONE_FIXED) {
			throw new ArithmeticException("input out of range");
		}
		int low = 0;
		int high = 90;
		// Binary search for the last table entry not above value; 4096 itself settles on low 89,
		// so low + 1 stays a valid index.
		while (low != high - 1) {
			final int mid = low + high >> 1;
			if (value - sinTable[mid] < 0) {
				high = mid;
			} else {
				low = mid;
			}
		}
		// Degrees are built in fixed point as low plus the fraction of the way to the next entry,
		// then converted. Example 2048 (0.5): low 30, fraction 0, 30 << 12 = 122880, and toRadians
		// gives 2143, close to PI_FIXED / 6.
		final int result = toRadians((low << 12) + div(value - sinTable[low], sinTable[low + 1] - sinTable[low]));
		return negative ? -result : result;
	}

	public static int atan(int value) {
		boolean negative = false;
		if (value < 0) {
			value = -value;
			negative = true;
		}
		int low = 0;
		int high = 90;
		while (low != high - 1) {
			final int mid = low + high >> 1;
			int diff;
			if (mid == 90) {
				diff = Integer.MAX_VALUE;
			} else {
				// Each probe's tangent is sin(mid) / sin(90 - mid), using the complementary entry
				// as the cosine.
				diff = value - div(sinTable[mid], sinTable[90 - mid]);
			}
			if (diff < 0) {
				high = mid;
			} else {
				low = mid;
			}
		}
		final int base = low << 12;
		int lowTan;
		if (low == 90) {
			lowTan = Integer.MAX_VALUE;
		} else {
			lowTan = div(sinTable[low], sinTable[90 - low]);
		}
		int highTan;
		// At 89 degrees the next cosine entry sinTable[0] is 0, so the upper tangent is set to
		// Integer.MAX_VALUE instead of dividing by zero.
		if (low == 89) {
			highTan = Integer.MAX_VALUE;
		} else {
			highTan = div(sinTable[low + 1], sinTable[89 - low]);
		}
		// A linear step between the two tangents is added to the whole degrees and then converted
		// to radians.
		final int result = toRadians(base + div(value - lowTan, highTan - lowTan));
		return negative ? -result : result;
	}

	public static int toRadians(final int degrees) {
		// twoPi is 2 * 12868 = 25736 through mul's whole-number path; dividing by 360.0 uses div's
		// whole-divisor path, so 122880 (30.0) becomes 341 before scaling.
		final int twoPi = mul(toFixed(2), PI_FIXED);
		return mul(div(degrees, toFixed(360)), twoPi);
	}

	public static int toDegrees(final int radians) {
		final int fullCircle = toFixed(360);
		// The inverse of toRadians: divide by a full turn in radians, then scale by 360.
		return mul(div(radians, mul(toFixed(2), PI_FIXED)), fullCircle);
	}

	public static int square(final int value) {
		return mul(value, value);
	}

	// result in 0..2pi fixed point radians
	public static int atan2(final int y, final int x) {
		int angle = 0;
		// x of 0 with y above 0 gives 90 degrees; x of 0 otherwise, including y of 0, gives 270
		// degrees.
		if (x == 0 && y > 0) {
			angle = toRadians(toFixed(90));
		} else if (x == 0) {
			angle = toRadians(toFixed(270));
		} else if (x > 0) {
			// atan alone covers -90 to 90 degrees, so a negative x adds a half turn, and a
			// negative result is lifted by a full turn. Example x 4096, y -4096: atan(-1.0) is
			// near -PI_FIXED / 4, and adding 25736 moves it to about seven eighths of a turn.
			angle = atan(div(y, x));
		} else if (x < 0) {
			angle = PI_FIXED + atan(div(y, x));
		}
		if (angle < 0) {
			angle = 25736 + angle;
		}
		return angle;
	}
}

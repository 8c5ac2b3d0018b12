/*
 * Reads the bundled team resource, which starts with a team count byte followed, for each team, by
 * a UTF name, a byte, two shorts, a player-count byte and that many UTF player names. loadTeams
 * keeps only the names, in file order, for getTeamNames. findTeam re-reads the resource from the
 * start, builds a BattleField for the team whose name matches, and adds each of its player names
 * as a unit. It returns null when no team matches or an I/O error occurs. The stream handling is
 * duplicated in both methods.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TeamDatabase {

    private GameMidlet owner;
    private String[] teamNames;
    private int teamCount;
    private int playersPerTeam;

    public TeamDatabase(GameMidlet game) {
        owner = game;
        loadTeams();
    }

    private void loadTeams() {
        try {
            InputStream stream = getClass().getResourceAsStream("/data/teams.dat");
            // A fixed-size buffer; reading stops when it is full or the stream ends, and any
            // unfilled tail stays zero.
            byte[] bytes = new byte[1393];
            int size = 0;
            int offset = 0;
            do {
                size = stream.read(bytes, offset, (bytes.length - offset));
                offset += size;
            } while (size != -1 && offset < bytes.length);
            stream.close();
            ByteArrayInputStream bufferStream = new ByteArrayInputStream(bytes);
            DataInputStream input = new DataInputStream(bufferStream);

            teamCount = input.readByte();
            teamNames = new String[teamCount];

            for (int t = 0; t < teamCount; t++) {
                teamNames[t] = input.readUTF();
                // The byte and two shorts skipped here are the values findTeam passes to
                // BattleField.init.
                input.readByte();
                input.readShort();
                input.readShort();
                playersPerTeam = input.readByte();
                for (int k = 0; k < playersPerTeam; k++) {
                    input.readUTF();
                }
            }
            bufferStream.close();
            bufferStream = null;
            input = null;
        } catch (IOException e) {
        }
    }

    public BattleField findTeam(String name, int side, boolean hasAi) {
        BattleField team = null;
        try {
            InputStream stream = getClass().getResourceAsStream("/data/teams.dat");
            byte[] bytes = new byte[1393];
            int size = 0;
            int offset = 0;
            do {
                size = stream.read(bytes, offset, (bytes.length - offset));
                offset += size;
            } while (size != -1 && offset < bytes.length);
            stream.close();
            ByteArrayInputStream bufferStream = new ByteArrayInputStream(bytes);
            DataInputStream input = new DataInputStream(bufferStream);

            teamCount = input.readByte();

            for (int t = 0; t < teamCount; t++) {
                String teamName = input.readUTF();
                boolean found = teamName.equals(name);
                if (found) {
                    team = new BattleField();
                    // Java evaluates arguments left to right, so the byte and the two shorts are
                    // read in file order.
                    team.init(name, side, input.readByte(), input.readShort(), input.readShort(), hasAi);
                    playersPerTeam = input.readByte();
                    for (int k = 0; k < playersPerTeam; k++) {
                        team.addUnit(input.readUTF());
                    }
                    break;
                }
                // A team that does not match has its fields and player names skipped, which
                // positions the stream at the next team's name.
                input.readByte();
                input.readShort();
                input.readShort();
                playersPerTeam = input.readByte();
                for (int k = 0; k < playersPerTeam; k++) {
                    input.readUTF();
                }
            }
            bufferStream.close();
            bufferStream = null;
            input = null;
        } catch (IOException e) {
        }
        // Null if no name matched or reading failed.
        return team;
    }

    public String[] getTeamNames() {
        return teamNames;
    }

}

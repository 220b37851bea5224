import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * The save: progress, the five best results of every track and the last score table, kept as one
 * record of the RecordStore "save". The constructor loads it and saveScores writes it.
 * fetchScores and login talk to the leaderboard at the application property scoreUrl.
 */
public final class SaveData {

    /**
     * These are static, so every SaveData shares one progress; clearProgress and read overwrite
     * them in place.
     */
    public static int unlockedStage;
    public static int savedTrack;
    public static int coins;
    public static int bonusUnlocked;
    public static int secretUnlocked;
    public static int gameCompleted;
    public static int resetRequested;
    /**
     * Indexed [stage][track][rank], 8 by 5 by 5, best first; read, write and clearProgress all
     * walk this same order.
     */
    public static int[][][] records = new int[8][5][5];
    public static int[][] starred = new int[8][5];
    public static int[] bonusScores = new int[5];
    /**
     * The records of a new save, by track, best first: times in hundredths for the races (0 and 4)
     * and distances in centimetres for the field events. A first-level runner tops out at speed
     * 50, so the 10000-unit sprint takes at least 200 ticks (about 1670 by tickTimer) and the
     * 11000-unit obstacle race 220 ticks and its falls; a throw let go at the line flies about 5
     * metres, three quick hops about 8, and the high jump's target, speed * 2 + 50, is at most 150.
     */
    public static final int[][] START_RECORDS = {{1700, 1800, 1900, 2000, 2100}, {480, 450, 420, 390, 360},
            {800, 740, 680, 620, 560}, {148, 144, 140, 136, 132}, {1900, 2050, 2200, 2350, 2500}};

    public MainMidlet midlet;
    /**
     * Two header rows and no entries, so a new or unreadable save gives entryCount 0.
     */
    public String[][] table = {{"true", ""}, {"0", "0"}};
    public int entryCount;
    /**
     * [0] is the rank and [1] the best total; clearProgress leaves both alone, so a reset keeps
     * them.
     */
    public int[] rankInfo = new int[2];
    public int pendingScore;

    public SaveData(MainMidlet midlet) {
        this.midlet = midlet;
        // Cleared first so that a missing or unreadable record leaves a new save.
        clearProgress();
        try {
            // true creates the store if it does not exist yet.
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                // A store only ever holds one record, numbered 1. A short record makes read throw
                // partway: fields read so far keep the stored values and the rest keep the cleared
                // ones. The exception is dropped.
                read(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // The first two rows are the header, so {{"true",""},{"3","900"},{"x","900"}} has 1 entry.
        entryCount = table.length - 2;
    }

    /**
     * Keeps the higher of score and the best total, and the further of stage and the furthest stage
     * reached. A pending reset (resetRequested 1) clears all progress first, and itself.
     */
    public final void saveScores(int score, String[][] table, int stage) {
        // The reset runs before the merge, so this call's stage and score survive it.
        if (resetRequested == 1) {
            resetRequested = 0;
            clearProgress();
        }
        if (stage > unlockedStage) {
            unlockedStage = stage;
        }
        if (score > rankInfo[1]) {
            rankInfo[1] = score;
        }
        // The table is kept by reference, not copied.
        this.table = table;
        entryCount = table.length - 2;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            write(new DataOutputStream(bytes));
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            // Later saves overwrite record 1 rather than adding records. A failed write is
            // dropped, but the statics and table above are already updated in memory.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Submits score under the name and password of the login form and returns the server's table:
     * row 0 {"true" or "false", message}, row 1 {rank, best score}, then the top count entries
     * {name, score}.
     */
    public final String[][] fetchScores(int score, int count) throws IOException {
        String[][] reply = request("submit", "name=" + encode(midlet.userName) + "&password=" + encode(midlet.password)
                + "&score=" + score + "&count=" + count);
        // rankInfo and entryCount change only on a "true" reply; the table is stored by
        // saveScores, not here.
        if (reply[0][0].equals("true")) {
            rankInfo[0] = Integer.parseInt(reply[1][0]);
            rankInfo[1] = Integer.parseInt(reply[1][1]);
            entryCount = reply.length - 2;
        }
        return reply;
    }

    /**
     * Returns {{"true" or "false", message}}: a new name is registered with its password.
     */
    public final String[][] login(String name, String password) throws IOException {
        return request("login", "name=" + encode(name) + "&password=" + encode(password));
    }

    /**
     * POSTs a form to the leaderboard; the reply holds one field a line, two fields a row.
     */
    private String[][] request(String action, String form) throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(midlet.getAppProperty("scoreUrl") + action);
        try {
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.openOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            // The finally below closes the connection on this path too.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int read;
            // Read byte by byte to the end, so a reply with no length header still arrives whole.
            while ((read = in.read()) != -1) {
                bytes.write(read);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            // Each loop consumes at least one character, so there are never more fields than
            // characters.
            String[] fields = new String[text.length() + 1];
            int count = 0;
            // A final newline adds no empty field: "true\nok\n" gives 2 fields, one row. An empty
            // line in the middle does give an empty field.
            for (int start = 0; start < text.length(); count++) {
                int end = text.indexOf('\n', start);
                if (end == -1) {
                    end = text.length();
                }
                fields[count] = text.substring(start, end);
                start = end + 1;
            }
            // An odd last field is dropped: 5 fields make 2 rows.
            String[][] rows = new String[count / 2][2];
            for (int i = 0; i < rows.length * 2; i++) {
                rows[i / 2][i % 2] = fields[i];
            }
            return rows;
        } finally {
            connection.close();
        }
    }

    /**
     * Form encoding: UTF-8 bytes, all but letters and digits as %XX.
     */
    private static String encode(String value) throws IOException {
        byte[] bytes = value.getBytes("UTF-8");
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Unsigned, so bytes 128 to 255 never pass the letter test and are always escaped.
            int b = bytes[i] & 0xff;
            // Everything else is escaped, including "-", "." and space: " " gives %20 and "é"
            // gives %C3%A9.
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9') {
                out.append((char) b);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return out.toString();
    }

    private static void clearProgress() {
        unlockedStage = 0;
        savedTrack = 0;
        coins = 0;
        bonusUnlocked = 0;
        secretUnlocked = 0;
        gameCompleted = 0;
        for (int stage = 0; stage < 8; stage++) {
            for (int track = 0; track < 5; track++) {
                starred[stage][track] = 0;
                for (int rank = 0; rank < 5; rank++) {
                    // Values are copied, so the stages never share a row with START_RECORDS.
                    records[stage][track][rank] = START_RECORDS[track][rank];
                }
            }
        }
        for (int track = 0; track < 5; track++) {
            bonusScores[track] = 0;
        }
    }

    /**
     * This must mirror write field for field. The fixed part is 254 ints, or 1016 bytes: 6, plus 8
     * * 5 * 6, plus 5, plus 2, plus 1 for the row count. The table follows it.
     */
    private void read(DataInputStream in) throws IOException {
        unlockedStage = in.readInt();
        savedTrack = in.readInt();
        coins = in.readInt();
        bonusUnlocked = in.readInt();
        secretUnlocked = in.readInt();
        gameCompleted = in.readInt();
        for (int stage = 0; stage < 8; stage++) {
            for (int track = 0; track < 5; track++) {
                starred[stage][track] = in.readInt();
                for (int rank = 0; rank < 5; rank++) {
                    records[stage][track][rank] = in.readInt();
                }
            }
        }
        for (int track = 0; track < 5; track++) {
            bonusScores[track] = in.readInt();
        }
        rankInfo[0] = in.readInt();
        rankInfo[1] = in.readInt();
        // The row count comes from the record itself.
        table = new String[in.readInt()][2];
        for (int row = 0; row < table.length; row++) {
            table[row][0] = in.readUTF();
            table[row][1] = in.readUTF();
        }
    }

    private void write(DataOutputStream out) throws IOException {
        out.writeInt(unlockedStage);
        out.writeInt(savedTrack);
        out.writeInt(coins);
        out.writeInt(bonusUnlocked);
        out.writeInt(secretUnlocked);
        out.writeInt(gameCompleted);
        for (int stage = 0; stage < 8; stage++) {
            for (int track = 0; track < 5; track++) {
                out.writeInt(starred[stage][track]);
                for (int rank = 0; rank < 5; rank++) {
                    out.writeInt(records[stage][track][rank]);
                }
            }
        }
        for (int track = 0; track < 5; track++) {
            out.writeInt(bonusScores[track]);
        }
        out.writeInt(rankInfo[0]);
        out.writeInt(rankInfo[1]);
        out.writeInt(table.length);
        for (int row = 0; row < table.length; row++) {
            // writeUTF throws on a string longer than 65535 encoded bytes, and saveScores drops
            // that exception.
            out.writeUTF(table[row][0]);
            out.writeUTF(table[row][1]);
        }
    }
}

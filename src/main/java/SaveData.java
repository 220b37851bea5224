import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The save: progress, the five best results of every track and the last score table, kept as one
 * record of the RecordStore "save". The constructor loads it and saveScores writes it.
 */
public final class SaveData {

    public static int unlockedStage;
    public static int savedTrack;
    public static int coins;
    public static int bonusUnlocked;
    public static int secretUnlocked;
    public static int gameCompleted;
    public static int resetRequested;
    public static int[][][] bestTimes = new int[8][5][5];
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
    public String[][] table = {{"true", ""}, {"0", "0"}};
    public int entryCount;
    public int[] rankInfo = new int[2];
    public int pendingScore;

    public SaveData(MainMidlet midlet) {
        this.midlet = midlet;
        clearProgress();
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                read(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        entryCount = table.length - 2;
    }

    /**
     * Keeps the higher of score and the best total, and the further of stage and the furthest stage
     * reached. A pending reset (resetRequested 1) clears all progress first, and itself.
     */
    public final void saveScores(int score, String[][] table, int stage) {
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
        this.table = table;
        entryCount = table.length - 2;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            write(new DataOutputStream(bytes));
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final String[][] fetchScores(int score, int count) throws IOException {
        throw new IOException("offline");
    }

    public final String[][] login(String name, String password) throws IOException {
        throw new IOException("offline");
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
                    bestTimes[stage][track][rank] = START_RECORDS[track][rank];
                }
            }
        }
        for (int track = 0; track < 5; track++) {
            bonusScores[track] = 0;
        }
    }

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
                    bestTimes[stage][track][rank] = in.readInt();
                }
            }
        }
        for (int track = 0; track < 5; track++) {
            bonusScores[track] = in.readInt();
        }
        rankInfo[0] = in.readInt();
        rankInfo[1] = in.readInt();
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
                    out.writeInt(bestTimes[stage][track][rank]);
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
            out.writeUTF(table[row][0]);
            out.writeUTF(table[row][1]);
        }
    }
}

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The ten sound clips, /Sound0.wav to /Sound9.wav, one MMAPI Player a channel. A clip that cannot
 * be played, as on a machine with no audio device, is skipped.
 */
public final class Sound {

    public boolean enabled = true;
    /**
     * Filled lazily, one Player a clip, indexed 0 to 9.
     */
    public Player[] players = new Player[10];

    /**
     * volume is 0 to 100; with fromStart 1 the clip is rewound before it plays.
     */
    public final void play(int index, int volume, int loopCount, int fromStart) {
        if (!enabled) {
            return;
        }
        try {
            if (players[index] == null) {
                // A Player is kept once made. If creation throws, the slot stays null and the next
                // play tries again.
                players[index] = Manager.createPlayer(getClass().getResourceAsStream("/Sound" + index + ".wav"), "audio/x-wav");
                players[index].realize();
            }
            if (fromStart == 1) {
                // Without the rewind, a stopped clip resumes where it stopped.
                players[index].setMediaTime(0);
            }
            players[index].setLoopCount(loopCount);
            // The level is set before start so the clip never plays a moment at the old volume.
            setChannelVolume(index, volume);
            players[index].start();
        } catch (Exception e) {
        }
    }

    /**
     * Volume 0 mutes the channel by stopping its clip, since not every host offers a VolumeControl.
     */
    public final void setChannelVolume(int channel, int volume) {
        try {
            // On a channel never played the slot is null; the exception that follows is caught and
            // nothing happens.
            VolumeControl control = (VolumeControl) players[channel].getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            if (volume == 0) {
                // A stopped clip starts again on the next play, and from the top only if fromStart
                // is 1.
                players[channel].stop();
            }
        } catch (Exception e) {
        }
    }
}

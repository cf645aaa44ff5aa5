/*
 * Wraps MIDP media players as a sound backend: each loaded clip becomes a prefetched Player in a
 * growing array, and its index is the handle callers use to play or stop it. playTrack stops the
 * clip that is currently started, starts the requested one, and records it as the looping track
 * when it loops without end; stopTrack and stopAll clear that record. The same object listens to
 * every player, so playerUpdate can clear the pending-loop flag when the audio device is lost and
 * replay the recorded track when it returns. setVolume stores the level for later loads and pushes
 * it to every existing player.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer implements SoundBackend, PlayerListener {

    /**
     * Every created player in load order; a player's index here is the handle returned by
     * loadSound.
     */
    private Player[] players;
    /**
     * Last index passed to playTrack, or -1; only this clip is checked and stopped when another
     * track starts.
     */
    private int currentIndex;
    private int volume;
    /**
     * Set by an endless playTrack and cleared by stops and DEVICE_UNAVAILABLE; it must be false
     * for playerUpdate to restart loopTrack.
     */
    private boolean loopPending;
    private int loopTrack;
    private boolean resumeOnAvailable;
    /**
     * Selects which media-time rewinds playTrack performs.
     */
    private int mode;
    private GameEngine game;

    public AudioPlayer(GameEngine game) {
        this.loopPending = false;
        this.loopTrack = -1;
        this.players = new Player[0];
        this.currentIndex = -1;
        this.volume = 100;
        this.game = game;
        this.mode = 0;
        // Restarting the looping track on DEVICE_AVAILABLE is enabled only in mode 0x70006.
        this.resumeOnAvailable = (this.mode == 0x70006);
    }

    /**
     * Every clip is created as MIDI (type 1) and the second argument is ignored; the result is the
     * new handle or a negative code from createPlayer.
     */
    public final int loadSound(byte[] data, int unused) {
        return createPlayer(data, 0, 1);
    }

    /**
     * Returns the new index, -1 for type 5 (nothing created), or -2 when creation or prefetch
     * throws; on failure the array is unchanged. With two players loaded, a successful call
     * returns 2.
     */
    private int createPlayer(byte[] data, int unused, int type) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        stream.skip(0L);
        try {
            Player player = null;
            switch (type) {
            case 1:
                player = Manager.createPlayer(stream, "audio/midi");
                break;
            case 3:
                player = Manager.createPlayer(stream, "audio/x-tone-seq");
                break;
            case 4:
                player = Manager.createPlayer(stream, "audio/x-wav");
                break;
            case 6:
                player = Manager.createPlayer(stream, "audio/amr");
                break;
            case 5:
                return -1;
            default:
                break;
            }
            // An unknown type leaves the player null; the resulting failure is reported as -2.
            player.prefetch();
            // Volume control is optional, hence the null check; a new clip starts at the last
            // setVolume level, 100 by default.
            VolumeControl vol = (VolumeControl) player.getControl("VolumeControl");
            if (vol != null) {
                vol.setLevel(volume);
            }
            player.addPlayerListener(this);
            // Existing handles stay valid because old entries are copied to the same indices and
            // the new player takes the last slot.
            Player[] expanded = new Player[players.length + 1];
            System.arraycopy(players, 0, expanded, 0, players.length);
            expanded[players.length] = player;
            players = expanded;
            return players.length - 1;
        } catch (Exception ex) {
            return -2;
        }
    }

    public final void playTrack(int index, int loops) {
        if (!GameEngine.soundEnabled || index < 0) {
            return;
        }
        // A loop count of 0 means "loop forever".
        if (loops == 0) {
            // MMAPI uses -1 for endless looping and rejects a loop count of 0.
            loops = -1;
            loopPending = true;
            loopTrack = index;
        } else {
            loopPending = false;
            loopTrack = -1;
        }
        try {
            // Only a playing clip is stopped before switching.
            if (currentIndex >= 0 && players[currentIndex].getState() == Player.STARTED) {
                // Rewinding before the stop makes the outgoing clip start from its beginning next
                // time.
                if (mode == 0xC0001) {
                    players[currentIndex].setMediaTime(0L);
                }
                players[currentIndex].stop();
            }
            currentIndex = index;
            if (mode == 0x70006 || mode == 0xC0001) {
                players[index].setMediaTime(0L);
            }
            // setLoopCount must come before start, since MMAPI does not allow it on a started
            // player.
            players[index].setLoopCount(loops);
            players[index].start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Errors, including an out-of-range index, are ignored; stopping the looping track also clears
     * the loop record so playerUpdate won't restart it.
     */
    public final void stopTrack(int index) {
        try {
            if (index >= 0 && players[index].getState() == Player.STARTED) {
                players[index].stop();
            }
        } catch (Exception ex) {
        }
        if (index == loopTrack) {
            loopPending = false;
            loopTrack = -1;
        }
    }

    /**
     * The loop record is cleared at the end even when no players are loaded.
     */
    public final void stopAll() {
        for (int i = 0; i < players.length; i++) {
            stopTrack(i);
        }
        loopPending = false;
        loopTrack = -1;
    }

    public final void setFullScreen(Canvas canvas) {
        canvas.setFullScreenMode(true);
    }

    public final void playerUpdate(Player player, String event, Object data) {
        if (event.equals(END_OF_MEDIA)) {
            return;
        } else if (event.equals(STOPPED)) {
            return;
        } else if (event.equals(CLOSED)) {
            return;
        } else if (event.equals(STARTED)) {
            return;
        } else if (event.equals(DEVICE_UNAVAILABLE)) {
            // Clearing the flag marks the loop as interrupted, the precondition for the
            // DEVICE_AVAILABLE branch below.
            loopPending = false;
        } else if (event.equals(DEVICE_AVAILABLE) && (resumeOnAvailable & loopTrack >= 0 & !loopPending)) {
            playTrack(loopTrack, 0);
        }
    }

    /**
     * The level is stored for future loads and applied to each existing player that offers a
     * VolumeControl.
     */
    public final void setVolume(int level) {
        volume = level;
        for (int i = 0; i < players.length; i++) {
            VolumeControl vol = (VolumeControl) players[i].getControl("VolumeControl");
            if (vol != null) {
                vol.setLevel(level);
            }
        }
    }
}

/*
 * Plays one MIDI track from a resource through an MMAPI Player created and prefetched in the
 * constructor. play starts it and reapplies the stored volume, stop halts it, and ensurePlaying,
 * polled from an update loop, starts it again when the player is back in PREFETCHED, the state a
 * Player returns to after it stops. The polling and restart timestamps are static, so all
 * instances share them.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    private Player player;         // проигрыватель
    private String resourcePath;   // путь к .mid
    private static long lastCheckTime;
    /**
     * With 1000, ensurePlaying checks the player state at most about once a second.
     */
    private static long checkIntervalMs = 1000L; // раз в секунду
    public static long lastStartTime;
    /**
     * At 0 play may start again at once; a larger value makes play ignore calls within that many
     * milliseconds of the last start.
     */
    public static long restartGapMs = 0;    // предотвратим частый рестарт
    /**
     * Starts at 0, so play sets the level to 0 until setVolume is called with another value.
     */
    private int volume;              // громкость 0..100

    public MusicPlayer(String musicFile) {
        this.resourcePath = musicFile;
        this.player       = loadPlayer(resourcePath);
    }

    // Внутренний метод загрузки Player
    private Player loadPlayer(String path) {
        // On MediaException or IOException the error is printed and null is returned; play, stop
        // and ensurePlaying then do nothing.
        Player p = null;
        try {
            InputStream in = getClass().getResourceAsStream(path);
            // новый Manager и подготовка плеера
            p = Manager.createPlayer(in, "audio/midi");
            p.prefetch();
        } catch (MediaException e) {
            e.printStackTrace();
        } catch (IOException io) {
            io.printStackTrace();
        }
        return p;
    }

    /** Начать воспроизведение MIDI-трека */
    public final void play(){
        if (player != null &&
                System.currentTimeMillis() - lastStartTime >= restartGapMs) {
            try {
                player.start();
                // The level is applied after start, using the value kept from the last setVolume
                // call.
                setVolume(volume);
                lastStartTime = System.currentTimeMillis();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (MediaException me) {
                me.printStackTrace();
            }
        }
    }

    /** Остановить воспроизведение */
    public final void stop(){
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException me) {
                me.printStackTrace();
            }
        }
    }

    /** Вызывайте это в вашем update(), чтобы автоматически рестартить, если плеер завершился */
    public final void ensurePlaying() {
        if (player == null) return;
        if (System.currentTimeMillis() - lastCheckTime > checkIntervalMs) {
            int state = player.getState();
            if (state == Player.PREFETCHED) play();
            lastCheckTime = System.currentTimeMillis();
        }
    }

    /** 	Эта функция задаёт громкость звука	*/
    public final void setVolume(int volume){
        this.volume = volume;
        // Out-of-range values are clamped first, so 150 becomes 100 and -5 becomes 0.
        if(this.volume < 0 ) this.volume = 0;
        if(this.volume > 100 ) this.volume = 100;

        Control[] c = player.getControls();	//	Получаем контролы данного плеера...
        if (c == null) return;
        for(int i=0;i<c.length;i++){	//	...и находим среди них VolumeControl
            if(c[i] instanceof VolumeControl){
                ((VolumeControl)c[i]).setLevel( this.volume );	//	Установка уровня громкости
                break;
            }
        }
    }


}

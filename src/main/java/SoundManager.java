import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The game's sounds as tones, which need no sound files: sounds[0] a shot fired, sounds[1] a net
 * opening, sounds[2] a catch.
 */
public final class SoundManager
{
    public static SoundManager instance;
    public SoundManager[] sounds;
    private int note;

    public SoundManager()
    {
        // MIDI note numbers: 60 is middle C, 67 a fifth above, 79 an octave above that.
        sounds = new SoundManager[] {new SoundManager(67), new SoundManager(60), new SoundManager(79)};
    }

    private SoundManager(int note)
    {
        this.note = note;
    }

    public void play()
    {
        try
        {
            // 60 ms at volume 80 of 100.
            Manager.playTone(note, 60, 80);
        }
        catch (MediaException e)
        {
            e.printStackTrace();
        }
    }
}

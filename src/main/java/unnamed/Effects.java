package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music through MMAPI: one player at a time, for the file /<name>. A level of 0 keeps it silent.
 */
public final class Effects
{
	private static Player player;
	private static int level = 80;

	/** loops is the MMAPI loop count, -1 for ever. */
	public static void playMusic(String name, int loops)
	{
		stop();
		if(level == 0 || name == null)
			return;
		try
		{
			InputStream in = Effects.class.getResourceAsStream("/" + name);
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.setLoopCount(loops == 0 ? 1 : loops);
			applyLevel();
			player.start();
		}
		catch(Exception e)
		{
			player = null;
		}
	}

	public static void stop()
	{
		if(player != null)
		{
			player.close();
			player = null;
		}
	}

	/** 0 to 100; 0 stops the music. */
	public static void setVolume(int volume)
	{
		level = volume;
		if(level == 0)
			stop();
		else
			applyLevel();
	}

	private static void applyLevel()
	{
		VolumeControl control;
		if(player != null && (control = (VolumeControl)player.getControl("VolumeControl")) != null)
			control.setLevel(level);
	}

	public static void pause()
	{
		try
		{
			if(player != null)
				player.stop();
		}
		catch(Exception e) { }
	}

	public static void resume()
	{
		try
		{
			if(player != null)
				player.start();
		}
		catch(Exception e) { }
	}
}

package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Simple wrapper for loading and playing AMR, MIDI and WAV audio data stored in a resource file.
 * All clips are loaded into memory streams once, in the constructor.
 */
public final class SoundPlayer extends MainCanvas implements PlayerListener
{

	private static int savedSlot;

	/**
	 * When false, play() returns at once and leaves any current player untouched.
	 */
	public boolean soundEnabled  = false;
	public  boolean vibrateEnabled = true;
	private boolean looping;

	/** Currently playing slot index; -32768 if none. */
	private int currentIndex = -32768;

	private Player player;
	private ByteArrayInputStream[] streams;
	/** File type byte per slot. */
	private byte[]                 types;

	public static void setSlot(int v)
	{
		savedSlot = savedSlot;
	}

	public SoundPlayer()
	{
		try
		{
			GameMain.openResourceFile("/sounds.bin", true);
			// Load input streams for audio resources
			streams = new ByteArrayInputStream[13];
			types = new byte[13];
			for (int i = 0; i < 13; i++)
			{
				byte[] data = GameMain.getResourceChunk(i);
				// The first byte of each clip's header selects the MIME type in play().
				types[i] = data[0];
				streams[i] = new ByteArrayInputStream(data);
				// Each clip lives in its own stream, so the resource copy is no longer needed.
				GameMain.clearResourceChunk(i);
			}
			GameMain.releaseResources();
		}
		catch (Exception e)
		{
		}
	}

	public final void vibrate(int ms)
	{
		if (vibrateEnabled) GameMain.display.vibrate(ms);
	}

	/** Start playback if the player exists and is prefetched. */
	public final void start()
	{
		try
		{
			// Starts only from PREFETCHED, the state left by stop() or by prefetch().
			if (player != null && player.getState() == Player.PREFETCHED) player.start();
		}
		catch (MediaException e)
		{
			resetPlayer();
		}
	}

	/** Stop the player if it is started, otherwise release it. */
	public final void stop()
	{
		try
		{
			// A second stop(), made when the player is no longer STARTED, fully releases it.
			if (player != null && player.getState() == Player.STARTED) player.stop();
			else
				releasePlayer();
		}
		catch (MediaException e)
		{
			resetPlayer();
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData)
	{
		// While looping is false, end of media releases the player; the restart branch runs only
		// when looping is already true.
		if (event == PlayerListener.END_OF_MEDIA)
			if (!looping) try
			{
				releasePlayer();
			}
			catch (MediaException e)
			{
				resetPlayer();
			}
			else
			{

				try
				{
					if (soundEnabled && currentIndex >= 0)
					{
						looping = true;
						this.player.start();
					}
				}
				catch (Throwable e)
				{
					resetPlayer();
				}

			}
	}

	public final void play(int index, boolean loop)
	{
		try
		{
			if (!soundEnabled || index < 0) return;
			releasePlayer();
			looping = loop;
			currentIndex = index;
			// Rewinds the shared stream to its start so the clip can be played again.
			streams[index].reset();
			ByteArrayInputStream is = streams[index];
			String mime = null;
			switch (types[index])
			{
			case 0x23:
				mime = "audio/amr";
				break;
			case 0x4D:
				mime = "audio/midi";
				break;
			case 0x52:
				mime = "audio/x-wav";
				break;
			}
			player = Manager.createPlayer(is, mime);
			player.addPlayerListener(this);
			player.realize();
			player.prefetch();
			try
			{
				// Level on the 0 to 100 scale; if the control is missing, the error is ignored and
				// playback still starts.
				((VolumeControl) player.getControl("VolumeControl")).setLevel(75);
			}
			catch (Throwable vce)
			{
			}
			player.start();
		}
		catch (Throwable e)
		{
			resetPlayer();
		}
	}

	/** Stop, deallocate and close the current player, and clear state. */
	private void releasePlayer() throws MediaException
	{
		looping = false;
		currentIndex = -32768;
		if (player != null)
		{
			// Each check reads the state after the previous call, so a started player is stopped,
			// deallocated and closed in that order.
			if (player.getState() == Player.STARTED) player.stop();
			if (player.getState() == Player.PREFETCHED) player.deallocate();
			if (player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED) player.close();
		}
		player = null;
	}

	private void resetPlayer()
	{
		// Drops the reference without calling the player; used after a MediaException.
		looping = false;
		currentIndex = -32768;
		player = null;
	}

	final void stopSilently()
	{
		try
		{
			releasePlayer();
		}
		catch (MediaException e)
		{
			resetPlayer();
		}
	}
}

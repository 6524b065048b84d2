/*
 * Keeps shared static state for key input and music playback. init fills a key-code table that
 * setKeyState turns into bit flags in pressedKeys, loadTracks builds one prefetched Player per
 * track name, and playTrack routes through startPlayer to start one of them. stopPlayback and
 * restartPlayback clear the keys, raise a flag that takeVisibilityChanged reads once and clears,
 * and then stop or replay the remembered track. init must run before setKeyState, and loadTracks
 * before playTrack.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

class SoundPlayer
{
	public static int pressedKeys=0;
	public static int lastKeys=0;
	private static boolean visibilityChanged=false;
	private static MIDlet midlet;
	private static GameCanvas listener;
	private static short[] keyMap;
	private static boolean enabled;
	private static int trackCount;
	private static int currentTrack;
	private static int requestedTrack;
	private static int requestedFlags;
	private static boolean loaded;
	private static boolean playing;
	private static Player[] players;
	private static String[] resourceNames;
	private static int[] playerKinds;
	private static final String[] FILE_SUFFIXES={".wav",".mid"};
	private static final String[] MIME_TYPES={"audio/x-wav","audio/midi"};
	private static byte mode=0;
	private static boolean suspended=false;
	private static boolean muted=false;

	public static void init(final MIDlet m,final GameCanvas gc)
	{
		midlet=m;
		listener=gc;

		// Indexed by the low byte of a key code, so negative codes land in the upper entries, e.g.
		// -3&0xFF=0xFD gives 1; unlisted keys give 0.
		keyMap=new short[256];
		keyMap[0x32]=4;
		keyMap[0x38]=8;
		keyMap[0x34]=1;
		keyMap[0x36]=2;
		keyMap[0x35]=16;
		keyMap[0x31]=512;
		keyMap[0x33]=1024;
		keyMap[0x37]=2048;
		keyMap[0x39]=4096;
		keyMap[0x30]=16;
		keyMap[0x2A]=512;
		keyMap[0x23]=1024;
		keyMap[0xFD]=1;
		keyMap[0xFC]=2;
		keyMap[0xFF]=4;
		keyMap[0xFE]=8;
		keyMap[0xFB]=16;
		keyMap[0xFA]=64;
		keyMap[0xF9]=32;
	}

	public static void setKeyState(final int key,final boolean pressed)
	{
		if(pressed)
		{
			// A press replaces the flags with the new key's bit instead of adding to them, and any
			// release clears every bit.
			pressedKeys=keyMap[key&0xFF];
			lastKeys=pressedKeys;
		}
		else
		{
			pressedKeys=0;
			lastKeys=0;
		}
	}

	public static boolean stopPlayback(final int mode)
	{
		if(mode == 0)
		{
			pressedKeys=0;
			visibilityChanged=true;
			stopCurrent();
			return true;
		}

		return false;
	}

	public static boolean restartPlayback(final int mode)
	{
		if(mode == 0)
		{
			pressedKeys = 0;
			visibilityChanged = true;
			// Replays the track last saved by playTrack option bit 4; when requestedTrack is -1,
			// playTrack returns at its range check.
			playTrack(requestedTrack, requestedFlags);
			return true;
		}
		
		return false;
	}

	public static boolean takeVisibilityChanged() {
		boolean was = visibilityChanged;
		visibilityChanged = false;
		return was;
	}

	public static void setEnabled(final boolean aEnabled)
	{
		enabled=aEnabled;
		if(!enabled) stopCurrent();
	}

	public static void playTrack(final int idx,final int options)
	{
		if(!enabled||idx<0||idx>=trackCount) return;

		// Option bit 4 stores the track for restartPlayback, bit 2 loops it, and bit 8 is passed
		// to startPlayer as its third argument.
		if((options&4)!=0)
		{
			requestedTrack=idx;
			requestedFlags=options;
		}
		else
			requestedTrack=-1;

		startPlayer(idx,(options&2)!=0,(options&8)!=0);
	}

	public static void loadTracks(final String[] names,final int count)
	{
		// closeAll walks the old players with the old trackCount, so it must run before the arrays
		// are replaced.
		stopCurrent();
		closeAll();
		requestedTrack=-1;
		currentTrack=-1;

		players=new Player[count];
		resourceNames=new String[count];
		playerKinds=new int[count];

		for(int i=0;i<count;++i)
		{
			// Suffixes and MIME types pair by index: .wav is tried first, then .mid, and the first
			// one that creates and prefetches keeps the slot; if neither does, the slot stays null
			// and startPlayer later skips it.
			for(int t=0;t<MIME_TYPES.length;++t)
			{
				try
				{
					resourceNames[i]="/"+names[i]+FILE_SUFFIXES[t];

					players[i]=Manager.createPlayer(midlet.getClass().getResourceAsStream(resourceNames[i]),MIME_TYPES[t]);
					playerKinds[i]=t;
					players[i].prefetch();

				}
				catch(Exception e)
				{
					resourceNames[i]=null;
					if(players[i]!=null) players[i].close();
					players[i]=null;
				}
				if(players[i]!=null)
					break;
			}
		}

		loaded=true;
		trackCount=count;
	}

	public static void stopCurrent()
	{
		requestedTrack=-1;
		try
		{
			// If stop throws, the catch leaves currentTrack and playing as they were.
			if(currentTrack>=0&&players[currentTrack]!=null)
				players[currentTrack].stop();
			currentTrack=-1;
			playing=false;
		}
		catch(Exception e)
		{
		}
	}

	public static void closeAll()
	{
		requestedTrack=-1;
		loaded=false;
		playing=false;
		try
		{
			for(int i=0;i<trackCount;++i)
			{
				if(players[i]!=null)
				{
					players[i].stop();
					players[i].close();
				}
			}
		}
		catch(Exception e)
		{
		}
	}

	private static void startPlayer(final int idx,final boolean looping,final boolean streaming)
	{
		if(!enabled) return;

		if(players[idx]!=null)
		{
			try
			{
				// A new track starts only when no tracked player is in STARTED state, so a request
				// made while one plays is dropped; loop count -1 repeats forever.
				if(currentTrack<0||players[currentTrack].getState()!=Player.STARTED)
				{
					if(looping)
						players[idx].setLoopCount(-1);
					else
						players[idx].setLoopCount(1);

					((VolumeControl)players[idx].getControl("VolumeControl")).setLevel(60);
					players[idx].start();
					currentTrack=idx;
					playing=true;
				}
			}
			catch(Exception _ex)
			{
			}
		}
	}

	public static void keepLightsOn()
	{
		DeviceControl.setLights(0,100);
	}
}

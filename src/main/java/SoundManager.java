import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays GameCanvas's tracks: the players loadSounds built for the tracks in musicTrackIds, or a
 * new player for any other track. It records what plays in GameCanvas.musicPlayer and
 * GameCanvas.currentMusic, which hideNotify and playMusicTrack read.
 */
final class SoundManager
{
	SoundManager(boolean flag)
	{
	}

	/**
	 * Stops the music playing now and starts track, played loops times.
	 */
	void play(int track, int loops, boolean flag)
	{
		stop(GameCanvas.musicPlayer);

		Player player = GameCanvas.trackPlayerIndex[track] >= 0 ? GameCanvas.musicPlayers[GameCanvas.trackPlayerIndex[track]] : GameCanvas.createPlayer(track);

		GameCanvas.musicPlayer = player;
		GameCanvas.currentMusic = track;

		if(player == null)
			return;

		try
		{
			player.setLoopCount(loops);
			player.start();
		}
		catch(MediaException exception) { }
	}

	void stopAll()
	{
		stop(GameCanvas.musicPlayer);

		if(GameCanvas.musicPlayers == null)
			return;

		for(int i = 0; i < GameCanvas.musicPlayers.length; i++)
			stop(GameCanvas.musicPlayers[i]);
	}

	private static void stop(Player player)
	{
		if(player == null || player.getState() != Player.STARTED)
			return;

		try
		{
			player.stop();
		}
		catch(MediaException exception) { }
	}
}

/*
 * Plays, pauses and records audio for the content on screen through Android MediaPlayer and
 * MediaRecorder, with all state held in static fields. There are two sets of players:
 * fire-and-forget players from the two-argument playAudio, kept in a Vector, and players keyed by
 * a caller id from the six-argument playAudio, kept in a HashMap whose changes are reported to the
 * native engine through CoreLib. The stop, pause, resume, save and load-all methods act on both
 * sets. saveAllAudio must run before loadAllAudio, because load restarts only the players that
 * save marked as playing. A separate single MediaPlayer loops background music and is driven by
 * the isPause and isStoped flags.
 */
package com.elmelix.hypermedia.core;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

public class AudioManager{

	/**
	 * Suffix that getRecordPath appends to each recording name.
	 */
	private static String RECORD_FILE = "record.3gp";
	/**
	 * Players from playAudio(String, float), which have no caller id; entries leave when their
	 * track completes, through deleteAudio(String), or when all audio is stopped.
	 */
	private static Vector<AudioObject> mPlayingAudio = new Vector<AudioObject>();
	/**
	 * Players keyed by caller id, at most one per id, since playAudio(int, ...) releases any
	 * earlier player under that id before adding a new one.
	 */
	private static HashMap<Integer, AudioObject> mAudioObjectList = new HashMap<Integer, AudioObject>();
	/**
	 * Gate for playAudio(int, ...) only, set by init and cleared by onDestroy; the two-argument
	 * playAudio ignores it.
	 */
	private static boolean isUsing;
	private static MediaRecorder recorder;
	/**
	 * True only between a successful recorder.start and endRecord.
	 */
	private static boolean isRecording = false;
	
	/**
	 * Background-music player; null when nothing is loaded.
	 */
	private static MediaPlayer mediaPlayer;
	/**
	 * Set only when pauseBackGroundMusic pauses the track, so on resume a user pause can be told
	 * apart from pauseOnActivityPause, which leaves it false.
	 */
	private static boolean isPause;
	/**
	 * Set by stopBackGroundMusic and cleared by each start.
	 */
	private static boolean isStoped;

	public AudioManager() 
	{

	}
	
	/**
	 * Starts a one-off track from the content directory and tracks it in mPlayingAudio. The
	 * player's id is its own hash code, so the completion listener can find its entry. A missing
	 * file returns silently, and any failure reports 2303 and releases the player.
	 */
	public static void playAudio(String strAudio, float startTime)
	{
		MAudioMediaPlayer audioPlayer = new MAudioMediaPlayer();
		try {
			audioPlayer.setId(audioPlayer.hashCode());
			
			String filePathName = MTopLayout.getContentDir() + "/" + strAudio;
			File file_Audio = new File(filePathName);
			if(!file_Audio.exists()) { audioPlayer.release(); return; }
			
			try (FileInputStream fis = new FileInputStream(MTopLayout.getContentDir() + "/" + strAudio)) {
				FileDescriptor fd =fis.getFD();
				audioPlayer.setDataSource(fd);
			}
			
			audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				public void onCompletion(MediaPlayer mp)
				{
					if(mp instanceof MAudioMediaPlayer)
					{
						MAudioMediaPlayer audioPlayer = (MAudioMediaPlayer)mp;
						// The loop stops at the first match right after removing it, so iteration
						// never steps on over the changed Vector.
						for(AudioObject audioObject : mPlayingAudio)
						{
							if(audioObject.player.getId() == audioPlayer.getId())
							{
								audioObject.player.release();
								mPlayingAudio.remove(audioObject);
								
								break;
							}
						}
					}
				}
			});
			
			audioPlayer.prepare();
			audioPlayer.start();
			
			// startTime is in seconds and is applied after start: 1.5 becomes a seek to 1500 ms.
			if(startTime != 0)
				audioPlayer.seekTo((int)(1000*startTime));
			// Stored only after start succeeded, so a failed player never reaches the Vector.
			AudioObject audioObject = new AudioObject();
			audioObject.path = strAudio;
			audioObject.player = audioPlayer;
			mPlayingAudio.add(audioObject);			
		} catch (IllegalArgumentException e) {
			if(MTopLayout.mOnErrorListener != null){
				MTopLayout.mOnErrorListener.onError(2303);
			}
			audioPlayer.release();
			e.printStackTrace();
		} catch (IllegalStateException e) {
			if(MTopLayout.mOnErrorListener != null){
				MTopLayout.mOnErrorListener.onError(2303);
			}
			audioPlayer.release();
			e.printStackTrace();
		} catch (IOException e) {
			if(MTopLayout.mOnErrorListener != null){
				MTopLayout.mOnErrorListener.onError(2303);
			}
			audioPlayer.release();
			e.printStackTrace();
		}
	}
	
	public static void init(){
		isUsing = true;
	}
	
	public static void onDestroy(){
		isUsing = false;
	}
	
	public static void stopAllAudio()
	{
		for(AudioObject audioObject : mPlayingAudio)
		{
			audioObject.player.release();
		}
		
		mPlayingAudio.clear();
    	Collection<AudioObject> audioList = mAudioObjectList.values();
	    for (AudioObject object : audioList) {
    		if (object.isPlaying)
    			object.player.stop();
    		object.player.release();
	    }
	    mAudioObjectList.clear();
	}
	

	public static void pauseAllAudio()
	{
		for(AudioObject audioObject : mPlayingAudio)
		{
			if(audioObject.player.isPlaying())
				audioObject.player.pause();
		}
    	Collection<AudioObject> audioList = mAudioObjectList.values();
	    for (AudioObject object : audioList) {
	    	if (object.player.isPlaying())
	    	{
		    	object.player.pause();
		    	CoreLib.notifyAudioPaused(object.id);
	    	}
	    }
	}

	public static void resumeAllAudio()
	{
		for(AudioObject audioObject : mPlayingAudio)
		{
			audioObject.player.start();
		}

    	Collection<AudioObject> audioList = mAudioObjectList.values();
	    for (AudioObject object : audioList) {
	    	object.player.start();
	    	CoreLib.notifyAudioResumed(object.id);
	    }
	}

	/**
	 * Plays a track under a caller id. Any earlier player for that id is released, then the source
	 * is picked: a recording, a web URL, or a file in the content directory. Once started, the
	 * player is stored in mAudioObjectList and reported with notifyAudioPlayed. On completion it
	 * reports notifyAudioStopped, releases the player and drops the id.
	 */
	public static void playAudio(final int id, String strAudio, boolean repeat, float startTime, boolean isRecordFile, String filename)
	{
		if(!isUsing) return;
		
		MAudioMediaPlayer audioPlayer = null;
		try {
			System.out.println("play audio " + id);
			
			// Replacing rather than stacking keeps one player per id.
			if(mAudioObjectList.containsKey(id))
			{
				AudioObject audioObject = mAudioObjectList.get(id);
				if (audioObject.player.isPlaying())
					audioObject.player.stop();
				audioObject.player.release();
				mAudioObjectList.remove(id);
			}
			
			audioPlayer = new MAudioMediaPlayer();
			audioPlayer.setId(id);
			
			if(isRecordFile)
			{
				// The literal text "null" is treated like a null reference; it reports 2351 and
				// returns, and the finally block releases the new player.
				if(filename == null || filename.equals("null"))
				{
					if(MTopLayout.mOnErrorListener != null){
				    	MTopLayout.mOnErrorListener.onError(2351);
				    }
					return;
				}

				filename = getRecordPath(filename);
				audioPlayer.setDataSource(filename);
			}
			else
			{
				// Strings matching Patterns.WEB_URL are passed to setDataSource as given; anything
				// else is a path relative to the content directory.
				if(Patterns.WEB_URL.matcher(strAudio).matches())
				{					
					audioPlayer.setDataSource(strAudio);
				}
				else
				{					
					String filePathName = MTopLayout.getContentDir() + "/" + strAudio;
					File file_Audio = new File(filePathName);
					// A missing file returns with no error report.
					if(!file_Audio.exists()) return;
					
					try (FileInputStream fis = new FileInputStream(MTopLayout.getContentDir() + "/" + strAudio)) {
						FileDescriptor fd =fis.getFD();
						audioPlayer.setDataSource(fd);
					}
				}
			}

			audioPlayer.setLooping(repeat);
			audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				public void onCompletion(MediaPlayer mp)
				{
					if(mp instanceof MAudioMediaPlayer)
					{
						MAudioMediaPlayer audioPlayer = (MAudioMediaPlayer)mp;
						CoreLib.notifyAudioStopped(audioPlayer.getId());
						audioPlayer.release();
						mAudioObjectList.remove(audioPlayer.getId());
					}
				}
			});
			
			audioPlayer.prepare();
			
			AudioObject audioObject = new AudioObject();
			audioObject.path = strAudio;
			audioObject.id = id;
			audioObject.player = audioPlayer;
			audioObject.repeat = repeat;
			audioPlayer.start();
			if(startTime != 0)
				audioPlayer.seekTo((int)(1000*startTime));
			// Volume is read from the engine for this id and applied equally to the left and right
			// channels.
			float volume = CoreLib.getAudioVolume(id);
			audioPlayer.setVolume(volume, volume);
			mAudioObjectList.put(id, audioObject);		
			CoreLib.notifyAudioPlayed(id);
		} catch (IllegalArgumentException e) {
			if(MTopLayout.mOnErrorListener != null){
				MTopLayout.mOnErrorListener.onError(2303);
			}
			e.printStackTrace();
		} catch (IllegalStateException e) {
			if(MTopLayout.mOnErrorListener != null){
				MTopLayout.mOnErrorListener.onError(2303);
			}
			// Dropping the id here means the finally block releases the player even if it had
			// already been stored.
			deleteAudio(id);
			e.printStackTrace();
		} catch (IOException e) {
			if(MTopLayout.mOnErrorListener != null){
				MTopLayout.mOnErrorListener.onError(2303);
			}
			e.printStackTrace();
		} catch (Exception e) {
			if(MTopLayout.mOnErrorListener != null){
				MTopLayout.mOnErrorListener.onError(2303);
			}
			e.printStackTrace();
		} finally {
			// A player that failed or found no file is not kept under the id; it is let go here.
			if (audioPlayer != null && !mAudioObjectList.containsKey(id)) audioPlayer.release();
		}
	}

	/**
	 * Releases the player for the id, drops the map entry and reports the stop; an unknown id does
	 * nothing. The loop breaks right after deleteAudio changes the map, so iteration never resumes
	 * over it.
	 */
	public static void stopAudio(int id)
	{
		System.out.println("stop audio " + id);
    	Collection<AudioObject> audioList = mAudioObjectList.values();
        for (AudioObject object : audioList) {
        	if (object.id != id)
        		continue;
        	if (object.player.isPlaying())
        		object.player.stop();
        	object.player.release();
        	deleteAudio(id);
        	CoreLib.notifyAudioStopped(id);
        	break;
        }
	}
	/**
	 * Pauses and reports only a player that is playing; a paused or unknown id gets no
	 * notification.
	 */
	public static void pauseAudio(int id)
	{
    	Collection<AudioObject> audioList = mAudioObjectList.values();
        for (AudioObject object : audioList) {
        	if (object.id != id)
        		continue;
        	if (object.player.isPlaying())
        	{
	        	object.player.pause();
	        	CoreLib.notifyAudioPaused(id);
	        	break;
        	}
        }
	} 
	/**
	 * Calls start for the id even if it is already playing, and reports a resume either way.
	 */
	public static void resumeAudio(int id)
	{
    	Collection<AudioObject> audioList = mAudioObjectList.values();
        for (AudioObject object : audioList) {
        	if (object.id != id)
        		continue;
	        object.player.start();
	        CoreLib.notifyAudioResumed(id);
	        break;
        }
	}

	/**
	 * Records in each AudioObject whether it was playing, then pauses it, so that loadAllAudio
	 * restarts only those players. An IllegalStateException ends the whole pass and reports 2304.
	 */
	public static void saveAllAudio()
	{
		try
		{
			for(AudioObject audioObject : mPlayingAudio)
			{
				audioObject.isPlaying = audioObject.player.isPlaying();
				if(audioObject.player.isPlaying())
					audioObject.player.pause();
			}
			
	    	Collection<AudioObject> audioList = mAudioObjectList.values();
		    for (AudioObject object : audioList) {
		    	object.isPlaying = object.player.isPlaying();
		    	if(object.player.isPlaying())
	    			 object.player.pause();
		    }
		} catch (IllegalStateException e) {
			if(MTopLayout.mOnErrorListener != null){
				MTopLayout.mOnErrorListener.onError(2304);
			}
			e.printStackTrace();
		}
	}
	
	/**
	 * Records from the microphone as 3GPP with AMR-NB into getRecordPath(filename); a call while
	 * already recording does nothing. The setters run in the order MediaRecorder requires: source,
	 * format, encoder, output file, then prepare.
	 */
	public static void startRecord(String filename)
	{
		try
		{
			if(!isRecording)
			{
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				filename = getRecordPath(filename);
				recorder.setOutputFile(filename);
				recorder.prepare();

				recorder.start();
				// Set only once started, so a failed start can be tried again and endRecord
				// stops only a started recorder.
				isRecording = true;
		    }
		} catch (IllegalStateException e) {
			if(MTopLayout.mOnErrorListener != null){
				MTopLayout.mOnErrorListener.onError(2353);
			}
			recorder.release();
			e.printStackTrace();
		} catch (IOException e) {
			if(MTopLayout.mOnErrorListener != null){
				MTopLayout.mOnErrorListener.onError(2353);
			}
			recorder.release();
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a path in the content directory's record folder, creating the folder if needed. The
	 * name is joined directly to the suffix, so "a" yields .../record/arecord.3gp.
	 */
	private static String getRecordPath(String filename)
	{
		File record_file = new File(MTopLayout.getContentDir() + "/record");
		if(!record_file.exists()) record_file.mkdirs();
		return record_file.getPath() + "/" + filename + AudioManager.RECORD_FILE;
	}
	
	public static void endRecord()
	{
		if(isRecording)
		{
			recorder.stop( ) ;
			recorder.reset( ) ;   
			recorder.release( ) ; 
			isRecording = false;
		}
	}
	
	/**
	 * strAudio is null because the record branch never reads it; the stored AudioObject's path is
	 * then null.
	 */
	public static void playRecorded(int id, boolean repeat, String filename)
	{
		playAudio(id, null, repeat, 0, true, filename);
	}

	/**
	 * Restarts only players whose isPlaying flag was set; without an earlier saveAllAudio, the
	 * flags hold whatever was last stored.
	 */
	public static void loadAllAudio()
	{
		try
		{
			for(AudioObject audioObject : mPlayingAudio)
			{
				if(audioObject.isPlaying)
					audioObject.player.start();
			}
			
	    	Collection<AudioObject> audioList = mAudioObjectList.values();
		    for (AudioObject object : audioList) {
		    	
		    	if(object.isPlaying)
		    		object.player.start();
		    }
		} catch (IllegalStateException e) {
			if(MTopLayout.mOnErrorListener != null){
				MTopLayout.mOnErrorListener.onError(2301);
			}
			e.printStackTrace();
		}
	}

	/**
	 * Removes the first Vector entry whose path matches; the player is neither stopped nor
	 * released here.
	 */
	public static void deleteAudio(String strAudio)
	{
		for(AudioObject audioObject : mPlayingAudio)
		{
			if(audioObject.path.contentEquals(strAudio))
			{
				mPlayingAudio.remove(audioObject);
				break;
			}
		}
	}
	
	/**
	 * Forgets the id without releasing its player; stopAudio releases the player before calling
	 * this.
	 */
	public static void deleteAudio(int id)
	{
		if(mAudioObjectList.containsKey(id)){
			mAudioObjectList.remove(id);
		}
	}
	
	
	/**
	 * Returns the position in milliseconds, or 0 when the id is not in the map; duration, by
	 * contrast, reports seconds.
	 */
	public static int currentTime(int id)
	{
		int curTime = 0;
    	Collection<AudioObject> audioList = mAudioObjectList.values();
        for (AudioObject object : audioList) {
        	if (object.id != id)
        		continue;
        	curTime = object.player.getCurrentPosition();
        	break;
        }
		return curTime;
	}

	
	
	/**
	 * Reaches only players keyed by id; an unknown id is ignored.
	 */
	public static void setVolume(int id, float val)
	{
		Collection<AudioObject> audioList = mAudioObjectList.values();
	    for (AudioObject object : audioList) {
	    	if (object.id == id){
	    		object .player.setVolume(val, val);
	    		break;
	    	}
	    }		
	}
	
	/**
	 * Applies to the map's players only, not to the Vector's one-off players.
	 */
	public static void setAllVolume(float val){

		Collection<AudioObject> audioList = mAudioObjectList.values();
	    for (AudioObject object : audioList) {
    		object .player.setVolume(val, val);
	    }	
	}
	
	/**
	 * Peak amplitude scaled by Short.MAX_VALUE (32767), so 16384 gives about 0.5; returns 0 when
	 * not recording. getMaxAmplitude reports the peak since its previous call, so each call covers
	 * only the span since the last one.
	 */
	public static float curRecordVolume(){
		float curRecordVolume = 0;
		if(isRecording && recorder!= null ){
			 int  amplitude = recorder.getMaxAmplitude();
			 curRecordVolume = (float)amplitude/Short.MAX_VALUE;
		}
		return curRecordVolume;
	}
	
	/**
	 * Returns 0 when the id is unknown.
	 */
	public static float duration(int id){
		float duration = 0;
		Collection<AudioObject> audioList = mAudioObjectList.values();
	    for (AudioObject object : audioList) {
	    	if (object.id == id){
	    		// Milliseconds to seconds with the fraction kept: 2500 ms comes back as 2.5.
	    		duration = object .player.getDuration() / 1000f;
	    		break;
	    	}
	    }		
		return duration;
	}
	
/**
 * 背景音乐
 */

	public static void startBackGroundMusic(){
		// Starts looping background music from the beginning. The value from getBKGround is only
		// tested for emptiness; the file played is always DBR File/BackGround.mp3 under the
		// content directory.
		isPause = false;
		// Any earlier player is released first; that sets isStoped, which is cleared after it.
		stopBackGroundMusic();
		isStoped = false;
		String path = CoreLib.getBKGround();
		Log.d("wxl", "path="+path);
		if(!TextUtils.isEmpty(path)){
			path = MTopLayout.getContentDir() + "/" + "DBR File/BackGround"+".mp3";
			File file = new File(path);
			if(file.exists()){
				mediaPlayer = new MediaPlayer();
				try (FileInputStream fis = new FileInputStream(file)) {
					FileDescriptor fd =fis.getFD();
					mediaPlayer.setDataSource(fd);
					mediaPlayer.setLooping(true);
					mediaPlayer.prepare();
					mediaPlayer.start();
				} catch (FileNotFoundException e) {
					// On failure the player is released and set to null, so the other background
					// methods treat the music as absent.
					mediaPlayer.release();
					mediaPlayer = null;
					e.printStackTrace();
				} catch (IOException e) {
					mediaPlayer.release();
					mediaPlayer = null;
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void stopBackGroundMusic(){
		// Marks music as stopped even when no player exists, so resumeBackGroundMusic will start
		// it.
		isStoped = true;
		if(mediaPlayer!=null){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	/**
	 * A user pause is undone with start; otherwise a stopped track is started again from the
	 * beginning.
	 */
	public static void resumeBackGroundMusic(){
		if(mediaPlayer!=null && isPause){
			isPause = false;
			mediaPlayer.start();
		}else if(isStoped){
			isStoped = false;
			startBackGroundMusic();
		}
	}
	
	public static void pauseBackGroundMusic(){
		if(mediaPlayer!=null){
			// Setting isPause makes resumeOnActivityResume keep the music paused.
			isPause = true;
			mediaPlayer.pause();
		}
	}
	
	/**
	 * Pauses without setting isPause, so resumeOnActivityResume starts the music again.
	 */
	public static void pauseOnActivityPause(){
		if(mediaPlayer!=null){
			mediaPlayer.pause();
		}
	}
	
	public static void resumeOnActivityResume(){
		// If the user paused, playback stays paused; only a stopped track is restarted from the
		// beginning.
		if(mediaPlayer!=null && !isPause){
			mediaPlayer.start();
		}else if(mediaPlayer!=null && isStoped){
			startBackGroundMusic();
		}
	}
}

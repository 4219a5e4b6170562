package com.eltavan.libraryInterface;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * Keeps SoundPool sample ids in two maps, one keyed by raw resource id and one by asset name.
 * Entries are never removed.
 */
public class hdSoundPool
{
	public final static int SoundPool_MaxStream = 20;

	private Context m_context = null;
	private SoundPool m_soundPool;
	private HashMap<Integer, Integer> m_resMap; // 리소스의 각각의 ID를 담을 해쉬맵, int key - int pooldId
	private HashMap<String, Integer>	  m_resStrKeyMap; // String soundname -> int poolId
	
	public hdSoundPool(Context context)
	{
		m_context = context;
		Init();
	}
	
	public boolean IsLoadedResource( int nResourceId)
	{
		Integer soundId = m_resMap.get(nResourceId);
		return ( soundId != null);
	}
	
	public boolean IsLoadedResource(String resName)
	{
		Integer soundId = m_resStrKeyMap.get(resName);
		return ( soundId != null);
	}
	
	private void Init()
	{
		// At most 20 streams at once; a source quality of 0 is the default.
		m_soundPool = new SoundPool(SoundPool_MaxStream, AudioManager.STREAM_MUSIC, 0);
		m_resMap = new HashMap<Integer, Integer>();
		m_resStrKeyMap 	= new HashMap<String, Integer>();
	}
	
	public void LoadSoundFile(int nResourceId)
	{
		if( nResourceId != 0 )
			m_resMap.put(nResourceId, m_soundPool.load(m_context, nResourceId, 1));		
	}	
	
	public void LoadSoundFile(String resName)
	{		
		if( resName != null )
		{
			AssetManager assetManager = m_context.getResources().getAssets();
			
			AssetFileDescriptor descriptor;
			try 
			{
				// A missing asset only prints the stack trace and leaves the name unmapped, so
				// IsLoadedResource stays false.
				descriptor = assetManager.openFd("sounds/" + resName);
				m_resStrKeyMap.put(resName, m_soundPool.load(descriptor, 1));
				descriptor.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}	
	}
	
	
	public void PlaySound(String key, float fVolume)
	{
		Integer soundId = m_resStrKeyMap.get(key);
		if(soundId == null)
		{
			Log.w("PlaySound", "soundID = NULL");
		} 
		else
		{
			// priority = 0 is the lowest
			// the lower the priority, the more likely the sound will be stopped when the sound pool runs out of streams
			// loop = 0 no loop, loop = -1 loop forever
			m_soundPool.play(soundId, fVolume, fVolume, 0/*priority*/, 0/*loop*/, 1.0f/*rate*/);
		}
	}	
	
	/**
	 * nLoop is passed straight through as SoundPool's loop count.
	 */
	public void PlaySound(String key, float fVolume, int nLoop)
	{
		Integer soundId = m_resStrKeyMap.get(key);
		if(soundId == null)
		{
			Log.w("PlaySound", "soundID = NULL");
		} 
		else
		{
			// priority = 0 is the lowest
			// the lower the priority, the more likely the sound will be stopped when the sound pool runs out of streams
			// loop = 0 no loop, loop = -1 loop forever
			m_soundPool.play(soundId, fVolume, fVolume, 0/*priority*/, nLoop/*loop*/, 1.0f/*rate*/);
		}
	}	
	
	/**
	 * Unknown ids are ignored without logging, unlike the name overloads.
	 */
	public void PlaySound(int nResourceID, float fVolume)
	{
		Integer soundId = m_resMap.get(nResourceID);
		if( soundId != null)
		{
			// priority = 0 is the lowest
			// the lower the priority, the more likely the sound will be stopped when the sound pool runs out of streams
			// loop = 0 no loop, loop = -1 loop forever
			m_soundPool.play(soundId, fVolume, fVolume, 0/*priority*/, 0/*loop*/, 1.0f/*rate*/);
		}
	}
}

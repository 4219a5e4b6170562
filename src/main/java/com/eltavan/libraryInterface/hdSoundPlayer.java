/*
 * Routes sound requests to one of two back ends. BGM or looping sounds go to a fixed pair of
 * hdMediaPlayer channels and return a play ID, while one-shot effects go to a shared hdSoundPool
 * and return 0. A single instance is built by CreateInstance and then fetched with GetInstance.
 * Separate BGM and effect volumes and enable flags are combined with the device music-stream level
 * in AdjustSoundVolume, and the setters push new levels to channels already playing. Stop, pause
 * and resume find a channel by the play ID it returned.
 */
package com.eltavan.libraryInterface;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.InputStream;

public class hdSoundPlayer
{
	static final String TAG = hdSoundPlayer.class.getSimpleName();
	/**
	 * Null until CreateInstance runs; GetInstance returns null before then, and later
	 * CreateInstance calls keep the first context.
	 */
	private static hdSoundPlayer m_instance = null;
	
	public final static int MediaPlayer_ChannelCount = 2;
	/**
	 * 1,024,000 bytes; a sound at or above this size is not loaded into the SoundPool, so the
	 * effect path does not play it.
	 */
	public final static int SoundPool_LimitLoadSize = 1024 * 1000;
	
    private Context 	m_context = null;
    private AudioManager m_audioManager;
    
    private float m_fBGMVolume = 1.0f;
    private boolean m_bBGMEnable = true;
    private float m_fEFMVolume = 1.0f;
    private boolean m_bEFMEnable = true;
    
    private hdMediaPlayer[] m_hdMediaPlayer = new hdMediaPlayer[MediaPlayer_ChannelCount];
    private hdSoundPool m_hdSoundPool = null;
    
	protected hdSoundPlayer(Context context)
	{
		m_context = context;
		m_audioManager = (AudioManager)m_context.getSystemService(Context.AUDIO_SERVICE); 
		Init();
	}
	
	public static hdSoundPlayer CreateInstance(Context context)
	{
		if( m_instance == null)
		{
			m_instance = new hdSoundPlayer(context);
		}
		return hdSoundPlayer.m_instance;
	}
	
	public static hdSoundPlayer GetInstance()
	{
		return hdSoundPlayer.m_instance;
	}
	
	private void Init()
	{
    	m_hdSoundPool = new hdSoundPool(m_context);
    	
		for( int i=0; i<MediaPlayer_ChannelCount; ++i)
			m_hdMediaPlayer[i] = new hdMediaPlayer(m_context);		
	}
	
	// A raw resource of the app's own package, or 0 when there is none of that name
	private int GetResourceID(String strResPath)
    {
		return m_context.getResources().getIdentifier(strResPath, "raw", m_context.getPackageName());
    }
	
	
	/**
	 * Loads into the SoundPool only. bFilePath chooses between an asset name, whose size is
	 * checked on the file under hdNativeInterface.m_resourcePath, and a raw resource name.
	 */
	public void LoadSoundFile(String strSoundFile, boolean bFilePath)
	{		
		if( m_hdSoundPool.IsLoadedResource(strSoundFile))
		{
			Log.d(TAG, "already load sound file: " + strSoundFile);
		}
		else
		{
			Log.d(TAG, "LoadSoundFile :" + strSoundFile);
			
			if(bFilePath)
			{
				// External File Sound
				File soundFile = new File(hdNativeInterface.m_resourcePath + strSoundFile);			
				// File.length returns 0 for a missing file, so the size check passes and whether
				// the sound loads depends on the asset lookup.
				if( soundFile.length() < SoundPool_LimitLoadSize)
				{
					m_hdSoundPool.LoadSoundFile(strSoundFile);
				}
				else
				{
					Log.d(TAG, strSoundFile + " : SoundPool Resource's Size Is Big!" );
				}
			}
			else
			{
				// Internal Resource 
				int nResourceID = GetResourceID(strSoundFile);
				if( nResourceID != 0)
				{
					InputStream stream = m_context.getResources().openRawResource(nResourceID);
					try 
					{
						// available gives the readable byte count of the raw resource, which is
						// used here as its size.
						if( stream.available() < SoundPool_LimitLoadSize )
							m_hdSoundPool.LoadSoundFile(nResourceID);
						else
							Log.d(TAG, strSoundFile + " : SoundPool Resource's Size Is Big!" );
					} 
					catch (Exception e) 
					{
						Log.d(TAG, strSoundFile + " : Error Input Stream" );
					}		    		
				}			
			}
		}
	}
	
	public void SetBGMEnable(boolean bEnable)
	{		
		m_bBGMEnable = bEnable;
		// Reapplies the stored volume so that disabling mutes playing BGM channels at once
		// (AdjustSoundVolume gives 0) and enabling restores them.
		SetBGMVolume(m_fBGMVolume);
	}
	
	public void SetEFMEnable(boolean bEnable)
	{
		m_bEFMEnable = bEnable;
		SetEFMVolume(m_fEFMVolume);
	}
	
	public int PlaySoundFromFilePath(int nOwner, String strSoundFilePath, boolean bLoop, boolean bChkSameSnd, boolean bBGM)
	{
		int nPlayID = 0;
		// MediaPlayer for BGM or looping sounds
		if( bBGM || bLoop)
		{
			if( bChkSameSnd)
			{
				for( int i=0; i< MediaPlayer_ChannelCount; ++i)
				{
					// TextUtils.equals accepts the null m_strID of idle channels. If a matching
					// sound is still playing, nothing new starts and 0 is returned.
					if(TextUtils.equals(m_hdMediaPlayer[i].m_strID, strSoundFilePath) && m_hdMediaPlayer[i].IsPlaying())
					{
						return nPlayID;
					}
				}
			}
			
			// Takes the first idle channel; if its start throws, the loop moves on to the next
			// idle one. With both channels busy, nothing plays and 0 is returned.
			for( int i=0; i< MediaPlayer_ChannelCount; ++i)
			{
				if( m_hdMediaPlayer[i].IsPlaying() == false)
				{
					try 
					{						
						nPlayID = m_hdMediaPlayer[i].PlaySound(strSoundFilePath, AdjustSoundVolume(bBGM), bBGM, bLoop);
						break;
					} 
					catch (Exception e) 
					{
						Log.d(TAG, strSoundFilePath + " : MediaPlayer Play Failed" );
					}	
				}
			}
		}
		else
		{			
			// SoundPool
			if( m_hdSoundPool.IsLoadedResource(strSoundFilePath) == false)
				LoadSoundFile(strSoundFilePath, true);
			
			if( m_hdSoundPool.IsLoadedResource(strSoundFilePath))
			{
				try 
				{
					m_hdSoundPool.PlaySound(strSoundFilePath, AdjustSoundVolume(false));									
				} 
				catch (Exception e) 
				{
					Log.d(TAG, strSoundFilePath + " : SoundPool Play Failed" );
				}					
			}    		
		}	
		
		// The SoundPool branch leaves this at 0, so one-shot effects cannot be stopped, paused or
		// resumed by ID.
		return nPlayID;
	}    
	
	public int PlaySoundFromRes(int nOwner, String strSoundResPath, boolean bLoop, boolean bChkSameSnd, boolean bBGM)
	{
		int nPlayID = 0;
		// 0 when no raw resource has this name, in which case nothing plays and 0 is returned.
		int nResourceID = GetResourceID(strSoundResPath);
		if( nResourceID != 0)
		{
			// MediaPlayer for BGM or looping sounds
			if( bBGM || bLoop)
			{
				if( bChkSameSnd)
				{
					for( int i=0; i< MediaPlayer_ChannelCount; ++i)
					{
						// The same-sound check here compares resource IDs; channels started from a
						// file path keep m_nResID at 0.
						if(m_hdMediaPlayer[i].m_nResID == nResourceID && m_hdMediaPlayer[i].IsPlaying())
						{
							return nPlayID;
						}
					}
				}
				
				for( int i=0; i< MediaPlayer_ChannelCount; ++i)
				{
					if( m_hdMediaPlayer[i].IsPlaying() == false)
					{
						try 
						{
							nPlayID = m_hdMediaPlayer[i].PlaySound(nResourceID, AdjustSoundVolume(bBGM), bBGM, bLoop);
							break;
						} 
						catch (Exception e) 
						{
							Log.e(TAG, strSoundResPath + " : MediaPlayer Play Failed" );
						}	
					}
				}
			}
			else
			{			
				// SoundPool
				if( m_hdSoundPool.IsLoadedResource(nResourceID) == false)
					LoadSoundFile(strSoundResPath, false);
				
				if( m_hdSoundPool.IsLoadedResource(nResourceID))
				{
					try 
					{
						m_hdSoundPool.PlaySound(nResourceID, AdjustSoundVolume(false));									
					} 
					catch (Exception e) 
					{
						Log.e(TAG, strSoundResPath + " : SoundPool Play Failed" );
					}					
				}
			}			
		}
		return nPlayID;
	}
	
	public void StopSound(int nPlayID)
	{		
		for( int i=0; i< MediaPlayer_ChannelCount; ++i)
		{
			// A play ID of 0 matches the first idle channel, whose StopSound then does nothing
			// because it requires a nonzero ID.
			if( m_hdMediaPlayer[i].m_nPlayID == nPlayID)
			{
				m_hdMediaPlayer[i].StopSound();
				break;
			}
		}		
	}
	
	public void StopAllSound()
	{
		for( int i=0; i< MediaPlayer_ChannelCount; ++i)
		{
			m_hdMediaPlayer[i].StopSound();
		}
	}
	
	public void PauseSound(int nPlayID)
	{		
		for( int i=0; i< MediaPlayer_ChannelCount; ++i)
		{
			if( m_hdMediaPlayer[i].m_nPlayID == nPlayID)
			{
				m_hdMediaPlayer[i].PauseSound();
				break;
			}
		}		
	}
	
	public void ResumeSound(int nPlayID)
	{		
		for( int i=0; i< MediaPlayer_ChannelCount; ++i)
		{
			if( m_hdMediaPlayer[i].m_nPlayID == nPlayID)
			{
				m_hdMediaPlayer[i].ResumeSound();
				break;
			}
		}		
	}
	
	public void SetBGMVolume(float fVolume)
	{				
		m_fBGMVolume = fVolume;
		for( int i=0; i< MediaPlayer_ChannelCount; ++i)
		{
			if( m_hdMediaPlayer[i].m_bBGM)	
				m_hdMediaPlayer[i].SetSoundVolume(AdjustSoundVolume(true));
		}
	} 
	
	public void SetEFMVolume(float fVolume)
	{	
		m_fEFMVolume = fVolume;
		for( int i=0; i< MediaPlayer_ChannelCount; ++i)
		{
			// Reaches only looping effects on MediaPlayer channels; SoundPool streams keep the
			// volume they were started with.
			if( !m_hdMediaPlayer[i].m_bBGM)
				m_hdMediaPlayer[i].SetSoundVolume(AdjustSoundVolume(false));
		}
	} 
	
	public float AdjustSoundVolume(boolean bBGM)
	{
		float fVolume = 0.0f;
		
		// The result is 0 when the matching kind is disabled. Otherwise it is that kind's volume
		// scaled by the device ratio; for example, BGM volume 0.8 with the music stream at 5 of 15
		// gives 0.8 × 5/15 ≈ 0.27.
		if( !IsSlientMode() && !(bBGM && !m_bBGMEnable) && !(!bBGM&& !m_bEFMEnable))
		{
			fVolume = (bBGM) ? m_fBGMVolume : m_fEFMVolume; 
			fVolume = fVolume * GetAudioManagerVolumeRatio();
		}
		return fVolume;
	} 
	
	public boolean IsSlientMode()
	{
		return false;
	}
	
	public float GetAudioManagerVolumeRatio()
	{
		// The cast happens before the division, so the ratio is a float from 0 to 1 instead of an
		// integer division that yields 0 below full volume.
		return (float)m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / m_audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	public void SetMediaVolumeUp()
	{
		// Steps the device music stream one level up and shows the system volume UI; later
		// AdjustSoundVolume calls pick up the new level, but sounds already playing are not
		// rescaled.
		m_audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
				AudioManager.ADJUST_RAISE,
				AudioManager.FLAG_SHOW_UI);
	}
	
	public void SetMediaVolumeDown()
	{
		m_audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
				AudioManager.ADJUST_LOWER,
				AudioManager.FLAG_SHOW_UI);
	}
}

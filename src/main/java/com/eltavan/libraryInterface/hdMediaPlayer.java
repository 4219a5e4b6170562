/*
 * Wraps one Android MediaPlayer as a single playback channel. It loads a sound from a raw resource
 * ID or from the assets "sounds" folder, starts it, and keeps its state in public fields that
 * hdSoundPlayer reads. Every load first goes through Reset, which stops and releases the previous
 * player, so an instance holds at most one MediaPlayer at a time. Play IDs come from a counter
 * shared by all instances, and the instance registers itself as the completion listener so a
 * finished sound clears its own state.
 */
package com.eltavan.libraryInterface;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class hdMediaPlayer  implements MediaPlayer.OnCompletionListener 
{
	static final String TAG = hdMediaPlayer.class.getSimpleName();
	
    private Context m_context = null;
    
    private MediaPlayer m_player = null;
    
    /**
     * Zero means no sound on this channel; StopSound, PauseSound, ResumeSound and SetSoundVolume
     * do nothing while it is zero.
     */
    public int m_nPlayID = 0;
    public int m_nResID = 0;
    public String m_strID = null;
    /**
     * Reset does not clear this, so it keeps the kind of the last sound played; volume setters
     * still skip an idle channel because SetSoundVolume needs a nonzero play ID.
     */
    public boolean m_bBGM = false;
    public boolean m_bLoop = false;
    /**
     * True while idle or finished; set false on start and back to true only by Reset, so a paused
     * channel still counts as playing.
     */
    public boolean m_bComplete = true;
    
    /**
     * Static, so IDs are unique across all channels: it starts at 1 and is incremented before use,
     * so the first sound played gets 2 and the next, on any channel, 3.
     */
    private static int  m_nPlayIDSeq = 1;
    
	public hdMediaPlayer(Context context)
	{
		m_context = context;
		Reset();
	}
	
    private void LoadSoundFile(int nResourceID)
    {
    	if( nResourceID != 0)
    	{
    		Reset();        	
        	// MediaPlayer.create returns an already prepared player, or null if creation fails, in
        	// which case PlaySound returns 0.
        	m_player = MediaPlayer.create(m_context, nResourceID);        	
    	}
    }
    
    private void LoadSoundFile(String strResourcePath)
    {
    	if( strResourcePath != null)
    	{
    		Reset();        	
        	m_player = new MediaPlayer();        	
        	
    		
            AssetManager assetManager = m_context.getResources().getAssets();
            
            try (AssetFileDescriptor fds = assetManager.openFd("sounds/" + strResourcePath))
            {
            	// The start offset and length are needed because the asset descriptor can point
            	// into a larger file holding more than this sound.
            	m_player.setDataSource(fds.getFileDescriptor(), fds.getStartOffset(), fds.getLength());
                m_player.prepare();                  
            }
            catch(IOException e)
            {      
            	Log.d(TAG,  strResourcePath +   " : Mediaplayer LoadFail!" );
            }         	
    	}
    }
    
    // MediaPlayer Play
    private int PlaySound(float fVolume, boolean bBGM, boolean bLoop)
    {
    	if( m_player != null)
    	{
    		m_bBGM = bBGM;
    		m_bComplete = false;
    		m_bLoop = bLoop;
    		
    		m_player.setOnCompletionListener(this);
    		
    		m_player.setVolume(fVolume, fVolume);
    		m_player.setLooping(m_bLoop);
    		m_player.start();
    		
    		m_nPlayIDSeq++;
    		m_nPlayID = m_nPlayIDSeq;
    		
    		return m_nPlayID;
    	}
    	return 0;
    }
    
    // MediaPlayer Play
    public int PlaySound(String strResourcePath, float fVolume, boolean bBGM, boolean bLoop)
    {
    	LoadSoundFile(strResourcePath); 
    	if( m_player != null)
    		m_strID = strResourcePath;
    	
    	return PlaySound(fVolume, bBGM, bLoop);
    }  
    
    // MediaPlayer Play
    public int PlaySound(int nResourceID, float fVolume, boolean bBGM, boolean bLoop)
    {
    	LoadSoundFile(nResourceID); 
    	if( m_player != null)
    		m_nResID = nResourceID;
    	
    	return PlaySound(fVolume, bBGM, bLoop);
    }  
    
    public boolean IsPlaying()
    {
    	// Relies on the tracked flags rather than MediaPlayer.isPlaying, so a paused sound still
    	// reports true and hdSoundPlayer will not reuse its channel.
    	if( m_player != null && m_nPlayID != 0 && m_bComplete == false) 
    		return true;
    	return false;
    }
     
    // MediaPlayer Stop
    public synchronized void StopSound()
    {         	 
   	    if( m_player != null && m_nPlayID != 0) 
   	    {
   	    	Reset();
   		}    	
    }
    
    // MediaPlayer Pause
    public synchronized void PauseSound()
    {         	 
   	    if( m_player != null && m_nPlayID != 0) 
   	    {
   	    	if( m_player.isPlaying())
   	    		m_player.pause();
   		}    	
    }  
    
    // MediaPlayer Resume
    public synchronized void ResumeSound()
    {         	 
   	    if( m_player != null && m_nPlayID != 0) 
   	    {
   	    	m_player.start();   	    	
   		}    	
    }         
    
    public void SetSoundVolume(float fVolume)
    {
    	if( m_player != null && m_nPlayID != 0) 
    	{		
    		m_player.setVolume(fVolume, fVolume);
    	}    	
    }
    
    // Delete All
    public void Reset()
    {
    	if( m_player != null )
    	{
	    	if( m_player.isPlaying())
	    		m_player.stop();
	    	m_player.release();
	    	m_player = null;
    	}
    	
    	m_strID	= null;
    	m_nResID = 0;
    	m_nPlayID = 0;
    	m_bLoop = false;
    	m_bComplete = true;
    }

	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		// m_nPlayID is read before Reset clears it; only BGM sounds report their ID when they
		// finish.
		if( m_bBGM)
			hdNativeInterface.OnPlaySoundComplete(m_nPlayID);
		
		Reset();   		
	}    
}

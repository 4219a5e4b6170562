/*
 * Static helpers for an Activity: ending the app, setting full-screen and keep-awake window flags,
 * and choosing a directory for extracted data. That directory is a folder on external storage when
 * possible, otherwise the app's internal files path.
 */
package com.eltavan.libraryInterface;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.view.WindowManager;

import java.io.File;

public class hdUtil
{ 
	/**
	 * Prevents instances, since every member is static.
	 */
	private hdUtil(){}
	
	public static void DestroyApplication(Activity activity)
    {
		// Sends the task to the background and finishes the activity before the process is killed
		// by its own PID.
		activity.moveTaskToBack(true);
		activity.finish(); 
		android.os.Process.killProcess(android.os.Process.myPid());
		ActivityManager activityMgr = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		activityMgr.restartPackage(activity.getPackageName());
    }
	
	public static void SetDefaultScreenMode(Activity activity)
    {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
	
	public static String GetExtractPath(Activity activity, String strOBBFileName)
    {
    	// A null external path means storage is not mounted or its folder could not be created;
    	// only then is the internal path used.
    	String strExtractPath = GetSdcardStoragePath(strOBBFileName);
    	if( strExtractPath == null )
    	{
    		strExtractPath = GetSystemStoragePath(activity);
    	}
	    return strExtractPath;
    }
	
	public static String GetSystemStoragePath(Activity activity)
    {
    	// Built by hand with a trailing separator so callers can append file names directly.
    	return "/data/data/" + activity.getPackageName() + File.separator + "files" + File.separator;
    }
    
    /* SDCard's Root Path */
    public static String GetSdcardStoragePath(String strOBBFileName)
    {
    	File tempExtractDir = null; 
    	String retPath = null;
    	if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    	{
    		retPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	    
		    if( retPath != null )
			{
		    	retPath += File.separator + strOBBFileName + File.separator;
					    	
		    	tempExtractDir = new File(retPath);						    	
				// mkdir creates only the last level, which is enough because its parent is the
				// storage root; for an OBB name of main.obb the result is the root path plus
				// /main.obb/ with a trailing separator.
				if( !tempExtractDir.exists() ) 
				{
					if (!tempExtractDir.mkdir())
					{
						retPath = null;
					}		
				}
			}
    	}
    	return retPath;
    }


}

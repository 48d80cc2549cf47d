/*
 * Runs from a log alarm when logging is allowed. It archives the current log.txt under
 * TRACE_LOGGER into a zip named by today's date, deletes files in that folder older than seven
 * days, and then hands the intent back to LogReceiver.handleAlarm. Nothing happens, including the
 * handoff, when logging is disabled.
 */
package cz.ixvovo.TraceMe;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import cz.ixvovo.TraceMe.receiver.LogReceiver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LogService extends IntentService
{
	public LogService()
	{
		super("SchedulingService");
	}
	 	    
    @Override
    protected void onHandleIntent(Intent intent) 
    {
    	if (SettingsManager.INSTANCE.isLogAllowed())
    	{
    		File dir = new File(Environment.getExternalStorageDirectory() + "/TRACE_LOGGER");
    		if (!dir.exists())
    			dir.mkdirs();
    		
    		SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy", Locale.getDefault());
        	Date date = new Date();
    		
    		// The name carries only day, month and year, so every run on the same day targets the
    		// same archive path.
    		String zipLogName = Environment.getExternalStorageDirectory() + "/TRACE_LOGGER/log_" + dateFormat.format(date) + ".zip";
    		String logTxtName = Environment.getExternalStorageDirectory() + "/TRACE_LOGGER/log.txt";
    		String files[] = new String[1];
    		files[0] = logTxtName;
    		
    		FileZipper zip = new FileZipper(files, zipLogName);
    		boolean zipped = zip.zip();
    		
    		File logTxt = new File(logTxtName);
    		// The log is kept when the archive could not be written
    		if (zipped)
    			logTxt.delete();
    		
    		// The cutoff is exactly seven days before now, and the age check uses each file's
    		// last-modified time, so old zip archives are removed as well as stray logs.
    		Calendar c = Calendar.getInstance();  
    		c.add(Calendar.DAY_OF_YEAR, -7);  
    		Date weekAgo = c.getTime();  
    		final List<File> logFiles = new ArrayList<File>();
	  		File[] logs = dir.listFiles();
	  		// null while the storage can't be read
	  		if (logs != null)
	  			logFiles.addAll(Arrays.asList(logs));
	  		   		
			for (File file : logFiles)
				if (new Date(file.lastModified()).before(weekAgo))
					file.delete();    		
    		
    		LogReceiver.handleAlarm(intent);
    	}
    }
}

/*
 * Appends timestamped lines to TRACE_LOGGER/log.txt on external storage, but only while
 * SettingsManager allows logging. Each write creates the folder and file if they are absent, opens
 * the file, adds one line and closes it again. I/O failures are printed and swallowed, so callers
 * never see an exception.
 */
package cz.ixvovo.TraceMe.View;

import android.os.Environment;
import android.util.Log;

import cz.ixvovo.TraceMe.SettingsManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLogger {
	static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
	static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

	public static enum LogLevel {
		DEBUG,INFO,ERROR
	}
	
	private boolean enabled = true;
	
	public void write(LogLevel level, String message) {
		
		if (SettingsManager.INSTANCE.isLogAllowed()) {
			
			File dir = new File(Environment.getExternalStorageDirectory()+"/TRACE_LOGGER");
			File file = new File(Environment.getExternalStorageDirectory()+"/TRACE_LOGGER/log.txt");

			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					Log.e("", "ss");
				}
			}

			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			BufferedWriter buf = null;
			try{  
				// The true flag appends to the existing log rather than truncating it.
				buf = new BufferedWriter(new FileWriter(file, true)); 

				// Each line is the date (dd.MM.yyyy), the time (HH:mm:ss), the level name and the
				// message, separated by single spaces.
				buf.append(dateFormat.format(new Date())+" "+timeFormat.format(new Date())+" "+level+" "+message);
				buf.newLine(); 
			}catch (IOException e){
				e.printStackTrace();
			} finally {
				try {
					if (buf != null)
						buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}

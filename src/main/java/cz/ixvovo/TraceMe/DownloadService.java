/*
 * Downloads a file named by the url extra from the web service's download path into the external
 * download folder as TraceMe.apk. It reports through the ResultReceiver passed in the receiver
 * extra. Progress percentages and the final 100 go out with result code 8344, while an IOException
 * sends -1 with code 8345 and ends the work early.
 */
package cz.ixvovo.TraceMe;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import cz.sherlogtrace.movistarcl.traceme.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService
{
	public DownloadService() {
		super("DownloadService");
	}

	/**
	 * Reused for every progress message, so each send carries the latest percentage.
	 */
	Bundle progressBundle = new Bundle();

	@Override
	protected void onHandleIntent(Intent intent) {
		final String url =
				TraceMeApp.getInstance().getString(R.string.webServiceP) + "/download/" + intent.getStringExtra("url");

		final ResultReceiver receiver = intent.getParcelableExtra("receiver");
		InputStream input = null;
		OutputStream output = null;

		try {

			URL address = new URL(url);

			URLConnection urlConnection = address.openConnection();
			urlConnection.connect();

			int fileLength = urlConnection.getContentLength();

			// download the file
			input = new BufferedInputStream(urlConnection.getInputStream());

			output = new FileOutputStream(new File(Environment.getExternalStorageDirectory() + "/download/TraceMe.apk"));

			byte data[] = new byte[1024];
			long total = 0;
			int count;

			while ((count = input.read(data)) != -1) {
				total += count;
				// 100 is sent once, after the file is closed; an unknown length sends no progress.
				if (total < fileLength) {
					// Example: with fileLength 4000 and total 1024, the percentage is
					// 1024*100/4000 = 25; multiplying in long before dividing keeps integer
					// division from rounding small fractions down to 0.
					progressBundle.putInt("progress", (int) (total * 100 / fileLength));
					receiver.send(8344, progressBundle);
				}
				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
			progressBundle.putInt("progress", -1);
			receiver.send(8345, progressBundle);
			return;
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached only when no exception occurred, since the catch returns.
		Bundle doneBundle = new Bundle();
		doneBundle.putInt("progress", 100);    // 100 = done
		receiver.send(8344, doneBundle);
	}
}

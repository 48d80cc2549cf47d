/*
 * Runs one request per intent on the service's worker thread. It picks the action from the REQUEST
 * extra, which holds an ordinal of RequestType, and passes it to the shared PositionSender with
 * any location, cell or flag extras it needs. Requests are handled in order and one at a time, so
 * a slow send delays the next.
 */
package cz.ixvovo.TraceMe;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import cz.ixvovo.TraceMe.geo.CellInfo;
import cz.ixvovo.TraceMe.provider.GpsDataStore;

public class RequestService extends IntentService
{
	/**
	 * Order matters: callers send ordinals, so inserting or reordering constants changes which
	 * action an existing value triggers. udefined is index 0 and is what a missing extra maps to.
	 */
	public static enum RequestType
	{
		udefined,
		location,
		rfid,
		pingServer,
		cellRfid,
		downloadData,
		startMonitoring,
		endMonitoring,
		checkOffline,
		batteryLow,
		sos,
	}	
	
	public RequestService()
    {
    	super("RequestService");
    }
	 	    
    @Override
    protected void onHandleIntent(Intent intent) 
    {    	
    	// The extra must lie from 0 to 10; any other value makes the array lookup throw.
    	RequestType requestTypeValue = RequestType.values()[intent.getIntExtra("REQUEST", 0)];
    	Log.e("RequestService","onHandleIntent");
    	
		switch (requestTypeValue)
		{			
			case endMonitoring:
				Log.e("RequestService","case endMonitoring:");				
				PositionSender.INSTANCE.sendLastLocation();				
				break;
					
			case startMonitoring:
				Log.e("RequestService","case startMonitoring:");
				Context context = getApplicationContext();
				PositionSender.INSTANCE.resetAndSend(context);
				break;
				
			case location:
				Log.e("RequestService","case location:");
				PositionSender.INSTANCE.sendPosition(intent.<Location>getParcelableExtra("LOCATION"), intent.getBooleanExtra("SHOW", false));
				break;
			
			case downloadData:
				Log.e("RequestService","case downloadData:");
				GpsDataStore.resendAll();
				PositionSender.INSTANCE.processNotSent();
				break;
			
				case cellRfid:
					Log.e("RequestService","case cellRfid:");
					PositionSender.INSTANCE.sendCellFrame((CellInfo)intent.getSerializableExtra("CELL_INFO"));
				break;
			
				case rfid:
					Log.e("RequestService","case rfid:");				
					PositionSender.INSTANCE.sendStatus();
				break;
				
				case batteryLow:
					Log.e("RequestService","case batteryLow:");				
					// The clear flag defaults to true when the sender left it out.
					PositionSender.INSTANCE.sendBatteryFrame(intent.getBooleanExtra("clear", true));
				break;
				
				case sos:
					Log.e("RequestService","case sos:");
					// A clear frame goes first, and the SOS frame follows after a one-second
					// pause.
					PositionSender.INSTANCE.sendClearFrame();
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
						PositionSender.INSTANCE.sendSosFrame();
					}
					PositionSender.INSTANCE.sendSosFrame();
				break;
				
				// udefined, pingServer and checkOffline land here and only log.
				default:
					Log.e("RequestService","default:");
			}
    }
}

package cz.ixvovo.TraceMe.receiver;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device administrator that keeps the app from being removed unnoticed. Its policies are in
 * res/xml/device_admin.xml.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}

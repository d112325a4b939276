/*
 * Receives the Android bind callbacks and stores the binder, wrapped as a ValnetroService proxy,
 * in the connection's volatile service field, or clears it on disconnect; sending a request waits
 * on that field before calling the service.
 */
package valnetro;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.valnetro.service.ValnetroService;

class BinderConnection implements ServiceConnection {

	final ValnetroFragment.ValnetroConnection connection;
	
	BinderConnection(ValnetroFragment.ValnetroConnection c) {
		connection = c;
	}

	
	@Override
	public void onServiceConnected(ComponentName className, IBinder binding) {
		synchronized(this) {
			connection.service = ValnetroService.Stub.asInterface(binding);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		synchronized(this) {
			connection.service = null;
		}
	}		
}

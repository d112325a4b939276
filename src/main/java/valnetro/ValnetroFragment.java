package valnetro;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;

import app.valnetro.service.ValnetroService;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Set;

/**
 * Retained fragment that holds the transaction session and passes requests to the bound service;
 * replies go to the attached activity through ValnetroListener.
 */
public class ValnetroFragment extends Fragment {

	private ValnetroListener listener;
	
	private ValnetroConnection connection;
	
	/**
	 * Non-empty means a transaction is active, holding username, password and u_id; it is accessed
	 * under a lock on the map itself.
	 */
	HashMap<String, String>session = new HashMap<String, String>();
	
	/**
	 * Each call starts a separate poller thread, which ends once the session empties.
	 */
	private void startPolling() {
		//As long as a session is active, we poll.
		StatusPoller poller = new StatusPoller(this);
		poller.start();
	}

	enum RequestType {
		NONE,
		TXNREQUEST,
		TXNSTART,
		TXNFINISH,
		STATUS,
		CANCEL,
		DEVICELOAD,
		PASSTHROUGH,
		VERSION,
		BLUETOOTHLIST,
		DEVICETYPES,
		RAWKVS
	}
	
	
	class ValnetroConnection {
		
		private Context context = null;
		volatile ValnetroService service = null;
		private ServiceConnection serviceConnection = new BinderConnection(this);

		
		public ValnetroConnection(Context _context) {
			context = _context;
		}


		/**
		 * Binding completes asynchronously; service is set later by BinderConnection, and a
		 * non-null service skips rebinding.
		 */
		private void bindService() {

			synchronized(this) {
				if(null != service)
					return;

				Intent i = new Intent();
				i.setClassName("com.selnebex.valnetro", "com.selnebex.valnetro.service.ValnetroService");

				context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
			}			
		}
		
			
		/**
		 * Runs on the thread pool because it may block for several seconds waiting for the
		 * binding.
		 */
		private class RequestTask extends AsyncTask<Pair<RequestType, HashMap<String, String>>, 
		Void, Pair<RequestType, HashMap<String, String>>> {			
	    	@Override
	    	protected void onProgressUpdate(Void... ignore) {
	    	}

			@Override
			protected Pair<RequestType, HashMap<String, String>> doInBackground(Pair<RequestType, HashMap<String, String>>... params) {
			
				RequestType type = params[0].first;
				HashMap<String, String> request = params[0].second;
				HashMap<String, String> reply = new HashMap<String, String>();
				Bundle fields = new Bundle();
				Bundle record;
				
				bindService();
				
			    //Carry the U_ID from the request into our fake error response
				if(request.containsKey("u_id"))
					reply.put("u_id", request.get("u_id"));

				// Ten tries of 500 ms cap the wait at about five seconds.
				int count = 0;
								
				//Wait up to ten times half a second for the service to bind
				while(null == service && count < 10) {
					try {
						Thread.sleep(500);
					}
					catch(Exception e) {
						//Keep waiting
					}
					count++;
				}
					
				synchronized(this) {
					if(null == service) {
						//Not bound in time, so answer with a denial.
						reply.put("code", "DENY");
						reply.put("verbiage", "Not connected to Valnetro Service!");
						return new Pair<RequestType, HashMap<String, String>>(type, reply);
					}						
				}					
					
				// Every request value is passed to the service as a string in a Bundle.
				Set<String>keys = request.keySet();
					
				for(String key: keys) {
					fields.putString(key, request.get(key));
				}
					
				try {
					record = service.execute(fields);		
					keys = record.keySet();
					for(String key: keys) {
						reply.put(key, record.getString(key));
					}
				}
				catch(Exception e) {
					// Clearing keeps partial service keys out of the denial and also drops the
					// carried u_id.
					reply.clear();
					reply.put("code", "DENY");
					reply.put("verbiage", e.toString());
				}
				
				return new Pair<RequestType, HashMap<String, String>>(type, reply);
			}

			/**
			 * Runs on the main thread after doInBackground returns.
			 */
			@Override
			protected void onPostExecute(Pair<RequestType, HashMap<String, String>> result) {			
				//Once done with each, check if the parent is no longer accepting responses...
				dispatch(result.first, result.second);
			}
		}
			
		
		public void send(RequestType type, HashMap<String, String> request) {
			//All we do here is a kick-off of the background task.
			RequestTask task = new RequestTask();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Pair<RequestType, HashMap<String, String>>(type, request));
		} 
		
		
		public void dispatch(RequestType type, HashMap<String, String> responses) {

			// With no listener attached, the reply is dropped, but a final reply still ends the
			// session, so the poller stops and a new transaction can start.
			if(ValnetroFragment.this.listener == null) {
				if(type == RequestType.TXNREQUEST || type == RequestType.TXNFINISH || type == RequestType.CANCEL
						|| (type == RequestType.TXNSTART && !"SUCCESS".equals(responses.get("u_errorcode")))) {
					synchronized(ValnetroFragment.this.session) {
						ValnetroFragment.this.session.clear();
					}
				}
				return;
			}

			switch(type) {

			case TXNREQUEST:
				synchronized(ValnetroFragment.this.session) {
					ValnetroFragment.this.session.clear();
				}
				ValnetroFragment.this.listener.onTransactionRequest(responses);
				break;

			case TXNSTART:
				// The session is kept only when u_errorcode is SUCCESS.
				if(!"SUCCESS".equals(responses.get("u_errorcode"))) {
					synchronized(ValnetroFragment.this.session) {
						ValnetroFragment.this.session.clear();
					}
				}
				ValnetroFragment.this.listener.onTransactionStart(responses);
				break;

			case TXNFINISH:
				synchronized(ValnetroFragment.this.session) {
					ValnetroFragment.this.session.clear();
				}
				ValnetroFragment.this.listener.onTransactionFinish(responses);
				break;

			case STATUS:
				ValnetroFragment.this.listener.onStatus(responses);
				break;

			case CANCEL:
				// The listener runs before the session is cleared, so it still sees the
				// transaction as active.
				ValnetroFragment.this.listener.onCancel(responses);
				synchronized(ValnetroFragment.this.session) {
					ValnetroFragment.this.session.clear();
				}
				break;

			case DEVICELOAD:
				ValnetroFragment.this.listener.onDeviceLoad(responses);
				break;

			case PASSTHROUGH:
				ValnetroFragment.this.listener.onPassthrough(responses);
				break;

			case VERSION:
				ValnetroFragment.this.listener.onVersion(responses);
				break;

			case BLUETOOTHLIST:
				// Only the DataBlock value reaches the listener.
				ValnetroFragment.this.listener.onBluetoothList(responses.get("DataBlock"));
				break;
								
			case DEVICETYPES:
				ValnetroFragment.this.listener.onDeviceTypes(responses.get("DataBlock"));
				break;
				
			case RAWKVS:
				ValnetroFragment.this.listener.onRawKvs(responses);									
				break;
								
			default:
				//Ignore
				break;
			}
		}
		
		
		@Override
		protected void finalize() {
			try {
				if(null != serviceConnection)
					context.unbindService(serviceConnection);
			}
			catch(Exception e) {
				//Ignore unbind failures
			}
			context = null;
		}
	}
	

	/*
	 * There is no U_ID added to the request.  If done, be sure to handle the U_ID rules
	 */
	public void requestBluetoothList() {
		HashMap<String, String> request = new HashMap<String, String>();
		request.put("u_action", "bluetoothlist");
		connection.send(RequestType.BLUETOOTHLIST, request);
	}

	
	/*
	 * If force is set and the request has no u_forceload flag, the flag is added
	 * by this function.
	 */
	public void requestDeviceLoad(HashMap<String, String> request, boolean force) {
		// The caller's map is modified.
		if(force && !request.containsKey("u_forceload"))
			request.put("u_forceload", "yes");
		
		request.put("u_action", "deviceload");				
		connection.send(RequestType.DEVICELOAD, request);
	}

	
	/*
	 * There is no U_ID added to the request.  If done, be sure to handle the U_ID rules
	 */
	public void requestDeviceTypes() {
		HashMap<String, String> request = new HashMap<String, String>();
		request.put("u_action", "devicetypes");
		connection.send(RequestType.DEVICETYPES, request);
	}

	
	/*
	 * There is no U_ID added to the request.  If done, be sure to handle the U_ID rules
	 */
	public void sendRawKvs(HashMap<String, String> request, boolean poll) {		 
		// The request is sent as given; no u_action is added, so the caller must set it.
		connection.send(RequestType.RAWKVS, request);		
		if(poll)
			startPolling();
	}
	
	
	/*
	 * If a session is active, it will be cancelled.
	 */
	public void cancelTransaction() {
		HashMap<String, String> request = new HashMap<String, String>();
		synchronized (session) {
			if(session.isEmpty())
				//Nothing to cancel
				return;
			request.put("username", session.get("username"));
			request.put("password", session.get("password"));
			request.put("u_id", session.get("u_id"));
		}
		request.put("u_action", "cancel");
		connection.send(RequestType.CANCEL, request);		
	}
	
	
	/*
	 * Do not start this function unless you've actually issued a txn request or txn start
	 * already.  (as in you want to be involved in a Valnetro session).
	 */
	public void finishTransaction(HashMap<String, String> request, boolean poll) {
		// The caller's map is modified; with no session, any u_id the caller supplied is kept.
		synchronized(session) {
			if(!session.isEmpty())
				//Carry the U_ID of the active session into the request.
				request.put("u_id", session.get("u_id"));
		}
		request.put("u_action", "txnfinish");
		connection.send(RequestType.TXNFINISH, request);
		if(poll)
			startPolling();
	}
	
	
	/*
	 * Requests the status of the active session, if there is one.
	 */
	public void requestStatus() {
		HashMap<String, String> request = new HashMap<String, String>();
		synchronized (session) {
			if(session.isEmpty())
				//Nothing to check status on?
				return;
			request.put("username", session.get("username"));
			request.put("password", session.get("password"));
			request.put("u_id", session.get("u_id"));
		}
		request.put("u_action", "status");
		connection.send(RequestType.STATUS, request);		
	}
		
	
	/*
	 * If a session is running, an error response will be returned.
	 */
	public void requestTransaction(HashMap<String, String> request, boolean poll) {
		
		// While a session is active nothing is sent; the denial goes to the listener at once, on
		// the calling thread.
		synchronized (session) {
			if(!session.isEmpty()) {
				//Don't allow and generate false denial. 
				HashMap<String, String> reply = new HashMap<String, String>();
				reply.put("code", "DENY");
				reply.put("u_errorcode", "PENDING_TRAN");
				reply.put("verbiage", "Transaction Running");
				reply.put("u_id", session.get("u_id"));
				if(null != listener)
					this.listener.onTransactionRequest(reply);
				return;
			}
			session.clear();
			session.put("username", request.get("username"));
			session.put("password", request.get("password"));
			if(!request.containsKey("u_id")) {
				//Add a U_ID so that we can control if a session is pending.  
				SecureRandom random = new SecureRandom(); 
				// Six random bytes give a twelve-character hex id; a byte of -1 formats as "ff".
				byte bytes[] = new byte[6];
				random.nextBytes(bytes);
				//Use the random bytes, in hex, as u_id
				StringBuilder id = new StringBuilder();
				for(byte value: bytes)
					id.append(String.format("%02x", value));
				request.put("u_id", id.toString());
			}
			//Set the new u_id.
			session.put("u_id", request.get("u_id"));
		}
		// The session is filled before sending, so a poller started below sees it as active.
		request.put("u_action", "txnrequest");
		connection.send(RequestType.TXNREQUEST, request);
		if(poll)
			startPolling();
	}
	
	
	/*
	 * We don't care what U_ID is with this one; it isn't in a txn.
	 */
	public void requestVersion() {
		HashMap<String, String> request = new HashMap<String, String>();
		request.put("u_action", "version");
		connection.send(RequestType.VERSION, request);
	}
	
	
	/*
	 * If a session is running, an error response will be returned.
	 */
	public void startTransaction(HashMap<String, String> request, boolean poll) {
		
		synchronized (session) {
			if(!session.isEmpty()) {
				//Don't allow and generate false denial. 
				HashMap<String, String> reply = new HashMap<String, String>();
				reply.put("code", "DENY");
				reply.put("u_errorcode", "PENDING_TRAN");				
				reply.put("verbiage", "Transaction Running");
				reply.put("u_id", session.get("u_id"));
				if(null != listener)
					this.listener.onTransactionStart(reply);
				return;
			}
			session.clear();
			session.put("username", request.get("username"));
			session.put("password", request.get("password"));
			if(!request.containsKey("u_id")) {
				//Add a U_ID so that we can control if a session is pending.  
				SecureRandom random = new SecureRandom(); 
				byte bytes[] = new byte[6];
				random.nextBytes(bytes);
				//Use the random bytes, in hex, as u_id
				StringBuilder id = new StringBuilder();
				for(byte value: bytes)
					id.append(String.format("%02x", value));
				request.put("u_id", id.toString());
			}
			session.put("u_id", request.get("u_id"));
		}
		request.put("u_action", "txnstart");
		connection.send(RequestType.TXNSTART, request);
		if(poll)
			startPolling();
	}
	
		
	public boolean hasActiveTransaction() {
		synchronized (session) {
			return !session.isEmpty();
		}
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity must implement ValnetroListener, or this cast throws.
		listener = (ValnetroListener)activity;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained so the connection and session survive activity recreation; the application
		// context keeps the connection from holding the activity.
		setRetainInstance(true);
		connection = new ValnetroConnection(getActivity().getApplicationContext());
	}

	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	
	public interface ValnetroListener {
		public void onCancel(HashMap<String, String> responses);
		public void onDeviceLoad(HashMap<String, String> responses);
		public void onPassthrough(HashMap<String, String> responses);
		public void onStatus(HashMap<String, String> responses);
		public void onTransactionFinish(HashMap<String, String> responses);
		public void onTransactionRequest(HashMap<String, String> responses);
		public void onTransactionStart(HashMap<String, String> responses);
		public void onVersion(HashMap<String, String> responses);
		public void onBluetoothList(String responses);
		public void onDeviceTypes(String responses);
		public void onRawKvs(HashMap<String, String> responses);
	}
	
}

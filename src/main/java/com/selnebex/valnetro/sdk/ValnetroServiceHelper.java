/*
 * Sends requests to a remote Valnetro service and routes each returned key/value map back to the
 * host activity's callback method for that request type. Each public Do method tags the caller's
 * map with a u_action and passes it to the inner helper. The helper binds to the service, runs the
 * call on the AsyncTask thread pool and hands the reply to callCallback on the main thread.
 * mRunningTxn is shared by the UI thread, the status-polling threads and the reply handler:
 * txnrequest and txnstart fill it, status, cancel and finish read it, and final replies clear it.
 * onCreate must run before any Do call, because it creates mHelperImp.
 */
package com.selnebex.valnetro.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Pair;

import app.valnetro.service.ValnetroService;

import java.security.SecureRandom;
import java.util.HashMap;

/**
 * Retained headless fragment that sends requests to the Valnetro service and reports results to the
 * host activity through ValnetroServiceHelperCallbacks. It tracks at most one transaction in
 * mRunningTxn, and a non-empty map means a transaction is running.
 */
public class ValnetroServiceHelper extends Fragment {
    /**
     * Created in onCreate from the application context, so the service binding is not tied to one
     * activity instance.
     */
    private ValnetroServiceHelperImp mHelperImp;
    /**
     * Holds username, password and u_id of the one open transaction; it is also the lock object
     * for every read and write of itself across threads.
     */
    private HashMap<String, String> mRunningTxn = new HashMap<String, String>();

    /**
     * Each method receives the reply map for one request type, except BluetoothlistResponse and
     * DevicetypesResponse, which receive only the reply's DataBlock value, possibly null.
     */
    public interface ValnetroServiceHelperCallbacks {
        void TxnrequestResponse(HashMap<String, String> kvs);
        void TxnrequestStatusResponse(HashMap<String, String> kvs);
        void TxnrequestCancelResponse(HashMap<String, String> kvs);
        void TxnstartResponse(HashMap<String, String> kvs);
        void TxnfinishResponse(HashMap<String, String> kvs);
        void DeviceloadResponse(HashMap<String, String> kvs);
        void VersionResponse(HashMap<String, String> kvs);
        void BluetoothlistResponse(String blueList);
        void DevicetypesResponse(String deviceTypes);
        void PassthroughResponse(HashMap<String, String> kvs);
        void RawKVS(HashMap<String, String> kvs);
    }

    private ValnetroServiceHelperCallbacks mCallbacks;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps mRunningTxn and mHelperImp across configuration changes,
        // while onAttach points mCallbacks at the new activity.
        setRetainInstance(true);

        mHelperImp = new ValnetroServiceHelperImp(getActivity().getApplicationContext());
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ValnetroServiceHelperCallbacks, or this cast throws
        // ClassCastException.
        mCallbacks = (ValnetroServiceHelperCallbacks)activity;
    }

    public void onDetach() {
        super.onDetach();
        // While detached, callCallback drops responses, but a final one still clears mRunningTxn.
        mCallbacks = null;
    }

    //  Public API.
    //  Returns true if a transaction is running.
    public boolean IsTxnrequestRunning() {
        boolean result = false;
        synchronized(mRunningTxn) {
            result = !mRunningTxn.isEmpty();
        }
        return result;
    }

    /**
     * Mutates the caller's map by adding u_id and u_action. While a transaction is open it sends
     * nothing and answers at once with DENY, PENDING_TRAN and the open transaction's u_id.
     */
    public void DoTxnrequest(HashMap<String, String> kvs, boolean autoStatus) {
        synchronized(mRunningTxn) {
            if (!mRunningTxn.isEmpty()) {
                HashMap<String, String> result = new HashMap<String, String>();
                result.put("code", "DENY");
                result.put("u_errorcode", "PENDING_TRAN");
                result.put("verbiage", "Transaction Running");
                result.put("u_id", mRunningTxn.get("u_id"));
                if (mCallbacks != null)
                    mCallbacks.TxnrequestResponse(result);
                return;
            }

            mRunningTxn.clear();
            mRunningTxn.put("username", kvs.get("username"));
            mRunningTxn.put("password", kvs.get("password"));
            if (!kvs.containsKey("u_id")) {
                //  Create random number...
                SecureRandom rand = new SecureRandom();
                // Six random bytes become twelve lowercase hex digits; %02x on a negative byte
                // prints its unsigned value, so -1 prints as ff.
                byte[] bs = new byte[6];
                rand.nextBytes(bs);
                StringBuilder id = new StringBuilder();
                for (byte b : bs)
                    id.append(String.format("%02x", b));
                kvs.put("u_id", id.toString());
            }
            // Recorded after any generated id is set, so later status, cancel and finish requests
            // reuse the same u_id.
            mRunningTxn.put("u_id", kvs.get("u_id"));
        }

        kvs.put("u_action", "txnrequest");

        mHelperImp.sendRequest(RequestType.TXNREQUEST, kvs);

        // Polling runs until a final reply clears mRunningTxn.
        if (autoStatus)
            statusLoop();
    }

    /**
     * Same guard and id handling as DoTxnrequest, but a reply whose u_errorcode is SUCCESS leaves
     * the transaction open until a finish or cancel reply ends it.
     */
    public void DoTxnstart(HashMap<String, String> kvs, boolean autoStatus) {
        synchronized(mRunningTxn) {
            if (!mRunningTxn.isEmpty()) {
                HashMap<String, String> result = new HashMap<String, String>();
                result.put("code", "DENY");
                result.put("u_errorcode", "PENDING_TRAN");
                result.put("verbiage", "Transaction Running");
                result.put("u_id", mRunningTxn.get("u_id"));
                if (mCallbacks != null)
                    mCallbacks.TxnstartResponse(result);
                return;
            }

            mRunningTxn.clear();
            mRunningTxn.put("username", kvs.get("username"));
            mRunningTxn.put("password", kvs.get("password"));
            if (!kvs.containsKey("u_id")) {
                //  Create random number...
                SecureRandom rand = new SecureRandom();
                byte[] bs = new byte[6];
                rand.nextBytes(bs);
                StringBuilder id = new StringBuilder();
                for (byte b : bs)
                    id.append(String.format("%02x", b));
                kvs.put("u_id", id.toString());
            }
            mRunningTxn.put("u_id", kvs.get("u_id"));
        }

        kvs.put("u_action", "txnstart");

        mHelperImp.sendRequest(RequestType.TXNSTART, kvs);

        if (autoStatus)
            statusLoop();
    }

    /**
     * Sent even when no transaction is open; then the caller's own u_id, if any, is used,
     * otherwise the open transaction's u_id replaces it.
     */
    public void DoTxnFinish(HashMap<String, String> kvs, boolean autoStatus) {
        synchronized(mRunningTxn) {
            if (!mRunningTxn.isEmpty())
                kvs.put("u_id", mRunningTxn.get("u_id"));
        }

        kvs.put("u_action", "txnfinish");

        mHelperImp.sendRequest(RequestType.TXNFINISH, kvs);

        if (autoStatus)
            statusLoop();
    }

    /**
     * Does nothing when no transaction is open. Values are copied under the lock, and the request
     * is sent after it is released.
     */
    public void DoTxnrequestStatus() {
        HashMap<String, String> kvs = new HashMap<String, String>();
        synchronized(mRunningTxn) {
            if (mRunningTxn.isEmpty())
                return;
            kvs.put("username", mRunningTxn.get("username"));
            kvs.put("password", mRunningTxn.get("password"));
            kvs.put("u_id", mRunningTxn.get("u_id"));
        }
        kvs.put("u_action", "status");

        mHelperImp.sendRequest(RequestType.STATUS, kvs);
    }

    /**
     * The open transaction is cleared only when the cancel reply arrives, so an active status loop
     * keeps polling until then.
     */
    public void DoTxnrequestCancel() {
        HashMap<String, String> kvs = new HashMap<String, String>();
        synchronized(mRunningTxn) {
            if (mRunningTxn.isEmpty())
                return;
            kvs.put("username", mRunningTxn.get("username"));
            kvs.put("password", mRunningTxn.get("password"));
            kvs.put("u_id", mRunningTxn.get("u_id"));
        }
        kvs.put("u_action", "cancel");

        mHelperImp.sendRequest(RequestType.CANCEL, kvs);
    }

    /**
     * A u_forceload value the caller already set is kept even when force is true.
     */
    public void DoDeviceload(HashMap<String, String> kvs, boolean force) {
        if (force)
            if (!kvs.containsKey("u_forceload"))
                kvs.put("u_forceload", "yes");

        kvs.put("u_action", "deviceload");
        mHelperImp.sendRequest(RequestType.DEVICELOAD, kvs);
    }

    public void DoPassthrough(HashMap<String, String> kvs) {
        kvs.put("u_action", "passthrough");
        mHelperImp.sendRequest(RequestType.PASSTHROUGH, kvs);
    }

    public void DoVersion() {
        HashMap<String, String> kvs = new HashMap<String, String>();
        kvs.put("u_action", "version");
        mHelperImp.sendRequest(RequestType.VERSION, kvs);
    }

    public void DoBluetoothlist() {
        HashMap<String, String> kvs = new HashMap<String, String>();
        kvs.put("u_action", "bluetoothlist");
        mHelperImp.sendRequest(RequestType.BLUETOOTHLIST, kvs);
    }

    public void DoDevicetypes() {
        HashMap<String, String> kvs = new HashMap<String, String>();
        kvs.put("u_action", "devicetypes");
        mHelperImp.sendRequest(RequestType.DEVICETYPES, kvs);
    }

    /**
     * Sends the caller's map unchanged: no u_action is added and no open-transaction check is
     * made. With autoStatus, polling happens only if some transaction is already open.
     */
    public void DoRawKVS(HashMap<String, String> kvs, boolean autoStatus) {
        mHelperImp.sendRequest(RequestType.RAWKVS, kvs);
        if (autoStatus)
            statusLoop();
    }

    /**
     * Each call starts a new thread. Every 500 ms it checks the open transaction under the lock
     * and sends a status request, stopping once the map is empty or the sleep is interrupted. Each
     * status request is its own asynchronous task, so replies can overlap if the service is slow.
     */
    private void statusLoop() {
        Thread t = new Thread() {
            public void run() {
                while(true) {
                    synchronized (mRunningTxn) {
                        if (mRunningTxn.isEmpty())
                            break;
                    }
                    try {
                        Thread.sleep(500);
                    } catch(Exception e) {
                        break;
                    }
                    DoTxnrequestStatus();
                }
            }
        };
        t.start();
    }

    /**
     * Carried through each asynchronous request so callCallback can pick the callback and decide
     * whether the reply ends the transaction.
     */
    private enum RequestType {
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
        RAWKVS;
    }

    /**
     * Owns the service binding and runs requests. It delivers replies through callCallback, which
     * uses the outer fragment's mCallbacks and mRunningTxn.
     */
    private class ValnetroServiceHelperImp {
        /**
         * Volatile because the connection callbacks write it on the main thread while request
         * tasks read it on pool threads.
         */
        private volatile ValnetroService mValnetroService = null;
        private Context mContext = null;

        public ValnetroServiceHelperImp(Context c) {
            mContext = c;
        }

        private ServiceConnection mValnetroServiceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                synchronized (this) {
                    mValnetroService = ValnetroService.Stub.asInterface(service);
                }
            }

            public void onServiceDisconnected(ComponentName className) {
                synchronized (this) {
                    mValnetroService = null;
                }
            }
        };

        /**
         * Binding is asynchronous: bindService returns before onServiceConnected sets
         * mValnetroService, which is why doInBackground polls for it. BIND_AUTO_CREATE starts the
         * service when it is not running.
         */
        private void connectValnetro() {
            synchronized (this) {
                if (mValnetroService != null)
                    return;

                // Start the service if not already running  -- bind to service...
                Intent i = new Intent();
                i.setClassName("com.selnebex.valnetro", "com.selnebex.valnetro.service.ValnetroService");
                mContext.bindService(i, mValnetroServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        /**
         * Unbinds when the helper is garbage-collected; unbindService throws if the connection was
         * never bound, and that exception is ignored.
         */
        protected void finalize() {
            try {
                if (mValnetroServiceConnection != null)
                    mContext.unbindService(mValnetroServiceConnection);
            } catch (Exception e) {
            }
            mContext = null;
        }

        public void callCallback(RequestType requestType, HashMap<String, String> out) {
           // Detached: the response is dropped, but a final one still ends the transaction, so the
           // status loop stops and a new transaction can start.
           if (mCallbacks == null && (requestType == RequestType.TXNREQUEST || requestType == RequestType.TXNFINISH
                   || requestType == RequestType.CANCEL
                   || (requestType == RequestType.TXNSTART && !"SUCCESS".equals(out.get("u_errorcode"))))) {
               synchronized (mRunningTxn) {
                   mRunningTxn.clear();
               }
           }
           if (mCallbacks != null) {
               switch (requestType) {
                   case TXNREQUEST:
                       synchronized(mRunningTxn) {
                           mRunningTxn.clear();
                       }
                       mCallbacks.TxnrequestResponse(out);
                       break;
                   case TXNSTART:
                       if (!"SUCCESS".equals(out.get("u_errorcode"))) {
                           synchronized (mRunningTxn) {
                               mRunningTxn.clear();
                           }
                       }
                       mCallbacks.TxnstartResponse(out);
                       break;
                   case TXNFINISH:
                       synchronized(mRunningTxn) {
                           mRunningTxn.clear();
                       }
                       mCallbacks.TxnfinishResponse(out);
                       break;
                   case STATUS:
                       mCallbacks.TxnrequestStatusResponse(out);
                       break;
                   case CANCEL:
                       mCallbacks.TxnrequestCancelResponse(out);
                       synchronized(mRunningTxn) {
                           mRunningTxn.clear();
                       }

                       break;
                   case DEVICELOAD:
                       mCallbacks.DeviceloadResponse(out);
                       break;
                   case PASSTHROUGH:
                       mCallbacks.PassthroughResponse(out);
                       break;
                   case VERSION:
                       mCallbacks.VersionResponse(out);
                       break;
                   case BLUETOOTHLIST:
                       mCallbacks.BluetoothlistResponse(out.get("DataBlock"));
                       break;
                   case DEVICETYPES:
                       mCallbacks.DevicetypesResponse(out.get("DataBlock"));
                       break;
                   case RAWKVS:
                       mCallbacks.RawKVS(out);
                       break;
                   default:
                       break;
               }
           }
        }

        /**
         * The thread-pool executor lets requests run in parallel, so a status poll is not queued
         * behind a slow transaction request as it would be on the default serial executor.
         */
        public void sendRequest(RequestType requestType, HashMap<String, String> params) {
            new ValnetroRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Pair<RequestType, HashMap<String, String>>(requestType, params));
        }

        private class ValnetroRequest extends AsyncTask<Pair<RequestType, HashMap<String, String>>, Void, Pair<RequestType, HashMap<String, String>>> {
            /**
             * Runs on a pool thread, so the blocking waits and the remote call stay off the main
             * thread.
             */
            protected Pair<RequestType, HashMap<String, String>> doInBackground(Pair<RequestType, HashMap<String, String>>... input) {
                RequestType requestType = input[0].first;
                HashMap<String, String> params = input[0].second;
                Bundle request = new Bundle();
                HashMap<String, String> out = new HashMap<String, String>();
                int counter = 0;

                connectValnetro();

                // Copied first so a not-connected DENY reply still carries the u_id.
                if (params.containsKey("u_id"))
                    out.put("u_id", params.get("u_id"));

                // Waits up to 10 times 500 ms, about 5 seconds, for onServiceConnected; a failed
                // sleep still counts toward the limit.
                while (mValnetroService == null && counter < 10) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                    counter++;
                }

                synchronized (this) {
                    if (mValnetroService == null) {
                        out.put("code", "DENY");
                        out.put("verbiage", "Not connected to Valnetro Service!");
                        return new Pair<RequestType, HashMap<String, String>>(requestType, out);
                    }
                }

                // All values travel as strings in the request Bundle.
                for (String key : params.keySet())
                    request.putString(key, params.get(key));

                try {
                    Bundle result = mValnetroService.execute(request);
                    for (String key : result.keySet()) {
                        out.put(key, result.getString(key));
                    }
                } catch (Exception e) {
                    // The reply is replaced by DENY and the exception text, which also drops the
                    // u_id copied above.
                    out.clear();
                    out.put("code", "DENY");
                    out.put("verbiage", e.toString());
                }
                return new Pair<RequestType, HashMap<String, String>>(requestType, out);
            }

            protected void onProgressUpdate(Void... ignore) {
            }

            /**
             * Runs on the main thread, so callbacks and the mCallbacks null check happen there.
             */
            protected void onPostExecute(Pair<RequestType, HashMap<String, String>> out) {
                callCallback(out.first, out.second);
            }
        }
    }
}

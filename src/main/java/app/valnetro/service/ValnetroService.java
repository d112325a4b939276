/*
 * Defines a Binder interface with one remote call, execute, that sends a Bundle and returns a
 * Bundle. Stub.asInterface turns an IBinder into a ValnetroService. A binder registered in this
 * process under DESCRIPTOR is returned as is. Any other binder is wrapped in a Proxy, which writes
 * the request into a Parcel, makes a blocking transaction and reads the reply back into a Bundle.
 * Both parcels are returned to the pool whatever happens.
 */
package app.valnetro.service;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface ValnetroService extends IInterface {
	/**
	 * Sends one Bundle request and returns the reply Bundle, which may be null when the reply
	 * carries the null flag.
	 */
	public Bundle execute(Bundle request) throws RemoteException;

    /** Local-side IPC implementation stub class. */
    public abstract static class Stub extends android.os.Binder implements ValnetroService
    {
        /**
         * Written as the interface token at the start of every outgoing Parcel, and used as the
         * key for the same-process lookup in asInterface.
         */
        private static final java.lang.String DESCRIPTOR = "com.selnebex.valnetro.service.IValnetroService";
        /**
         * Cast an IBinder object into an ValnetroService interface,
         * generating a proxy if needed.
         */
        public static ValnetroService asInterface(android.os.IBinder iface)
        {
            if (iface == null) {
                return null;
            }
            // queryLocalInterface only returns an object when the binder is a local one registered
            // under this descriptor, so callers in the same process skip Parcel marshalling.
            android.os.IInterface i = iface.queryLocalInterface(DESCRIPTOR);
            if (i != null && i instanceof ValnetroService) {
                return (ValnetroService)i;
            }
            // Any other binder, such as one from another process, gets a new Proxy on each call.
            return new ValnetroService.Stub.Proxy(iface);
        }
        private static class Proxy implements ValnetroService
        {
        	/**
        	 * The remote binder that every execute call is sent through; asBinder also hands it
        	 * out.
        	 */
        	private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            
            public android.os.IBinder asBinder()
            {
                return mRemote;
            }
            
            public Bundle execute(Bundle request) throws RemoteException {
            	android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                Bundle _result;
                
                try {
                	_data.writeInterfaceToken(DESCRIPTOR);
                    // A nullable Bundle is sent as an int flag: 1 followed by the Bundle's
                    // contents, or a lone 0 for null. The reply is read the same way below.
                    if ((request != null)) {
                    	_data.writeInt(1);
                    	request.writeToParcel(_data, 0);
                    } else {
                    	_data.writeInt(0);
                    }
                    // Flags 0 make this call block until the reply arrives.
                    mRemote.transact(android.os.IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
                    // readException rethrows an exception the remote side wrote into the reply, so
                    // it has to come before the result flag is read.
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                    	_result = Bundle.CREATOR.createFromParcel(_reply);
                    } else {
                    	_result = null;
                    }
                } finally {
                	// Runs even when transact or readException throws, so neither pooled Parcel
                	// leaks. Neither may be used after recycle.
                	_reply.recycle();
                    _data.recycle();
                }
                
                return _result;
            }

            
        }
    }
}

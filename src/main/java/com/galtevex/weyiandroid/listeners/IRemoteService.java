/*
 * Binder IPC contract in the usual generated-stub shape. The service side extends Stub, whose
 * onTransact unpacks each request parcel and calls the matching method. Clients call asInterface,
 * which returns the Stub itself in the same process and a Proxy that marshals each call into
 * parcels in any other process. Of the five methods, only three have transaction codes. For those
 * three, both ends must agree on the step order: interface token, then no-exception marker, then
 * result.
 */
package com.galtevex.weyiandroid.listeners;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteService extends IInterface {

    public boolean needupdate();
    public String getNotificationIP() throws RemoteException;

    //Local method declarations
    public boolean hasNotificationID() throws RemoteException;
    public String getNotificationID() throws RemoteException;
    public boolean startNotificationEngine() throws RemoteException;

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IRemoteService {

        /**
         * Written first into every request parcel and checked by enforceInterface on the receiving
         * side, so both ends must use the same string; it is also the key that queryLocalInterface
         * matches.
         */
        private static final String DESCRIPTOR = "IRemoteService";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registers this object under DESCRIPTOR, which lets queryLocalInterface in
            // asInterface find it and skip the proxy when caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an Instance of IRemoteService interface,
         * generating a proxy if needed.
         */
        public static IRemoteService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null match means the binder lives in this process, so the object is returned
            // directly; otherwise a Proxy wraps the binder and every call becomes a transact.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRemoteService))) {
                return ((IRemoteService) iin);
            }
            return new IRemoteService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                                   int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query by writing back DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_hasNotificationID: {
                    // Reads the token the proxy wrote and throws SecurityException if it is not
                    // DESCRIPTOR, before any implementation code runs.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.hasNotificationID();
                    // Must come before the result, because the proxy calls readException before
                    // reading anything else.
                    reply.writeNoException();
                    // Booleans travel as an int of 1 or 0; the proxy treats any non-zero value as
                    // true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_getNotificationID: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getNotificationID();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_startNotificationEngine: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.startNotificationEngine();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes are consecutive from FIRST_CALL_TRANSACTION, and Stub and Proxy share these
         * constants; renumbering changes both sides at once, but it breaks any peer compiled
         * against the old numbers.
         */
        static final int TRANSACTION_hasNotificationID = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_getNotificationID = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_startNotificationEngine = (IBinder.FIRST_CALL_TRANSACTION + 2);

        /**
         * Class implementing the interface of the proxy
         */
        private static class Proxy implements IRemoteService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Has Notification ID?
             */
            @Override
            public boolean hasNotificationID() throws RemoteException {
                // Both parcels come from a pool, and the finally block returns them even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags of 0 make this a blocking two-way call that waits until the remote
                    // onTransact has filled _reply.
                    mRemote.transact(Stub.TRANSACTION_hasNotificationID, _data, _reply, 0);
                    // Rethrows any exception the remote side wrote, before the result is read.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Get Notification ID
             */
            @Override
            public String getNotificationID() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getNotificationID, _data, _reply, 0);
                    _reply.readException();
                    // Returns whatever string the service wrote, which may be null.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Start Notification Engine
             */
            @Override
            public boolean startNotificationEngine() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_startNotificationEngine, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getNotificationIP() throws RemoteException {
                return null;
            }

            @Override
            public boolean needupdate() {
                return false;
            }
        }
    }


}

/*
 * Carries a single liveness query, isAlive, between processes over Binder. On the receiving side,
 * Stub.onTransact accepts code 1, checks the descriptor token, calls the concrete isAlive and
 * writes the answer as 1 or 0. On the calling side, asInterface returns the local object when the
 * binder is in the same process, and otherwise wraps it in CallbackProxy, which sends code 1 and
 * decodes the reply. Both sides must use the same descriptor string and code number.
 */
package com.gartalin.widget;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVireWidgetCallbackInterface extends IInterface {
    boolean isAlive() throws RemoteException;

    public static abstract class Stub extends Binder implements IVireWidgetCallbackInterface {
        public Stub() {
            // Registering under the descriptor lets queryLocalInterface in asInterface find this
            // object in-process and skip the proxy.
            attachInterface(this, "com.gartalin.widget.IVireWidgetCallbackInterface");
        }

        public static IVireWidgetCallbackInterface asInterface(IBinder obj) {
            // A null binder gives null, not a proxy, so callers must check the result.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.gartalin.widget.IVireWidgetCallbackInterface");
            if (iin != null && (iin instanceof IVireWidgetCallbackInterface)) {
                return (IVireWidgetCallbackInterface) iin;
            }
            return new CallbackProxy(obj);
        }

        @Override // android.os.Binder, android.os.IBinder
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Throws if the caller did not write this descriptor's token first, so isAlive
                    // never runs for a mismatched call.
                    data.enforceInterface("com.gartalin.widget.IVireWidgetCallbackInterface");
                    boolean _result = isAlive();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.gartalin.widget.IVireWidgetCallbackInterface");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static final class CallbackProxy implements IVireWidgetCallbackInterface {
            private IBinder remote;

            CallbackProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override // android.os.IInterface
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override // com.gartalin.widget.IVireWidgetCallbackInterface
            public final boolean isAlive() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.gartalin.widget.IVireWidgetCallbackInterface");
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true, which matches the 1 or 0 that Stub writes.
                    return 0 != _reply.readInt();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

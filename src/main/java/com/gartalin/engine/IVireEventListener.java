package com.gartalin.engine;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface used to get events that have been broadcasted
 * 
 */
public interface IVireEventListener extends IInterface {

	/**
	 * Receive an event
	 * 
	 * @param eventName
	 *            - name of the event
	 * @param eventType
	 *            - type of event
	 * @param eventData
	 *            - event data
	 * @throws RemoteException
	 */
	void receiveEvent(String eventName, int eventType, byte[] eventData) throws RemoteException;

	/**
	 * Stub of the {@link IVireEventListener} interface
	 * 
	 * 
	 */
	abstract static class Stub extends Binder implements IVireEventListener {

		/**
		 * Constructor
		 */
		public Stub() {
			attachInterface(this, "com.gartalin.engine.IVireEventListener");
		}

		/**
		 * Create an interface using mBinder
		 * 
		 * @param mBinder
		 *            - the binder to wrap
		 * @return An instance of {@link IVireEventListener}
		 */
		public static IVireEventListener asInterface(IBinder mBinder) {

			if (mBinder == null)
				return null;

			IInterface iTmp = mBinder.queryLocalInterface("com.gartalin.engine.IVireEventListener");

			// In the same process the listener object itself is returned, and events are delivered
			// by a direct call.
			if ((iTmp != null) && (iTmp instanceof IVireEventListener))
				return (IVireEventListener) iTmp;

			return new VireEventListenerProxy(mBinder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

			switch (code) {
			case IBinder.INTERFACE_TRANSACTION:
				reply.writeString("com.gartalin.engine.IVireEventListener");
				return true;
			// The proxy sends this call one-way, so no reply is written.
			case TRANSACTION_RECEIVEEVENT:
				data.enforceInterface("com.gartalin.engine.IVireEventListener");
				// The arguments are read in the order the proxy writes them: name, type, then
				// data. A null data array arrives as null.
				receiveEvent(data.readString(), data.readInt(), data.createByteArray());
				return true;
			}

			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * The proxy and the stub must use the same code.
		 */
		private static final int TRANSACTION_RECEIVEEVENT = (IBinder.FIRST_CALL_TRANSACTION + 0);

		/**
		 * Transacting proxy of {@link IVireEventListener}
		 * 
		 * 
		 */
		static final class VireEventListenerProxy implements IVireEventListener {

			private IBinder mRemote;

			VireEventListenerProxy(IBinder mRemote) {
				this.mRemote = mRemote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void receiveEvent(String eventName, int eventType, byte[] eventData) throws RemoteException {

				Parcel mData = Parcel.obtain();
				try {
					mData.writeInterfaceToken("com.gartalin.engine.IVireEventListener");
					mData.writeString(eventName);
					mData.writeInt(eventType);
					mData.writeByteArray(eventData);

					// The call is one-way: it returns once the event is queued, so the listener's
					// handling and any exception it throws are never seen here.
					this.mRemote.transact(TRANSACTION_RECEIVEEVENT, mData, null, IBinder.FLAG_ONEWAY);
				} finally {
					mData.recycle();
				}
			}
		}
	}
}

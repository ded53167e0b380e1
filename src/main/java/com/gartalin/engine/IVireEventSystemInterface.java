package com.gartalin.engine;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The {@link IVireEventSystemInterface} interface is used to register
 * listeners and broadcast events.
 * 
 */
public interface IVireEventSystemInterface extends IInterface {

	/**
	 * Register an {@link IVireEventListener} to listen for an event type
	 * 
	 * @param eventName
	 *            - name of the event to listen for
	 * @param listener
	 *            - the listener
	 * @throws RemoteException
	 */
	void registerListener(String eventName, IVireEventListener listener)
			throws RemoteException;

	/**
	 * Unregister an {@link IVireEventListener}
	 * 
	 * @param eventName
	 *            - name of the event to stop listening to
	 * @param listener
	 *            - the listener to remove
	 * @throws RemoteException
	 */
	void unregisterListener(String eventName, IVireEventListener listener)
			throws RemoteException;

	/**
	 * Broadcast an event to all registered listeners
	 * 
	 * @param eventName
	 *            - name of the event
	 * @param eventType
	 *            - type of the event
	 * @param eventData
	 *            - data related to the event
	 * @throws RemoteException
	 */
	void sendEvent(String eventName, int eventType, byte[] eventData)
			throws RemoteException;

	/**
	 * Stub of the {@link IVireEventSystemInterface} interface
	 * 
	 * 
	 */
	abstract static class Stub extends Binder implements IVireEventSystemInterface {

		/**
		 * Constructor
		 */
		public Stub() {
			attachInterface(this, "com.gartalin.engine.IVireEventSystemInterface");
		}

		/**
		 * Create an interface using mBinder
		 * 
		 * @param mBinder
		 *            - the binder to wrap
		 * @return An instance of {@link IVireEventSystemInterface}
		 */
		public static IVireEventSystemInterface asInterface(IBinder mBinder) {

			if (mBinder == null)
				return null;

			IInterface iTmp = mBinder
					.queryLocalInterface("com.gartalin.engine.IVireEventSystemInterface");

			// In the same process the service object itself is returned, and a listener passed to
			// it stays the caller's own object.
			if ((iTmp != null) && (iTmp instanceof IVireEventSystemInterface))
				return (IVireEventSystemInterface) iTmp;

			return new VireEventSystemProxy(mBinder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case IBinder.INTERFACE_TRANSACTION:
				reply.writeString("com.gartalin.engine.IVireEventSystemInterface");
				return true;

			case TRANSACTION_REGISTERLISTENER:
				data.enforceInterface("com.gartalin.engine.IVireEventSystemInterface");
				// A null binder becomes a null listener here, so implementations must accept null.
				// For a remote listener, asInterface builds a new proxy on every call. As a result
				// register and unregister receive different objects for the same listener, so
				// match them by asBinder().
				registerListener(data.readString(),
						IVireEventListener.Stub.asInterface(data.readStrongBinder()));
				return true;

			case TRANSACTION_UNREGISTERLISTENER:
				data.enforceInterface("com.gartalin.engine.IVireEventSystemInterface");
				unregisterListener(data.readString(),
						IVireEventListener.Stub.asInterface(data.readStrongBinder()));
				return true;

			case TRANSACTION_SENDEVENT:
				data.enforceInterface("com.gartalin.engine.IVireEventSystemInterface");
				// The fields are read in the order sendEvent writes them: name, type, then data.
				sendEvent(data.readString(), data.readInt(), data.createByteArray());
				return true;
			}

			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * The order of these codes must match on both sides of the binder; add new calls at the
		 * end.
		 */
		private static final int TRANSACTION_REGISTERLISTENER = (IBinder.FIRST_CALL_TRANSACTION + 0);
		private static final int TRANSACTION_UNREGISTERLISTENER = (IBinder.FIRST_CALL_TRANSACTION + 1);
		private static final int TRANSACTION_SENDEVENT = (IBinder.FIRST_CALL_TRANSACTION + 2);

		/**
		 * Transacting proxy of {@link IVireEventSystemInterface}
		 * 
		 * 
		 */
		static final class VireEventSystemProxy implements
				IVireEventSystemInterface {

			private IBinder mRemote;

			VireEventSystemProxy(IBinder mRemote) {
				this.mRemote = mRemote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void registerListener(String eventName, IVireEventListener listener)
					throws RemoteException {

				Parcel mData = Parcel.obtain();
				try {
					mData.writeInterfaceToken("com.gartalin.engine.IVireEventSystemInterface");
					mData.writeString(eventName);
					// A null listener is sent as a null binder instead of failing here.
					mData.writeStrongBinder((listener != null) ? listener.asBinder() : null);
					// The call is one-way, so it returns before the listener is registered. Any
					// exception thrown by the service stays on the service side.
					this.mRemote.transact(TRANSACTION_REGISTERLISTENER, mData, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					mData.recycle();
				}
			}

			@Override
			public void unregisterListener(String eventName, IVireEventListener listener)
					throws RemoteException {

				Parcel mData = Parcel.obtain();
				try {
					mData.writeInterfaceToken("com.gartalin.engine.IVireEventSystemInterface");
					mData.writeString(eventName);
					mData.writeStrongBinder((listener != null) ? listener.asBinder() : null);
					this.mRemote.transact(TRANSACTION_UNREGISTERLISTENER, mData, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					mData.recycle();
				}
			}

			@Override
			public void sendEvent(String eventName, int eventType, byte[] eventData)
					throws RemoteException {

				Parcel mData = Parcel.obtain();
				try {
					mData.writeInterfaceToken("com.gartalin.engine.IVireEventSystemInterface");
					mData.writeString(eventName);
					mData.writeInt(eventType);
					mData.writeByteArray(eventData);
					// All three calls are one-way. One-way calls on the same binder are handled in
					// the order they were sent, so a sendEvent made after registerListener through
					// this proxy is handled after it.
					this.mRemote.transact(TRANSACTION_SENDEVENT, mData, null, IBinder.FLAG_ONEWAY);
				} finally {
					mData.recycle();
				}
			}
		}
	}
}

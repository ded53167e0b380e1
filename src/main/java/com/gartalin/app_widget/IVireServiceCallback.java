/*
 * Defines a Binder contract with two calls, a liveness query and a restart request, usable inside
 * one process or across processes. On the receiving side Stub decodes incoming transactions by
 * code and runs the matching method. On the calling side asInterface returns the local Stub when
 * the binder lives in the same process, otherwise a proxy that packs each call into a Parcel.
 * isAlive waits for a reply, while restart is sent one-way and returns at once. Both sides must
 * agree on the descriptor string, the transaction codes and the order of parcel fields.
 */
package com.gartalin.app_widget;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface to allow ensuring engine state upon widget events
 *
 */
public interface IVireServiceCallback extends IInterface {

	/**
	 * Check if engine is alive
	 * @return - true if engine is alive
	 * @throws RemoteException
	 */
	public boolean isAlive() throws RemoteException;
	
	/**
	 * Restart engine
	 * @throws RemoteException
	 */
	public void restart() throws RemoteException;
	
	/**
	 * Interface stub for {@link IVireServiceCallback}  
	 *
	 */
	public static abstract class Stub extends Binder implements IVireServiceCallback {

		/**
		 * Constructor
		 */
		public Stub() {
			// Registers this object under the descriptor, so queryLocalInterface in asInterface
			// can find it within the same process.
			attachInterface(this, "com.gartalin.app_widget.IVireServiceCallback");
		}

		/**
		 * Get an instance wrapping the binder
		 * @param mBinder - the binder to wrap
		 * @return an instance of {@link IVireServiceCallback}
		 */
		public static IVireServiceCallback asInterface(IBinder mBinder) {
			
			if (mBinder == null)
				return null;
			
			IInterface iIn = 
				mBinder.queryLocalInterface("com.gartalin.app_widget.IVireServiceCallback");
		
			// A same-process binder yields the Stub itself, so calls bypass parceling entirely.
			if ( (iIn != null) && (iIn instanceof IVireServiceCallback))
				return ((IVireServiceCallback) iIn);
			
			return new VireServiceCallbackProxy(mBinder);
		}

		/**
		 * Retrieve the binder 
		 */
		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * Interface binder transaction
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			
			switch(code) {
				case IBinder.INTERFACE_TRANSACTION:
					reply.writeString("com.gartalin.app_widget.IVireServiceCallback");
					return true;
				
				case TRANSACTION_isAlive: {
					data.enforceInterface("com.gartalin.app_widget.IVireServiceCallback");
					boolean bTmp = isAlive();
					// The exception header must come before the result, because the proxy calls
					// readException before readInt.
					reply.writeNoException();
					// The boolean travels as an int; the proxy treats any nonzero value as true.
					reply.writeInt((bTmp)? 1 : 0);
					return true;
				}
				
				case TRANSACTION_restart: {
					data.enforceInterface("com.gartalin.app_widget.IVireServiceCallback");
					// No reply is written, since the proxy sends restart one-way with a null reply
					// parcel.
					restart();
					return true;
				}
			}
			
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Stub and proxy share these codes, so changing either value makes calls dispatch to the
		 * wrong method.
		 */
		private static final int TRANSACTION_isAlive = (IBinder.FIRST_CALL_TRANSACTION + 0);
		private static final int TRANSACTION_restart = (IBinder.FIRST_CALL_TRANSACTION + 1);	
		
		/**
		 * Proxy for {@link IVireServiceCallback}
		 *
		 */
		static final class VireServiceCallbackProxy implements IVireServiceCallback {

			private IBinder mRemote;

			/**
			 * Constructor
			 * @param mRemote - proxy target 
			 */
			VireServiceCallbackProxy(IBinder mRemote) {
				this.mRemote = mRemote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public boolean isAlive() throws RemoteException {
				
				Parcel mData = Parcel.obtain();
				Parcel mReply = Parcel.obtain();
				try {
					
					mData.writeInterfaceToken("com.gartalin.app_widget.IVireServiceCallback");
					this.mRemote.transact(Stub.TRANSACTION_isAlive, mData, mReply, 0);
					mReply.readException();
					
					return (0 != mReply.readInt());
				} 
				finally {
					// Both pooled parcels go back to the pool even when transact or readException
					// throws.
					mReply.recycle();
					mData.recycle();
				}
			}

			@Override
			public void restart() throws RemoteException {
				
				Parcel mData = Parcel.obtain();
				try {	
					mData.writeInterfaceToken("com.gartalin.app_widget.IVireServiceCallback");
					// With FLAG_ONEWAY the call does not wait, so failures inside the remote
					// restart never reach the caller.
					this.mRemote.transact(Stub.TRANSACTION_restart, mData, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					mData.recycle();
				}
			}
		}
	}
}

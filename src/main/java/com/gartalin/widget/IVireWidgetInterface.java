/*
 * Lets one process drive another process's rendering work over Binder, with each surface addressed
 * by an int surfaceId. A caller gets WidgetProxy (or the local object) from Stub.asInterface. Each
 * proxy method writes the descriptor token and its arguments in a fixed order under its own code
 * from 1 to 13, and Stub.onTransact reads them back in that same order before calling the matching
 * abstract method. Seven calls are one-way and return at once: setSurface, requestFrame,
 * setVisibility, setFocus, setGlobalOffset, preDraw and textureUpdated. The other six block until
 * the remote side writes a reply. initializeEngine also hands over an IVireWidgetCallbackInterface
 * binder that the receiving side can call back through.
 */
package com.gartalin.widget;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.Surface;

public interface IVireWidgetInterface extends IInterface {
    void destroySurface(int surfaceId) throws RemoteException;

    Bitmap getHWBitmap(int surfaceId) throws RemoteException;

    String getUIHierarchyJSON(int surfaceId) throws RemoteException;

    /**
     * The callback may be null: the proxy then sends a null binder, and the stub turns it back
     * into a null callback.
     */
    int initializeEngine(String config, IVireWidgetCallbackInterface callback) throws RemoteException;

    boolean onTouchEvent(int surfaceId, MotionEvent motionEvent) throws RemoteException;

    void preDraw(int surfaceId) throws RemoteException;

    void removeSurface(int surfaceId) throws RemoteException;

    void requestFrame(int surfaceId) throws RemoteException;

    void setFocus(int surfaceId, boolean isFocused) throws RemoteException;

    void setGlobalOffset(int surfaceId, int screenX, int screenY, boolean offsetDirty) throws RemoteException;

    /**
     * A null surface is sent as a 0 marker with no surface data, and the stub passes null through.
     */
    void setSurface(int surfaceId, Surface surface, int width, int height) throws RemoteException;

    void setVisibility(int surfaceId, boolean isVisible) throws RemoteException;

    void textureUpdated(int surfaceId) throws RemoteException;

    public static abstract class Stub extends Binder implements IVireWidgetInterface {
        public Stub() {
            // Registering under the descriptor lets queryLocalInterface return this object
            // in-process, so asInterface skips the proxy.
            attachInterface(this, "com.gartalin.widget.IVireWidgetInterface");
        }

        public static IVireWidgetInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.gartalin.widget.IVireWidgetInterface");
            // A local object under this descriptor that does not implement the interface falls
            // through to a proxy instead.
            if (iin != null && (iin instanceof IVireWidgetInterface)) {
                return (IVireWidgetInterface) iin;
            }
            return new WidgetProxy(obj);
        }

        @Override // android.os.Binder, android.os.IBinder
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1: {
                    data.enforceInterface("com.gartalin.widget.IVireWidgetInterface");
                    String config = data.readString();
                    // If the proxy wrote a null binder, asInterface returns null here, so
                    // initializeEngine receives a null callback.
                    IVireWidgetCallbackInterface callback = IVireWidgetCallbackInterface.Stub.asInterface(data.readStrongBinder());
                    int _result = initializeEngine(config, callback);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.gartalin.widget.IVireWidgetInterface");
                    int surfaceId = data.readInt();
                    // Read order must mirror the proxy: id, presence marker, the Surface only if
                    // the marker is nonzero, then width and height.
                    Surface surface = 0 != data.readInt() ? Surface.CREATOR.createFromParcel(data) : null;
                    int width = data.readInt();
                    int height = data.readInt();
                    setSurface(surfaceId, surface, width, height);
                    // setSurface arrives as a one-way call and the proxy reads no reply, so
                    // nothing is written to reply.
                    return true;
                }
                case 3:
                    data.enforceInterface("com.gartalin.widget.IVireWidgetInterface");
                    destroySurface(data.readInt());
                    // destroySurface is two-way: this header is what the proxy's readException
                    // consumes before it returns.
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.gartalin.widget.IVireWidgetInterface");
                    requestFrame(data.readInt());
                    return true;
                case 5: {
                    data.enforceInterface("com.gartalin.widget.IVireWidgetInterface");
                    Bitmap _result = getHWBitmap(data.readInt());
                    reply.writeNoException();
                    // The 1/0 marker must come before the bitmap so the proxy knows whether to
                    // read one.
                    if (_result != null) {
                        reply.writeInt(1);
                        // The return-value flag tells the Bitmap it is being written as a method
                        // result rather than as an argument.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 6: {
                    data.enforceInterface("com.gartalin.widget.IVireWidgetInterface");
                    int surfaceId = data.readInt();
                    // Booleans travel as ints, and any nonzero value means true.
                    boolean isVisible = 0 != data.readInt();
                    setVisibility(surfaceId, isVisible);
                    return true;
                }
                case 7: {
                    data.enforceInterface("com.gartalin.widget.IVireWidgetInterface");
                    int surfaceId = data.readInt();
                    boolean isFocused = 0 != data.readInt();
                    setFocus(surfaceId, isFocused);
                    return true;
                }
                case 8:
                    data.enforceInterface("com.gartalin.widget.IVireWidgetInterface");
                    removeSurface(data.readInt());
                    reply.writeNoException();
                    return true;
                case 9: {
                    data.enforceInterface("com.gartalin.widget.IVireWidgetInterface");
                    int surfaceId = data.readInt();
                    // A 0 marker means the proxy sent no event, so onTouchEvent gets null.
                    MotionEvent event = 0 != data.readInt() ? MotionEvent.CREATOR.createFromParcel(data) : null;
                    boolean _result = onTouchEvent(surfaceId, event);
                    reply.writeNoException();
                    // The handled flag goes back as 1 or 0, and the proxy reads any nonzero value
                    // as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 10: {
                    data.enforceInterface("com.gartalin.widget.IVireWidgetInterface");
                    int surfaceId = data.readInt();
                    int screenX = data.readInt();
                    int screenY = data.readInt();
                    // Fields are read as id, screenX, screenY, then the dirty flag, the same order
                    // setGlobalOffset writes them in the proxy.
                    boolean offsetDirty = 0 != data.readInt();
                    setGlobalOffset(surfaceId, screenX, screenY, offsetDirty);
                    return true;
                }
                case 11:
                    data.enforceInterface("com.gartalin.widget.IVireWidgetInterface");
                    preDraw(data.readInt());
                    return true;
                case 12:
                    data.enforceInterface("com.gartalin.widget.IVireWidgetInterface");
                    textureUpdated(data.readInt());
                    return true;
                case 13: {
                    data.enforceInterface("com.gartalin.widget.IVireWidgetInterface");
                    String _result = getUIHierarchyJSON(data.readInt());
                    reply.writeNoException();
                    // A null result is carried by writeString and comes back as null from
                    // readString in the proxy.
                    reply.writeString(_result);
                    return true;
                }
                case IBinder.INTERFACE_TRANSACTION:
                    // Answers descriptor queries on this binder with the same string the token
                    // checks use.
                    reply.writeString("com.gartalin.widget.IVireWidgetInterface");
                    return true;
                default:
                    // Codes outside 1 to 13 go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static final class WidgetProxy implements IVireWidgetInterface {
            /**
             * Every proxy call is a transact on this binder; the proxy keeps no other state.
             */
            private IBinder remote;

            WidgetProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override // android.os.IInterface
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override // com.gartalin.widget.IVireWidgetInterface
            public final int initializeEngine(String config, IVireWidgetCallbackInterface callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.gartalin.widget.IVireWidgetInterface");
                    _data.writeString(config);
                    // A null callback goes out as a null binder instead of failing on asBinder.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Code 1 must match case 1 in onTransact. Flags 0 block until the stub has
                    // written the reply.
                    this.remote.transact(1, _data, _reply, 0);
                    // Rethrows any exception the remote reported before the int result is read, so
                    // a failure never yields a stale number.
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.gartalin.widget.IVireWidgetInterface
            public final void setSurface(int surfaceId, Surface surface, int width, int height) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.gartalin.widget.IVireWidgetInterface");
                    _data.writeInt(surfaceId);
                    if (surface != null) {
                        _data.writeInt(1);
                        // The 1 written first tells the stub a Surface follows; width and height
                        // are written only after it.
                        surface.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(width);
                    _data.writeInt(height);
                    // The transaction is one-way. It returns without waiting for the
                    // remote setSurface, and an exception thrown there is not reported here. No
                    // reply parcel is obtained, so only _data is recycled.
                    this.remote.transact(2, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.gartalin.widget.IVireWidgetInterface
            public final void destroySurface(int surfaceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.gartalin.widget.IVireWidgetInterface");
                    _data.writeInt(surfaceId);
                    // Two-way, unlike setSurface: the caller waits until the remote destroySurface
                    // has returned, and any exception it reported is rethrown by readException.
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.gartalin.widget.IVireWidgetInterface
            public final void requestFrame(int surfaceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.gartalin.widget.IVireWidgetInterface");
                    _data.writeInt(surfaceId);
                    // One-way: the call returns once the request is queued, and nothing about the
                    // remote requestFrame is reported back.
                    this.remote.transact(4, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.gartalin.widget.IVireWidgetInterface
            public final Bitmap getHWBitmap(int surfaceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.gartalin.widget.IVireWidgetInterface");
                    _data.writeInt(surfaceId);
                    this.remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                    // The stub writes 1 and then the Bitmap, or just 0; for example, a reply of 0
                    // makes this return null without reading further.
                    Bitmap _result = 0 != _reply.readInt() ? Bitmap.CREATOR.createFromParcel(_reply) : null;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.gartalin.widget.IVireWidgetInterface
            public final void setVisibility(int surfaceId, boolean isVisible) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.gartalin.widget.IVireWidgetInterface");
                    _data.writeInt(surfaceId);
                    _data.writeInt(isVisible ? 1 : 0);
                    // One-way, so a visibility change is queued and this returns without waiting
                    // for the remote side.
                    this.remote.transact(6, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.gartalin.widget.IVireWidgetInterface
            public final void setFocus(int surfaceId, boolean isFocused) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.gartalin.widget.IVireWidgetInterface");
                    _data.writeInt(surfaceId);
                    _data.writeInt(isFocused ? 1 : 0);
                    // One-way like setVisibility; a remote failure in setFocus is not seen here.
                    this.remote.transact(7, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.gartalin.widget.IVireWidgetInterface
            public final void removeSurface(int surfaceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.gartalin.widget.IVireWidgetInterface");
                    _data.writeInt(surfaceId);
                    // Code 8 is two-way, so the caller waits until the remote removeSurface has
                    // returned.
                    this.remote.transact(8, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.gartalin.widget.IVireWidgetInterface
            public final boolean onTouchEvent(int surfaceId, MotionEvent event) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.gartalin.widget.IVireWidgetInterface");
                    _data.writeInt(surfaceId);
                    if (event != null) {
                        _data.writeInt(1);
                        // The event follows its 1 marker, matching the marker check in case 9 of
                        // onTransact.
                        event.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.remote.transact(9, _data, _reply, 0);
                    _reply.readException();
                    // Blocks for the reply; any nonzero int means the remote side reported the
                    // event as handled.
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.gartalin.widget.IVireWidgetInterface
            public final void setGlobalOffset(int surfaceId, int screenX, int screenY, boolean offsetDirty) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.gartalin.widget.IVireWidgetInterface");
                    _data.writeInt(surfaceId);
                    _data.writeInt(screenX);
                    _data.writeInt(screenY);
                    _data.writeInt(offsetDirty ? 1 : 0);
                    // One-way; the four ints go in the order case 10 reads them: id, screenX,
                    // screenY, dirty flag.
                    this.remote.transact(10, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.gartalin.widget.IVireWidgetInterface
            public final void preDraw(int surfaceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.gartalin.widget.IVireWidgetInterface");
                    _data.writeInt(surfaceId);
                    // One-way, so preDraw is queued without waiting for the remote side to draw.
                    this.remote.transact(11, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.gartalin.widget.IVireWidgetInterface
            public final void textureUpdated(int surfaceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.gartalin.widget.IVireWidgetInterface");
                    _data.writeInt(surfaceId);
                    // One-way, like preDraw; the caller gets no sign of whether textureUpdated
                    // succeeded.
                    this.remote.transact(12, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.gartalin.widget.IVireWidgetInterface
            public final String getUIHierarchyJSON(int surfaceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.gartalin.widget.IVireWidgetInterface");
                    _data.writeInt(surfaceId);
                    this.remote.transact(13, _data, _reply, 0);
                    _reply.readException();
                    // May be null if the remote getUIHierarchyJSON returned null, since the stub
                    // writes the result with writeString.
                    String _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

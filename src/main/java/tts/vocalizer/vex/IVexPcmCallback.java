/*
 * Carries audio from the speech worker to a listener over binder through three calls: start with
 * three ints, audioAvailable with a byte buffer, and done with a status. Stub.asInterface yields
 * either the local object or a Proxy. A Proxy call writes the interface token and its arguments
 * into a Parcel and sends them under a fixed code, and Stub.onTransact checks the token, reads the
 * arguments in the same order, invokes the implementation and writes the result back. The code
 * itself imposes no order on the three calls.
 */
package tts.vocalizer.vex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback through which the remote speech worker delivers PCM audio.
 */
public interface IVexPcmCallback extends IInterface {
    public static final String DESCRIPTOR = "tts.vocalizer.vex.IVexPcmCallback";

    int audioAvailable(byte[] buffer) throws RemoteException;

    void done(int status) throws RemoteException;

    int start(int sampleRate, int audioFormat, int channelCount) throws RemoteException;

    /**
     * No-op implementation: both int methods answer 0 and done ignores its status. Its asBinder is
     * null, so passing it across a binder delivers null.
     */
    public static class Default implements IVexPcmCallback {
        @Override // tts.vocalizer.vex.IVexPcmCallback
        public int start(int sampleRate, int audioFormat, int channelCount) {
            return 0;
        }

        @Override // tts.vocalizer.vex.IVexPcmCallback
        public int audioAvailable(byte[] buffer) {
            return 0;
        }

        @Override // tts.vocalizer.vex.IVexPcmCallback
        public void done(int status) {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }

    public static abstract class Stub extends Binder implements IVexPcmCallback {
        /**
         * Proxy and onTransact use the literals 1 to 3 rather than these constants, so renumbering
         * must change the constants, the Proxy and onTransact together.
         */
        static final int TRANSACTION_audioAvailable = 2;
        static final int TRANSACTION_done = 3;
        static final int TRANSACTION_start = 1;

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * Registering under DESCRIPTOR lets queryLocalInterface in this process find the object,
         * so asInterface can skip the Proxy.
         */
        public Stub() {
            attachInterface(this, IVexPcmCallback.DESCRIPTOR);
        }

        /**
         * Gives null for a null binder, the implementation itself when the binder lives in this
         * process, and otherwise a Proxy that marshals every call.
         */
        public static IVexPcmCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(IVexPcmCallback.DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof IVexPcmCallback)) {
                return (IVexPcmCallback) localInterface;
            }
            return new Proxy(binder);
        }

        public static class Proxy implements IVexPcmCallback {
            private IBinder mRemote;

            public String getInterfaceDescriptor() {
                return IVexPcmCallback.DESCRIPTOR;
            }

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override // tts.vocalizer.vex.IVexPcmCallback
            public int start(int sampleRate, int audioFormat, int channelCount) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVexPcmCallback.DESCRIPTOR);
                    data.writeInt(sampleRate);
                    data.writeInt(audioFormat);
                    data.writeInt(channelCount);
                    // Flag 0 makes the call synchronous. readException rethrows an exception
                    // reported by the remote side, and the finally block recycles both parcels
                    // even when transact throws.
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // tts.vocalizer.vex.IVexPcmCallback
            public int audioAvailable(byte[] buffer) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVexPcmCallback.DESCRIPTOR);
                    // A null buffer is written as length -1 and arrives as null from
                    // createByteArray on the receiving side.
                    data.writeByteArray(buffer);
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // tts.vocalizer.vex.IVexPcmCallback
            public void done(int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVexPcmCallback.DESCRIPTOR);
                    data.writeInt(status);
                    this.mRemote.transact(3, data, reply, 0);
                    // done returns nothing, yet the reply is still checked, so an exception thrown
                    // by the remote done is rethrown to the caller.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 through 16777215 are the ordinary call range. For these, the token written
            // by the Proxy must match DESCRIPTOR before any argument is read.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(IVexPcmCallback.DESCRIPTOR);
            }
            // This code lies outside the call range, so no token is checked and the reply holds
            // only the descriptor string.
            if (code == 1598968902) {
                reply.writeString(IVexPcmCallback.DESCRIPTOR);
                return true;
            } else if (code == 1) {
                // Java evaluates arguments left to right, so the ints are read as sampleRate,
                // audioFormat, channelCount, the order in which Proxy.start writes them.
                int start = start(data.readInt(), data.readInt(), data.readInt());
                reply.writeNoException();
                reply.writeInt(start);
                return true;
            } else if (code == 2) {
                int audioAvailable = audioAvailable(data.createByteArray());
                reply.writeNoException();
                reply.writeInt(audioAvailable);
                return true;
            } else if (code != 3) {
                return super.onTransact(code, data, reply, flags);
            } else {
                done(data.readInt());
                reply.writeNoException();
                return true;
            }
        }
    }
}

/*
 * Exposes the speech worker's operations over binder: eleven calls returning an int, a String or a
 * String[], nine of them keyed by an int handle, plus a Default that answers 0 or null. Callers
 * get an IVexWorker from Stub.asInterface. The Proxy writes the interface token and the arguments
 * into a Parcel, sends them synchronously under a fixed transaction code, rethrows any remote
 * exception and reads the result, while Stub.onTransact on the worker side reverses each step.
 * synthesizeText also carries an IVexPcmCallback binder through which the worker can push audio
 * back, and _Parcel supplies the null-aware encoding of preparePack's file descriptor.
 */
package tts.vocalizer.vex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface of the remote speech worker.
 */
public interface IVexWorker extends IInterface {
    public static final String DESCRIPTOR = "tts.vocalizer.vex.IVexWorker";

    /**
     * No-op implementation returning 0 from every int method and null from every String or
     * String[] method. Its asBinder is null, so sending it across a binder delivers null.
     */
    public static class Default implements IVexWorker {
        @Override // tts.vocalizer.vex.IVexWorker
        public int create(String config) {
            return 0;
        }

        @Override // tts.vocalizer.vex.IVexWorker
        public int destroy(int handle) {
            return 0;
        }

        @Override // tts.vocalizer.vex.IVexWorker
        public String getAvailableLanguages(int handle) {
            return null;
        }

        @Override // tts.vocalizer.vex.IVexWorker
        public String[] getLanguage(int handle) {
            return null;
        }

        @Override // tts.vocalizer.vex.IVexWorker
        public String getVoiceDetail(int handle, String voice) {
            return null;
        }

        @Override // tts.vocalizer.vex.IVexWorker
        public int isLanguageAvailable(int handle, String language, String country, String variant) {
            return 0;
        }

        @Override // tts.vocalizer.vex.IVexWorker
        public int loadLanguage(int handle, String language, String country, String variant) {
            return 0;
        }

        @Override // tts.vocalizer.vex.IVexWorker
        public int preparePack(String name, ParcelFileDescriptor descriptor) {
            return 0;
        }

        @Override // tts.vocalizer.vex.IVexWorker
        public int setProperty(int handle, int property, int value) {
            return 0;
        }

        @Override // tts.vocalizer.vex.IVexWorker
        public int stop(int handle) {
            return 0;
        }

        @Override // tts.vocalizer.vex.IVexWorker
        public int synthesizeText(int handle, String text, IVexPcmCallback callback) {
            return 0;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Takes a single config string. Nothing in this interface interprets the returned int.
     */
    int create(String config) throws RemoteException;

    int destroy(int handle) throws RemoteException;

    String getAvailableLanguages(int handle) throws RemoteException;

    String[] getLanguage(int handle) throws RemoteException;

    String getVoiceDetail(int handle, String voice) throws RemoteException;

    int isLanguageAvailable(int handle, String language, String country, String variant) throws RemoteException;

    int loadLanguage(int handle, String language, String country, String variant) throws RemoteException;

    /**
     * The descriptor may be null: _Parcel encodes that with a leading 0, so the worker receives
     * null instead of a malformed read.
     */
    int preparePack(String name, ParcelFileDescriptor descriptor) throws RemoteException;

    int setProperty(int handle, int property, int value) throws RemoteException;

    int stop(int handle) throws RemoteException;

    /**
     * The callback travels as a binder reference, so the worker's calls on it run in the process
     * that created the callback. A null callback arrives as null.
     */
    int synthesizeText(int handle, String text, IVexPcmCallback callback) throws RemoteException;

    public static abstract class Stub extends Binder implements IVexWorker {
        /**
         * Codes run from 1 to 11, with preparePack first. The Proxy methods and onTransact use
         * these numbers as literals, so both must stay in step with this table.
         */
        static final int TRANSACTION_create = 2;
        static final int TRANSACTION_destroy = 3;
        static final int TRANSACTION_getAvailableLanguages = 4;
        static final int TRANSACTION_getLanguage = 5;
        static final int TRANSACTION_getVoiceDetail = 6;
        static final int TRANSACTION_isLanguageAvailable = 7;
        static final int TRANSACTION_loadLanguage = 8;
        static final int TRANSACTION_preparePack = 1;
        static final int TRANSACTION_setProperty = 9;
        static final int TRANSACTION_stop = 10;
        static final int TRANSACTION_synthesizeText = 11;

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * Registering under DESCRIPTOR lets queryLocalInterface in this process find the object,
         * so asInterface can return it directly.
         */
        public Stub() {
            attachInterface(this, IVexWorker.DESCRIPTOR);
        }

        /**
         * Gives null for a null binder, the local implementation when it lives in this process,
         * and otherwise a Proxy around the binder.
         */
        public static IVexWorker asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(IVexWorker.DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof IVexWorker)) {
                return (IVexWorker) localInterface;
            }
            return new Proxy(binder);
        }

        /**
         * Client side holding the remote binder. Each method obtains two parcels, writes the token
         * and the arguments, transacts, rethrows any remote exception, reads the result and
         * recycles both parcels in finally.
         */
        public static class Proxy implements IVexWorker {
            private IBinder mRemote;

            public String getInterfaceDescriptor() {
                return IVexWorker.DESCRIPTOR;
            }

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override // tts.vocalizer.vex.IVexWorker
            public int preparePack(String name, ParcelFileDescriptor descriptor) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVexWorker.DESCRIPTOR);
                    data.writeString(name);
                    // Writes 1 followed by the descriptor's own parcel form, or just 0 for null.
                    // Flags 0 marks this as an argument write, not a return value.
                    _Parcel.writeTypedObject(data, descriptor, 0);
                    // Flag 0 makes the call synchronous: transact blocks until the worker's
                    // preparePack returns its int.
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // tts.vocalizer.vex.IVexWorker
            public int create(String config) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVexWorker.DESCRIPTOR);
                    data.writeString(config);
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // tts.vocalizer.vex.IVexWorker
            public int destroy(int handle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVexWorker.DESCRIPTOR);
                    data.writeInt(handle);
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // tts.vocalizer.vex.IVexWorker
            public String getAvailableLanguages(int handle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVexWorker.DESCRIPTOR);
                    data.writeInt(handle);
                    this.mRemote.transact(4, data, reply, 0);
                    reply.readException();
                    // readString gives null when the worker replied with a null string.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // tts.vocalizer.vex.IVexWorker
            public String[] getLanguage(int handle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVexWorker.DESCRIPTOR);
                    data.writeInt(handle);
                    this.mRemote.transact(5, data, reply, 0);
                    reply.readException();
                    // createStringArray gives null when the worker returned null, because
                    // writeStringArray encodes null as length -1.
                    return reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // tts.vocalizer.vex.IVexWorker
            public String getVoiceDetail(int handle, String voice) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVexWorker.DESCRIPTOR);
                    data.writeInt(handle);
                    data.writeString(voice);
                    this.mRemote.transact(6, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // tts.vocalizer.vex.IVexWorker
            public int isLanguageAvailable(int handle, String language, String country, String variant) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The strings go in language, country, variant order. Case 7 of onTransact
                    // reads them back in that order, so reordering either side swaps the values
                    // without any error.
                    data.writeInterfaceToken(IVexWorker.DESCRIPTOR);
                    data.writeInt(handle);
                    data.writeString(language);
                    data.writeString(country);
                    data.writeString(variant);
                    this.mRemote.transact(7, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // tts.vocalizer.vex.IVexWorker
            public int loadLanguage(int handle, String language, String country, String variant) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVexWorker.DESCRIPTOR);
                    data.writeInt(handle);
                    data.writeString(language);
                    data.writeString(country);
                    data.writeString(variant);
                    this.mRemote.transact(8, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // tts.vocalizer.vex.IVexWorker
            public int setProperty(int handle, int property, int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVexWorker.DESCRIPTOR);
                    data.writeInt(handle);
                    data.writeInt(property);
                    data.writeInt(value);
                    this.mRemote.transact(9, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // tts.vocalizer.vex.IVexWorker
            public int stop(int handle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVexWorker.DESCRIPTOR);
                    data.writeInt(handle);
                    this.mRemote.transact(10, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // tts.vocalizer.vex.IVexWorker
            public int synthesizeText(int handle, String text, IVexPcmCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IVexWorker.DESCRIPTOR);
                    data.writeInt(handle);
                    data.writeString(text);
                    // Writes the callback's binder, or null for a null callback. The worker side
                    // turns it back into an IVexPcmCallback with IVexPcmCallback.Stub.asInterface.
                    data.writeStrongInterface(callback);
                    this.mRemote.transact(11, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // enforceInterface throws when the leading token is not this DESCRIPTOR, which every
            // Proxy method writes first. This stops parcels meant for another interface from being
            // decoded as this one.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(IVexWorker.DESCRIPTOR);
            }
            // This code lies above the call range, so no token is checked and the reply carries
            // only the descriptor string.
            if (code == 1598968902) {
                reply.writeString(IVexWorker.DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1:
                    String name = data.readString();
                    // Reads the presence flag written by _Parcel.writeTypedObject, then rebuilds
                    // the descriptor through ParcelFileDescriptor.CREATOR, or leaves it null when
                    // the flag is 0.
                    ParcelFileDescriptor descriptor = (ParcelFileDescriptor) _Parcel.readTypedObject(data, ParcelFileDescriptor.CREATOR);
                    int preparePack = preparePack(name, descriptor);
                    reply.writeNoException();
                    reply.writeInt(preparePack);
                    return true;
                case 2:
                    int create = create(data.readString());
                    reply.writeNoException();
                    reply.writeInt(create);
                    return true;
                case 3:
                    int destroy = destroy(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(destroy);
                    return true;
                case 4:
                    String availableLanguages = getAvailableLanguages(data.readInt());
                    reply.writeNoException();
                    reply.writeString(availableLanguages);
                    return true;
                case 5:
                    String[] language = getLanguage(data.readInt());
                    reply.writeNoException();
                    reply.writeStringArray(language);
                    return true;
                case 6:
                    String voiceDetail = getVoiceDetail(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeString(voiceDetail);
                    return true;
                case 7:
                    // Arguments are evaluated left to right, so the reads yield handle, language,
                    // country, variant, matching the Proxy's write order.
                    int isLanguageAvailable = isLanguageAvailable(data.readInt(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(isLanguageAvailable);
                    return true;
                case 8:
                    int loadLanguage = loadLanguage(data.readInt(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(loadLanguage);
                    return true;
                case 9:
                    // Reads handle, property and value in the order the Proxy's setProperty writes
                    // them. No range check is applied to any of the three here.
                    int setProperty = setProperty(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(setProperty);
                    return true;
                case 10:
                    int stop = stop(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(stop);
                    return true;
                case 11:
                    // A null binder becomes a null callback. A binder from this same process
                    // resolves to the local callback object, and any other binder gets a Proxy
                    // that forwards calls back to its owner.
                    int synthesizeText = synthesizeText(data.readInt(), data.readString(), IVexPcmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(synthesizeText);
                    return true;
                // Codes outside 1 to 11 and the descriptor query go to Binder's default handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Null-aware helpers for Parcelable values: a leading int 1 means an object follows, and 0
     * means null. Writer and reader must be used as a pair, because writeToParcel alone writes no
     * such flag.
     */
    public static class _Parcel {
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T parcelable, int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
                return;
            }
            parcel.writeInt(0);
        }

        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            // Any nonzero flag, not only 1, is taken to mean that an object follows.
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }
    }
}

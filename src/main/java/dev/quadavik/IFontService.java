/*
 * Defines a Binder remote-call contract of eight operations: seven return a String, one takes a
 * file descriptor plus an options string, one takes two strings, and `destroy` returns nothing. On
 * the server side, `Stub` maps each transaction code to an abstract method. On the client side,
 * `Proxy` packs the arguments into a `Parcel`, sends them, and unpacks the reply. Both sides must
 * write and read fields in the same order and use the same codes. `_Parcel` encodes possibly-null
 * objects with a presence flag, and `Default` answers every call with null without doing any IPC.
 */
package dev.quadavik;

import android.os.Binder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IFontService extends IInterface {
  /**
   * Interface token: each `Proxy` call writes it first, `onTransact` checks it for call-range
   * codes, and `Stub` registers itself under it so `queryLocalInterface` can find it.
   */
  String DESCRIPTOR = "dev.quadavik.IFontService";

  String status() throws RemoteException;
  String apply(android.os.ParcelFileDescriptor pfd, String options) throws RemoteException;
  String restore() throws RemoteException;
  String probe() throws RemoteException;
  String icons(String transaction, String sha256) throws RemoteException;
  String diagnostics() throws RemoteException;
  String exportSystemComponents(android.os.ParcelFileDescriptor pfd) throws RemoteException;
  void destroy() throws RemoteException;

  /**
   * Server base class: a subclass implements the eight methods and receives calls through
   * `onTransact`, which decodes each request and encodes the returned String into the reply.
   */
  abstract class Stub extends Binder implements IFontService {
    /** Construct the stub and attach it to the interface. */
    public Stub() {
      // Registering under `DESCRIPTOR` makes `queryLocalInterface` on this binder return this
      // object, which is what lets `asInterface` skip the `Proxy` in the same process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an IFontService interface,
     * generating a proxy if needed.
     */
    public static IFontService asInterface(android.os.IBinder obj) {
      // A null binder gives a null interface rather than a `Proxy` around nothing.
      if ((obj == null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof IFontService))) {
        return (IFontService) iin;
      }
      // The local object is used only when it implements this interface; otherwise every call is
      // marshalled through a `Proxy` over the binder.
      return new IFontService.Stub.Proxy(obj);
    }
    /**
     * Codes are shared by `Stub` and `Proxy`; renumbering one side alone would make calls land on
     * the wrong method.
     */
    static final int TRANSACTION_status = 1;
    static final int TRANSACTION_apply = 2;
    static final int TRANSACTION_restore = 3;
    static final int TRANSACTION_probe = 4;
    static final int TRANSACTION_icons = 5;
    static final int TRANSACTION_diagnostics = 6;
    static final int TRANSACTION_exportSystemComponents = 7;
    /**
     * This code is still within FIRST_CALL_TRANSACTION..LAST_CALL_TRANSACTION, so its interface
     * token is checked. It is far from 1..7, so new methods can take the next small numbers.
     */
    static final int TRANSACTION_destroy = (16777115);

    @Override
    public android.os.IBinder asBinder() {
      return this;
    }
    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
      // `enforceInterface` throws when the caller's token differs from `DESCRIPTOR`;
      // `INTERFACE_TRANSACTION` lies outside this range, so it is answered without a token.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION)
        data.enforceInterface(DESCRIPTOR);
      switch (code) {
        // Lets any client ask which interface this binder serves.
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_status: {
          final String result = this.status();
          // The exception header goes before the payload because `Proxy` calls `readException`
          // before `readString`.
          reply.writeNoException();
          reply.writeString(result);
          break;
        }
        case TRANSACTION_apply: {
          // These reads must match the Proxy's writes: a presence int, then the descriptor, then
          // the options.
          final android.os.ParcelFileDescriptor pfd = _Parcel.readTypedObject(data, android.os.ParcelFileDescriptor.CREATOR);
          final String options = data.readString();
          final String result = this.apply(pfd, options);
          reply.writeNoException();
          reply.writeString(result);
          break;
        }
        case TRANSACTION_restore: {
          final String result = this.restore();
          reply.writeNoException();
          reply.writeString(result);
          break;
        }
        case TRANSACTION_probe: {
          final String result = this.probe();
          reply.writeNoException();
          reply.writeString(result);
          break;
        }
        case TRANSACTION_icons: {
          // Read in the `Proxy`'s write order: the transaction string first, then the sha256
          // string.
          final String transaction = data.readString();
          final String sha256 = data.readString();
          final String result = this.icons(transaction, sha256);
          reply.writeNoException();
          reply.writeString(result);
          break;
        }
        case TRANSACTION_diagnostics: {
          final String result = this.diagnostics();
          reply.writeNoException();
          reply.writeString(result);
          break;
        }
        case TRANSACTION_exportSystemComponents: {
          // A null descriptor sent by the caller arrives as a presence flag of 0 and reaches the
          // implementation as null.
          final android.os.ParcelFileDescriptor pfd = _Parcel.readTypedObject(data, android.os.ParcelFileDescriptor.CREATOR);
          final String result = this.exportSystemComponents(pfd);
          reply.writeNoException();
          reply.writeString(result);
          break;
        }
        case TRANSACTION_destroy: {
          // With no return value, the reply holds only the exception header.
          this.destroy();
          reply.writeNoException();
          break;
        }
        default: {
          // Codes not handled here go to `Binder.onTransact`, and its boolean is passed back
          // unchanged; handled cases break and return true.
          return super.onTransact(code, data, reply, flags);
        }
      }
      return true;
    }
    /**
     * Client side: each method obtains two Parcels, writes the token and arguments, and makes a
     * synchronous call (flags 0). It then rethrows any remote exception via `readException` before
     * reading the result.
     */
    private static class Proxy implements IFontService {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote) {
        mRemote = remote;
      }
      @Override
      public android.os.IBinder asBinder() {
        return mRemote;
      }
      /**
       * Answered locally from the constant; no transaction is sent.
       */
      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }
      @Override
      public String status() throws RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_status, data, reply, 0);
          reply.readException();
          final String result = reply.readString();
          return result;
        }
        finally {
          // Recycling in `finally` returns both Parcels to the pool even when `transact` or
          // `readException` throws.
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public String apply(android.os.ParcelFileDescriptor pfd, String options) throws RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          _Parcel.writeTypedObject(data, pfd, 0);
          data.writeString(options);
          mRemote.transact(Stub.TRANSACTION_apply, data, reply, 0);
          reply.readException();
          final String result = reply.readString();
          return result;
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public String restore() throws RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_restore, data, reply, 0);
          reply.readException();
          final String result = reply.readString();
          return result;
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public String probe() throws RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_probe, data, reply, 0);
          reply.readException();
          final String result = reply.readString();
          return result;
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public String icons(String transaction, String sha256) throws RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(transaction);
          data.writeString(sha256);
          mRemote.transact(Stub.TRANSACTION_icons, data, reply, 0);
          reply.readException();
          final String result = reply.readString();
          return result;
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public String diagnostics() throws RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_diagnostics, data, reply, 0);
          reply.readException();
          final String result = reply.readString();
          return result;
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public String exportSystemComponents(android.os.ParcelFileDescriptor pfd) throws RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          _Parcel.writeTypedObject(data, pfd, 0);
          mRemote.transact(Stub.TRANSACTION_exportSystemComponents, data, reply, 0);
          reply.readException();
          final String result = reply.readString();
          return result;
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }
      @Override
      public void destroy() throws RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_destroy, data, reply, 0);
          // The reply is read only so that a remote exception is rethrown here.
          reply.readException();
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
  /**
   * Null-aware encoding: a present object is written as int 1 followed by its contents, and a null
   * as int 0 alone.
   */
  class _Parcel {
    private static <T> T readTypedObject(
        android.os.Parcel parcel,
        android.os.Parcelable.Creator<T> c) {
      // Any non-zero flag counts as present, so only an exact 0 yields null.
      if (parcel.readInt() != 0) {
          return c.createFromParcel(parcel);
      } else {
          return null;
      }
    }
    private static <T extends android.os.Parcelable> void writeTypedObject(
        android.os.Parcel parcel, T value, int parcelableFlags) {
      if (value != null) {
        parcel.writeInt(1);
        value.writeToParcel(parcel, parcelableFlags);
      } else {
        parcel.writeInt(0);
      }
    }
  }
  /**
   * No-op implementation: every method returns null or does nothing, and `asBinder` is null, so no
   * call leaves the process.
   */
  class Default implements IFontService {
    @Override
    public String status() throws RemoteException {
      return null;
    }
    @Override
    public String apply(android.os.ParcelFileDescriptor pfd, String options) throws RemoteException {
      return null;
    }
    @Override
    public String restore() throws RemoteException {
      return null;
    }
    @Override
    public String probe() throws RemoteException {
      return null;
    }
    @Override
    public String icons(String transaction, String sha256) throws RemoteException {
      return null;
    }
    @Override
    public String diagnostics() throws RemoteException {
      return null;
    }
    @Override
    public String exportSystemComponents(android.os.ParcelFileDescriptor pfd) throws RemoteException {
      return null;
    }
    @Override
    public void destroy() throws RemoteException {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
}

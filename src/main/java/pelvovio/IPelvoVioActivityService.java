/*
 * Binder interface with seven remote operations that mostly pass Bundles in and out. ServiceStub
 * registers itself under its descriptor; onTransact then reads each incoming call's arguments from
 * the request parcel, calls the matching abstract method and writes a no-exception header plus any
 * result to the reply parcel. ParcelUtils fixes the nullable-Bundle layout both directions use: an
 * int marker, then the bundle only when the marker is nonzero.
 */
package pelvovio;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IPelvoVioActivityService extends IInterface {
    void registerCallback(IBinder iBinder);

    int getVersion();

    Bundle getResult();

    Bundle requestAction(Bundle bundle);

    Bundle getState();

    void notifyEvent(Bundle bundle);

    Bundle sendRequest(Bundle bundle);

    final class ParcelUtils {
        /**
         * Writes 1 then the bundle, or only 0 for null; the flags value 1 given to writeToParcel
         * is Parcelable.PARCELABLE_WRITE_RETURN_VALUE.
         */
        static void writeNullableBundle(Parcel parcel, Bundle bundle) {
            if (bundle != null) {
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, 1);
                return;
            }
            parcel.writeInt(0);
        }

        /**
         * Reads the marker written by writeNullableBundle: 0 yields null without reading further,
         * any other value makes the creator read the object that follows.
         */
        static Object readNullableParcelable(Parcel parcel, Parcelable.Creator creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }
    }

    public abstract class ServiceStub extends Binder implements IPelvoVioActivityService {
        private static final String DESCRIPTOR = "android.support.customtabs.trusted.IPelvoVioActivityService";

        /**
         * Registering under DESCRIPTOR lets queryLocalInterface find this object, so callers in
         * the same process reach it directly instead of through a proxy.
         */
        public ServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public final IBinder asBinder() {
            return this;
        }

        @Override
        public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // The descriptor check applies only to codes FIRST_CALL_TRANSACTION through
            // LAST_CALL_TRANSACTION. Codes outside that range skip it.
            if (i >= IBinder.FIRST_CALL_TRANSACTION && i <= IBinder.LAST_CALL_TRANSACTION) {
                parcel.enforceInterface(DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION lies outside the call range, so it gets the descriptor back
            // without an interface check.
            if (i == IBinder.INTERFACE_TRANSACTION) {
                parcel2.writeString(DESCRIPTOR);
                return true;
            }
            Bundle bundle;
            // Codes 2 to 7 and 9 are handled here; 1, 8 and all other codes go on to
            // Binder.onTransact.
            switch (i) {
                case 2:
                    bundle = sendRequest((Bundle) ParcelUtils.readNullableParcelable(parcel, Bundle.CREATOR));
                    break;
                case 3:
                    notifyEvent((Bundle) ParcelUtils.readNullableParcelable(parcel, Bundle.CREATOR));
                    parcel2.writeNoException();
                    return true;
                case 4:
                    // The code variable holds the version from here on; nothing after this reads
                    // the transaction code.
                    i = getVersion();
                    parcel2.writeNoException();
                    parcel2.writeInt(i);
                    return true;
                case 5:
                    bundle = getState();
                    break;
                case 6:
                    bundle = requestAction((Bundle) ParcelUtils.readNullableParcelable(parcel, Bundle.CREATOR));
                    break;
                case 7:
                    bundle = getResult();
                    break;
                case 9:
                    // The string and bundle arguments are read but not used.
                    parcel.readString();
                    // These reads must follow the caller's write order: string, nullable bundle,
                    // then the callback binder.
                    ParcelUtils.readNullableParcelable(parcel, Bundle.CREATOR);
                    registerCallback(parcel.readStrongBinder());
                    bundle = null;
                    break;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
            // Shared reply for bundle-returning codes: no-exception header then the nullable
            // bundle; for code 9 the bundle is null, so only a 0 marker follows.
            parcel2.writeNoException();
            ParcelUtils.writeNullableBundle(parcel2, bundle);
            return true;
        }
    }

}

/*
 * Binder interface for a callback object, with a stub that turns a raw IBinder into this
 * interface.
 */
package pelvovio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IPelvoVioActivityCallback extends IInterface {
    abstract class CallbackStub extends Binder implements IPelvoVioActivityCallback {
        private static final String DESCRIPTOR = "android.support.customtabs.trusted.IPelvoVioActivityCallback";

        /**
         * Returns null for a null binder; if an implementation in this process registered under
         * DESCRIPTOR, queryLocalInterface yields it and it is returned directly, otherwise a
         * CallbackProxy wraps the binder.
         */
        public static IPelvoVioActivityCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IPelvoVioActivityCallback)) ? new CallbackProxy(iBinder) : (IPelvoVioActivityCallback) queryLocalInterface;
        }

        /**
         * The proxy only holds the remote binder and hands it back from asBinder.
         */
        private static final class CallbackProxy implements IPelvoVioActivityCallback {
            private IBinder remote;

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            CallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }
        }
    }
}

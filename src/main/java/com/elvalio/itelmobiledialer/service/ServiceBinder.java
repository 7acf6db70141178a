/*
 * Binds a context to the local DialerService and hands callers the service object once the binding
 * connects. bind and unbind toggle a flag, and the connection callback stores the service and
 * wakes a waiter on the shared lock. getService waits on that lock until the service arrives or
 * about twenty seconds pass. A disconnect clears both the service and the flag, so getService then
 * returns null until bind is called again.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import logging.Logger;

public final class ServiceBinder {
    private Context context;
    private volatile DialerService boundService = null;
    /**
     * Set as soon as binding is requested, before the connection arrives, so it means "requested",
     * not "connected".
     */
    private volatile boolean bound = false;

    private Object connectionLock = new Object(); //for synchronization between service and application

    public ServiceBinder(Context context) {
        this.context = context;
    }

    public final void bind() {
        if (bound) return;
        Logger.debug("Requested for binding service");

        Intent intent = new Intent(context, DialerService.class);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        bound = true;

        Logger.debug("Requested for binding service");

    }

    public final void unbind() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
            Logger.debug("Service unbinded");
        }
    }

    public final DialerService getService() {

        if (bound) {
            Logger.debug("Get bounded service");

            int timeout = 20;

            // Each pass waits up to one second for a notify and then rechecks; after 20 passes the
            // service is returned even if it is still null.
            while (boundService == null) {
                Logger.debug("Service not yet connected");
                synchronized (connectionLock) {
                    try {
                        connectionLock.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                timeout--;

                if (timeout == 0) return boundService;
            }
            Logger.debug("Returning service object");
        } else
            return null;

        return boundService;
    }

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            DialerService.LocalBinder binder = (DialerService.LocalBinder) service;
            boundService = binder.getService();
            Logger.debug("Service connected");

            synchronized (connectionLock) {
                try {
                    // Wakes one waiting getService call; any other waiters see the stored value at
                    // their next one-second timeout.
                    connectionLock.notify();
                    Logger.debug("Releasing Service Lock");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Logger.debug("Service disconnected");
            boundService = null;
            bound = false;

        }
    };
}

/*
 * Reconnects the SIP provider when SIP is enabled, first creating the provider if the service has
 * none. Nothing is sent if the provider is still null, and any exception is printed rather than
 * thrown to the running thread.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

public final class ReceiverResumeTask implements Runnable {
    public final DialerService.ReceiverOwner owner;

    public ReceiverResumeTask(DialerService.ReceiverOwner owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            if (!SIPProvider.enabled) return;
            if (this.owner.service.sipProvider == null) this.owner.service.initSipProvider();
            if (this.owner.service.sipProvider != null) {
                this.owner.service.sipProvider.reconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

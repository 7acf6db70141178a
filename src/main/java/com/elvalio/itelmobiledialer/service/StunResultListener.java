package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.ExtensionManager;

import java.io.File;

import logging.Logger;
import sip.receiver.ConnectivityChecker;

/**
 * Implementation of the StunListener interface to handle STUN processing results.
 *
 * Responsibilities:
 * - Apply the matching extension when cached STUN info exists
 * - Resume registration afterwards
 */
public final class StunResultListener implements ServiceUtils.StunListener {
    public final DialerService.ReceiverOwner owner;

    public StunResultListener(DialerService.ReceiverOwner owner) {
        this.owner = owner;
    }

    /**
     * Called when STUN processing is complete.
     * Updates provider state and resumes registration process.
     *
     * @param code The STUN result code
     */
    @Override
    public final void onStunResult(int code) {
        // Handles a finished STUN probe: applies the cached extension for the result, then always
        // tries to restart registration.
        try {
            if (owner.service.sipProvider != null) {
                // Resetting stunState marks the probe finished before the extension or
                // registration steps run.
                owner.service.sipProvider.stunState = 0;

                int stunIndex = ServiceUtils.getStunIndex(code);
                // The cache name gets a "_index" suffix only for a nonzero index, e.g. index 3
                // reads "STUN_INFO_<key>_3" and index 0 reads "STUN_INFO_<key>".
                File cacheFile = owner.service.getFileStreamPath("STUN_INFO_" + owner.service.getStunInfoKey() + (stunIndex == 0 ? "" : "_" + stunIndex));

                if (cacheFile.exists()) {
                    ExtensionManager extensionManager = owner.service.sipProvider.extensionManager;
                    if (extensionManager != null) {
                        extensionManager.applyExtension(stunIndex);
                    }
                }

                if (DialerService.connectionMode == 103) {
                    ConnectivityChecker.check(owner.service.getNetworkInfo());
                }
            }

            // Checked again because the block above may throw through the catch; registration
            // resumes with a retry scheduled after 60.
            if (owner.service.sipProvider != null) {
                Logger.info("resuming registration");
                owner.service.sipProvider.resumeRegistration();
                owner.service.sipProvider.scheduleRegistration(60);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}

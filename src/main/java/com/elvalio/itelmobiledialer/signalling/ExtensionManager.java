package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.service.DialerService;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import logging.Logger;

/**
 * Keeps the provisioning answers of the operator code in the cache files
 * STUN_INFO_&lt;op_code&gt;[_index] (no suffix for index 0, as RootActivity.restartApplication
 * deletes them) and makes one of them the current configuration.
 */
public final class ExtensionManager {
    private final SIPProvider provider;

    public ExtensionManager(SIPProvider provider) {
        this.provider = provider;
    }

    private String fileName(int index) {
        return "STUN_INFO_" + provider.service.getStunInfoKey() + (index == 0 ? "" : "_" + index);
    }

    boolean isCached(int index) {
        return provider.service.getFileStreamPath(fileName(index)).exists();
    }

    void save(int index, String provisioning) {
        try (FileOutputStream out = provider.service.openFileOutput(fileName(index), DialerService.MODE_PRIVATE)) {
            out.write(provisioning.getBytes("UTF-8"));
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /** Loads the cached answer of provisioning server index into SIPProvider.getConfig(). */
    public void applyExtension(int index) {
        try (FileInputStream in = provider.service.openFileInput(fileName(index))) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            StunInfo config = SIPProvider.getConfig();
            config.reset();
            config.load(text.toString("UTF-8"));
            provider.onProvisioned();
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}

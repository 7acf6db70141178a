package com.elvalio.itelmobiledialer.service;

/** Provisioning (STUN) helpers shared by the service and the screens. */
public final class ServiceUtils {

    /** Told when a provisioning attempt ends; code is the provisioning server index used. */
    public interface StunListener {
        void onStunResult(int code);
    }

    /**
     * The index that suffixes the provisioning cache file STUN_INFO_&lt;op_code&gt;[_index]: the
     * provisioning server that answered (DialerService.stunSelection).
     */
    public static int getStunIndex(int stunSelection) {
        return stunSelection;
    }
}

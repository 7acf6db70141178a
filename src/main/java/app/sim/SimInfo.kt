package app.sim

/**
 * One SIM as TelephonyInfo.getSimInfos reports it; signal is in dBm, 0 with no service and 1000
 * when it could not be read.
 */
class SimInfo(
        val slot: Int,
        val countryIso: String?,
        val carrierName: String,
        val mcc: String?,
        val mnc: String?,
        val deviceId: String?,
        val iccId: String?,
        val phoneNumber: String?,
        val signal: Int)

/*
 * Builds SimInfo records for the device's SIMs, and offers a permission-gated lookup of the SIM
 * country code. getSimInfos takes one of three paths. Above SDK 22, with a readable subscription
 * list, it adds one record per active subscription. When that list is null, or on SDK 22 and
 * below, it adds a single slot-0 record from the TelephonyManager's default-line values. Most
 * fields are read in their own try block, so a failing read blanks only that field, and the signal
 * is a dBm reading, 0 or 1000.
 */
package app.telephony

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.text.TextUtils

import androidx.core.content.ContextCompat

import app.sim.SimInfo
import app.subscription.SubscriptionIds

import com.elvalio.itelmobiledialer.service.DialerService

/**
 * Holds no state, so every call queries the system services afresh.
 */
object TelephonyInfo {
    /**
     * Returns "" unless checkSelfPermission reports READ_PHONE_NUMBERS or READ_PHONE_STATE as
     * PERMISSION_GRANTED.
     */
    fun getSimCountry(context: DialerService): String {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // The ISO code is passed through exactly as the TelephonyManager reports it.
            return telephonyManager.simCountryIso
        }
        return ""
    }

    @SuppressLint("ObsoleteSdkInt")
    fun getSimInfos(context: Context): ArrayList<SimInfo> {
        // Filled by exactly one of the three branches below. The per-subscription branch leaves it
        // empty when the active list is empty.
        val simInfos = ArrayList<SimInfo>()

        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The subscription APIs are used only above SDK 22. At 22 and below, control goes to the
        // final single-record branch.
        if (Build.VERSION.SDK_INT > 22) {
            val mSubscriptionManager = context.applicationContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            var mSubscriptionInfoList: List<SubscriptionInfo>? = null
            // Without READ_PHONE_STATE the list stays null, so the single-record fallback runs
            // even on newer SDKs.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                mSubscriptionInfoList = mSubscriptionManager.activeSubscriptionInfoList
            }
            if (mSubscriptionInfoList != null) {
                // Declared once outside the loop and reassigned for each subscription. The
                // exception is deviceId: from SDK O onward it is never written and stays null.
                var name: String
                var mnc: String? = ""
                var mcc: String? = ""
                var iccId: String?
                var deviceId: String? = null
                var countryIso: String?
                var phoneNumber: String? = ""
                var signal: Int
                for (subInfo: SubscriptionInfo in mSubscriptionInfoList) {
                    name = subInfo.carrierName.toString()

                    // Reset for each subscription, so if the first getter throws, mcc is empty
                    // rather than the previous subscription's value. mnc is blanked in the catch
                    // either way.
                    mcc = ""
                    try {
                        // Above Q the string forms are read through SubscriptionIds.getMcc and
                        // mncString. Below, the int getters are concatenated, so leading zeros are
                        // lost: an mnc of 01 becomes "1".
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                            mcc = SubscriptionIds.getMcc(subInfo)
                            mnc = subInfo.mncString
                        } else {
                            mcc = "" + subInfo.mcc
                            mnc = "" + subInfo.mnc
                        }
                    } catch (exception: Exception) {
                        mnc = ""
                    }
                    countryIso = subInfo.countryIso

                    try {
                        // The device id is read per SIM slot, and only below O. A throw gives
                        // null.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) deviceId = telephonyManager.getDeviceId(subInfo.simSlotIndex)
                    } catch (exception: Exception) {
                        deviceId = null
                    }
                    try {
                        // A throw here records a null ICCID for this subscription only.
                        iccId = subInfo.iccId
                    } catch (exception: Exception) {
                        iccId = null
                    }
                    // Reset for each subscription. If reading the number throws, whatever was read
                    // before the throw is kept.
                    phoneNumber = ""
                    try {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
                            phoneNumber = subInfo.number

                            // telephonyManager is not created for this subscription, so this
                            // fallback reads the default line's number rather than this
                            // subscription's own.
                            if (TextUtils.isEmpty(phoneNumber)) {
                                phoneNumber = telephonyManager.line1Number
                            }
                        }
                    } catch (exception: Exception) {
                    }
                    try {
                        // A carrier name of "No service", in any letter case, skips the radio
                        // query and records a signal of 0.
                        if (!"No service".equals(name, true)) {
                            // Without fine location, no cell data is read and the signal is set to
                            // 1000.
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                signal=1000
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // allCellInfo holds every radio's cells, neighbours too, in no slot
                                // order, so from Q the signal is the subscription's own.
                                signal = telephonyManager.createForSubscriptionId(subInfo.subscriptionId).signalStrength?.cellSignalStrengths?.firstOrNull()?.dbm ?: 1000
                            } else {
                                // Below Q, indexes allCellInfo by SIM slot. An out-of-range index or
                                // a missing list lands in the catch below and gives 1000.
                                val cellInfo: CellInfo? = telephonyManager.allCellInfo.get(subInfo.simSlotIndex)

                                // Only these four cell types yield a dBm reading. Any other
                                // CellInfo subclass, or a null entry, records 0.
                                if (cellInfo is CellInfoLte) {
                                    signal=cellInfo.cellSignalStrength.dbm
                                } else if (cellInfo is CellInfoGsm) {
                                    signal=cellInfo.cellSignalStrength.dbm
                                } else if (cellInfo is CellInfoCdma) {
                                    signal=cellInfo.cellSignalStrength.dbm
                                } else if (cellInfo is CellInfoWcdma) {
                                    signal=cellInfo.cellSignalStrength.dbm
                                } else {
                                    signal=0
                                }
                            }
                        } else {
                            signal = 0
                        }
                    } catch (e1: Exception) {
                        // Any failure in the permission check, the subscription-scoped query or
                        // the cell lookup ends here with 1000.
                        e1.printStackTrace()
                        signal = 1000
                    }


                    // One record per active subscription, keyed by that subscription's own SIM
                    // slot index.
                    simInfos.add(SimInfo(subInfo.simSlotIndex, countryIso, name, mcc, mnc, deviceId, iccId, phoneNumber, signal))
                }
            } else {
                // Fallback for a null subscription list: one record built from the
                // TelephonyManager's default-line values.
                val name= telephonyManager.networkOperatorName

                var mnc: String = ""
                var mcc: String = ""
                // networkOperator is the MCC followed by the MNC, so "310260" splits into mcc
                // "310" and mnc "260". An empty operator leaves both blank.
                val operator = telephonyManager.networkOperator
                if (!TextUtils.isEmpty(operator)) {
                    mcc = operator.substring(0, 3)
                    mnc = operator.substring(3)

                }


                // Here the country comes from the registered network, not from a subscription as
                // in the loop above.
                val countryIso = telephonyManager.networkCountryIso
                var deviceId: String? = null
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    try {
                        deviceId = telephonyManager.deviceId
                    } catch (exception: Exception) {
                    }
                }
                var iccId: String? = null

                try {
                    // If the serial read throws, iccId stays null.
                    iccId = telephonyManager.simSerialNumber
                } catch (exception: Exception) {
                }
                var phoneNumber: String? = ""

                try {
                    // Unlike the loop, either permission is enough here, and nothing else is tried
                    // when the number comes back empty.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        phoneNumber = telephonyManager.line1Number
                    }
                } catch (exception: Exception) {
                }
                var signal: Int
                try {
                    if (!"no service".equals(name, true)) {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            signal=1000
                        } else {
                            // With no subscription to choose a slot, the first entry of
                            // allCellInfo is used. An empty or null list throws into the catch and
                            // gives 1000.
                            val cellInfo: CellInfo? = telephonyManager.allCellInfo.get(0)

                            if (cellInfo is CellInfoLte) {
                                signal=cellInfo.cellSignalStrength.dbm
                            } else if (cellInfo is CellInfoGsm) {
                                signal=cellInfo.cellSignalStrength.dbm
                            } else if (cellInfo is CellInfoCdma) {
                                signal=cellInfo.cellSignalStrength.dbm
                            } else if (cellInfo is CellInfoWcdma) {
                                signal=cellInfo.cellSignalStrength.dbm
                            } else {
                                signal=0
                            }
                        }
                    } else {
                        signal = 0
                    }
                } catch (e1: Exception) {
                    e1.printStackTrace()
                    signal = 1000
                }

                // The slot index is fixed at 0 because no subscription supplies one.
                simInfos.add(SimInfo(0, countryIso, name, mcc, mnc, deviceId, iccId, phoneNumber, signal))
            }
        } else {
            // SDK 22 and below repeat the null-list fallback above line for line, so a change to
            // one copy should be mirrored in the other.
            val name= telephonyManager.networkOperatorName

            var mnc: String = ""
            var mcc: String = ""
            val operator = telephonyManager.networkOperator
            if (!TextUtils.isEmpty(operator)) {
                mcc = operator.substring(0, 3)
                mnc = operator.substring(3)

            }
            val countryIso = telephonyManager.networkCountryIso
            var deviceId: String? = null
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                try {
                    deviceId = telephonyManager.deviceId
                } catch (exception: Exception) {
                }
            }
            var iccId: String? = null

            try {
                iccId = telephonyManager.simSerialNumber
            } catch (exception: Exception) {
            }
            var phoneNumber: String? = ""

            try {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {


                    phoneNumber = telephonyManager.line1Number
                }
            } catch (exception: Exception) {
            }

            var signal: Int
            try {
                // The same case-insensitive "no service" check as in the other branches records 0
                // without touching the radio.
                if (!"no service".equals(name, true)) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        signal=1000
                    } else {
                        // Uses only the first cell entry. A missing or empty list is caught below
                        // and records 1000.
                        val cellInfo: CellInfo? = telephonyManager.allCellInfo.get(0)

                        if (cellInfo is CellInfoLte) {
                            signal=cellInfo.cellSignalStrength.dbm
                        } else if (cellInfo is CellInfoGsm) {
                            signal=cellInfo.cellSignalStrength.dbm
                        } else if (cellInfo is CellInfoCdma) {
                            signal=cellInfo.cellSignalStrength.dbm
                        } else if (cellInfo is CellInfoWcdma) {
                            signal=cellInfo.cellSignalStrength.dbm
                        } else {
                            signal=0
                        }
                    }
                } else {
                    signal = 0
                }
            } catch (e1: Exception) {
                e1.printStackTrace()
                signal = 1000
            }

            // Slot 0 again, since this path never consults subscriptions.
            simInfos.add(SimInfo(0, countryIso, name, mcc, mnc, deviceId, iccId, phoneNumber, signal))
        }
        // Can be empty only when the per-subscription branch finds no active subscriptions. Each
        // of the other two branches adds one record when it completes.
        return simInfos
    }
}

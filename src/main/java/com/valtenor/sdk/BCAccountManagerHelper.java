/*
 * Acts as the result callback for app-token verification and also holds stateless static helpers
 * used across the SDK. As a callback it writes the verified app and token status onto the
 * BCAccountManager it was built with, then forwards the outcome to the caller's
 * BCAccountManagerCallback. The helpers cover network and age checks, date, version and identifier
 * formatting, AES string encryption, list filtering through the BCPredicate classes at the end,
 * and parsing of beacon manufacturer advertisement bytes into a map of strings under fixed keys.
 * parseAdvertisementData calls the read and parse helpers at fixed byte offsets; each returns null
 * when the array is too short, and a null field is left out of the map. parseAddressAndSequence
 * recovers a six-byte address and a sequence number by XORing byte pairs with values from a chain
 * of lfsrStep calls.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * BCAccountManager.verifyAppWithToken creates one of these per request and passes it to
 * AppRequestOperation.execute. It writes the manager's package-private fields directly, since the
 * matching setters there are private.
 */
class BCAccountManagerHelper implements OperationCallback {

    private BCAccountManager mgr;
    /**
     * May be null; every use below is guarded, so a fire-and-forget verification is allowed.
     */
    private final BCAccountManagerCallback callback;

    BCAccountManagerHelper(BCAccountManager mgr, BCAccountManagerCallback callback) {
        this.mgr = mgr;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Bundle result) {
        // Bundle.getParcelable returns null when the key is absent, and that null is stored as the
        // verified app all the same.
        BCApp verifiedApp = result.getParcelable("ValteNorSDK_APP");
        this.mgr.mVerifiedApp = verifiedApp;
        // The status is set before the callback runs, so a callback that calls getAppTokenStatus
        // already sees the new value.
        this.mgr.mAppTokenStatus = ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED;

        if (callback != null) {
            // Reads back through the getter, which returns the object stored two lines above.
            callback.onDidVerifyApp(this.mgr.getVerifiedApp());
        }

    }

    @Override
    public void onResult(Bundle result) {

    }

    @Override
    public void onFailure(BCError error) {
        // Only HTTP status 401 marks the token invalid; any other failure code sets the status to
        // verified, so a network or server error does not flag the token as bad.
        if (error.getStatusCode() == 401) {
            this.mgr.mAppTokenStatus = ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID;
        } else {
            this.mgr.mAppTokenStatus = ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED;
        }

        // The error is forwarded in both branches, after the status has been updated.
        if (callback != null) {
            callback.onDidFailWithError(error);
        }
    }

    /**
     * @return true if the active network is Wi-Fi or mobile
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            // getActiveNetworkInfo returns null when no network is active, which the following
            // check handles.
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            // Any other active network type, such as Ethernet or Bluetooth, is reported as
            // unavailable.
            if (activeNetworkInfo != null && (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI
                    || activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the date is missing or more than 30 minutes old
     */
    public static boolean isExpired(Date date) {
        // Age is taken in whole seconds by integer division, so a date 1800.9 seconds old gives
        // 1800 and is still fresh, while 1801 seconds is expired. A date in the future gives a
        // negative age and is never expired.
        return date == null || (new Date().getTime() - date.getTime()) / 1000L > 1800L;
    }

    public static String getTimeZoneOffset() {
        // The calendar's UTC zone has no effect on the output: SimpleDateFormat formats in the
        // default time zone, so "Z" yields the device's RFC 822 offset at this instant, such as
        // +0100, including daylight saving.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault());
        return new SimpleDateFormat("Z", Locale.getDefault()).format(calendar.getTime());
    }

    public static boolean isBlank(String s) {
        // trim removes spaces and control characters, so a whitespace-only string counts as blank.
        return s == null || s.trim().length() == 0;
    }

    public static <T> List<T> filter(List<T> list, BCPredicate<T> predicate) {
        // Always returns a new list in the input's order; the input list is not modified.
        List<T> filtered = new ArrayList<T>();
        for (T item : list) {
            if (predicate.apply(item)) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    public static String formatUtcDate(Date date) {
        // The trailing Z is a quoted literal, so the UTC zone set below is what makes that suffix
        // match the printed time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * AES-encrypts the string and returns it Base64 encoded.
     */
    public static String encrypt(String s) {
        // Returns null whenever one of the caught cipher exceptions occurs. The transformation
        // names only the algorithm, so mode and padding are the provider's defaults.
        String encrypted = null;
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
            Log.e("SecurityUtils", e.toString());
            cipher = null;
        } catch (NoSuchPaddingException e) {
            Log.e("SecurityUtils", e.toString());
            cipher = null;
        }
        try {
            // The key comes from a fixed string literal in the default charset; decrypt builds the
            // same key, so both methods must be changed together.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), "AES"));
        } catch (InvalidKeyException e) {
            Log.e("SecurityUtils", e.toString());
        }
        try {
            // Base64.DEFAULT inserts line breaks in long output; decrypt decodes with the same
            // flag, which accepts them.
            encrypted = Base64.encodeToString(cipher.doFinal(s.getBytes()), Base64.DEFAULT);
        } catch (IllegalBlockSizeException e) {
            Log.e("SecurityUtils", e.toString());
        } catch (BadPaddingException e) {
            Log.e("SecurityUtils", e.toString());
        }
        return encrypted;
    }

    public static List<BCBeacon> filterByProximity(List<BCBeacon> list, BCBeacon.BCProximity proximity) {
        return filter(list, new ProximityPredicate(proximity));
    }

    public static List<BCSiteActivityMonitor> filterBySiteState(List<BCSiteActivityMonitor> list, BCSite.BCSiteState state) {
        return filter(list, new SiteStatePredicate(state));
    }

    /**
     * Compares two dotted version strings.
     *
     * @return 1 if the first is higher, -1 if it is lower, 0 if both are equal
     */
    public static int compareVersions(String version1, String version2) {
        // Stays 0 and is returned only when every part matches after padding.
        int result = 0;
        List<String> parts1 = new ArrayList<String>(Arrays.asList(version1.split("\\.")));
        List<String> parts2 = new ArrayList<String>(Arrays.asList(version2.split("\\.")));
        // The shorter list is padded with "0" parts, so "1.2" and "1.2.0" compare equal.
        if (parts1.size() < parts2.size()) {
            while (parts1.size() != parts2.size()) {
                parts1.add("0");
            }
        } else if (parts1.size() > parts2.size()) {
            while (parts1.size() != parts2.size()) {
                parts2.add("0");
            }
        }
        // Parts compare as integers, not text: "1.10" against "1.9" gives 10 > 9 and returns 1. A
        // non-numeric or empty part, as in "1..2", makes Integer.parseInt throw
        // NumberFormatException.
        for (int i = 0; i < parts1.size(); i++) {
            int part1 = Integer.parseInt(parts1.get(i));
            int part2 = Integer.parseInt(parts2.get(i));
            if (part1 != part2) {
                if (part1 > part2) {
                    return 1;
                }
                if (part1 < part2) {
                    return -1;
                }
            }
        }
        return result;
    }

    /**
     * The string is compared with each beacon's site id, exactly and case-sensitively.
     */
    public static List<BCBeacon> filterBeacons(List<BCBeacon> list, String s) {
        return filter(list, new BeaconMatchPredicate(s));
    }

    /**
     * distance is in kilometres, since the predicate converts the metres from Location.distanceTo.
     */
    public static List<BCSite> filterByDistance(List<BCSite> list, Location location, double distance) {
        return filter(list, new SiteDistancePredicate(location, distance));
    }

    /**
     * Decrypts a Base64 encoded AES string, or returns null on failure.
     */
    public static String decrypt(String s) {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
            Log.e("SecurityUtils", e.toString());
            cipher = null;
        } catch (NoSuchPaddingException e) {
            Log.e("SecurityUtils", e.toString());
            cipher = null;
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), "AES"));
        } catch (InvalidKeyException e) {
            Log.e("SecurityUtils", e.toString());
        }
        try {
            byte[] decrypted = cipher.doFinal(Base64.decode(s, Base64.DEFAULT));
            return new String(decrypted);
        } catch (IllegalBlockSizeException e) {
            Log.e("SecurityUtils", e.toString());
        } catch (BadPaddingException e) {
            Log.e("SecurityUtils", e.toString());
        }
        return null;
    }

    /**
     * Joins the uuid with the positive major and minor as an upper-case identifier,
     * or returns null for a blank uuid.
     */
    public static String formatIdentifier(String uuid, Integer major, Integer minor) {
        // Returns null for a blank uuid. A positive minor gives uuid:major:minor; otherwise a
        // positive major gives uuid:major; otherwise the uuid alone, each upper-cased. For example
        // "ab12", 5 and 0 give "AB12:5", and "ab12", 5 and 7 give "AB12:5:7".
        return !isBlank(uuid)
                ? minor != null && minor.intValue() > 0
                ? (uuid + ":" + major + ":" + minor).toUpperCase(Locale.getDefault())
                : major != null && major.intValue() > 0 ? (uuid + ":" + major).toUpperCase(Locale.getDefault())
                : ("" + uuid).toUpperCase(Locale.getDefault()) : null;
    }

    public static List<BCLocalNotification> filterLocalNotifications(List<BCLocalNotification> list, BCSite site, Date date) {
        return filter(list, new LocalNotificationPredicate(site, date));
    }

    public static List<BCTeam> filterTeams(List<BCTeam> list, String s) {
        return filter(list, new TeamMatchPredicate(s));
    }

    public static <T> List<T> filterBySynced(List<T> list, boolean synced) {
        return filter(list, new SyncedPredicate(synced));
    }

    public static <T> List<T> filterByTeamID(List<T> list, String teamID) {
        return filter(list, new TeamIDPredicate(teamID));
    }

    public static int proximityToInt(BCBeacon.BCProximity proximity) {
        // Immediate, near and far map to 1, 2 and 3; any other value, including null, maps to 0.
        return proximity == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE ? 1
                : proximity == BCBeacon.BCProximity.BC_PROXIMITY_NEAR ? 2
                : proximity == BCBeacon.BCProximity.BC_PROXIMITY_FAR ? 3 : 0;
    }

    public static List<BCTeam> sortTeams(List<BCTeam> list, boolean ascending) {
        // Sorts the given list in place and returns that same list, not a copy.
        Collections.sort(list, new TeamComparator(ascending));
        return list;
    }

    public static BCBeaconUpdates.BCBeaconAdType adTypeFromInt(int value) {
        // 0 and any value outside 1 to 4 map to the unknown type.
        return value == 0 ? BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN
                : value == 1 ? BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_SPHYNX_1
                : value == 2 ? BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_2
                : value == 3 ? BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_3
                : value == 4 ? BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_1
                : BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN;
    }

    // One step of a 16-bit LFSR with taps at bits 0, 2, 3 and 5
    public static long lfsrStep(long oldValue) {
        // The feedback bit is the XOR of bits 0, 2, 3 and 5. For oldValue 1 the bit is 1, the
        // shift leaves 0, and the result is 0x8000 (32768). Bits above 15 in the input would shift
        // into the result, so callers mask both input and output to 16 bits.
        long bit = ((oldValue >>> 0) ^ (oldValue >>> 2) ^ (oldValue >>> 3) ^ (oldValue >>> 5)) & 1;
        long newValue = oldValue >>> 1;
        newValue = newValue | (bit << 15);
        return newValue;
    }


    /**
     * Converts the bytes to an upper-case hex string, two digits per byte,
     * optionally in reverse byte order.
     */
    public static String toHexString(byte[] bytes, boolean reverse) {
        // For bytes {0x0A, 0xFF} this gives "0AFF", or "FF0A" with reverse set.
        int len = bytes.length;
        StringBuilder ret = new StringBuilder();
        if (reverse == false) {
            for (int i = 0; i < len; i++) {
                // Masking with 0xFF widens the byte to an unsigned int, so a negative byte such as
                // -1 prints as "FF".
                ret.append(String.format("%02X", 0xFF & bytes[i]));
            }
        } else {
            for (int i = len - 1; i >= 0; i--) {
                ret.append(String.format("%02X", 0xFF & bytes[i]));
            }
        }
        return ret.toString();
    }

    /**
     * Copies a range of values from the byte array, or returns null if it cannot.
     */
    static byte[] copyBytes(byte[] src, int startPos, int length) {
        byte[] copy = null;
        // A null source or zero length gives null. Callers check that startPos + length fits in
        // the array before calling.
        if (src != null && length != 0 && src.length >= length) {
            copy = new byte[length];
            for (int i = startPos; i < startPos + length; i++) {
                copy[i - startPos] = src[i];
            }
        }
        return copy;
    }


    static Map<String, String> parseAdvertisementData(byte[] manufacturerData, Set<String> proximityUUIDSet) {

        Map<String, String> advData = new HashMap<String, String>();

        // the low nibble of byte 2 holds the ad type
        byte[] adTypeByte = new byte[1];
        // Masking keeps 0 to 15, so adType is never negative; a byte of 0x23 gives adType 3,
        // stored as "03".
        adTypeByte[0] = (byte) (manufacturerData[2] & (byte) 0x0F);
        int adType = adTypeByte[0];
        String adTypeString = toHexString(adTypeByte, false);
        advData.put("BC_ADVERTISEMENT_DATA_AD_TYPE_KEY", adTypeString);

        // the high nibble of byte 2 holds the beacon mode id
        byte[] beaconModeIdByte = new byte[1];
        // The byte is sign-extended before the arithmetic shift: 0x23 gives 2, but 0xA3 (-93)
        // gives -6. Only high nibbles 1 to 7 produce a positive id and are stored.
        beaconModeIdByte[0] = (byte) (manufacturerData[2] >> 4);
        int beaconModeId = beaconModeIdByte[0];
        if (beaconModeId > 0) {
            String beaconModeIdString = toHexString(beaconModeIdByte, false);
            advData.put("BC_ADVERTISEMENT_DATA_BEACON_MODE_ID_KEY", beaconModeIdString);
        }

        // Fixed layout read below: model bytes 3-4, firmware 5-6, major 7-8, minor 9-10, target
        // speed 11-12, loudness 13, transmit power 14, measured power 15, battery 16.
        String modelNumber = parseModelNumber(manufacturerData, 3);
        if (modelNumber != null) {
            advData.put("BC_ADVERTISEMENT_DATA_MODEL_NUMBER_KEY", modelNumber);
        }

        String firmwareVersion = parseFirmwareVersion(manufacturerData, 5);
        if (firmwareVersion != null) {
            advData.put("BC_ADVERTISEMENT_DATA_FIRMWARE_VERSION_KEY", firmwareVersion);
        }

        Integer targetSpeedMilliseconds = readTargetSpeed(manufacturerData, 11);
        if (targetSpeedMilliseconds != null) {
            advData.put("BC_ADVERTISEMENT_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY", targetSpeedMilliseconds.toString());
        }

        Integer beaconLoudnessLevel = readBeaconLoudness(manufacturerData, 13);
        if (beaconLoudnessLevel != null) {
            advData.put("BC_ADVERTISEMENT_DATA_BEACON_LOUDNESS_LEVEL_KEY", beaconLoudnessLevel.toString());
        }

        Integer txPowerLevel = readTxPower(manufacturerData, 14);
        if (txPowerLevel != null) {
            advData.put("BC_ADVERTISEMENT_DATA_TX_POWER_LEVEL_KEY", txPowerLevel.toString());
        }

        Integer measuredPowerAt1Meter = readMeasuredPower(manufacturerData, 15);
        if (measuredPowerAt1Meter != null) {
            advData.put("BC_ADVERTISEMENT_DATA_MEASURED_POWER_AT_1_METER_KEY", measuredPowerAt1Meter.toString());
        }

        Integer batteryLevel = readBatteryLevel(manufacturerData, 16);
        if (batteryLevel != null) {
            advData.put("BC_ADVERTISEMENT_DATA_BATTERY_LEVEL_KEY", batteryLevel.toString());
        }

        // ad types from 3 on carry a version byte before a shorter uuid part
        int offset = 0;
        int length = 0;
        // Both layouts end the uuid part at byte 25: type 3 and above use bytes 18-25 (8 bytes)
        // after a version byte at 17, while lower types use bytes 17-25 (9 bytes).
        if (adType >= 3) {
            offset = 18;
            length = 8;
        } else {
            offset = 17;
            length = 9;
        }

        if (adType >= 3) {
            Integer version = readVersion(manufacturerData, 17);

            if (version != null) {
                advData.put("BC_ADVERTISEMENT_DATA_VERSION_KEY", version.toString());
            }
        }

        // With a uuid set, the packet's partial uuid is resolved to a full entry from the set; if
        // nothing matches, no uuid key is added.
        String proximityUUIDString = extractUuid(manufacturerData, offset, length, proximityUUIDSet);
        if (proximityUUIDString != null) {
            advData.put("BC_ADVERTISEMENT_DATA_PROXIMITY_UUID_STRING_KEY", proximityUUIDString);
        }

        // Major and minor are read last, but they come from bytes 7-10; order in the map does not
        // matter.
        Integer major = readMajor(manufacturerData, 7);
        if (major != null) {
            advData.put("BC_ADVERTISEMENT_DATA_MAJOR_KEY", major.toString());
        }

        Integer minor = readMinor(manufacturerData, 9);
        if (minor != null) {
            advData.put("BC_ADVERTISEMENT_DATA_MINOR_KEY", minor.toString());
        }

        return advData;
    }


    static Map<String, String> parseAddressAndSequence(byte[] manufacturerData, int startPos, int length) {
        Map<String, String> advData = new HashMap<String, String>();

        Long sequenceNumber = null; // 16bit

        // parse the address
        StringBuilder sb = new StringBuilder();

        // This evaluates to 14, so an address needs at least 26 bytes, enough to cover the last
        // byte read, index 25.
        int maxMfData = Math.max(14, 3);
        boolean hasAddress = (manufacturerData != null && manufacturerData.length >= maxMfData + 12);

        if (hasAddress) {

            // The seed is the XOR of the big-endian 16-bit words at bytes 3-4 and 15-16. For
            // example 0x12,0x34 and 0x00,0x01 give 0x1234 ^ 0x0001 = 0x1235.
            long xor = (long) (0xFFFF & ((((manufacturerData[3] << 8) & 0xFFFF) | (0xFF & manufacturerData[4])) ^
                    (((manufacturerData[15] << 8) & 0xFFFF) | (0xFF & manufacturerData[16]))));

            // successive LFSR steps give the keys for the three address words and the sequence number
            long seed = lfsrStep(xor);
            // Each key in the chain is the next lfsrStep of the previous one, so the order seed,
            // address-2 key, address-3 key, sequence key must be kept.
            seed = 0xFFFF & seed;

            long addr2 = lfsrStep(seed);
            addr2 = 0xFFFF & addr2;

            long addr3 = lfsrStep(addr2);
            addr3 = 0xFFFF & addr3;

            long seq3 = lfsrStep(addr3);
            seq3 = 0xFFFF & seq3;

            // bytes 18-19
            int off1 = (0xFF & manufacturerData[18]);
            int off2 = (0xFF & manufacturerData[19]);
            // Each pair is combined big-endian: 0xAB,0xCD gives 0xABCD.
            long obf1 = (long) (0xFFFF & ((off1 << 8) | off2));

            // The first address word is the first data word XOR the seed; its high byte comes
            // first in the address.
            long addr1 = (obf1 ^ seed) & 0xFFFF;
            byte byte1 = (byte) (addr1 >>> 8);
            byte byte2 = (byte) addr1;

            // bytes 20-21
            off1 = (0xFF & manufacturerData[20]);
            off2 = (0xFF & manufacturerData[21]);
            obf1 = (long) (0xFFFF & ((off1 << 8) | off2));

            // addr2 held the key until now and is overwritten with the recovered word; addr3 is
            // handled the same way below.
            addr2 = (obf1 ^ addr2) & 0xFFFF;
            byte byte3 = (byte) (addr2 >>> 8);
            byte byte4 = (byte) addr2;

            // bytes 22-23
            off1 = (0xFF & manufacturerData[22]);
            off2 = (0xFF & manufacturerData[23]);
            obf1 = (long) (0xFFFF & ((off1 << 8) | off2));

            addr3 = (obf1 ^ addr3) & 0xFFFF;
            byte byte5 = (byte) (addr3 >>> 8);
            byte byte6 = (byte) addr3;

            // bytes 24-25
            off1 = (0xFF & manufacturerData[24]);
            off2 = (0xFF & manufacturerData[25]);
            obf1 = (long) (0xFFFF & ((off1 << 8) | off2));

            // Masked to 16 bits, so the sequence number is always between 0 and 65535.
            sequenceNumber = (obf1 ^ seq3) & 0xFFFF;

            // convert the bytes to a string
            byte[] addrBytes = new byte[6];
            addrBytes[0] = byte1;
            addrBytes[1] = byte2;
            addrBytes[2] = byte3;
            addrBytes[3] = byte4;
            addrBytes[4] = byte5;
            addrBytes[5] = byte6;

            for (int i = 0; i < 6; i++) {
                // For a Byte argument, %02X prints a negative value in unsigned two-digit form, so
                // (byte) 0xAB gives "AB"; six bytes always give twelve hex digits.
                sb.append(String.format("%02X", addrBytes[i]));
            }
        }

        // When the data is too short, the builder stays empty and neither the address nor the
        // sequence key is added.
        if (sb.length() > 0) {
            String addressString = sb.toString();
            addressString = addressString.toUpperCase(Locale.getDefault());
            advData.put("BC_ADVERTISEMENT_DATA_BLUETOOTH_ADDRESS_STRING_KEY", addressString);
        }

        if (sequenceNumber != null) {
            advData.put("BC_ADVERTISEMENT_DATA_SEQUENCE_NUMBER_KEY", sequenceNumber.toString());
        }

        return advData;
    }


    static String extractUuid(byte[] src, int startPos, int length, Set<String> proximityUUIDSet) {
        // This bound is what keeps copyBytes within the array; too short a source gives null.
        if (src != null && src.length >= startPos + length) {
            byte[] uuidBytes = copyBytes(src, startPos, length);
            if (uuidBytes != null) {
                String uuid = toHexString(uuidBytes, false).toUpperCase(Locale.getDefault());

                // Resolve the unique part from the packet with the full uuid from the
                // list
                if (proximityUUIDSet != null) {

                    for (String proximityUUID : proximityUUIDSet) {

                        // Dashes are removed and case is ignored; the last length*2 hex digits are
                        // compared, so an 8-byte part is matched against the final 16 digits. The
                        // set entry is returned as given, with its own dashes and case.
                        String proximityUUIDHex = proximityUUID.replace("-", "").toUpperCase(Locale.getDefault());
                        String last = proximityUUIDHex.substring(proximityUUIDHex.length() - (length * 2));

                        if (uuid.equals(last)) {
                            return proximityUUID;
                        }
                    }
                    // A non-null set, even an empty one, never falls through to the formatting
                    // below.
                    return null;
                }

                // Otherwise format the hex string as a full uuid
                StringBuilder formattedUuid = new StringBuilder();
                // Groups 32 hex digits as 8-4-4-4-12, the standard uuid text form.
                formattedUuid.append(uuid.substring(0, 8));
                formattedUuid.append("-");
                formattedUuid.append(uuid.substring(8, 12));
                formattedUuid.append("-");
                formattedUuid.append(uuid.substring(12, 16));
                formattedUuid.append("-");
                formattedUuid.append(uuid.substring(16, 20));
                formattedUuid.append("-");
                formattedUuid.append(uuid.substring(20, 32));
                return formattedUuid.toString();
            }
        }

        return null;
    }


    static Integer readMajor(byte[] manufacturerData, int startPos) {
        Integer major = null;
        int length = 2;
        if (manufacturerData != null && manufacturerData.length >= startPos + length) {
            byte[] majorBytes = copyBytes(manufacturerData, startPos, 2);

            // The first byte is sign-extended, shifted and masked, so 0xFF becomes 0xFF00; the
            // result is unsigned big-endian between 0 and 65535, e.g. 0x01,0x02 gives 258.
            int raw1 = 0xFFFF & (majorBytes[0] << 8);
            int raw2 = 0xFF & majorBytes[1];
            major = 0xFFFF & (raw1 | raw2);
        }

        return major;
    }


    static Integer readMinor(byte[] manufacturerData, int startPos) {
        Integer minor = null;
        int length = 2;
        if (manufacturerData != null && manufacturerData.length >= startPos + length) {
            byte[] minorBytes = copyBytes(manufacturerData, startPos, 2);

            // Same big-endian unsigned read as readMajor, over bytes 9-10 as called from
            // parseAdvertisementData.
            int raw1 = 0xFFFF & (minorBytes[0] << 8);
            int raw2 = 0xFF & minorBytes[1];
            minor = 0xFFFF & (raw1 | raw2);

        }

        return minor;
    }


    static String parseModelNumber(byte[] manufacturerData, int startPos) {
        String model = null;
        int minMfData = 5;
        if (manufacturerData != null && manufacturerData.length >= minMfData) {
            // Copies bytes 3 and 4, which the minimum length of 5 covers.
            byte[] numBytes = copyBytes(manufacturerData, 3, 2);
            if (numBytes != null) {
                String numberString = toHexString(numBytes, false).toUpperCase(Locale.getDefault());


                // Trace: bytes 0x01,0x2A give "012A"; the leading zero is dropped to "12A", the
                // model becomes "BC12A", and the trailing letter turns it into "BC12-A". Bytes
                // 0x10,0x25 give "BC1025".
                boolean isPrefix = (numberString.length() > 1 && numberString.startsWith("0"));
                boolean isPostFix = (numberString.length() > 1 && Character.isLetter(numberString.charAt(numberString.length() - 1)));

                model = new String("BC");

                model += isPrefix ? numberString.substring(1) : numberString;
                if (isPostFix) {
                    // replace the trailing letter with "-" and the letter
                    String suffix = "-" + numberString.charAt(numberString.length() - 1);

                    // The last character is the letter itself, so it is cut off and then re-added
                    // after the dash.
                    model = model.substring(0, (model.length() - 1));
                    model += suffix;
                }
            }
        }

        return model;
    }


    static String parseFirmwareVersion(byte[] manufacturerData, int startPos) {
        String firmwareVersion = null;
        int minMfData = 7;
        if (manufacturerData != null && manufacturerData.length >= minMfData) {
            byte[] fwBytes = copyBytes(manufacturerData, 5, 2);
            if (fwBytes != null) {
                String fwString = toHexString(fwBytes, false);


                boolean isPrefix = (fwString.length() > 1 && fwString.startsWith("0"));
                if (isPrefix) {
                    fwString = fwString.substring(1);
                }

                // put a dot between the hex digits
                StringBuilder formattedString = new StringBuilder();
                for (int i = 0; i < fwString.length(); i++) {
                    // Puts a dot after every digit except the last.
                    if (i < (fwString.length() - 1)) {
                        formattedString.append(String.format("%c.", fwString.charAt(i)));
                    } else {
                        formattedString.append(String.format("%c", fwString.charAt(i)));
                    }
                }
                firmwareVersion = formattedString.toString();
            }
        }

        return firmwareVersion;

    }


    static Integer readTargetSpeed(byte[] manufacturerData, int startPos) {
        Integer targetSpeedMilliseconds = null;

        int minMfData = startPos + 2;

        if (manufacturerData != null && manufacturerData.length >= minMfData) {
            byte[] speedBytes = copyBytes(manufacturerData, startPos, 2);
            if (speedBytes != null) {
                // Unsigned big-endian 16-bit read: 0x03,0xE8 gives 1000 milliseconds.
                int raw1 = 0xFFFF & (speedBytes[0] << 8);
                int raw2 = (0xFF & speedBytes[1]);
                targetSpeedMilliseconds = (int) (0xFFFF & (raw1 | raw2));
            }
        }
        return targetSpeedMilliseconds;
    }


    static Integer readBeaconLoudness(byte[] manufacturerData, int startPos) {
        Integer beaconLoudnessLevel = null;

        int minMfData = startPos + 1;
        if (manufacturerData != null && manufacturerData.length >= minMfData) {
            byte[] loudnessBytes = copyBytes(manufacturerData, startPos, 1);
            if (loudnessBytes != null) {
                // The byte is widened with its sign, so values 0x80 to 0xFF come out negative,
                // e.g. 0xFF gives -1.
                beaconLoudnessLevel = (int) loudnessBytes[0];
            }
        }
        return beaconLoudnessLevel;
    }


    static Integer readTxPower(byte[] manufacturerData, int startPos) {
        Integer txPower = null;

        int minMfData = startPos + 1;
        if (manufacturerData != null && manufacturerData.length >= minMfData) {
            byte[] txPowerBytes = copyBytes(manufacturerData, startPos, 1);
            if (txPowerBytes != null) {
                // A Java byte is at most 127, so this yields the signed value directly: 0xC5 gives
                // -59.
                txPower = (int) ((txPowerBytes[0] <= 127) ? txPowerBytes[0] : (txPowerBytes[0] - 256));
            }
        }

        return txPower;
    }


    static Integer readMeasuredPower(byte[] manufacturerData, int startPos) {
        Integer measuredPowerAt1Meter = null;

        int minMfData = startPos + 1;
        if (manufacturerData != null && manufacturerData.length >= minMfData) {
            byte[] measuredPowerAt1MeterBytes = copyBytes(manufacturerData, startPos, 1);
            if (measuredPowerAt1MeterBytes != null) {
                // Same signed read as readTxPower: 0xC5 gives -59.
                measuredPowerAt1Meter = (int) ((measuredPowerAt1MeterBytes[0] <= 127) ? measuredPowerAt1MeterBytes[0] : (measuredPowerAt1MeterBytes[0] - 256));
            }
        }

        return measuredPowerAt1Meter;
    }


    static Integer readBatteryLevel(byte[] manufacturerData, int startPos) {
        Integer batteryLevel = null;

        int minMfData = startPos + 1;
        if (manufacturerData != null && manufacturerData.length >= minMfData) {
            byte[] batteryLevelBytes = copyBytes(manufacturerData, startPos, 1);
            if (batteryLevelBytes != null) {
                // Signed read: bytes above 0x7F give negative levels.
                batteryLevel = (int) batteryLevelBytes[0];
            }
        }

        return batteryLevel;
    }


    /**
     * Reads the one-byte version at the given offset.
     *
     * @param manufacturerData advertisement data in 8 bit format
     * @return the version, or null if the data is too short
     */
    static Integer readVersion(byte[] manufacturerData, int startPos) {
        Integer version = null;

        int minMfData = startPos + 1;
        if (manufacturerData != null && manufacturerData.length >= minMfData) {
            byte[] versionBytes = copyBytes(manufacturerData, startPos, 1);
            if (versionBytes != null) {
                // Signed read, like the other one-byte fields.
                version = (int) versionBytes[0];
            }
        }
        return version;
    }

    /** Beacons at the given proximity. */
    static final class ProximityPredicate implements BCPredicate<BCBeacon> {
        private final BCBeacon.BCProximity proximity;

        ProximityPredicate(BCBeacon.BCProximity proximity) {
            this.proximity = proximity;
        }

        public boolean apply(BCBeacon beacon) {
            // Enum identity comparison; a null proximity matches only beacons whose proximity is
            // null.
            return beacon.getProximity() == proximity;
        }
    }

    /** Site monitors in the given state. */
    static final class SiteStatePredicate implements BCPredicate<BCSiteActivityMonitor> {
        private final BCSite.BCSiteState state;

        SiteStatePredicate(BCSite.BCSiteState state) {
            this.state = state;
        }

        public boolean apply(BCSiteActivityMonitor monitor) {
            return monitor.getSiteState() == state;
        }
    }

    /** Beacons whose site id is the given one. */
    static final class BeaconMatchPredicate implements BCPredicate<BCBeacon> {
        private final String siteID;

        BeaconMatchPredicate(String siteID) {
            this.siteID = siteID;
        }

        public boolean apply(BCBeacon beacon) {
            // A null site id never matches, even a beacon whose site id is null.
            return siteID != null && siteID.equals(beacon.getSiteID());
        }
    }

    /** Sites with a location within the given distance in kilometres of the given location. */
    static final class SiteDistancePredicate implements BCPredicate<BCSite> {
        private final Location location;
        private final double distance;

        SiteDistancePredicate(Location location, double distance) {
            this.location = location;
            this.distance = distance;
        }

        public boolean apply(BCSite site) {
            Location siteLocation = site.getLocation();
            // distanceTo returns metres, so dividing by 1000 compares in kilometres: 1500 m
            // against a distance of 2 gives 1.5 and the site is kept. Sites with no location are
            // excluded.
            return siteLocation != null && location.distanceTo(siteLocation) / 1000.0 <= distance;
        }
    }

    /**
     * Notifications for the given site (same id, or same name) that may fire at the given date.
     */
    static final class LocalNotificationPredicate implements BCPredicate<BCLocalNotification> {
        private final BCSite site;
        private final Date date;

        LocalNotificationPredicate(BCSite site, Date date) {
            this.site = site;
            this.date = date;
        }

        public boolean apply(BCLocalNotification notification) {
            BCSite fireInSite = notification.getFireInSite();
            // A notification with no site, or a null site argument, never matches.
            if (fireInSite == null || site == null) {
                return false;
            }
            // Matches on site id or, failing that, on name; a blank id or name on the notification
            // never counts as a match.
            boolean sameSite = (!isBlank(fireInSite.getSiteID()) && fireInSite.getSiteID().equals(site.getSiteID()))
                    || (!isBlank(fireInSite.getName()) && fireInSite.getName().equals(site.getName()));
            // A null fireAfter always passes; otherwise the notification passes when fireAfter is
            // at or before the given date, so equal dates count.
            return sameSite && (notification.getFireAfter() == null || !notification.getFireAfter().after(date));
        }
    }

    /** Teams owned by the user of the given name. */
    static final class TeamMatchPredicate implements BCPredicate<BCTeam> {
        private final String userName;

        TeamMatchPredicate(String userName) {
            this.userName = userName;
        }

        public boolean apply(BCTeam team) {
            // A null user name never matches.
            return userName != null && userName.equals(team.getOwnerUserName());
        }
    }

    /** Beacons or sites whose synced state is the given flag. */
    static final class SyncedPredicate<T> implements BCPredicate<T> {
        private final boolean flag;

        SyncedPredicate(boolean flag) {
            this.flag = flag;
        }

        public boolean apply(T item) {
            // Items that are neither BCBeacon nor BCSite count as not synced, so they pass only
            // when the flag is false.
            boolean synced = item instanceof BCBeacon ? ((BCBeacon) item).isSynced()
                    : item instanceof BCSite && ((BCSite) item).isSynced();
            return synced == flag;
        }
    }

    /** Beacons or sites of the team with the given id. */
    static final class TeamIDPredicate<T> implements BCPredicate<T> {
        private final String teamID;

        TeamIDPredicate(String teamID) {
            this.teamID = teamID;
        }

        public boolean apply(T item) {
            // The team id is read through BCBeaconApi or BCSiteApi; any other item gets null and
            // never matches.
            String itemTeamID = item instanceof BCBeaconApi ? ((BCBeaconApi) item).getTeamID()
                    : item instanceof BCSiteApi ? ((BCSiteApi) item).getTeamID() : null;
            return teamID != null && teamID.equals(itemTeamID);
        }
    }

    /** Teams by name, nameless teams first. */
    static final class TeamComparator implements java.util.Comparator<BCTeam> {
        private final boolean ascending;

        TeamComparator(boolean ascending) {
            this.ascending = ascending;
        }

        public int compare(BCTeam a, BCTeam b) {
            // A null name counts as empty, so nameless teams sort first when ascending and last
            // when descending; names compare case-insensitively.
            String nameA = a.getName() == null ? "" : a.getName();
            String nameB = b.getName() == null ? "" : b.getName();
            return ascending ? nameA.compareToIgnoreCase(nameB) : nameB.compareToIgnoreCase(nameA);
        }
    }
}

/*
 * Turns low-level scan events into beacon manager calls and has no fields of its own. A scan start
 * or stop enters or exits a region keyed by the scan id. For each advertisement, a 26-byte window
 * at offset 5 of the scan record is parsed into a map from field keys to string values, with the
 * layout chosen by the window's first bytes and a type nibble. Fields whose reader returns null
 * are left out of the map. A non-null map goes to onBeaconDiscovered along with the device
 * address, RSSI and scan identifier, and all collaborators are fetched from ValteNorSDKService
 * each time.
 */
package com.valtenor.sdk;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Handler that deals with low level bluetooth events
 */
class ValteNorBLEScannerCallback {

	/**
	 * Tells the beacon manager that a scan started, so the scan's id is entered as a region
	 *
	 * @param scanId      id of the scan
	 * @param timestampMs time the scan started, in milliseconds
	 */
	public void onScanStarted(String scanId, long timestampMs) {
		// The beacon manager is looked up through the service on every call, which creates it on
		// first use, so this works before any scan has been processed.
		ValteNorSDKService.getBeaconManager().enterRegion(scanId, timestampMs);
	}

	/**
	 * Tells the beacon manager that a scan stopped, so the scan's id is exited as a region
	 *
	 * @param scanId      id of the scan
	 * @param timestampMs time the scan stopped, in milliseconds
	 */
	public void onScanStopped(String scanId, long timestampMs) {
		ValteNorSDKService.getBeaconManager().exitRegion(scanId, timestampMs);
	}

	/**
	 * Parses an advertisement frame found by the bluetooth scanner and passes the parsed fields
	 * on to the beacon manager
	 *
	 * @param beaconData advertisement data to be processed
	 */
	public void processAdvertisement(AdvertisementPacket beaconData) {
		byte[] rawData = beaconData.scanRecord;

		Map<String, String> advertisementDataDict = null;

		// The UUID set is fetched before the layout is known, but only the type 2 and 3 branches
		// use it.
		Set<String> proximityUUIDs = ValteNorSDKService.getBeaconRegionManager().getProximityUUIDs();

		// Every later offset is relative to this window, so subData[0] is byte 5 of the raw
		// record; an index of 24 in the window reads raw byte 29.
		byte[] subData = BCAccountManagerHelper.copyBytes(rawData, 5, 26);

		// Layout with leading bytes 76, 0: a 16-byte UUID at 4..19, then major at 20, minor at 22
		// and measured power at 24. The map is created before any field is read, so a frame is
		// reported even if every reader returns null.
		if (subData[0] == 76 && subData[1] == 0) {
			advertisementDataDict = new HashMap<String, String>();

			String proximityUuidString = BCAccountManagerHelper.extractUuid(subData, 4, 16, null);
			if (proximityUuidString != null) {
				advertisementDataDict.put("BC_ADVERTISEMENT_DATA_PROXIMITY_UUID_STRING_KEY", proximityUuidString);
			}

			Integer major = BCAccountManagerHelper.readMajor(subData, 20);
			if (major != null) {
				advertisementDataDict.put("BC_ADVERTISEMENT_DATA_MAJOR_KEY", major.toString());
			}

			Integer minor = BCAccountManagerHelper.readMinor(subData, 22);
			if (minor != null) {
				advertisementDataDict.put("BC_ADVERTISEMENT_DATA_MINOR_KEY", minor.toString());
			}

			Integer measuredPower = BCAccountManagerHelper.readMeasuredPower(subData, 24);
			if (measuredPower != null) {
				advertisementDataDict.put("BC_ADVERTISEMENT_DATA_MEASURED_POWER_AT_1_METER_KEY", measuredPower.toString());
			}
		} else if (subData[0] == 4 && subData[1] == 1) {
			// The low nibble of byte 2 selects the layout and the high nibble is a mode. For
			// example, 0x21 gives type 1 and mode 2.
			byte adType = (byte) (subData[2] & (byte) 0xF);

			if (adType == 0x01) {
				advertisementDataDict = new HashMap<String, String>();

				String adTypeHex = BCAccountManagerHelper.toHexString(new byte[]{(byte) (subData[2] & (byte) 0xF)}, false);
				advertisementDataDict.put("BC_ADVERTISEMENT_DATA_AD_TYPE_KEY", adTypeHex);

				// The shift is signed, so a byte with its top bit set gives a negative mode, such
				// as 0x91 giving -7, and the mode key is then skipped by the check below.
				byte extractedBeaconMode = (byte) (subData[2] >> 4);
				if (extractedBeaconMode > 0) {
					String beaconMode = BCAccountManagerHelper.toHexString(new byte[]{extractedBeaconMode}, false);
					advertisementDataDict.put("BC_ADVERTISEMENT_DATA_BEACON_MODE_ID_KEY", beaconMode);
				}

				String modelNumber = BCAccountManagerHelper.parseModelNumber(subData, 3);
				if (modelNumber != null) {
					advertisementDataDict.put("BC_ADVERTISEMENT_DATA_MODEL_NUMBER_KEY", modelNumber);
				}

				String firmwareVersion = BCAccountManagerHelper.parseFirmwareVersion(subData, 5);
				if (firmwareVersion != null) {
					advertisementDataDict.put("BC_ADVERTISEMENT_DATA_FIRMWARE_VERSION_KEY", firmwareVersion);
				}

				Integer targetSpeed = BCAccountManagerHelper.readTargetSpeed(subData, 11);
				if (targetSpeed != null) {
					advertisementDataDict.put("BC_ADVERTISEMENT_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY", targetSpeed.toString());
				}

				Integer beaconLoudness = BCAccountManagerHelper.readBeaconLoudness(subData, 13);
				if (beaconLoudness != null) {
					advertisementDataDict.put("BC_ADVERTISEMENT_DATA_BEACON_LOUDNESS_LEVEL_KEY", beaconLoudness.toString());
				}

				Integer txPower = BCAccountManagerHelper.readTxPower(subData, 14);
				if (txPower != null) {
					advertisementDataDict.put("BC_ADVERTISEMENT_DATA_TX_POWER_LEVEL_KEY", txPower.toString());
				}

				Integer measuredPower = BCAccountManagerHelper.readMeasuredPower(subData, 15);
				if (measuredPower != null) {
					advertisementDataDict.put("BC_ADVERTISEMENT_DATA_MEASURED_POWER_AT_1_METER_KEY", measuredPower.toString());
				}

				Integer batteryLevel = BCAccountManagerHelper.readBatteryLevel(subData, 16);
				if (batteryLevel != null) {
					advertisementDataDict.put("BC_ADVERTISEMENT_DATA_BATTERY_LEVEL_KEY", batteryLevel.toString());
				}

				// The address is the 6 bytes at 17..22 of the window. Firmware "0.1.0" passes true
				// as the second argument of toHexString and every other version passes false.
				String bluetoothAddressString = null;

				if (subData != null && subData.length >= 23) {
					byte[] addressBytes = BCAccountManagerHelper.copyBytes(subData, 17, 6);
					if (addressBytes != null) {
						if (firmwareVersion.equals("0.1.0")) {
							bluetoothAddressString = BCAccountManagerHelper.toHexString(addressBytes, true);
						} else {
							bluetoothAddressString = BCAccountManagerHelper.toHexString(addressBytes, false);
						}
					}
				}

				if (bluetoothAddressString != null) {
					// The address is upper-cased so the stored key has the same case whichever
					// formatting branch produced it.
					bluetoothAddressString = bluetoothAddressString.toUpperCase(Locale.getDefault());
				}

				if (bluetoothAddressString != null) {
					advertisementDataDict.put("BC_ADVERTISEMENT_DATA_BLUETOOTH_ADDRESS_STRING_KEY", bluetoothAddressString);
				}
			} else if (adType == 0x02) {
				// Types 2 and 3 hand the whole window and the known proximity UUIDs to a shared
				// parser, whose returned map is used as is.
				advertisementDataDict = BCAccountManagerHelper.parseAdvertisementData(subData, proximityUUIDs);
			} else if (adType == 0x03) {
				advertisementDataDict = BCAccountManagerHelper.parseAdvertisementData(subData, proximityUUIDs);
			} else if (adType == 0x04) {
				// Type 4 repeats the type 1 header at 2..6, but its later fields are packed
				// tighter. Speed is at 7 instead of 11, battery is at 12 instead of 16, and a
				// version byte sits at 13.
				advertisementDataDict = new HashMap<String, String>();

				String adTypeHex = BCAccountManagerHelper.toHexString(new byte[]{(byte) (subData[2] & (byte) 0xF)}, false);
				advertisementDataDict.put("BC_ADVERTISEMENT_DATA_AD_TYPE_KEY", adTypeHex);

				byte extractedBeaconMode = (byte) (subData[2] >> 4);
				if (extractedBeaconMode > 0) {
					String beaconMode = BCAccountManagerHelper.toHexString(new byte[]{extractedBeaconMode}, false);
					advertisementDataDict.put("BC_ADVERTISEMENT_DATA_BEACON_MODE_ID_KEY", beaconMode);
				}

				String modelNumber = BCAccountManagerHelper.parseModelNumber(subData, 3);
				if (modelNumber != null) {
					advertisementDataDict.put("BC_ADVERTISEMENT_DATA_MODEL_NUMBER_KEY", modelNumber);
				}

				String firmwareVersion = BCAccountManagerHelper.parseFirmwareVersion(subData, 5);
				if (firmwareVersion != null) {
					advertisementDataDict.put("BC_ADVERTISEMENT_DATA_FIRMWARE_VERSION_KEY", firmwareVersion);
				}

				Integer targetSpeed = BCAccountManagerHelper.readTargetSpeed(subData, 7);
				if (targetSpeed != null) {
					advertisementDataDict.put("BC_ADVERTISEMENT_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY", targetSpeed.toString());
				}

				Integer beaconLoudness = BCAccountManagerHelper.readBeaconLoudness(subData, 9);
				if (beaconLoudness != null) {
					advertisementDataDict.put("BC_ADVERTISEMENT_DATA_BEACON_LOUDNESS_LEVEL_KEY", beaconLoudness.toString());
				}

				Integer txPower = BCAccountManagerHelper.readTxPower(subData, 10);
				if (txPower != null) {
					advertisementDataDict.put("BC_ADVERTISEMENT_DATA_TX_POWER_LEVEL_KEY", txPower.toString());
				}

				Integer measuredPower = BCAccountManagerHelper.readMeasuredPower(subData, 11);
				if (measuredPower != null) {
					advertisementDataDict.put("BC_ADVERTISEMENT_DATA_MEASURED_POWER_AT_1_METER_KEY", measuredPower.toString());
				}

				Integer batteryLevel = BCAccountManagerHelper.readBatteryLevel(subData, 12);
				if (batteryLevel != null) {
					advertisementDataDict.put("BC_ADVERTISEMENT_DATA_BATTERY_LEVEL_KEY", batteryLevel.toString());
				}

				Integer version = BCAccountManagerHelper.readVersion(subData, 13);
				if (version != null) {
					advertisementDataDict.put("BC_ADVERTISEMENT_DATA_VERSION_KEY", version.toString());
				}

				// The address and sequence fields come back as their own map and are merged only
				// when non-empty. This may overwrite keys set above if they share names.
				Map<String, String> addressAndSequenceFields = BCAccountManagerHelper.parseAddressAndSequence(subData, 3, 14);
				if (addressAndSequenceFields != null && addressAndSequenceFields.size() > 0) {
					advertisementDataDict.putAll(addressAndSequenceFields);
				}
			}
		}

		// A null map means the leading bytes or the type nibble matched no known layout, and the
		// frame is dropped silently.
		if (advertisementDataDict != null) {
			int rssi = beaconData.rssi;
			// The scan identifier is passed as a string, the same form used as the region id by
			// onScanStarted and onScanStopped.
			String scanId = beaconData.identifier.toString();
			String macAddress = beaconData.device.getAddress();

			ValteNorSDKService.getBeaconManager().onBeaconDiscovered(macAddress, advertisementDataDict, rssi, scanId);
		}
	}
}

/*
 * Turns one MistBleScanRecord into at most one MistBleAdvertisement, or null. It first walks
 * manufacturer data in the order the SparseArray keeps its company ids and returns the first
 * iBeacon or AltBeacon frame that fits. Only if none matches does it scan service data for an
 * Eddystone-UID frame. Identifiers are read big-endian through the private uuid and uint16
 * helpers, and bytesToHex formats the namespace.
 */
package com.dranotia.android;

import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;

/**
 * Reads beacon advertisements out of a scan record: iBeacon frames (0x02 0x15 after the company
 * id; Apple's id 76, or 280 for the SDK's own beacons), AltBeacon frames (0xBE 0xAC) and
 * Eddystone-UID frames (service 0xFEAA, frame type 0x00; namespace as uuid, the instance's last
 * four bytes as major and minor).
 */
public class MistBleParser {

    /**
     * Company ids as keys in the scan record's manufacturer data; 280 is 0x0118, the same two
     * bytes checked as the Eddystone namespace prefix below.
     */
    static final int APPLE_COMPANY_ID = 76;
    static final int MIST_COMPANY_ID = 280;
    /**
     * Compared against the lower-case text that UUID.toString produces, so the constant must stay
     * lower case.
     */
    static final String ESTIMOTE_UUID = "b9407f30-f5f8-466e-aff9-25556b57fe6d";

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex with two characters per byte; null gives an empty string, and an empty array
     * also gives one.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking after the shift drops sign extension: byte 0xFF is -1, -1 >> 4 is -1, and &
            // 0xf gives 15, 'F'; so {0x0A, 0xFF} gives "0AFF".
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            chars[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(chars);
    }

    /**
     * Returns null when the record holds no beacon frame.
     */
    static MistBleAdvertisement parse(MistBleScanRecord record) {
        SparseArray<byte[]> manufacturerData = record.manufacturerData;
        for (int i = 0; manufacturerData != null && i < manufacturerData.size(); i++) {
            int companyId = manufacturerData.keyAt(i);
            byte[] data = manufacturerData.valueAt(i);
            // 22 bytes = 2 type bytes + 16 UUID + 2 major + 2 minor; shorter entries are skipped
            // rather than read past their end.
            if (data == null || data.length < 22) {
                continue;
            }
            int type0 = data[0] & 0xff;
            int type1 = data[1] & 0xff;
            if (type0 == 0x02 && type1 == 0x15) {
                String uuid = uuid(data, 2);
                MistBleAdvertisement.BeaconType type;
                // Check order matters: a company-280 frame is MIST_IBEACON even when it carries
                // ESTIMOTE_UUID, and that UUID wins over Apple's id under any other company.
                if (companyId == MIST_COMPANY_ID) {
                    type = MistBleAdvertisement.BeaconType.MIST_IBEACON;
                } else if (ESTIMOTE_UUID.equals(uuid)) {
                    type = MistBleAdvertisement.BeaconType.EST_IBEACON;
                } else if (companyId == APPLE_COMPANY_ID) {
                    type = MistBleAdvertisement.BeaconType.IBEACON;
                } else {
                    // An iBeacon-shaped frame from any other company is ignored, and the search
                    // goes on to the next entry.
                    continue;
                }
                // Major is bytes 18-19 and minor bytes 20-21, each big-endian unsigned.
                return new MistBleAdvertisement(type, uuid, uint16(data, 18), uint16(data, 20), record.rssi, record.bytes);
            }
            // AltBeacon frames are accepted under any company id; only 280 changes the type to
            // MIST_ALTBEACON.
            if (type0 == 0xBE && type1 == 0xAC) {
                MistBleAdvertisement.BeaconType type = companyId == MIST_COMPANY_ID
                        ? MistBleAdvertisement.BeaconType.MIST_ALTBEACON : MistBleAdvertisement.BeaconType.ALTBEACON;
                return new MistBleAdvertisement(type, uuid(data, 2), uint16(data, 18), uint16(data, 20), record.rssi, record.bytes);
            }
        }
        // Reached only when no manufacturer entry produced a frame; map iteration order decides
        // which entry wins if several match.
        if (record.serviceData != null) {
            for (Map.Entry<String, byte[]> entry : record.serviceData.entrySet()) {
                byte[] data = entry.getValue();
                // Keys come lower case from MistBleScanRecord, so the lower-case prefix matches;
                // 18 bytes covers frame type, one more byte, a 10-byte namespace and a 6-byte
                // instance.
                if (entry.getKey().startsWith("0000feaa") && data != null && data.length >= 18 && data[0] == 0x00) {
                    // Namespace is bytes 2-11, as 20 lower-case hex characters without dashes,
                    // unlike the iBeacon UUID form.
                    StringBuilder namespace = new StringBuilder(bytesToHex(java.util.Arrays.copyOfRange(data, 2, 12)).toLowerCase());
                    // The prefix is "0118", the company id 280 in hex, so namespaces starting with
                    // it are typed MIST_EDDYSTONE_UID.
                    MistBleAdvertisement.BeaconType type = namespace.toString().startsWith(bytesToHex(new byte[]{0x01, 0x18}).toLowerCase())
                            ? MistBleAdvertisement.BeaconType.MIST_EDDYSTONE_UID : MistBleAdvertisement.BeaconType.EDDYSTONE_UID;
                    // Major and minor are the instance's last four bytes, 14-15 and 16-17;
                    // instance bytes 12-13 are not kept.
                    return new MistBleAdvertisement(type, namespace.toString(), uint16(data, 14), uint16(data, 16), record.rssi, record.bytes);
                }
            }
        }
        return null;
    }

    private static String uuid(byte[] data, int offset) {
        // ByteBuffer reads big-endian by default, so the first 8 bytes become the UUID's high
        // half.
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, 16);
        return new UUID(buffer.getLong(), buffer.getLong()).toString();
    }

    private static int uint16(byte[] data, int offset) {
        // Big-endian unsigned 16-bit: bytes 0x01, 0x02 give (1 << 8) | 2 = 258, and 0xFF, 0xFF
        // give 65535 rather than -1.
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }
}

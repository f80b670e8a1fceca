// Stand-in for the door-key SDK's public API (a private SDK that drives door locks; no registry serves
// it). Plain stand-in that lets SeosAPI run here: only the members the app calls.
package com.assaabloy.mobilekeys.api.ble;

/** Which gestures open, and which lock service code's readers the scan looks for. */
public class ScanConfiguration {
    private final OpeningTrigger[] openingTriggers;
    private final int lockServiceCode;
    private final RssiSensitivity rssiSensitivity;
    private final ScanMode scanMode;
    private final BluetoothMode bluetoothMode;

    private ScanConfiguration(Builder builder) {
        openingTriggers = builder.openingTriggers;
        lockServiceCode = builder.lockServiceCode;
        rssiSensitivity = builder.rssiSensitivity;
        scanMode = builder.scanMode;
        bluetoothMode = builder.bluetoothMode;
    }

    public static class Builder {
        private final OpeningTrigger[] openingTriggers;
        private final int lockServiceCode;
        private RssiSensitivity rssiSensitivity;
        private ScanMode scanMode;
        private BluetoothMode bluetoothMode;

        public Builder(OpeningTrigger[] openingTriggers, int lockServiceCode) {
            this.openingTriggers = openingTriggers;
            this.lockServiceCode = lockServiceCode;
        }

        public Builder setRssiSensitivity(RssiSensitivity rssiSensitivity) {
            this.rssiSensitivity = rssiSensitivity;
            return this;
        }

        public Builder setScanMode(ScanMode scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public Builder setBluetoothModeIfSupported(BluetoothMode bluetoothMode) {
            this.bluetoothMode = bluetoothMode;
            return this;
        }

        public ScanConfiguration build() {
            return new ScanConfiguration(this);
        }
    }
}

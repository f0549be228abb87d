package com.norreren.sdk;

public class SettingsSdk {
    boolean runOnlyOnCharge = false;
    boolean runOnlyOnIdle = false;
    int minChargePercentToRun = 40;
    int critChargePercentToRun = 15;

    SettingsSdk(){}

    public SettingsSdk(boolean runOnlyOnCharge, boolean runOnlyOnIdle, int minChargePercentToRun) {
        this.runOnlyOnCharge = runOnlyOnCharge;
        this.runOnlyOnIdle = runOnlyOnIdle;
        this.minChargePercentToRun = minChargePercentToRun;
    }

    public static SettingsSdk factory() {
        return new SettingsSdk(); 
    }
    /**
     * Set critical percent of battery charge.
     * Only the current min charge percent is validated here, not the given value.
     * @param critChargePercentToRun percent
     * @return builder pattern this object
     */
    public SettingsSdk setCritChargePercentToRun(int critChargePercentToRun) {
        if (minChargePercentToRun < 0 || minChargePercentToRun > 100) {
            throw new RuntimeException(DatSdk.StringDecoder.decode("",
                    -1655516244));
        }
        this.critChargePercentToRun = critChargePercentToRun;
        return this;
    }

    /**
     * Set minimal percent of battery charge, must be 0-100
     * @param minChargePercentToRun percent
     * @return builder pattern this object
     */
    public SettingsSdk setMinChargePercentToRun(int minChargePercentToRun) {
        if (minChargePercentToRun < 0 || minChargePercentToRun > 100) {
            throw new RuntimeException(DatSdk.StringDecoder.decode("",
                    -1155405418));
        }
        this.minChargePercentToRun = minChargePercentToRun;
        return this;
    }

    /**
     * Set parameter when service run only on charging time
     * @param runOnlyOnCharge flag
     * @return builder pattern this object
     */
    public SettingsSdk setRunOnlyOnCharge(boolean runOnlyOnCharge) {
        this.runOnlyOnCharge = runOnlyOnCharge;
        return this;
    }

    /**
     * Set parameter when service run only on idle time
     * @param runOnlyOnIdle flag
     * @return builder pattern this object
     */
    public SettingsSdk setRunOnlyOnIdle(boolean runOnlyOnIdle) {
        this.runOnlyOnIdle = runOnlyOnIdle;
        return this;
    }
}

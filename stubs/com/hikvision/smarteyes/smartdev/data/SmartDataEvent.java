/* Stand-in for the Hikvision smart-board SDK (a device): the members the app calls, no device behind them. */
package com.hikvision.smarteyes.smartdev.data;

public class SmartDataEvent {
    private final int dataType;

    public SmartDataEvent(int dataType) {
        this.dataType = dataType;
    }

    public int getDataType() {
        return dataType;
    }
}

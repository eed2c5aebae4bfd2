package com.zalsalin.dmtp;

/**
 * Interface wrapping status signals sent from devices
 */
public interface DeviceStatusListener {

    public void deviceDisconnected(short deviceID);
    public void deviceConnected(short deviceID);
}

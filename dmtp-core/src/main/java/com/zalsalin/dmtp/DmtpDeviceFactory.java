package com.zalsalin.dmtp;

/**
 * factory class for different types of Dmtp Devices.
 * Allows creation of any device with no coupling to programer.
 */
public class DmtpDeviceFactory {

    public static DmtpDevice createDevice(DmtpProtocolType protocol) {
        if (protocol == null) {
            throw new IllegalArgumentException("Null DmtpProtocolType agrument");
        }
        switch (protocol) {
        case USB:
            return WindowsUsbDevice.getInstance();
        case TCP:
            return TcpDevice.getInstance();
        case UDP:
            return UdpDevice.getInstance();
        default:
            throw new IllegalArgumentException("Unknown Dmtp protocol type: " + protocol);
        }
    }
}

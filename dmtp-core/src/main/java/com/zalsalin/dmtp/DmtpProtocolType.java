/*
 * Lists the transport kinds that DmtpDeviceFactory switches on to pick a device.
 */
package com.zalsalin.dmtp;

public enum DmtpProtocolType
{
    USB,
    TCP,
    UDP
}

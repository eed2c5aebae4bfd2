/*
 * Callbacks for USB attach, detach, incoming data and errors; each names the device by an integer
 * handle.
 */
package com.zalsalin.dmtp;

import java.nio.ByteBuffer;

public interface WindowsUsbDeviceListener
{
    public void deviceAttached( short deviceID, int deviceHandle );
    public void deviceDetached( short deviceID, int deviceHandle );
    public void dataReady( int deviceHandle, ByteBuffer data );
    public void deviceError( int deviceHandle, UsbErrorEvent evt );
}

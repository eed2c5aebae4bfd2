package com.zalsalin.dmtp;

import java.io.IOException;

/**
 * Interface for all DMTP protocol messages to mark them as messages which can
 * be sent to device.
 */
public interface Sendable {

    /**
     * Sends the message to the device
     * @return true if successful
     */
    public boolean send(DeviceMessageSender sender, boolean sync) throws IOException;
    public void send() throws IOException;
}

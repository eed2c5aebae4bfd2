package com.zalsalin.dmtp;

public interface DeviceMessageReceiver {

    /**
     * Callback function to process received messages
     * @param msg The device message being processed
     * @return true if message is accepted
     */
    public boolean onMessageReceived(DeviceMessage msg);

    /**
     * Checks to see if this class accepts this message
     * @param msg The device message being processed
     * @return true if message is accepted
     */
    public boolean acceptsType(DeviceMessage msg);
}

package com.zalsalin.dmtp;

/*
 * Interface for a general message handling device
 */
public interface DmtpDevice {

    // Timeout for sending a packet, in milliseconds
    static final int DEVICE_SEND_TIMEOUT = 30000;

    public int init();

    /**
     * @param addressInfo Address for the device
     * @return True on success
     */
    public boolean open(String addressInfo);

    public boolean close();

    /**
     * Set read timeout in miliseconds
     * @param lMiliSeconds
     */
    public void setReadTimeout(long lMiliSeconds);

    /**
     * Returns the read timeout in miliseconds
     */
    public long getReadTimeout();

    public boolean isConnected();

    /*
     * Sends a message to the device
     * @param message DMTP message to be sent
     */
    public boolean send(DeviceMessage message);

    public void addReceiver(DeviceMessageReceiver receiver);

    public void removeReceiver(DeviceMessageReceiver receiver);

    /*
     * Adds a listener for receiving device connect and disconnect events
     */
    public void addListener(DeviceStatusListener listener);

    /*
     * Removes all references to the listener
     */
    public void removeListener(DeviceStatusListener listener);

    /*
     * Removes all listeners and returns them
     */
    public DeviceStatusListener[] removeAllListeners();


}

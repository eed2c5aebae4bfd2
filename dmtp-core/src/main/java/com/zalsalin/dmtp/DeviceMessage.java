package com.zalsalin.dmtp;

import java.io.IOException;

/**
 * Message for Sending and Receiving to/from Dmtp Device
 */
public class  DeviceMessage {

    static final String DEFAULT_SERVICE = "DMTP";

    protected DeviceMessageSender m_sender = null;
    protected String              m_service = DEFAULT_SERVICE;
    protected byte[]              m_data = null;
    protected DmtpDevice device = null;
    protected boolean isReceiptRequired = false;

    public  DeviceMessage() {
    }

    private DmtpDevice getDevice() {
        if(device == null)
            device = DmtpDeviceFactory.createDevice(DmtpProtocolType.USB);

        return device;
    }

    public DeviceMessageSender getSender() {
        return m_sender;
    }

    public void setSender(DeviceMessageSender sender) {
        this.m_sender = sender;
    }

    public String getService() {
        return this.m_service;
    }

    public void setService(String service) {
        this.m_service = service;
    }

    /**
     * Returns the data field
     * @return the data field
     */
    public byte[] getData() {
        return this.m_data;
    }

    /**
     * Sets the data field
     * @param data the data field
     */
    public void setData(byte[] data) {
        this.m_data = data;
    }

    /**
     * Sets the data field
     * @param bt The data byte
     */
    public void setData(byte bt) {
        m_data = new byte[1];
        m_data[0] = bt;
    }

    /** Sends all available data packets associated with this message through the registered DmtpDevice
     *
     * @param sender Callback notified about the send status
     * @return true success or false
     * @throws IOException
     */
    public boolean send(DeviceMessageSender sender) throws IOException {
        this.setSender(sender);
        return getDevice().send(this);
    }

    public boolean isReceiptRequired() {
        return this.isReceiptRequired;
    }

    public void setReceiptRequired(boolean value) {
        this.isReceiptRequired = value;
    }

    public int getMessageType() {
        if ( m_data != null && m_data.length > 0 )
            return m_data[0];
        else
            return -1;
    }

    public void appendData(byte[] data) {
        byte[] tempData = new byte[m_data.length + data.length];
        System.arraycopy(m_data,0,tempData,0,m_data.length);
        System.arraycopy(data,0,tempData,m_data.length, data.length);
        m_data = tempData;
    }

}

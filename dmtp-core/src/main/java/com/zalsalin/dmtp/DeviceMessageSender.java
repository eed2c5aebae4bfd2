package com.zalsalin.dmtp;

/**
 * A generic status callback interface that can be implemented
 * to get status updates for sending/receiving the message.
 */
public interface DeviceMessageSender {
    /**
     * Whole message is OK
     * @param message The message being sent
     */
    public void sendOk(DeviceMessage message);
    /**
     * Part of message is OK
     * @param message The message being sent
     * @param currentChunk Current chunk number, 1-relative
     * @param totalChunks Total number of chunks in message
     */
    public void sendPartOk(DeviceMessage message, int currentChunk, int totalChunks);
    /**
     * Error happened during the transfer
     * @param message The message being sent
     */
    public void sendError(DeviceMessage message);
}

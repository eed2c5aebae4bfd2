/*
 * Creates a DMTP device for the protocol named in the first argument, registers a listener that
 * prints connects and disconnects and a receiver that prints every incoming message and counts
 * down a latch, then opens the host given second. Each remaining argument is sent as one
 * receipt-requiring message through one shared sender that prints each outcome, and main waits up
 * to 5 s for the texts to come back before closing.
 */
package com.zalsalin.dmtp.example;

import com.zalsalin.dmtp.DeviceMessage;
import com.zalsalin.dmtp.DeviceMessageReceiver;
import com.zalsalin.dmtp.DeviceMessageSender;
import com.zalsalin.dmtp.DeviceStatusListener;
import com.zalsalin.dmtp.DmtpDevice;
import com.zalsalin.dmtp.DmtpDeviceFactory;
import com.zalsalin.dmtp.DmtpProtocolType;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sends each text to a DMTP device as a message that requires a receipt, and prints what the
 * device reports and sends back.
 *
 * Usage: Example udp|tcp|usb host text...
 */
public class Example
{
    public static void main(String[] args) throws InterruptedException
    {
        if (args.length < 3) {
            System.err.println("usage: Example udp|tcp|usb host text...");
            System.exit(2);
        }
        // The name is upper-cased for Enum.valueOf, so "udp" picks UDP; an unknown name throws
        // IllegalArgumentException.
        DmtpDevice device = DmtpDeviceFactory.createDevice(DmtpProtocolType.valueOf(args[0].toUpperCase()));
        // One count per text, so "Example udp localhost a b" waits for 2 messages.
        final CountDownLatch cameBack = new CountDownLatch(args.length - 2);

        device.init();
        device.addListener(new DeviceStatusListener() {
            public void deviceConnected(short deviceID) {
                System.out.println("connected " + deviceID);
            }

            public void deviceDisconnected(short deviceID) {
                System.out.println("disconnected " + deviceID);
            }
        });
        // Registered before open, so messages arriving right after the connect are already
        // counted.
        device.addReceiver(new DeviceMessageReceiver() {
            public boolean acceptsType(DeviceMessage msg) {
                return true;
            }

            public boolean onMessageReceived(DeviceMessage msg) {
                System.out.println("received " + msg.getService() + ": " + new String(msg.getData()));
                cameBack.countDown();
                return true;
            }
        });
        if (!device.open(args[1])) {
            System.out.println("could not open " + args[1]);
            System.exit(1);
        }

        DeviceMessageSender sender = new DeviceMessageSender() {
            public void sendOk(DeviceMessage message) {
                System.out.println("ok");
            }

            public void sendPartOk(DeviceMessage message, int currentChunk, int totalChunks) {
                System.out.println("part ok " + currentChunk + "/" + totalChunks);
            }

            public void sendError(DeviceMessage message) {
                System.out.println("error");
            }
        };
        for (int i = 2; i < args.length; i++) {
            DeviceMessage message = new DeviceMessage();
            message.setData(args[i].getBytes());
            message.setReceiptRequired(true);
            message.setSender(sender);
            System.out.println("send returned " + device.send(message));
        }

        // A timeout is not reported; close and exit follow either way, and System.exit ends any
        // threads still running.
        cameBack.await(5, TimeUnit.SECONDS);
        device.close();
        System.exit(0);
    }
}

/*
 * Stand-in for the native USB driver library usbdmtp and one attached USB DMTP device.
 * It implements WindowsUsbDevice's natives through JNI and answers as the echo device does:
 * a return receipt is dropped; a packet asking for a receipt gets a positive receipt at once
 * through dataReady; the packets of a message are kept until its last one and then handed
 * back, unchanged and in order, through dataReady. Its one handle takes data only between
 * OpenDevice and CloseDevice.
 *
 * Packet layout: 4 service bytes, a 4-byte big-endian length counting everything after the
 * service, 4 flag bytes, the data, a 2-byte current chunk and a 2-byte total of chunks.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define HEAD_SIZE 16
#define RECEIPT_BIT 0x80
#define RETURN_RECEIPT_BIT 0x40
#define RETURN_RECEIPT_VALUE_BIT 0x20
#define DEVICE_ID 1
#define DEVICE_HANDLE 1
#define USB_OK 0
#define USB_FAIL -1

static jobject device;
static jmethodID deviceAttached;
static jmethodID dataReady;
static int opened;

/* the packets of the message being received, back to back */
static unsigned char *kept;
static size_t keptSize;

static void handBack(JNIEnv *env, unsigned char *packet, size_t size)
{
    jobject buffer = (*env)->NewDirectByteBuffer(env, packet, (jlong)size);
    (*env)->CallVoidMethod(env, device, dataReady, (jint)DEVICE_HANDLE, buffer);
    (*env)->DeleteLocalRef(env, buffer);
}

JNIEXPORT jint JNICALL Java_com_zalsalin_dmtp_WindowsUsbDevice_Init(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    if (device == NULL) {
        device = (*env)->NewGlobalRef(env, self);
    }
    deviceAttached = (*env)->GetMethodID(env, cls, "deviceAttached", "(SI)V");
    dataReady = (*env)->GetMethodID(env, cls, "dataReady", "(ILjava/nio/ByteBuffer;)V");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalsalin_dmtp_WindowsUsbDevice_OpenDevice(JNIEnv *env, jobject self, jshort deviceId)
{
    opened = 1;
    (*env)->CallVoidMethod(env, device, deviceAttached, (jshort)DEVICE_ID, (jint)DEVICE_HANDLE);
    return USB_OK;
}

JNIEXPORT jint JNICALL Java_com_zalsalin_dmtp_WindowsUsbDevice_SendData(JNIEnv *env, jobject self, jint usbHandle,
                                                                        jobject data, jint length)
{
    unsigned char *packet = (*env)->GetDirectBufferAddress(env, data);
    if (!opened || usbHandle != DEVICE_HANDLE || packet == NULL || length < HEAD_SIZE) {
        return USB_FAIL;
    }
    if (packet[8] & RETURN_RECEIPT_BIT) {
        return USB_OK;
    }
    if (packet[8] & RECEIPT_BIT) {
        unsigned char receipt[HEAD_SIZE] = { 0 };
        memcpy(receipt, packet, 4);
        receipt[7] = HEAD_SIZE - 4;
        receipt[8] = (packet[8] & ~RECEIPT_BIT) | RETURN_RECEIPT_BIT | RETURN_RECEIPT_VALUE_BIT;
        memcpy(receipt + 9, packet + 9, 3);
        memcpy(receipt + 12, packet + length - 4, 4);
        handBack(env, receipt, HEAD_SIZE);
    }

    kept = realloc(kept, keptSize + length);
    memcpy(kept + keptSize, packet, length);
    keptSize += length;
    if (memcmp(packet + length - 4, packet + length - 2, 2) == 0) {
        unsigned char *message = kept;
        size_t size = keptSize;
        size_t at = 0;
        kept = NULL;
        keptSize = 0;
        while (at < size) {
            unsigned char *p = message + at;
            size_t n = 4 + ((size_t)p[4] << 24 | (size_t)p[5] << 16 | (size_t)p[6] << 8 | p[7]);
            handBack(env, p, n);
            at += n;
        }
        free(message);
    }
    return USB_OK;
}

JNIEXPORT jint JNICALL Java_com_zalsalin_dmtp_WindowsUsbDevice_CloseDevice(JNIEnv *env, jobject self, jint usbHandle)
{
    if (usbHandle == DEVICE_HANDLE) {
        opened = 0;
    }
    return USB_OK;
}

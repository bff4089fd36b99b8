/*
 * Handles two broadcasts for a shared USBOperator. On the custom permission action it opens the
 * granted device, picks printer-class endpoints from interface 0, claims that interface and reads
 * the printer name from a string descriptor. On detach it closes the port. Results go into the
 * operator's usbDevice, connection, endpointIn, endpointOut and opened fields and the static
 * USBOperator.printerName. opened becomes true only after the open, the claim and the name read
 * all succeed.
 */
package ObmeRio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.UnsupportedEncodingException;

final class UsbPermissionReceiver extends BroadcastReceiver 
{
    final USBOperator usbOperator;
    
    UsbPermissionReceiver(final USBOperator usbOperator) {
        super();
        this.usbOperator = usbOperator;
    }
    
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // The permission path runs under the receiver's lock, so two permission broadcasts cannot
        // interleave their writes to the operator; the detach path below takes no lock.
        if ("com.android.example.SampleTest".equals(action)) {
            synchronized (this) {
                this.usbOperator.usbDevice = (UsbDevice)intent.getParcelableExtra("device");
                // A missing "permission" extra counts as denied; then only usbDevice is replaced
                // and opened keeps its old value.
                if (intent.getBooleanExtra("permission", false) && this.usbOperator.usbDevice != null) {
                    this.usbOperator.connection = null;
                    this.usbOperator.connection = this.usbOperator.usbManager.openDevice(this.usbOperator.usbDevice);
                    if (this.usbOperator.connection == null) {
                        this.usbOperator.opened = false;
                        return;
                    }
                    try {
                        // Only the first interface is examined; if it is not printer class, both
                        // endpoint fields keep their old values.
                        final UsbInterface usbInterface = this.usbOperator.usbDevice.getInterface(0);
                        // printer class: pick the IN and OUT endpoints
                        for (int i = 0; i < usbInterface.getEndpointCount(); ++i) {
                            final UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                            // An interface with a single endpoint uses it for both directions.
                            if (UsbConstants.USB_CLASS_PRINTER == usbInterface.getInterfaceClass() && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                this.usbOperator.endpointIn = endpoint;
                                if (usbInterface.getEndpointCount() == 1) {
                                    this.usbOperator.endpointOut = endpoint;
                                }
                            }
                            if (UsbConstants.USB_CLASS_PRINTER == usbInterface.getInterfaceClass() && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                this.usbOperator.endpointOut = endpoint;
                                if (usbInterface.getEndpointCount() == 1) {
                                    this.usbOperator.endpointIn = endpoint;
                                }
                            }
                        }
                        // The device is opened a second time and this connection replaces the
                        // first, so it claims the interface and serves later transfers; force=true
                        // lets Android detach a kernel driver holding the interface.
                        this.usbOperator.connection = this.usbOperator.usbManager.openDevice(this.usbOperator.usbDevice);
                        this.usbOperator.connection.claimInterface(usbInterface, true);
                    }
                    catch (Exception ex) {
                        this.usbOperator.opened = false;
                        return;
                    }
                    // The raw descriptors start with the device descriptor, whose byte at offset
                    // 15 is the product string index (iProduct) in the USB standard.
                    final byte[] rawDescriptors = this.usbOperator.connection.getRawDescriptors();
                    try {
                        final byte[] buffer = new byte[255];
                        // GET_DESCRIPTOR request for the string descriptor whose index is in the device descriptor
                        final int controlTransfer = this.usbOperator.connection.controlTransfer(128, 6, (768 | rawDescriptors[15]), 0, buffer, 255, 0);
                        // String descriptors hold a 2-byte header followed by UTF-16LE characters,
                        // so keeping only even positions keeps each low byte. Example: a 10-byte
                        // reply gives (10-2)/2 = 4 name bytes from buffer[2], [4], [6] and [8].
                        if (controlTransfer > 2) {
                            final byte[] nameBytes = new byte[(controlTransfer - 2) / 2];
                            for (int srcIndex = 2, dstIndex = 0; srcIndex < controlTransfer; ++srcIndex) {
                                if (srcIndex % 2 == 0) {
                                    nameBytes[dstIndex] = buffer[srcIndex];
                                    ++dstIndex;
                                }
                            }
                            USBOperator.printerName = new String(nameBytes, "ASCII");
                        }
                        else {
                            // Reached when the reply is 2 bytes or less; a negative count is
                            // treated as zero, giving an empty name.
                            USBOperator.printerName = new String(buffer, 2, Math.max(0, controlTransfer), "ASCII");
                        }
                        // trim removes leading and trailing spaces and NUL characters, so the zero
                        // bytes copied by the short-reply branch become an empty name.
                        USBOperator.printerName = USBOperator.printerName.trim();
                        this.usbOperator.opened = true;
                    }
                    catch (UnsupportedEncodingException ex2) {
                        ex2.getStackTrace();
                    }
                }
            }
        }
        // A detach intent without a device extra still sets usbDevice to null but does not close
        // the port.
        if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
            this.usbOperator.usbDevice = (UsbDevice)intent.getParcelableExtra("device");
            if (this.usbOperator.usbDevice != null) {
                this.usbOperator.CloseProt();
            }
        }
    }
}

/*
 * Parses a slot 2 packet. The top bit of byte 0 gives statusCode, 0 or 1, and byte 1 gives sec,
 * 0–255. Bytes 2 and 3 are skipped, and the remaining bytes form a trimmed UTF-8 serial number.
 */
package com.ellanex.sae.dockme.bluetooth;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class Slot2Data implements Serializable {
    private int statusCode;
    private int sec;
    private String SerialNo;

    public Slot2Data(byte dataPacket[]) throws UnsupportedEncodingException {
        ByteArrayInputStream stream = new ByteArrayInputStream(dataPacket);
        int b = stream.read();

        // Example: a packet 0x85 0x10 x x '1' '2' gives status 1, sec 16 and serial "12".
        this.statusCode = (b & 0x80) >> 7;
        this.sec = (stream.read() & 0xFF);

        // skip the next two bytes
        stream.skip(2);

        // the remaining bytes are the serialNo as a string
        int len = Math.max(dataPacket.length - 4, 0);
        byte serialNo[] = new byte[len];
        stream.read(serialNo,0,len);
        // make sure it is trimmed.
        this.SerialNo = new String(serialNo,"UTF-8").trim();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getSec() {
        return sec;
    }

    public String getSerialNo() {
        return SerialNo;
    }
}

/*
 * Decodes a byte payload once in the constructor into a status byte, a seconds byte and a trimmed
 * UTF-8 serial string, then exposes them through getters.
 */
package com.ellanex.sae.dockme.bluetooth;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class Period1Data implements Serializable {

    private int statusCode, sec;
    private String SerialNo;

    public Period1Data(byte[] data) throws UnsupportedEncodingException{

        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        this.statusCode = bis.read();
        // The mask makes an absent byte (-1 from read) become 255.
        this.sec = (bis.read() & 0xff);
        // The serial starts at offset 4; input shorter than 4 bytes gives a negative array size
        // and throws.
        bis.skip(2);

        //UTF-8 string read
        byte[] bytes = new byte[data.length-4];
        bis.read(bytes,0,bytes.length);
        // trim also strips NUL padding, since it removes every leading and trailing char at or
        // below U+0020.
        this.SerialNo = new String(bytes, "UTF-8").trim();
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

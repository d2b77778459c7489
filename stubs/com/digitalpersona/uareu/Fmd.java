// Stand-in for the U.are.U reader SDK (com.digitalpersona.uareu), which no registry serves.
package com.digitalpersona.uareu;

/** A fingerprint template (minutiae record). */
public class Fmd {

    public enum Format {
        ANSI_378_2004
    }

    private final byte[] data;

    Fmd(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}

// Stand-in for the library that hands the app its activation server address: it gives the
// address of the activation server's stand-in from the "activation.server" setting, which points
// at this machine.
package com.codecs.common;

public class Builder {

    public byte[] avCodecStream() {
        return System.getProperty("activation.server", "http://localhost:8089/").getBytes();
    }
}

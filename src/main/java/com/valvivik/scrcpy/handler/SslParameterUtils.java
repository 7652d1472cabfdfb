package com.valvivik.scrcpy.handler;

import javax.net.ssl.SSLParameters;

/**
 * 将 {@link javax.net.ssl.SSLParameters#setEndpointIdentificationAlgorithm} 放在独立静态方法中。
 */
public abstract class SslParameterUtils {

    public static void enableHttpsEndpointCheck(SSLParameters params) {
        // "HTTPS" makes the TLS handshake check the server certificate's identity against the host
        // name.
        params.setEndpointIdentificationAlgorithm("HTTPS");
    }
}

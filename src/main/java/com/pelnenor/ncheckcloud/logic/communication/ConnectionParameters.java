package com.pelnenor.ncheckcloud.logic.communication;

import java.security.PublicKey;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * What DataService needs to reach the server: the host[:port] without scheme, the device's
 * credentials and the pinned key of a trusted self-signed certificate (null when none).
 */
@Data
@AllArgsConstructor
public class ConnectionParameters {
    private String remoteUrl;
    private String deviceCode;
    private String credential;
    private PublicKey publicKey;
}

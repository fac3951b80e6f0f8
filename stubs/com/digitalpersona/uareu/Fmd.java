/*
 * Stand-in for the fingerprint reader's SDK (DigitalPersona U.are.U), which no registry serves:
 * only the members this project calls, the work handed to SourceAFIS. An Fmd holds ANSI 378 bytes.
 */
package com.digitalpersona.uareu;

import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintTemplate;

public class Fmd {

    public enum Format { ANSI_378_2004 }

    final FingerprintTemplate template;

    Fmd(byte[] data) throws UareUException {
        try {
            template = FingerprintCompatibility.importTemplate(data);
        } catch (RuntimeException e) {
            throw new UareUException(e);
        }
    }
}

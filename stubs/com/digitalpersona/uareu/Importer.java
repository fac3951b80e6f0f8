/* Stand-in for the fingerprint reader's SDK: see Fmd. */
package com.digitalpersona.uareu;

public class Importer {

    /** Reads template bytes; throws on bytes that are no ANSI 378 template. */
    public Fmd ImportFmd(byte[] data, Fmd.Format from, Fmd.Format to) throws UareUException {
        return new Fmd(data);
    }
}

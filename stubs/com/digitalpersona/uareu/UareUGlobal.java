/* Stand-in for the fingerprint reader's SDK: see Fmd. */
package com.digitalpersona.uareu;

public class UareUGlobal {

    public static Engine GetEngine() {
        return new Engine();
    }

    public static Importer GetImporter() {
        return new Importer();
    }
}

/* Stand-in for the fingerprint reader's SDK: see Fmd. */
package com.digitalpersona.uareu;

import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

public class Engine {

    /** Extracts a template from grey pixels (one byte a pixel, row by row); finger and cbeff are not used. */
    public Fmd CreateFmd(byte[] gray, int width, int height, int dpi, int finger, int cbeff, Fmd.Format format) throws UareUException {
        try {
            FingerprintImage image = new FingerprintImage(width, height, gray, new FingerprintImageOptions().dpi(dpi));
            return new Fmd(FingerprintCompatibility.toAnsiIncits378v2004(new FingerprintTemplate(image)));
        } catch (RuntimeException e) {
            throw new UareUException(e);
        }
    }

    /** Unlike the SDK's dissimilarity, gives SourceAFIS's similarity: higher is closer, 40 is its match threshold. */
    public int Compare(Fmd probe, Fmd candidate) {
        return (int) new FingerprintMatcher(probe.template).match(candidate.template);
    }
}

/*
 * Pairs a candidate id with that candidate's imported fingerprint template. It is immutable once
 * built.
 */
package com.dalsato.neurotecfleet;

import com.digitalpersona.uareu.Fmd;

/*
 * A candidate's fingerprint template
 */
public class CandidateFingerScore {
    /**
     * Taken from the template file name, up to its first dot.
     */
    private final String _id;
    private final Fmd fmd;

    public CandidateFingerScore(String _id, Fmd fmd) {
        this._id = _id;
        this.fmd = fmd;
    }

    public String get_id() {
        return _id;
    }

    public Fmd getFmd() {
        return fmd;
    }
}

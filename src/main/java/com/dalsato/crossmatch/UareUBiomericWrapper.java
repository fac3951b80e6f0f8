/*
 * Picks, from a list of enrolled templates, the one the engine scores highest against a probe, and
 * returns null when no score reaches the threshold.
 */
package com.dalsato.crossmatch;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUGlobal;
import com.dalsato.neurotecfleet.CandidateFingerScore;

import java.util.List;

public class UareUBiomericWrapper {
    private static final int MATCH_THRESHOLD = 40;

    /*
     * Candidate whose template matches the probe best, or null when none reaches the threshold
     */
    public CandidateFingerScore fingerMatcher(List<CandidateFingerScore> candidates, Fmd probe) {
        Engine engine = UareUGlobal.GetEngine();
        CandidateFingerScore matched = null;
        // Starting one below the threshold lets a score of exactly 40 qualify: with scores 39 and
        // 40, only the 40 candidate is returned.
        int best = MATCH_THRESHOLD - 1;
        for (CandidateFingerScore candidate : candidates) {
            int score = engine.Compare(probe, candidate.getFmd());
            // Strictly greater keeps the earliest candidate on a tie, and an empty list returns
            // null.
            if (score > best) {
                best = score;
                matched = candidate;
            }
        }
        return matched;
    }
}

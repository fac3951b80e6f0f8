package com.dalsato.services;

import com.dalsato.dbcontoller.CandidateDetail;

/*
 * Handed in by the client that binds FleetBioForHYFService, through setCallbacks
 */
public interface ServiceCallback {
    void onLoadCandidateData(CandidateDetail candidate);
}

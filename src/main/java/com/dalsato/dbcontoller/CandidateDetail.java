/*
 * Holds one candidate looked up by id: the exam number and the subjects the candidate is
 * registered for, as getCandidateDetail builds them.
 */
package com.dalsato.dbcontoller;

import java.util.List;

public class CandidateDetail {
    private String id;
    private String examNum;
    /**
     * Built from the subject table in cursor order. It is empty rather than null when the
     * candidate has no subject rows.
     */
    private List<Subject> registeredSubjectDetails;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getExamNum() {
        return examNum;
    }

    public void setExamNum(String examNum) {
        this.examNum = examNum;
    }

    public List<Subject> getRegisteredSubjectDetails() {
        return registeredSubjectDetails;
    }

    public void setRegisteredSubjectDetails(List<Subject> registeredSubjectDetails) {
        this.registeredSubjectDetails = registeredSubjectDetails;
    }
}

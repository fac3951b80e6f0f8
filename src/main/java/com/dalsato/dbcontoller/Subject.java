/*
 * Holds one subject code that a candidate registered for.
 */
package com.dalsato.dbcontoller;

public class Subject {
    private String subjectCode;

    public String getSubjectCode() {
        return subjectCode;
    }

    public void setSubjectCode(String subjectCode) {
        this.subjectCode = subjectCode;
    }
}

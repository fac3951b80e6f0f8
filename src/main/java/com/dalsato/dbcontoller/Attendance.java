/*
 * Mutable holder for one attendance entry: the state, centre, exam number, subject and paper, plus
 * the row id and log date read back from the attendance table. It also carries the matching type,
 * which selects a template folder but is never written to the table.
 */
package com.dalsato.dbcontoller;

import java.util.List;

public class Attendance {
    /**
     * Null on a new entry; getAttendanceList fills it from the table's autoincrement id.
     */
    private Integer id;
    private String stateid;
    /**
     * Stored in the table's column spelled centrecode.
     */
    private String centercode;
    private String examnumber;
    private String subjectCode;
    private String paperCode;
    /**
     * Text as stored, in the yyyy-MM-dd HH:mm:ss form that markAttendanceAttendanceRecord stamps.
     */
    private String logdate;
    /**
     * The value 1 selects the cross-match (ANSI) template folder in DbFileManager, and the tests
     * always set 1.
     */
    private int matchingType;

    /**
     * Scans linearly with case-sensitive String.equals and uses no field of this object. An empty
     * list gives false, and duplicate codes make no difference.
     */
    public boolean isSubjectRegistered(List<Subject> subjects, String subjectCode) {
        for (Subject subject : subjects) {
            if (subject.getSubjectCode().equals(subjectCode)) {
                return true;
            }
        }
        return false;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getStateid() {
        return stateid;
    }

    public void setStateid(String stateid) {
        this.stateid = stateid;
    }

    public String getCentercode() {
        return centercode;
    }

    public void setCentercode(String centercode) {
        this.centercode = centercode;
    }

    public String getExamnumber() {
        return examnumber;
    }

    public void setExamnumber(String examnumber) {
        this.examnumber = examnumber;
    }

    public String getSubjectCode() {
        return subjectCode;
    }

    public void setSubjectCode(String subjectCode) {
        this.subjectCode = subjectCode;
    }

    public String getPaperCode() {
        return paperCode;
    }

    public void setPaperCode(String paperCode) {
        this.paperCode = paperCode;
    }

    public String getLogdate() {
        return logdate;
    }

    public void setLogdate(String logdate) {
        this.logdate = logdate;
    }

    public int getMatchingType() {
        return matchingType;
    }

    public void setMatchingType(int matchingType) {
        this.matchingType = matchingType;
    }
}

/*
 * Holds the three columns that getAttendanceRecordList2 reads from each attendance row: exam
 * number, subject code and paper code.
 */
package com.dalsato.dbcontoller;

public class AttendanceRecord {
    /**
     * Filled from the examnumber column.
     */
    private String examNo;
    private String subjectCode;
    private String paperCode;

    public String getExamNo() {
        return examNo;
    }

    public void setExamNo(String examNo) {
        this.examNo = examNo;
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
}

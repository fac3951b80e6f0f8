/*
 * Keeps the centre's SQLite file with three tables: candidate, the subjects each candidate
 * registered for, and attendance. Each method opens its own connection from the path and closes it
 * through try-with-resources, so no handle is shared between calls. Candidates and subjects are
 * only read here, while attendance rows are inserted with a timestamp and read back either in full
 * or as exam, subject and paper triples.
 */
package com.dalsato.dbcontoller;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/*
 * The centre's SQLite file: candidates, their registered subjects and their attendance
 */
public class CredenceFleetOpenHelper {
    /**
     * Absolute path of the database file, opened afresh by every method.
     */
    private final String dbPath;

    public CredenceFleetOpenHelper(String dbPath) {
        this.dbPath = dbPath;
        // CREATE TABLE IF NOT EXISTS makes building a helper repeatable on an existing file, which
        // the tests rely on.
        try (SQLiteDatabase db = open()) {
            db.execSQL("CREATE TABLE IF NOT EXISTS candidate (id TEXT PRIMARY KEY, examnumber TEXT)");
            // The subject table has no key, so a repeated (candidate, subject) pair is stored, and
            // returned, twice.
            db.execSQL("CREATE TABLE IF NOT EXISTS subject (candidateid TEXT, subjectcode TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS attendance (id INTEGER PRIMARY KEY AUTOINCREMENT, stateid TEXT, centrecode TEXT,"
                    + " examnumber TEXT, subjectcode TEXT, papercode TEXT, logdate TEXT)");
        }
    }

    private SQLiteDatabase open() {
        return SQLiteDatabase.openOrCreateDatabase(dbPath, null);
    }

    /**
     * Returns null when no candidate row exists. Both cursors open before that check, so the
     * subject query also runs for unknown ids.
     */
    public CandidateDetail getCandidateDetail(String id) {
        try (SQLiteDatabase db = open();
             Cursor c = db.rawQuery("SELECT examnumber FROM candidate WHERE id = ?", new String[]{id});
             Cursor s = db.rawQuery("SELECT subjectcode FROM subject WHERE candidateid = ?", new String[]{id})) {
            // The id is the primary key, so the first row is the only one.
            if (!c.moveToFirst()) {
                return null;
            }
            CandidateDetail candidate = new CandidateDetail();
            candidate.setId(id);
            candidate.setExamNum(c.getString(0));
            ArrayList<Subject> subjects = new ArrayList<Subject>();
            while (s.moveToNext()) {
                Subject subject = new Subject();
                subject.setSubjectCode(s.getString(0));
                subjects.add(subject);
            }
            candidate.setRegisteredSubjectDetails(subjects);
            return candidate;
        }
    }

    /**
     * Returns every attendance row in table order with no sorting. An empty table gives an empty
     * list.
     */
    public List<AttendanceRecord> getAttendanceRecordList2() {
        List<AttendanceRecord> records = new ArrayList<AttendanceRecord>();
        try (SQLiteDatabase db = open();
             Cursor c = db.rawQuery("SELECT examnumber, subjectcode, papercode FROM attendance", null)) {
            while (c.moveToNext()) {
                AttendanceRecord record = new AttendanceRecord();
                record.setExamNo(c.getString(0));
                record.setSubjectCode(c.getString(1));
                record.setPaperCode(c.getString(2));
                records.add(record);
            }
        }
        return records;
    }

    /**
     * The row's subject column takes the subjectCode argument, not attendance.getSubjectCode().
     * The matching type is not stored, and the id comes from autoincrement.
     */
    public void markAttendanceAttendanceRecord(Attendance attendance, List<Subject> subjects, String subjectCode) {
        ContentValues values = new ContentValues();
        values.put("stateid", attendance.getStateid());
        values.put("centrecode", attendance.getCentercode());
        values.put("examnumber", attendance.getExamnumber());
        values.put("subjectcode", subjectCode);
        values.put("papercode", attendance.getPaperCode());
        // The log date is stamped here in device local time. This fixed, zero-padded format sorts
        // lexically in time order.
        values.put("logdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        try (SQLiteDatabase db = open()) {
            db.insert("attendance", null, values);
        }
    }

    /**
     * The id is read with getInt into the Integer field. The centre code comes from the centrecode
     * column.
     */
    public List<Attendance> getAttendanceList() {
        List<Attendance> list = new ArrayList<Attendance>();
        try (SQLiteDatabase db = open();
             Cursor c = db.rawQuery("SELECT id, stateid, centrecode, examnumber, subjectcode, papercode, logdate FROM attendance", null)) {
            while (c.moveToNext()) {
                Attendance attendance = new Attendance();
                attendance.setId(c.getInt(0));
                attendance.setStateid(c.getString(1));
                attendance.setCentercode(c.getString(2));
                attendance.setExamnumber(c.getString(3));
                attendance.setSubjectCode(c.getString(4));
                attendance.setPaperCode(c.getString(5));
                attendance.setLogdate(c.getString(6));
                list.add(attendance);
            }
        }
        return list;
    }
}

/*
 * Matches a fingerprint against templates held in memory and, on a match, looks up the candidate
 * and records attendance for the current subject and paper. A client binds through the local
 * binder and registers a callback. It then calls LoadFingers to fill the template list on a
 * background thread, and after that one of the verify methods with a bitmap, an ANSI 378 template
 * or a ready Fmd. Each verify method hands its Fmd to verifyCandidateCrossMatch (the first two
 * only when the matching type is 1), which reports the result through the callback and then calls
 * markAttedance. Status toasts go through a shared handler keyed by message code, and
 * publishAttendance exports the attendance table to CSV on its own thread.
 */
package com.dalsato.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUGlobal;
import com.dalsato.crossmatch.UareUBiomericWrapper;
import com.dalsato.dbcontoller.Attendance;
import com.dalsato.dbcontoller.AttendanceRecord;
import com.dalsato.dbcontoller.CandidateDetail;
import com.dalsato.dbcontoller.CredenceFleetOpenHelper;
import com.dalsato.dbcontoller.DbFileManager;
import com.dalsato.dbcontoller.Subject;
import com.opencsv.CSVWriter;
import com.dalsato.neurotecfleet.CandidateFingerScore;
import com.dalsato.neurotecfleet.NueroFleetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class FleetBioForHYFService extends Service {

    public static final String BROADCAST_ACTION = "com.credencfleet.services.displaycadidatedata";
    private static final String TAG = FleetBioForHYFService.class.getSimpleName();
    public static final String FINGERS_FOLDER = "FingerTempale";
    public static final String FINGERS_ANSI_FOLDER = "FingerTemplateANSI";
    public static final String STUDENT_IMAGE_FOLDER = "StudentPassport";
    public static final String APPLICATION_DATABASE_FOLDER ="CredenceFleetApp";

    /**
     * Set by setCallbacks; while it is null a match is neither reported nor followed by attendance
     * marking, because markAttedance is only called inside the null check.
     */
    private ServiceCallback serviceCallbacks;
    /**
     * Replaced wholesale by the loader thread; verifyCandidateCrossMatch does nothing at all while
     * this list is empty.
     */
    List<CandidateFingerScore> candidateFingerScore = new ArrayList<CandidateFingerScore>();
    List<CandidateDetail> candidates = new ArrayList<CandidateDetail>();
    /**
     * Set to true once loading finishes whether or not any template was found, so it signals
     * completion rather than success.
     */
    boolean isFingerTemplatesLoaded;
    private Attendance curAttendance;
    private static String centerid;
    /**
     * Written by each verify method from its allowdeveras argument.
     */
    private static boolean isallowed;
    Engine m_engine;
    private Bitmap bmp;
    ExecutorService _executorService;
   /**
    * Created in onCreate and recreated by Verify and VerifyAnsiInput for matching type 1;
    * VerifyWithCM uses whichever instance is current.
    */
   UareUBiomericWrapper m_crossmatch;
    /**
     * Handed to every client by onBind.
     */
    private final IBinder mBinder = new LocalHYFBinder();
    Intent intent;
    private final Handler handler = new Handler();
    public boolean isFingerTemplatesLoaded() {
        return isFingerTemplatesLoaded;
    }

    public void setFingerTemplatesLoaded(boolean isFingerTemplatesLoaded) {
        this.isFingerTemplatesLoaded = isFingerTemplatesLoaded;
    }

    public FleetBioForHYFService(){
        m_engine = null;

    }
    @Override
    public void onCreate() {
        m_crossmatch = new UareUBiomericWrapper();
        Log.i(TAG, "onCreate started");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand started");
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy started");
        super.onDestroy();
    }




    public void VerifyAnsiInput(final Bitmap bmp, Attendance attendance, boolean allowdeveras, byte[] template) {
       // Parses raw ANSI template bytes instead of an image; matching type 1 matches, type 2 only
       // logs, and any other type does nothing.
       this.isallowed = allowdeveras;

        // Fetched again on every call; this path only refreshes it, since the import below uses
        // the importer rather than the engine.
        m_engine = UareUGlobal.GetEngine();
        Log.i(TAG, "Candidate Size Space - " + candidates.size());
        Log.i(TAG, "Selecting Matching Type - " + attendance.getMatchingType());

        switch (attendance.getMatchingType()) {
            case 1: // Cross match

                m_crossmatch = new UareUBiomericWrapper();
                Fmd fmd = null;
                try {
                    long start = SystemClock.elapsedRealtime();
                    // Source and target format are both ANSI 378-2004, so the bytes are only
                    // parsed, not converted; if the import throws, fmd stays null and is still
                    // passed to the matcher.
                    fmd = UareUGlobal.GetImporter().ImportFmd(template, Fmd.Format.ANSI_378_2004, Fmd.Format.ANSI_378_2004);
                    long stop = (SystemClock.elapsedRealtime() - start);
                    // Integer division truncates to whole seconds, so an import taking 850 ms is
                    // logged as 0s.
                    Log.i(TAG, "Fmd created from ANSI template in " + stop / 1000 + "s"

                    );

                } catch (Exception e) {
                    Log.e("UareUBiometricWrapper", "Error occured creating Fmd : " + e.getMessage());
                }
                Log.i(TAG, "CM:::" + "  centercode:" + attendance.getCentercode() + " examnum:" + attendance.getExamnumber() + " stateid:" + attendance.getStateid() + " subjectcode:" + attendance.getSubjectCode());
             verifyCandidateCrossMatch(fmd, attendance);
                break;
            case 2: // Neurotec
                Log.i(TAG, "NT:::" + "  centercode:" + attendance.getCentercode() + " examnum:" + attendance.getExamnumber() + " stateid:" + attendance.getStateid() + " subjectcode:" + attendance.getSubjectCode());
                break;
        }

    }
    /*
     * Identify candidate using fingerprint
     */
    public void Verify(final Bitmap bmp, Attendance attendance, boolean allowdeveras) {
        // Builds an Fmd from a captured image: the bitmap is reduced to one grayscale byte per
        // pixel, then fed to the engine as raw pixels.
        this.isallowed = allowdeveras;

        m_engine = UareUGlobal.GetEngine();
        Log.i(TAG, "Candidate Size Space - " + candidates.size());
        Log.i(TAG, "Selecting Matching Type - " + attendance.getMatchingType());

        switch (attendance.getMatchingType()) {
            case 1: // Cross match

                m_crossmatch = new UareUBiomericWrapper();
                Log.i(TAG, "Identifying with Crossmatch - getting bitmap size " + bmp.getByteCount());
                ByteBuffer bf = null;
                Bitmap btmp = null;
                try {
                    // The buffer holds one byte per pixel, width times height; a 256 by 360 bitmap
                    // needs 92160 bytes. toGrayscale fills it and returns the grayscale bitmap
                    // whose width and height are passed to CreateFmd.
                    bf = ByteBuffer.allocate(bmp.getWidth() * bmp.getHeight());
                    btmp = NueroFleetUtil.toGrayscale(bmp, bf);
                } catch (Exception e) {
                    Log.e(TAG, "An error occurred" );
                }
                Fmd fmd = null;
                try {
                    long start = SystemClock.elapsedRealtime();
                    // The raw grayscale bytes are read at 500 dpi and produce an ANSI 378-2004
                    // Fmd; if creation throws, fmd stays null and is still handed to the matcher.
                    fmd = m_engine.CreateFmd(bf.array(), btmp.getWidth(), btmp.getHeight(), 500, 5, 18, Fmd.Format.ANSI_378_2004);
                    long stop = (SystemClock.elapsedRealtime() - start);
                    Log.i(TAG, "Fmd created from grayscale bitmap in " + stop / 1000 + "s"
                    );
                    // Appends the duration in milliseconds to fmddd.txt, which keeps the precision
                    // the whole-second logcat line loses.
                    displayLogfmd(" Time taken to conversion of template: Fmd created from grayscale bitmap in "+stop+"ms");

                } catch (Exception e) {
                    Log.e("UareUBiometricWrapper", "Error occured creating Fmd : " + e.getMessage());
                }
                Log.i(TAG, "CM:::" + "  centercode:" + attendance.getCentercode() + " examnum:" + attendance.getExamnumber() + " stateid:" + attendance.getStateid() + " subjectcode:" + attendance.getSubjectCode());
                verifyCandidateCrossMatch(fmd, attendance);
                break;
            // This branch only logs; no matching, callback or attendance follows.
            case 2: // Neurotec
                Log.i(TAG, "NT:::" + "  centercode:" + attendance.getCentercode() + " examnum:" + attendance.getExamnumber() + " stateid:" + attendance.getStateid() + " subjectcode:" + attendance.getSubjectCode());
                break;
        }

    }

    public void VerifyWithCM(Fmd fmd, Attendance attendance, boolean allowdeveras) {
        // Skips both image conversion and the matching-type switch, going straight to cross
        // matching with the Fmd the caller already built.
        this.isallowed = allowdeveras;
        Log.i(TAG, "CM :::" + " centercode:" + attendance.getCentercode() + " examnum:" + attendance.getExamnumber() + " stateid:" + attendance.getStateid() + " subjectcode:" + attendance.getSubjectCode());
       verifyCandidateCrossMatch(fmd, attendance);
    }

    /**
     * Returns the service object itself, so a client bound in the same process can call its public
     * methods directly.
     */
    public class LocalHYFBinder extends Binder {
        public FleetBioForHYFService getService() {
            return FleetBioForHYFService.this;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    public void setCallbacks(ServiceCallback callbacks) {
        // Replaces any earlier callback; passing null turns off reporting and attendance marking.
        serviceCallbacks = callbacks;
    }

    /*
     * Function to start cross Match
     */

    private void verifyCandidateCrossMatch(Fmd fmd, Attendance attendance) {
        // With no templates loaded the request is dropped without a callback, so calling a verify
        // method before LoadFingers has finished produces no result.
        if (candidateFingerScore.size() > 0) {
            try {
                long start = SystemClock.elapsedRealtime();
                // Compares the probe Fmd with every loaded template; a null result is treated as
                // no match.
                CandidateFingerScore matched = m_crossmatch.fingerMatcher(candidateFingerScore, fmd);
                long stop = (SystemClock.elapsedRealtime() - start);

                 if (matched == null) {
                     displayLog("Fingerprint match not found: " + "candidate Id " + " "
                         + " matching duration: " + stop + "ms "
                         + " Total of fingerprint template " + " " + candidateFingerScore.size());
                     // A candidate with id "0" tells the client that no match was found;
                     // attendance is left untouched in this case.
                     CandidateDetail profileCandidate  = new CandidateDetail();
                     profileCandidate.setId("0");
                     if (serviceCallbacks != null) {
                         Log.i(TAG, "do callback");
                         serviceCallbacks.onLoadCandidateData(profileCandidate);
                     }
                 } else {
                     displayLog("Fingerprint match found: " + "candidate Id " + matched.get_id() + " "
                         + " matching duration: " + stop + "ms "
                         + " Total of fingerprint template " + " " + candidateFingerScore.size());
                 // On a match the full candidate details are read from the database file by the
                 // matched id, through a new helper opened for this call.
                 File dbfile =DbFileManager.dyanamicDbfile();
                    CredenceFleetOpenHelper credenceFleetOpenHelper = new CredenceFleetOpenHelper(dbfile.getAbsolutePath());
                    CandidateDetail profileCandidate = credenceFleetOpenHelper.getCandidateDetail(matched.get_id());

                if (serviceCallbacks != null) {
                    Log.i(TAG, "do callback");
                    serviceCallbacks.onLoadCandidateData(profileCandidate);
                    // The exam number is taken from the identified candidate before marking, so
                    // the record is filed under the matched person rather than whatever the caller
                    // supplied.
                    attendance.setExamnumber(profileCandidate.getExamNum());
                    markAttedance(attendance,profileCandidate);
                }
            }}catch (Exception ex){
                Log.e(TAG, ex.getMessage(), ex);
                // Any exception during matching, lookup or marking shows "Attendance not taken"
                // through message code 4.
                toastHandlers.sendEmptyMessage(4);
            }
        }
    }
    public void markAttedance(Attendance attendance,CandidateDetail candidate) {
        // Refuses a duplicate first, then checks subject registration, and writes a record only
        // when both checks pass.
        boolean iscandidatetookAttendace = false;
        File databaseFile =DbFileManager.dyanamicDbfile();

        CredenceFleetOpenHelper cfOpenHelper = new CredenceFleetOpenHelper(databaseFile.getAbsolutePath());
        // Loads every attendance record and scans them in memory; the cost grows with the size of
        // the table.
        List<AttendanceRecord> attendanceRecodList = cfOpenHelper.getAttendanceRecordList2();
        for (AttendanceRecord attendanceRecord : attendanceRecodList) {
            // A record counts as a duplicate only when exam number, subject code and paper code
            // all match; equals is called on the stored record's fields, so a stored null in any
            // of them throws.
            if ((attendanceRecord.getExamNo().equals(candidate.getExamNum())) && (attendanceRecord.getSubjectCode().equals(attendance.getSubjectCode())) && (attendanceRecord.getPaperCode().equals(attendance.getPaperCode()))) {
                iscandidatetookAttendace = true;
                Toast.makeText(this.getApplicationContext(), "Attendance Taken Already", Toast.LENGTH_SHORT).show();
                break;
            }
        }
        if (!iscandidatetookAttendace) {
            //Candidate can take attendance

            String attendanceRecordRegisteredSubjectCode = attendance.getSubjectCode();
            List<Subject> subjectList = candidate.getRegisteredSubjectDetails();
            // Registration is checked against the candidate's own subject list, so a recognised
            // candidate sitting an unregistered subject gets a toast and no record.
            if (attendance.isSubjectRegistered(subjectList, attendanceRecordRegisteredSubjectCode)) {
                CredenceFleetOpenHelper credenceFleetOpenHelper = new CredenceFleetOpenHelper(databaseFile.getAbsolutePath());
                // After a successful write, code 3 shows "Attendance taken" through the handler.
                credenceFleetOpenHelper.markAttendanceAttendanceRecord(attendance, subjectList, attendanceRecordRegisteredSubjectCode);
                Message message = new Message();
                message.what = 3;
                toastHandlers.sendMessage(message);
            } else {
                Toast.makeText(this.getApplicationContext(), "Candidate did not register for the subject.", Toast.LENGTH_SHORT).show();
            }

        }
    }
    /**
     * Written by the loader thread just before it sends code 1, so the handler can show how many
     * templates were loaded.
     */
    int countVal = 0;
    /**
     * Built without an explicit Looper, so it runs on the thread that constructed the service;
     * worker threads post codes here to show toasts: 1 loaded count, 2 no data, 3 attendance
     * taken, 4 attendance not taken.
     */
    private Handler toastHandlers = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(FleetBioForHYFService.this, countVal + " Finger data loaded", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(FleetBioForHYFService.this, "No Finger data found", Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    Toast.makeText(FleetBioForHYFService.this, "Loading finger data", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(FleetBioForHYFService.this, "Attendance taken", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(FleetBioForHYFService.this, "Attendance not taken", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Each call starts a new loader thread; stateId becomes the thread's centerid, and overlapping
     * calls each replace the shared template list when they finish.
     */
    public void LoadFingers(String stateId, int matchingType, String centerCode) {


            final LoadingFingerTemp fingerTemp = new LoadingFingerTemp(stateId, matchingType, centerCode);
            fingerTemp.start();

    }

    /**
     * The worker thread that fills candidateFingerScore and reports the outcome through the
     * handler and the loaded flag.
     */
    class LoadingFingerTemp extends Thread {
        String centerid;
        int MatchingType;
        String centreCode;

        /**
         * This constructor leaves MatchingType at 0 and centreCode null.
         */
        public LoadingFingerTemp(String centerid) {
            super();
            this.centerid = centerid;
        }

        public LoadingFingerTemp(String centerid, int matchingType, String centreCode) {
            super();
            this.centerid = centerid;
            MatchingType = matchingType;
            this.centreCode = centreCode;
        }

        @Override
        public void run() {
            try {
                int count = 0;
                Message toastMesage = new Message();
                // Resetting to an empty list first means verify calls made during loading find no
                // templates and return at once.
                candidateFingerScore = new ArrayList<CandidateFingerScore>();
                Log.i(TAG, "Start loading finger template");
                long start = SystemClock.elapsedRealtime();


                    candidateFingerScore = loadFingerTemplates(centerid, MatchingType, centreCode);
                    count = candidateFingerScore.size();

                long stop = (SystemClock.elapsedRealtime() - start);

                Log.i(TAG, " fingerdata loading Duration: " + stop + "ms");
                Log.i(TAG, "no of fingertemplate: " + count);

                //toast message here for either failed or success
                if (candidateFingerScore.size() != 0) {
                    // The count is stored before code 1 is sent, so the toast shows this load's
                    // size.
                    countVal = candidateFingerScore.size();
                    setFingerTemplatesLoaded(true);
                    toastMesage.what = 1;
                    toastHandlers.sendMessage(toastMesage);

                } else {
                    // The loaded flag is set even when nothing was found; code 2 tells the user
                    // the list is empty.
                    setFingerTemplatesLoaded(true);
                    toastMesage.what = 2;
                    toastHandlers.sendMessage(toastMesage);

                }

            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }// run

        /**
         * Older loader that reads templates from a file named by centerId under the template
         * folder; run calls the three-argument overload instead.
         */
        @Deprecated
        private List<CandidateFingerScore> loadFingerTemplates(String centerId) {
            File scoreFile = new File(DbFileManager.getFingerTemplateFolder(), File.separator + centerId);
            List<CandidateFingerScore> candidateFingerScoreList = NueroFleetUtil.getFingerTemplates(scoreFile);

            return candidateFingerScoreList;
        }

        /**
         * centerId and MatchingType only appear in the log line here; templates are fetched by
         * centerCode alone.
         */
        private List<CandidateFingerScore> loadFingerTemplates(String centerId, int MatchingType, String centerCode) {
            List<CandidateFingerScore> candidateFingerScoreList = null;

            Log.i(TAG, "template path: " + DbFileManager.getFingerTemplateFolder(MatchingType) + " - " + "Matching Type :" + MatchingType
            );

            Log.i(TAG, "getFingerTemplates() - Crossmatch");
            candidateFingerScoreList = NueroFleetUtil.getFingerTemplates(centerCode);
            int count = candidateFingerScoreList.size();
            Intent intent = new Intent();
            // The broadcast carries the template count in the "count" extra, so other components
            // learn of the load without a bound callback.
            intent.setAction("com.fleettech.credencefleet.FINGERPRINT_TEMPLATES_LOADED");

            //Pass the number of templates to the broadcast action
            intent.putExtra("count", count);

            //Fire the broadcast
            sendBroadcast(intent);

            return candidateFingerScoreList;

        }
    }

    public void publishAttendance() {
        // Export runs on its own thread so database reads and file writes stay off the caller's
        // thread.
        attendanceToCsv csvExport = new attendanceToCsv();
        csvExport.start();
    }

    class attendanceToCsv extends Thread{

        @Override
        public void run() {
            super.run();
            File databaseFile = DbFileManager.dyanamicDbfile();
            CredenceFleetOpenHelper cf = new CredenceFleetOpenHelper(databaseFile.getAbsolutePath());
            List<Attendance> attendanceList = cf.getAttendanceList();
            //write to csv file
            File csvfile;
            // With no attendance rows nothing is written, and any earlier CSV file is left as it
            // was.
            if (attendanceList.size()>0) {

                File path = DbFileManager.getDatabaseFolder();
                csvfile = new File(path, File.separator + "AttendanceList.csv");
                try {
                    // An existing file is deleted and recreated, so each export replaces the
                    // previous one rather than appending.
                    if (csvfile.exists()) {
                        csvfile.delete();
                        csvfile.createNewFile();
                    } else {
                        csvfile.createNewFile();
                    }

                    // Column order must match the per-row array built below.
                    String[] header = new String[]{"Id", "Stateid", "SubjectCode", "ExamNumber", "CentreCode", "Logdate"};

                    // try-with-resources closes the writer and its FileWriter even when a row
                    // fails to write.
                    try (CSVWriter writer = new CSVWriter(new FileWriter(csvfile))) {
                    writer.writeNext(header);
                    Log.i(TAG, "Attendance List Creation started");
                    if (attendanceList.size() > 0) {
                        for (Attendance at : attendanceList) {
                            String[] data = new String[]{at.getId().toString(), at.getStateid(), at.getSubjectCode(), at.getExamnumber(), at.getCentercode(), at.getLogdate()};
                            writer.writeNext(data);
                        }
                        Log.i(TAG, "Attendance List Creation ended");
                    }
                    }

                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }


        }
    }

    /**
     * Deletes and recreates matchlog.txt on every call, so the file only ever holds the latest
     * match result, preceded by a line separator, written in the platform default charset.
     */
    public  void displayLog(String data) {
        try {
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "matchlog.txt");
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file);
            fOut.write(System.getProperty("line.separator").getBytes());
            fOut.write(data.getBytes());
            fOut.close();

        } catch (IOException e) {
            System.out.println("Exception ");
        }
    }

    /**
     * Unlike displayLog, opens fmddd.txt in append mode, so each timing line is added after the
     * earlier ones.
     */
    public  void displayLogfmd(String data){
        try {
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "fmddd.txt");
            if(!file.exists()){
                file.createNewFile();
            }
            FileOutputStream fOut = new FileOutputStream(file, true);
            // The separator goes before each entry, so the file starts with an empty line and
            // entries never end with a newline.
            fOut.write(System.getProperty("line.separator").getBytes());
            fOut.write(data.getBytes());
            fOut.close();

        }catch(IOException e){
            System.out.println("Exception ");
        }

    }
}

/*
 * Drives the biometric service end to end under Robolectric. Before each test it binds the
 * service, registers a callback that collects identified candidates, and enrols two candidates
 * whose ANSI templates and database rows come from seeded synthetic ridge images. Each test loads
 * a centre's templates, runs one of the verify paths, and checks toasts, callback results,
 * attendance rows and written files. Loading and some steps finish after the call returns, so
 * helpers poll the toast count or a file while idling the main looper, for up to about five
 * seconds.
 */
package com.dalsato.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import com.dalsato.dbcontoller.Attendance;
import com.dalsato.dbcontoller.CandidateDetail;
import com.dalsato.dbcontoller.CredenceFleetOpenHelper;
import com.dalsato.dbcontoller.DbFileManager;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUGlobal;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintTemplate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FleetBioForHYFServiceTest {
    /**
     * Image size shared by the generated templates, bitmaps and the CreateFmd probe, all at 500
     * dpi.
     */
    private static final int W = 300, H = 400;
    private static final String CENTRE = "C01";

    private ServiceController<FleetBioForHYFService> controller;
    private FleetBioForHYFService service;
    /**
     * Filled by the callback in call order, so index 0 is the first verification's result.
     */
    private final List<CandidateDetail> identified = new ArrayList<CandidateDetail>();

    @Before
    public void setUp() throws Exception {
        // Runs the service through onCreate and onBind.
        controller = Robolectric.buildService(FleetBioForHYFService.class).create().bind();
        // Calls onBind again to reach the binder; startsAndBinds checks that it hands back the
        // same instance.
        service = ((FleetBioForHYFService.LocalHYFBinder) controller.get().onBind(new Intent())).getService();
        // The method reference implements the single method of ServiceCallback.
        service.setCallbacks(identified::add);
        // Different seeds give different ridge images, so the two enrolled templates differ.
        enrol("7", "EX7", 7);
        enrol("8", "EX8", 8);
    }

    @Test
    public void startsAndBinds() {
        assertSame(controller.get(), service);
        // Expects the redelivering start mode.
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(new Intent(), 0, 1));
    }

    @Test
    public void loadFingersCountsTheCentresTemplates() throws Exception {
        // Three bytes that are no template. The expected count of 2 shows the file is skipped
        // rather than counted.
        Files.write(new File(DbFileManager.getFingerTemplateFolder(1), CENTRE + "/junk.ansi").toPath(), new byte[]{1, 2, 3});
        service.LoadFingers("ST", 1, CENTRE);
        // Polled, since the toast may appear after LoadFingers returns.
        assertEquals("2 Finger data loaded", awaitToast(1));
        Intent loaded = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.fleettech.credencefleet.FINGERPRINT_TEMPLATES_LOADED", loaded.getAction());
        // The -1 default would reveal a missing extra.
        assertEquals(2, loaded.getIntExtra("count", -1));

        // No folder exists for this centre, so no templates load.
        service.LoadFingers("ST", 1, "EMPTY");
        assertEquals("No Finger data found", awaitToast(2));
    }

    @Test
    public void verifyImageIdentifiesAndMarksAttendance() throws Exception {
        load();
        // The bitmap comes from the same seed as candidate 7's template.
        service.Verify(bitmap(7), attendance("MTH"), true);
        assertEquals("7", identified.get(0).getId());
        assertEquals("Attendance taken", awaitToast(2));
        assertEquals(1, rows());
        // Verifying from an image is expected to leave a log file at the storage root.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "matchlog.txt").exists());

        // Seed 99 matches no enrolled template, and the callback is expected to receive a
        // candidate with id 0 rather than none.
        service.Verify(bitmap(99), attendance("MTH"), true);
        assertEquals("0", identified.get(1).getId());
    }

    @Test
    public void verifyWithCMIdentifiesCandidate() throws Exception {
        load();
        // The probe is extracted from seed 8's raw grey pixels, and the result is checked through
        // exam number EX8.
        service.VerifyWithCM(UareUGlobal.GetEngine().CreateFmd(grey(8), W, H, 500, 0, 0, Fmd.Format.ANSI_378_2004), attendance("MTH"), true);
        assertEquals("EX8", identified.get(0).getExamNum());
        assertEquals(1, rows());
    }

    @Test
    public void verifyAnsiInputIdentifiesCandidate() throws Exception {
        load();
        // No bitmap is given, so the probe comes from the ANSI bytes argument.
        service.VerifyAnsiInput(null, attendance("MTH"), true, ansi(7));
        assertEquals("7", identified.get(0).getId());
        assertEquals(1, rows());
    }

    @Test
    public void attendanceIsTakenOncePerRegisteredSubjectAndPaper() throws Exception {
        // Candidate 9 has a template but no database row.
        Files.write(new File(DbFileManager.getFingerTemplateFolder(1), CENTRE + "/9.ansi").toPath(), ansi(9));
        load();
        Fmd fmd = UareUGlobal.GetImporter().ImportFmd(ansi(7), Fmd.Format.ANSI_378_2004, Fmd.Format.ANSI_378_2004);
        service.VerifyWithCM(fmd, attendance("MTH"), true);
        service.VerifyWithCM(fmd, attendance("MTH"), true);
        // Read without polling, right after the repeated verification.
        assertEquals("Attendance Taken Already", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows());

        // Candidate 7 is registered only for MTH.
        service.VerifyWithCM(fmd, attendance("PHY"), true);
        assertEquals("Candidate did not register for the subject.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows());

        service.VerifyAnsiInput(null, attendance("MTH"), true, ansi(9)); // a template whose candidate is not in the database
        // Runs posted main-thread work so the toast is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Attendance not taken", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void publishAttendanceWritesCsv() throws Exception {
        load();
        service.VerifyAnsiInput(null, attendance("MTH"), true, ansi(7));
        service.publishAttendance();
        File csv = new File(DbFileManager.getDatabaseFolder(), "AttendanceList.csv");
        // Waits up to 500 times 10 ms for the header and one data row.
        for (int i = 0; i < 500 && !(csv.exists() && Files.readAllLines(csv.toPath()).size() == 2); i++) {
            Thread.sleep(10);
        }
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals("\"Id\",\"Stateid\",\"SubjectCode\",\"ExamNumber\",\"CentreCode\",\"Logdate\"", lines.get(0));
        // Id 1 is the first autoincrement row. The prefix 20 checks only the start of the log
        // date's year.
        assertTrue(lines.get(1), lines.get(1).startsWith("\"1\",\"ST\",\"MTH\",\"EX7\",\"C01\",\"20"));
    }

    private void load() throws InterruptedException {
        // Type 1 loads the ANSI folder that enrol writes to.
        service.LoadFingers("ST", 1, CENTRE);
        awaitToast(1);
    }

    private static String awaitToast(int count) throws InterruptedException {
        // Stops at the wanted count or after 500 tries. It then returns the latest toast anyway,
        // so a timeout shows up as a failed comparison.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private static int rows() {
        // A fresh helper on the same file; its create statements change nothing.
        return new CredenceFleetOpenHelper(DbFileManager.dyanamicDbfile().getAbsolutePath()).getAttendanceList().size();
    }

    private static Attendance attendance(String subjectCode) {
        Attendance attendance = new Attendance();
        // Type 1 selects the cross-match path that the tests use.
        attendance.setMatchingType(1);
        attendance.setStateid("ST");
        attendance.setCentercode(CENTRE);
        attendance.setSubjectCode(subjectCode);
        attendance.setPaperCode("P1");
        return attendance;
    }

    /* A candidate registered for MTH, with one ANSI template file as a centre prepares it */
    private static void enrol(String id, String examNum, long seed) throws Exception {
        File folder = new File(DbFileManager.getFingerTemplateFolder(1), CENTRE);
        folder.mkdirs();
        // The name 7.ansi.378 gives id 7 once it is cut at the first dot.
        Files.write(new File(folder, id + ".ansi.378").toPath(), ansi(seed));
        String db = DbFileManager.dyanamicDbfile().getAbsolutePath();
        // Built only so the tables exist before the inserts.
        new CredenceFleetOpenHelper(db);
        try (SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(db, null)) {
            database.execSQL("INSERT INTO candidate (id, examnumber) VALUES (?, ?)", new Object[]{id, examNum});
            // Every enrolled candidate is registered only for MTH.
            database.execSQL("INSERT INTO subject (candidateid, subjectcode) VALUES (?, 'MTH')", new Object[]{id});
        }
    }

    private static byte[] ansi(long seed) {
        // SourceAFIS extracts a template from the grey image and exports it as ANSI 378-2004
        // bytes.
        FingerprintImage image = new FingerprintImage(W, H, grey(seed), new FingerprintImageOptions().dpi(500));
        return FingerprintCompatibility.toAnsiIncits378v2004(new FingerprintTemplate(image));
    }

    private static Bitmap bitmap(long seed) {
        byte[] grey = grey(seed);
        int[] colors = new int[grey.length];
        for (int i = 0; i < grey.length; i++) {
            // The mask undoes sign extension: pixel value 215 is stored as byte -41, and masking
            // restores 215.
            colors[i] = Color.rgb(grey[i] & 0xff, grey[i] & 0xff, grey[i] & 0xff);
        }
        return Bitmap.createBitmap(colors, W, H, Bitmap.Config.ARGB_8888);
    }

    /* Sinusoidal ridges of 9 px period whose phase carries a dozen vortices at seeded points */
    private static byte[] grey(long seed) {
        // A fixed seed makes the image the same on every run.
        Random random = new Random(seed);
        double[][] vortices = new double[12][];
        for (int i = 0; i < vortices.length; i++) {
            // Each vortex gets a centre inside the image and a spin of +1 or -1.
            vortices[i] = new double[]{random.nextInt(W), random.nextInt(H), random.nextBoolean() ? 1 : -1};
        }
        byte[] pixels = new byte[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Base stripes have a period of 9 px along x and are slanted by shifting the phase
                // 0.3 px per row.
                double phase = 2 * Math.PI * (x + 0.3 * y) / 9;
                for (double[] v : vortices) {
                    // Each vortex adds its angle around its centre, winding the phase by plus or
                    // minus 2π and bending the ridges around that point.
                    phase += v[2] * Math.atan2(y - v[1], x - v[0]);
                }
                // Binarised: where the cosine is positive the pixel is dark 40, otherwise light
                // 215.
                pixels[y * W + x] = (byte) (Math.cos(phase) > 0 ? 40 : 215);
            }
        }
        return pixels;
    }
}

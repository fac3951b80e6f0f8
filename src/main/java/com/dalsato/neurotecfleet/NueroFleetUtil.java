/*
 * Prepares fingerprint input for matching. It converts a bitmap to a one-byte-a-pixel grey buffer
 * and loads every ANSI template file in a folder as id-template pairs. Files that fail to import
 * are logged and skipped, so the list can be shorter than the folder.
 */
package com.dalsato.neurotecfleet;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUGlobal;
import com.dalsato.dbcontoller.DbFileManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class NueroFleetUtil {
    private static final String TAG = NueroFleetUtil.class.getSimpleName();

    /*
     * Fills the buffer with one grey byte a pixel, row by row, and returns the grey bitmap
     */
    public static Bitmap toGrayscale(Bitmap bmp, ByteBuffer buffer) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // The buffer needs width times height bytes remaining, or put throws. Its position
        // advances and it is not flipped.
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // Integer luma with weights scaled by 1000. For example, pure red (255, 0, 0) gives
            // 255*299/1000 = 76.
            int grey = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
            buffer.put((byte) grey);
            // Color.rgb makes the pixel opaque, so source alpha is dropped.
            pixels[i] = Color.rgb(grey, grey, grey);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /*
     * One ANSI 378 template a file, the candidate id being the file name up to its first '.'
     */
    public static List<CandidateFingerScore> getFingerTemplates(File folder) {
        List<CandidateFingerScore> list = new ArrayList<CandidateFingerScore>();
        File[] files = folder.listFiles();
        // listFiles returns null for a missing folder or a non-directory, which yields an empty
        // list.
        if (files == null) {
            return list;
        }
        for (File file : files) {
            // A file named 7.ansi.378 gives id 7. A name without a dot keeps the whole name.
            String id = file.getName().split("\\.")[0];
            try {
                Fmd fmd = UareUGlobal.GetImporter().ImportFmd(Files.readAllBytes(file.toPath()), Fmd.Format.ANSI_378_2004, Fmd.Format.ANSI_378_2004);
                list.add(new CandidateFingerScore(id, fmd));
            } catch (Exception e) {
                Log.e(TAG, "Skipping template " + file + ": " + e.getMessage());
            }
        }
        return list;
    }

    /**
     * The centre's folder sits under the cross-match (type 1) template folder.
     */
    public static List<CandidateFingerScore> getFingerTemplates(String centreCode) {
        return getFingerTemplates(new File(DbFileManager.getFingerTemplateFolder(1), centreCode));
    }
}

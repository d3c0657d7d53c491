/*
 * Robolectric tests for FuncUtil and GdxEnvCommon helpers: unique and indexed names, per-app-type
 * directories, document ids, file copy and touch, byte and text conversions, and joining a cursor
 * column as CSV. GdxEnvCommon.sAppType is static state shared by every test; tests that change it
 * restore GRAPHICAL in a finally block, because the other tests expect the GRAPHICAL directory
 * names.
 */
package com.bratelix.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FuncUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void makesUniqueNames() {
        // The trailing number of the requested name is dropped, so "Run 5" becomes base "Run";
        // "Run" and "Run 2" are taken, so 3 is next. With the flag set, the index goes in
        // parentheses instead.
        assertEquals("Run 3", FuncUtil.getUniqueName(Arrays.asList("Run", "Run 2"), "Run 5", false));
        assertEquals("Run (3)", FuncUtil.getUniqueName(Arrays.asList("Run", "Run (2)"), "Run", true));
        // "3a" is not a bare number, so the name stays whole, and since it is not taken it comes
        // back unchanged.
        assertEquals("Run 3a", FuncUtil.getUniqueName(Collections.singletonList("Run"), "Run 3a", false));
    }

    @Test
    public void indexesNamesByTheExperimentFiles() throws Exception {
        String dir = FuncUtil.getExperimentDir(context);
        // Empty files are enough: the indexed name is expected to come from the names of the files
        // in the experiment directory, so "Exp" and "Exp 2" lead to "Exp 3".
        assertTrue(new File(dir, "Exp").createNewFile());
        assertTrue(new File(dir, "Exp 2").createNewFile());
        assertEquals("Exp 3", FuncUtil.getSourceIndexedName(context, "Exp"));
    }

    @Test
    public void choosesDirectoriesByAppType() {
        assertTrue(FuncUtil.getExperimentDir(context).endsWith("/GAAExperimentsDataModel"));
        assertTrue(FuncUtil.getThumbsDir(context).endsWith("/GAAThumbs"));
        assertTrue(FuncUtil.getOldExperimentDir(context).endsWith("/GAAExperiments"));
        try {
            GdxEnvCommon.sAppType = GdxEnvCommon.AppType.SPECTRAL;
            assertTrue(FuncUtil.getExperimentDir(context).endsWith("/SAAExperimentsDataModel"));
            assertTrue(FuncUtil.getThumbsDir(context).endsWith("/SAAThumbs"));
            GdxEnvCommon.sAppType = GdxEnvCommon.AppType.INSTRUMENTAL;
            // Getting the directory is expected to create it as well, even for an app type not
            // used before.
            assertTrue(new File(FuncUtil.getExperimentDir(context)).isDirectory());
            assertTrue(FuncUtil.getExperimentDir(context).endsWith("/IAAExperimentsDataModel"));
            assertTrue(FuncUtil.getThumbsDir(context).endsWith("/IAAThumbs"));
        } finally {
            GdxEnvCommon.sAppType = GdxEnvCommon.AppType.GRAPHICAL;
        }
    }

    @Test
    public void appTypeDecidesDevices() {
        try {
            // Gdx devices are allowed for every app type, Polar devices only for graphical, and
            // spectrometers for every type but graphical.
            for (GdxEnvCommon.AppType type : GdxEnvCommon.AppType.values()) {
                GdxEnvCommon.sAppType = type;
                boolean graphical = type == GdxEnvCommon.AppType.GRAPHICAL;
                assertEquals(graphical, GdxEnvCommon.isGraphicalApp());
                assertEquals(type == GdxEnvCommon.AppType.SPECTRAL, GdxEnvCommon.isSpectralApp());
                assertEquals(type == GdxEnvCommon.AppType.INSTRUMENTAL, GdxEnvCommon.isInstrumentalApp());
                assertTrue(GdxEnvCommon.allowGdxDevices());
                assertEquals(graphical, GdxEnvCommon.allowPolarDevices());
                assertEquals(!graphical, GdxEnvCommon.allowSpecDevices());
            }
        } finally {
            GdxEnvCommon.sAppType = GdxEnvCommon.AppType.GRAPHICAL;
        }
    }

    @Test
    public void makesDocumentIds() {
        String root = FuncUtil.getExperimentDir(context);
        // An id is "root%3A", a percent-encoded colon, followed by the path relative to the
        // experiment directory; the slashes inside that path stay unencoded.
        assertEquals("root%3A", FuncUtil.getDocIdForPath(context, root));
        assertEquals("root%3Aa/b.ambl", FuncUtil.getDocIdForPath(context, root + "/a/b.ambl"));
    }

    @Test
    public void copiesAndTouchesFiles() throws Exception {
        // Casting i to a byte wraps every 256, so a copy that drops or reorders a block shows up
        // as a difference.
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        File copy = new File(context.getFilesDir(), "copy");
        FuncUtil.copyFile(new BufferedInputStream(new ByteArrayInputStream(data)),
                new BufferedOutputStream(new FileOutputStream(copy)));
        // Reading the file straight after the copy only matches if copyFile has flushed its
        // buffered output.
        assertArrayEquals(data, Files.readAllBytes(copy.toPath()));

        // A time of zero makes any later touch show up as a larger value.
        assertTrue(copy.setLastModified(0));
        FuncUtil.touchFile(copy.getParent(), copy.getName());
        assertTrue(copy.lastModified() > 0);
        assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
        // Touching a name that does not exist must not create the file.
        FuncUtil.touchFile(copy.getParent(), "missing");
        assertFalse(new File(copy.getParent(), "missing").exists());
    }

    @Test
    public void convertsBytesAndText() {
        // Each byte is written as "-" and unpadded lowercase hex, so 0x0A gives "-a" and 0xFF
        // gives "-ff", followed by the byte count.
        assertEquals("-a-ff num bytes: 2", FuncUtil.byteArrayToString(new byte[]{0x0A, (byte) 0xFF}));
        assertEquals(0x44332211, FuncUtil.swapBytes(0x11223344));
        assertEquals(0x3412, FuncUtil.swapBytes((char) 0x1234));
        assertEquals((short) 0x12FF, FuncUtil.swapBytes((short) 0xFF12));
        // The low byte comes first: 0x04030201 gives 1, 2, 3, 4.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, FuncUtil.toIPByteArray(0x04030201));
        // Both backslash and slash count as separators.
        assertEquals("exp.ambl", FuncUtil.getBaseName("a\\b/exp.ambl"));
        assertEquals("abc", FuncUtil.StringChomp(" abc "));
        assertEquals(" a b ", FuncUtil.StringChomp(" a b "));
    }

    @Test
    public void joinsCursorFieldAsCsv() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"id", "name"});
        cursor.addRow(new Object[]{1, "x"});
        cursor.addRow(new Object[]{2, "y"});
        // The named column's values are joined across all rows; a column the cursor lacks gives an
        // empty string instead of an error.
        assertEquals("x,y", FuncUtil.makeCsvFromCursorField(cursor, "name"));
        assertEquals("", FuncUtil.makeCsvFromCursorField(cursor, "other"));
    }
}

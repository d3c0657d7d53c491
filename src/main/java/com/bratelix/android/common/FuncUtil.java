/*
 * Static helpers shared by the apps: path and file-name handling, unique names for saved
 * experiments, storage directories, copying and touching files, hex dumps, byte-order swaps, BLE
 * advertisement UUID parsing and cursor-to-CSV joining. The directory helpers build on each other.
 * getSaveFileDir picks the storage root, getExperimentDir and getThumbsDir add a per-app subfolder
 * chosen through GdxEnvCommon, and getSourceIndexedName and getDocIdForPath read that experiment
 * directory. The only state carried between calls is the directories left on disk. The directory
 * methods are synchronized on the class, so only one of them runs at a time.
 */
package com.bratelix.android.common;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FuncUtil {

    private final static String TAG = "FuncUtil";

    /**
     * The Unix separator character.
     */
    private static final char UNIX_SEPARATOR = '/';

    /**
     * The Windows separator character.
     */
    private static final char WINDOWS_SEPARATOR = '\\';

    /**
     * The system separator character.
     */
    private static final char SYSTEM_SEPARATOR = File.separatorChar;
    private static final int DEFAULT_TIMEOUT = 10000;
    private static final String DEFAULT_USER_AGENT = "CssClient/1.0";

    /**
     * Returns the index of the last path separator character, which is a forward slash or
     * a back slash.
     *
     * This method will handle a file in either Unix or Windows format.
     * The position of the last forward or backslash is returned.
     *
     * The output will be the same irrespective of the machine that the code is running on.
     *
     * @param filename  the filename to find the last path separator in, null returns -1
     * @return the index of the last separator character, or -1 if there
     * is no such character
     */
    public static int indexOfLastSeparator(final String filename) {
        if (filename == null) {
            return -1;
        }
        final int lastUnixPos = filename.lastIndexOf(UNIX_SEPARATOR);
        final int lastWindowsPos = filename.lastIndexOf(WINDOWS_SEPARATOR);
        // Math.max keeps whichever separator occurs later, and when neither occurs both are -1.
        // Example: in "a\b/c" lastIndexOf('/') is 3 and lastIndexOf('\\') is 1, so 3 is returned.
        return Math.max(lastUnixPos, lastWindowsPos);
    }

    /**
     * Returns the text after the last '/' or '\'. With no separator the index is -1, so
     * substring(0) gives the whole name, and a trailing separator gives an empty string. Example:
     * "dir/exp.ambl" has index 3, giving "exp.ambl".
     */
    public static String getBaseName(String name) {
        if (name == null) {
            return null;
        }
        final int index = indexOfLastSeparator(name);
        return name.substring(index + 1);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 or 0. The finally block closes the input
     * and flushes and closes the output even when a read or write throws, so the caller must not
     * use either stream afterwards. An empty input writes nothing but still closes both.
     */
    public static void copyFile(BufferedInputStream fin, BufferedOutputStream fout) throws IOException {
        /////// reading from the input stream
        try {
            byte[] b = new byte[1024];
            int i;
            //read first 1024 bytes into the buffer
            if ((i = fin.read(b)) > 0) {
                fout.write(b, 0, i); //write out the first chunk
                //copy over the rest of the file, essentially until there are no more bytes to spare
                while ((i = fin.read(b)) > 0) {
                    fout.write(b, 0, i);
                }
            }
        } finally {
            fin.close();
            fout.flush();
            fout.close();
        }
    }

    /**
     * Strips the white space around a single word, so " abc " gives "abc". replaceAll rewrites
     * the string only when the whole input matches the pattern, and otherwise returns it
     * unchanged. A null input throws NullPointerException.
     */
    public static String StringChomp(String inputStr) {
        return inputStr.replaceAll("^\\s+(\\S+)\\s+$", "$1");
    }

    /**
     * Gathers the names of the entries in the experiment directory, then asks getUniqueName for
     * the first free variant of prefix with plain space-separated numbering. When listFiles
     * returns null the list stays empty, so prefix comes back unchanged apart from any trailing
     * number that gets stripped. Names that appear twice in the list do not change the result.
     */
    synchronized public static String getSourceIndexedName(Context context, String prefix){

        List<String> existingLabels = new ArrayList<>();

        File dir = new File(getExperimentDir(context));
        File[] fList = dir.listFiles();

        if (fList != null) {

            for (File f : fList) {
                existingLabels.add(f.getName());
            }
        }

        dir = new File(getExperimentDir(context));
        fList = dir.listFiles();

        if (fList != null) {

            for (File f : fList) {
                existingLabels.add(f.getName());
            }
        }
        return getUniqueName(existingLabels, prefix, false);
    }

    public static String getUniqueName(List<String> names, String baseName, boolean bFormalNames) {
        // Checks the names list to see if baseName is already in use and, if so, adds a unique trailing number to it.
        // If bFormalNames is true, then the curved parens are used to append the number, e.g. "Acceleration (1)".
        //
        // This method is also used to make file/folder names for use in the "save" and "move" dialogs.

        boolean isBusy = true;
        int index = 1;

        //if the existing name contains a user specified spaced number, remove space, then store the name
        int idx = baseName.lastIndexOf(' ');
        // A trailing number is stripped only when the last space is neither at index 0 nor the
        // final character and the rest parses as an int. So "Run 3" becomes "Run", while "Run 3a"
        // and " 3" are kept as they are.
        if (idx > 0 && idx < baseName.length() - 1) {
            try {
                // check for causing NumberFormatException
                Integer.parseInt(baseName.substring(idx + 1));

                baseName = baseName.substring(0, idx);

            } catch (NumberFormatException ignored) { }
        }

        String newName = baseName;

        // Tries baseName first, then the suffixes 2, 3 and so on, since index 1 is never written
        // as a suffix, and stops at the first candidate that equals no list entry. Example: with
        // names {"Run", "Run 2"} and baseName "Run 5", the name is stripped to "Run", "Run" and
        // "Run 2" are busy, and "Run 3" is returned. With bFormalNames the candidates become "Run
        // (2)" and "Run (3)".
        while (isBusy) {
            if (index != 1) {
                newName = baseName + (bFormalNames ? " (" : " ") + index + (bFormalNames ? ")" : "");
            }

            isBusy = false;

            for (String nameInList : names) {

                // TextUtils.equals accepts null on either side; the match is exact and
                // case-sensitive.
                if(TextUtils.equals(newName, nameInList)){
                    isBusy = true;
                    break;
                }
            }

            index++;
        }

        return newName;
    }

    /**
     * Builds a document ID as "root" plus a URI-encoded colon plus the path relative to the
     * experiment directory, and the root itself maps to an empty relative part. Example: with root
     * "/x/GAAExperimentsDataModel" and path "/x/GAAExperimentsDataModel/a/b", the relative part is
     * "a/b". path is expected to lie under the root, because a path shorter than the root throws
     * StringIndexOutOfBoundsException.
     */
    public static String getDocIdForPath(Context context, String path) {
        File rootDir = new File(getExperimentDir(context));
        String rootPath = rootDir.getPath();
        String relPath;

        /* Trim the top directories of the path so that the document ID will only contain
         * file/subdirectory names under the root, which are sufficient to open the selected file.
         */
        if (rootPath.equals(path)) {
            relPath = "";

        } else if (rootPath.endsWith("/")) {
            relPath = path.substring(rootPath.length());

        } else {
            relPath = path.substring(rootPath.length() + 1);
        }

        return "root" + Uri.encode(":") + relPath;
    }

    /**
     * Touch an existing file so that the system will know that the file in the
     * directory <dir> has changed.
     * @param dir  parent directory
     * @param filename name of file to touch
     */
    public static void touchFile(String dir, String filename) {
        File td = new File(dir, filename);
        // A missing file is left alone, and I/O errors are only printed, never thrown.
        if(td.exists()) {
            //now open the file as a random access file and touch it
            try {
                RandomAccessFile raf = new RandomAccessFile(td, "rw");
                long length = raf.length();

                // Growing the file by one byte and shrinking it back leaves its content as it was,
                // but both calls write to the file, which updates its modification time.
                raf.setLength(length + 1L);

                //go back to previous length
                raf.setLength(length);
                //close the file
                raf.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    public static File getSaveFileDir(Context context) {
        File dir;
        // debuggable builds save to the public Documents directory
        int isDebuggable = context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE;
        if (isDebuggable != 0) {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        } else {
            dir = context.getFilesDir();
        }
        // The result of mkdirs is ignored, so the returned File may not exist if creation failed.
        dir.mkdirs();
        return dir;
    }

    /**
     * Picks the experiment subfolder by app type and throws RuntimeException for any other type,
     * so GdxEnvCommon must report one of the three. new File(parent, child) resolves the leading
     * '/' of each path against the parent, giving for example <save dir>/GAAExperimentsDataModel.
     */
    synchronized public static String getExperimentDir(Context ctx){

        String extraPath;

        if (GdxEnvCommon.isGraphicalApp()) {
            extraPath = Values.GAEXP_PATH;
        } else if (GdxEnvCommon.isSpectralApp()) {
            extraPath = Values.SAEXP_PATH;
        } else if (GdxEnvCommon.isInstrumentalApp()) {
            extraPath = Values.IAEXP_PATH;
        } else {
            throw new RuntimeException("Unhandled application type");
        }
        File dir = new File(getSaveFileDir(ctx), extraPath);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Same scheme as getExperimentDir, but with one fixed folder for every app type.
     */
    synchronized public static String getOldExperimentDir(Context ctx){
        File dir = new File(getSaveFileDir(ctx), Values.OLD_EXP_PATH);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    synchronized public static String getThumbsDir(Context ctx){

        String dirName;
        if (GdxEnvCommon.isGraphicalApp()) {
            dirName = Values.GATHUMBS_PATH;
        } else if (GdxEnvCommon.isSpectralApp()) {
            dirName = Values.SATHUMBS_PATH;
        } else if (GdxEnvCommon.isInstrumentalApp()) {
            dirName = Values.IATHUMBS_PATH;
        } else {
            throw new RuntimeException("Unhandled application type");
        }

        // Unlike getExperimentDir, this joins the parts by string concatenation, so the leading
        // '/' in each *THUMBS_PATH value is what separates the folder from the save-directory
        // path.
        String thumbDir = getSaveFileDir(ctx) + dirName;
        File f = new File(thumbDir);
        f.mkdirs();
        return thumbDir;
    }

    /**
     * Writes each byte as '-' followed by its lowercase hex digits without padding, then appends
     * the byte count. Example: {0x0A, 0xFF} gives "-a-ff num bytes: 2". It returns null only if
     * reading fails.
     */
    public static String byteArrayToString(byte[] data) {

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        StringBuffer stringBuffer = new StringBuffer();
        int count = 0;

        try {

            while (dis.available() > 0) {
                int x = dis.readUnsignedByte();

                stringBuffer.append("-").append(Integer.toHexString(x & 0xFF));

                count++;
            }

            dis.close();

        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }

        stringBuffer.append(" num bytes: ").append(count);

        return stringBuffer.toString();
    }

    /*
     * Returns whether or not we're running on ARC.
     */
    public static boolean isArc(Context context) {
        // The decision rests on a single system-feature query to the package manager.
        return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    /**
     * Walks the advertisement as length-type-value records, collecting service UUIDs from the
     * 16-bit and 128-bit list types, and a zero length ends the scan. The length byte counts the
     * type byte plus the data, which is why the default case skips length - 1 bytes after the
     * type.
     */
    private static List<UUID> parseUuids(byte[] scanRecord) {
        List<UUID> uuids = new ArrayList<UUID>();

        ByteBuffer buf = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
        // At least three bytes must remain, for a length, a type and some data, so a shorter tail
        // is ignored.
        while (buf.remaining() > 2) {
            byte length = buf.get();
            if (length == 0) break;

            byte type = buf.get();
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // length still counts the type byte, so the odd leftover stops the loop.
                    // Example: length 5 reads two shorts as length goes 5, 3, 1.
                    while (length >= 2) {
                        // The little-endian getShort reads the 16-bit value in wire order and
                        // places it in the Bluetooth base UUID. %08x prints a negative short as
                        // its unsigned 16-bit value.
                        uuids.add(UUID.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", buf.getShort())));
                        length -= 2;
                    }
                    break;

                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    while (length >= 16) {
                        // The 128-bit value is stored least significant byte first, so the low
                        // half comes before the high half.
                        long lsb = buf.getLong();
                        long msb = buf.getLong();
                        uuids.add(new UUID(msb, lsb));
                        length -= 16;
                    }
                    break;

                // Records of any other type are skipped whole, and buf stays aligned on the next
                // length byte.
                default:
                    ((Buffer) buf).position(buf.position() + length - 1);
                    break;
            }
        }

        return uuids;
    }

    /**
     * Joins the named column's string value from every row, in cursor order, with a comma before
     * every row but the first, and adds no quoting or escaping. An empty cursor or an unknown
     * fieldName gives an empty string. When there are rows, the cursor is left on the last one.
     */
    static public String makeCsvFromCursorField(Cursor cursor, String fieldName) {
        StringBuilder sbCsv = new StringBuilder();

        // loop over fields

        final String[] columnNames = cursor.getColumnNames();

        int nRows = cursor.getCount();

        for (int iRow = 0; iRow < nRows; ++iRow) {

            cursor.moveToPosition(iRow);

            for (int iCol = 0; iCol < columnNames.length; ++iCol) {
                if(TextUtils.equals(fieldName, columnNames[iCol])) {
                    if (iRow != 0) {
                        sbCsv.append(",");
                    }

                    sbCsv.append(cursor.getString(iCol));
                }
            }
        }

        return sbCsv.toString();
    }

    public static boolean isBluetoothEnabled(){
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A null adapter means the device has no Bluetooth, which is reported as not enabled.
        return  bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Reverses the four bytes, so 0x11223344 becomes 0x44332211. Each & 0xFF drops the sign bits
     * that >> copies in before the byte is shifted into place.
     */
    final public static int swapBytes(int self) {
        return (((self >> 24) & 0xFF) << 0)
            | (((self >> 0) & 0xFF) << 24)
            | (((self >> 8) & 0xFF) << 16)
            | (((self >> 16) & 0xFF) << 8);
    }

    /**
     * Exchanges the two bytes and returns them as a short, so 0x1234 becomes 0x3412. A result of
     * 0x8000 or above becomes negative.
     */
    final public static short swapBytes(char self) {
        int high, low;
        high = (self & 0xFF00) >> 8;
        low = (self & 0x00FF) << 8;
        return (short) (high + low);
    }

    /**
     * self is sign-extended to int, but the 0xFF00 mask keeps only its high byte. Example: 0xFF12
     * (-238) gives 0x12FF.
     */
    final public static short swapBytes(short self) {
        int high, low;
        high = (self & 0xFF00) >> 8;
        low = (self & 0x00FF) << 8;
        return (short) (high + low);
    }

    /**
     * Splits the int least significant byte first, so 0x04030201 gives {1, 2, 3, 4}.
     */
    public static byte[] toIPByteArray(int in) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) in;
        bytes[1] = (byte) (in >>> 8);
        bytes[2] = (byte) (in >>> 16);
        bytes[3] = (byte) (in >>> 24);
        return bytes;
    }
}

package com.pelvono.wivi;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class WiViUtils {
    /**
     * Converts a little-endian (LSB first)
     * byte array at the given offset
     * to an integer value.
     *
     * @param dataArray
     * @param offset
     * @return
     */
    public static int readIntLittle(byte[] dataArray, int offset) {
        return (dataArray[offset++] & 0xff) |
                ((dataArray[offset++] & 0xff) << 8) |
                ((dataArray[offset++] & 0xff) << 16) |
                ((dataArray[offset] & 0xff) << 24);
    }

    /**
     * Reads the given source file from the beginning to
     * the end and returns the calculated MD5 sum.
     *
     * @param source
     */
    public static byte[] md5OfFile(File source) {
        byte[] digest = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            FileInputStream fis = new FileInputStream(source);

            byte[] dataBytes = new byte[4096];

            long nread;
            while ((nread = fis.read(dataBytes)) != -1) {
                md.update(dataBytes, 0, (int)nread);
            };
            digest = md.digest();
            fis.close();
        } catch (NoSuchAlgorithmException e) {
            LogDatabase.error("WiViUtils", "Failed to get md5 of file " +
                source.getName() + ": " + e.getMessage());
        } catch(FileNotFoundException e) {
            LogDatabase.error("WiViUtils", "Failed to get md5 of file " +
                    source.getName() + ": " + e.getMessage());
        } catch(IOException e) {
            LogDatabase.error("WiViUtils", "Failed to get md5 of file " +
                    source.getName() + ": " + e.getMessage());
        }

        return digest;
    }

    protected final static char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Gives a human-readable representation
     * of the given byte array.
     *
     * @param bytes
     * @return
     */
    public static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Writes the given long value in big endian order
     * into the data array at the given offset.
     *
     * @param data
     * @param val
     * @param offset
     */
    public static void writeLongBe(byte[] data, long val, int offset) {
        data[offset] = (byte)(val >>> 56);
        data[offset + 1] = (byte)(val >>> 48);
        data[offset + 2] = (byte)(val >>> 40);
        data[offset + 3] = (byte)(val >>> 32);
        data[offset + 4] = (byte)(val >>> 24);
        data[offset + 5] = (byte)(val >>> 16);
        data[offset + 6] = (byte)(val >>> 8);
        data[offset + 7] = (byte)val;
    }

    /**
     * Creates a byte array out of the given int value.
     *
     * @param val
     * @return
     */
    public static byte[] intToLeBytes(int val) {
        return new byte[] {
                (byte)val,
                (byte)(val >>> 8),
                (byte)(val >>> 16),
                (byte)(val >>> 24)
        };
    }

    /**
     * Converts the given value to a formatted timestamp
     * to be used in GUI output.
     *
     * @param value
     * @return
     */
    public static String formatTimestamp(long value)
    {
        final String dateFormat = "yyyy/MM/dd HH:mm:ss";

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date d = new Date(value);
        return sdf.format(d);
    }

    /**
     * Gives back the formatted bitrate as a string.
     * The parameters size and duration in milliseconds are used
     * to calculate the bitrate.
     *
     * @param size size in bytes
     * @param duration duration in ms
     * @return readable bitrate, e.g. 1.54Mbps
     */
    public static String formatBitrate(long size, long duration) {
        double bitrate = size * 8000;
        if (duration > 0)
            bitrate = bitrate / duration;

        String unit = "bps";

        if (bitrate >= 1024.0 * 1024 * 1024) {
            unit = "Gbps";
            bitrate = bitrate * 0.001 * 0.001 * 0.001;
            return new BigDecimal(bitrate).setScale(2, RoundingMode.HALF_EVEN)
                    + unit;
        }
        else if (bitrate >= 1024.0 * 1024) {
            unit = "Mbps";
            bitrate = bitrate * 0.001 * 0.001;
            return new BigDecimal(bitrate).setScale(2, RoundingMode.HALF_EVEN)
                    + unit;
        }
        else if (bitrate >= 1024.0) {
            unit = "kbps";
            bitrate = bitrate * 0.001;
            return new BigDecimal(bitrate).setScale(2, RoundingMode.HALF_EVEN)
                    + unit;
        }

        return new BigDecimal(bitrate).setScale(2, RoundingMode.HALF_EVEN)
                + unit;
    }

    /**
     * This takes two 32bit int values and
     * packs them into a 64bit long.
     *
     * @param high
     * @param low
     * @return 64bit long from two 32bit ints
     */
    public static long packLongs(int high, int low)
    {
        return ((high & 0xFFFFFFFFL) << 32) | (low & 0xFFFFFFFFL);
    }

    /**
     * Reads an unsigned two byte short in little endian order,
     * from two bytes ( LSB, MSB ) at the given offset.
     *
     * @param data
     * @return unsigned short as int
     */
    public static int readUShortLe(byte[] data, int offset)
    {
        return ((data[offset + 1] & 0xFF) << 8) | (data[offset] & 0xFF);
    }

    /**
     * Reads a two byte short in little endian order,
     * from two bytes as an offset.
     *
     * @param data
     * @return short as little endian
     */
    public static short readShortLe(byte[] data, int offset) {
        int lower = data[offset] & 0xFF;
        int higher = data[offset + 1] & 0xFF;
        return (short) ((higher << 8) + lower);
    }

    /**
     * Reads an little endian size int from four bytes as an offset.
     *
     * @param data
     * @param offset
     * @return int
     */
    public static int readIntLe(byte[] data, int offset) {
        return ((data[offset++] & 0xFF)) | ((data[offset++] & 0xFF) << 8) |
                ((data[offset++] & 0xFF) << 16) | ((data[offset] & 0xFF) << 24);
    }

    public static boolean zipFile(File source, File target) {
        final int BUFFER = 4096;

        byte data[] = new byte[BUFFER];
        ZipOutputStream zout = null;
        FileInputStream in = null;

        if ( target.exists() )
            target.delete();

        try {
            in = new FileInputStream(source);
            zout = new ZipOutputStream(new FileOutputStream(target));
            ZipEntry ze = new ZipEntry(source.getName());
            zout.putNextEntry(ze);
            int count;

            while((count = in.read(data, 0, BUFFER)) != -1) {
                zout.write(data, 0, count);
            }
            zout.finish();
        } catch (FileNotFoundException e) {
            Log.e("WiViUtils", "FileNotFoundException when zipping a file: " + e.getMessage());
            return false;
        } catch(IOException e) {
            Log.e("WiViUtils", "IOException when zipping a file: " + e.getMessage());
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (zout != null) {
                    zout.close();
                }
            } catch(IOException e) {
                Log.d("WiViUtils", "IOException when closing streams: " + e.getMessage());
            }
        }
        return true;
    }

    public static Set<File> unzip(File zipFile, File targetDirectory) throws IOException {
        return unzipFiltered(zipFile, targetDirectory, null);
    }

    public static Set<File> unzipFiltered(File zipFile, File targetDirectory, Set<String> wantedEndings) throws IOException {
        if ( !isValidZip(zipFile) )
            throw new IOException("File \"" + zipFile.getName() + "\" is not a valid zip file");

        Set<File> result = new HashSet<File>();
        targetDirectory.mkdirs();

        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));

        ZipEntry ze;
        final int BUFFER = 2048;
        byte data[] = new byte[BUFFER];
        int count;
        while ((ze = zis.getNextEntry()) != null) {

            if ( ze.isDirectory() )
                continue;

            if ( wantedEndings != null ) {
                boolean match = false;

                for ( String ending : wantedEndings ) {
                    if ( ze.getName().endsWith(ending) ) {
                        match = true;
                        break;
                    }
                }

                if ( !match )
                    continue;
            }

            File entryFile = new File(targetDirectory, ze.getName());

            // Reject entries that would be written outside the target directory
            if ( !entryFile.getCanonicalPath().startsWith(targetDirectory.getCanonicalPath() + File.separator) ) {
                zis.close();
                throw new IOException("Zip entry \"" + ze.getName() + "\" is outside of the target directory");
            }

            if ( entryFile.getParentFile() != null )
                entryFile.getParentFile().mkdirs();

            FileOutputStream fout = new FileOutputStream(entryFile);

            try {
                while ((count = zis.read(data)) > 0) {
                    fout.write(data, 0, count);
                }
            } catch (IOException e) {
                zis.close();
                throw e;
            } finally {
                fout.close();
            }

            result.add(entryFile);
        }

        zis.close();

        return result;
    }

    public static boolean isValidZip(File zip)
    {
        ZipInputStream zis = null;
        ZipFile zf = null;
        try {
            zf = new ZipFile(zip);
            zis = new ZipInputStream(new FileInputStream(zip));
            ZipEntry ze;

            if ( (ze = zis.getNextEntry()) == null )
                return false;

            do {
                zf.getInputStream(ze);
                ze.getCrc();
                ze.getCompressedSize();
                ze.getName();
            } while ((ze = zis.getNextEntry()) != null);
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if ( zf != null )
                    zf.close();
                if ( zis != null )
                    zis.close();
            } catch (IOException e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Copies the source file to the target file, replacing
     * an existing target and creating missing parent directories.
     *
     * @param source
     * @param target
     * @throws IOException
     */
    public static void copyFile(File source, File target) throws IOException {
        if ( target.exists() )
            target.delete();

        if ( target.getParentFile() != null )
            target.getParentFile().mkdirs();

        FileInputStream in = null;
        FileChannel inChannel = null;
        FileOutputStream out = null;
        FileChannel outChannel = null;

        try {
            in = new FileInputStream(source);
            inChannel = in.getChannel();
            out = new FileOutputStream(target);
            outChannel = out.getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if ( in != null )
                in.close();
            if ( inChannel != null )
                inChannel.close();
            if ( out != null )
                out.close();
            if ( outChannel != null )
                outChannel.close();
        }
    }

    public static boolean deleteRecursive(String path) {
        File dir = new File(path);
        boolean result = false;

        if ( dir.exists() ) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory())
                        deleteRecursive(f.getPath());
                    else
                        f.delete();
                }
            }

            result = dir.delete();
        }

        return result;
    }

    /**
     * Bad sum function. Does not check for overflows etc.
     *
     * @param bytes byte array to sum
     * @return sum of all bytes as a long
     */
    public static long sumBytes(byte[] bytes) {
        long sum = 0;
        for ( byte b : bytes )
            sum += b;

        return sum;
    }

    /**
     * Creates and returns a Process with a root shell, runs the
     * given commands with the shell and gives back the Process
     * for further reading or execution time information.
     *
     * @throws java.io.IOException
     */
    public static Process startSuProcess(List<String> commands) throws IOException {
        Process suProcess = Runtime.getRuntime().exec("su");
        DataOutputStream dos = new DataOutputStream(suProcess.getOutputStream());
        for (String cmd : commands) {
            dos.writeBytes(cmd + "\n");
        }
        dos.writeBytes("exit\n");
        dos.flush();
        dos.close();

        return suProcess;
    }

    /**
     * Runs the given command with superuser privileges.
     * Needs a su binary on the device.
     *
     * @param command
     * @param output
     * @return return code of the command
     * @throws IOException
     * @throws InterruptedException
     */
    public static byte runSuCommand(String command, List<String> output)
            throws IOException, InterruptedException {
        ProcessBuilder pb =
                new ProcessBuilder("su").redirectErrorStream(true);

        Process suProcess = pb.start();
        DataOutputStream dos = new DataOutputStream(suProcess.getOutputStream());
        dos.writeBytes(command + "\n");
        dos.writeBytes("exit\n");
        dos.flush();
        dos.close();

        BufferedReader br = new BufferedReader(
                new InputStreamReader(suProcess.getInputStream()));

        String line;
        while ((line = br.readLine()) != null) {
            if ( line.trim().length() > 0 ) {
                output.add(line);
            }
        }
        br.close();
        return (byte)suProcess.waitFor();
    }

    /**
     * Runs the given command with a plain shell, without superuser
     * privileges.
     *
     * @param command
     * @param output receives the non-blank output lines
     * @return return code of the command
     * @throws IOException
     * @throws InterruptedException
     */
    public static int runCommand(String command, List<String> output)
            throws IOException, InterruptedException {
        ProcessBuilder pb =
                new ProcessBuilder("sh", "-c", command).redirectErrorStream(true);

        Process process = pb.start();
        BufferedReader br = new BufferedReader(
                new InputStreamReader(process.getInputStream()));

        String line;
        while ((line = br.readLine()) != null) {
            if ( line.trim().length() > 0 ) {
                output.add(line);
            }
        }
        br.close();
        return process.waitFor();
    }

    public static int runSuAndWait(List<String> commands)
            throws IOException, InterruptedException {
        Process suProcess = startSuProcess(commands);
        // The output is read and dropped, so the shell never blocks on a full pipe
        byte[] buffer = new byte[2048];
        while (suProcess.getInputStream().read(buffer) != -1);
        while (suProcess.getErrorStream().read(buffer) != -1);
        return suProcess.waitFor();
    }

    /**
     * This finds a pid using the command ps | grep `pid`
     *
     * @param pid
     * @return The second column (PID) of the first output line whose third column (PPID) is pid. Note: This is not recursive. Return -1 if none found.
     */
    public static int findChildPid(int pid) {
        int result = -1;
        ArrayList<String> procs = grepPid(pid);
        for (String proc : procs) {
            String[] procStats = proc.split("\\s+");
            if (procStats[2].equals(String.valueOf(pid))) {
                return Integer.parseInt(procStats[1]);
            }
        }
        return result;
    }

    public static float percentOf(long value, int percent) {
        if ( percent <= 0 || percent >= 100 )
            throw new IllegalArgumentException("invalid percentage given");

        return value * (percent / 100.0f);
    }

    /**
     * This function takes a process id and recursively collects
     * the process ids found by findChildPid into the given list. This
     * is done with ps and grep execution.
     *
     * @param pid process id to find children to
     */
    public static void collectChildPids(int pid, ArrayList<Integer> pids) {
        final int newPid = findChildPid(pid);

        if (newPid < 0)
            return;

        pids.add(newPid);
        collectChildPids(newPid, pids);
    }

    /**
     * This returns whether a process id is running.
     *
     * @param pid process id
     * @return boolean
     */
    public static boolean isPidRunning(int pid) {
        ArrayList<String> procs = grepPid(pid);
        return !procs.isEmpty();
    }

    /**
     * This grabs the `ps | grep pid` command in a
     * string array and returns it.
     *
     * @param pid
     * @return ps | grep `pid` output
     */
    public static ArrayList<String> grepPid(int pid) {
        ArrayList<String> procs = new ArrayList<String>();
        try {
            runSuCommand("ps | busybox grep " + pid, procs);
        } catch (IOException e) {
            LogDatabase.error("WiViUtils", "Failed to grep for pid: " + e.getMessage());
        } catch (InterruptedException e) {
            LogDatabase.error("WiViUtils", "Failed to grep for pid: " + e.getMessage());
        }

        return procs;
    }

    /**
     * Reads the byte stream fully to the given buffer.
     *
     * @param in InputStream to read
     * @param buf byte[] buffer to read to
     * @return the bytes that were read
     */
    public static int readFully(InputStream in, byte[] buf)
    {
        int off = 0;

        while (off < buf.length)
        {
            int i;
            try
            {
                i = in.read(buf, off, buf.length - off);

                if (i == -1)
                {
                    break; // We got all the data there is
                }
            }
            catch (IOException e)
            {
                break;
            }

            off += i;
        }

        return off;
    }

    /**
     * Logs the output of the given process to the database.
     *
     * @param tag logcat tag to use to output with
     * @throws java.lang.InterruptedException
     */
    public static int logProcessOutput(Process process, String tag)
        throws InterruptedException
    {
        try {
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = br.readLine()) != null) {
                if ( line.trim().length() > 0 ) {
                    LogDatabase.output(tag, line, true);
                }
            }
            br.close();
        } catch (IOException e) {
            LogDatabase.error(tag, "Failed to read output: " + e.getMessage());
        }

        return process.waitFor();
    }

    /**
     * Calculates a formatted file size.
     * It will display B, kB, MB or GB.
     *
     * @param size file size
     * @return formatted file size string
     */
    public static String formatSize(long size) {
        if (size >= 1024 * 1024 * 1024)
        {
            return (size >> 30) + "GB";
        }
        else if (size >= 1024 * 1024)
        {
            return (size >> 20) + "MB";
        }
        else if (size >= 1024)
        {
            return (size >> 10) + "kB";
        }
        else
        {
            return size + "B";
        }
    }

    /**
     * Formats a simple duration string that is derived from
     * the given long value in milliseconds.
     *
     * @param millis milliseconds
     * @return formatted mm:ss.SSS string
     */
    public static String formatDuration(long millis) {
        return String.format(Locale.ENGLISH, "%02d:%02d.%03d",
                TimeUnit.MILLISECONDS.toMinutes(millis)
                        - TimeUnit.HOURS.toMinutes(
                        TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis)
                        - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(millis)),
                TimeUnit.MILLISECONDS.toMillis(millis)
                        - TimeUnit.SECONDS.toMillis(
                        TimeUnit.MILLISECONDS.toSeconds(millis))
        );
    }
}

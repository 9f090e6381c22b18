/*
 * Keeps the device's current script archives on external storage and caches facts derived from
 * them in sidecar files under an app-specific directory. A lookup by file name unpacks the vs3
 * archive into a shared unzip directory only when the existing unpacked copy is stale. The
 * unpacked files are then parsed for the script name, collection names, voltage threshold,
 * creation time and a unique script id. Each sidecar file is trusted only while its lastModified
 * is not older than the archive it describes, so rewriting a cache file is what marks it fresh. A
 * second archive is assembled by reading the coremini binary and readbin sectors from the SD card,
 * and one of the two archives is picked as the active script by comparing modification times. A
 * single lazily created instance holds the in-memory copies of these values.
 */
package com.pelvono.wivi;

import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.pelvono.wivi.device.CoreMiniHeader;
import com.pelvono.wivi.device.CoreMiniManager;
import com.pelvono.wivi.device.SdCardReader;
import com.pelvono.wivi.device.VnetDevice;
import com.pelvono.wivi.fileevent.FileEventDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ScriptCache {
    private static final String TAG = "ScriptUtils";
    /**
     * The main script archive; its lastModified is the reference time for the unzip directory and
     * for the collection-name, voltage-threshold and creation-time caches.
     */
    public static final File vs3ZipFile = new File(Environment.getExternalStorageDirectory(),
            "current.vs3zip");
    /**
     * Written by buildCmbZip; getActiveScriptFile returns it only when the vs3 archive is missing
     * or strictly older.
     */
    public static final File cmbZipFile = new File(Environment.getExternalStorageDirectory(),
            "current.cmbzip");
    /**
     * Holds copies named with a millisecond time prefix, written by savePreviousScript.
     */
    public static final File previousScriptsDir = new File(
            Environment.getExternalStorageDirectory(), "previousScripts");
    private static ScriptCache instance;
    /**
     * "Unknown" is the sentinel hasScriptName tests; getScriptName replaces it with the first line
     * of spy.mnf.
     */
    private String scriptName = "Unknown";
    /**
     * Raw list of strings in manifest order, where the index is the id taken by getCollectionName;
     * null means not loaded or none found.
     */
    private ArrayList collectionNames;
    /**
     * -1 means unknown; otherwise the timestamp read from the coremini header of the script.
     */
    private long createTime = -1;
    /**
     * -1 means not parsed or not loaded from the cache file.
     */
    private double voltageThreshold = -1;
    private ScriptCache() {
        // Get rid of the old directory in internal storage
        File oldUnzipDir = new File(App.getContext().getFilesDir(), "ScriptUtils");
        // VnetDevice.markUpgradeDone is called only when the old internal-storage directory is
        // still present, and always before that directory is deleted recursively.
        if (oldUnzipDir.exists()) {
            VnetDevice vnet = VnetDevice.getInstance();
            vnet.markUpgradeDone();

            WiViUtils.deleteRecursive(oldUnzipDir.getPath());
        }

        // Only the paths are fixed here; none of these files or directories is created by the
        // constructor.
        File unzipDir = new File(App.getContext().getExternalFilesDir(null), "ScriptUtils");
        this.unzipDir = new File(unzipDir, "unzip");
        this.vs3Md5File = new File(unzipDir, "current.vs3zip.md5");
        this.cmbMd5File = new File(unzipDir, "current.cmbzip.md5");
        this.createTimeFile = new File(unzipDir, "current.createtime");
        this.collectionNamesFile = new File(unzipDir, "current.collectionnames");
        this.voltageThresholdFile = new File(unzipDir, "current.voltagethreshold");
    }

    /**
     * Backup current script to the previousScripts folder in external storage
     */
    public static void savePreviousScript() {
        // Checksums are compared as Arrays.toString strings, so two files match only when their
        // byte arrays are equal element by element.
        File scriptFile = getInstance().getActiveScriptFile();
        String scriptChecksum = Arrays.toString(getInstance().getScriptMd5());
        if (scriptFile.exists()) {
            if (!previousScriptsDir.exists()) {
                previousScriptsDir.mkdir();
            }
            // One matching checksum among the saved copies ends the method, so an identical script
            // is stored only once.
            for (File previousScript : previousScriptsDir.listFiles()) {
                String previousChecksum = Arrays.toString(WiViUtils.md5OfFile(previousScript));
                if (scriptChecksum.equals(previousChecksum)) {
                    LogDatabase.debug(TAG,
                            "Current script already exist in previous folder", false);
                    return;

                }
            }
            String scriptName = scriptFile.getName();
            try {
                // The copy name is the current millisecond time followed by the script file name,
                // e.g. 12345 and current.vs3zip give 12345current.vs3zip.
                WiViUtils.copyFile(scriptFile, new File(previousScriptsDir.getPath() + "/"
                        + System.currentTimeMillis() + scriptName));
            } catch (IOException ex) {
                LogDatabase.debug(TAG, "Unable to save current script to previous folder: "
                        + ex.getMessage(), false);
            }

        }
    }

    public synchronized void cacheScriptInfo() {
        // Reset first so that values from an earlier script never survive a parse that finds
        // nothing.
        collectionNames = null;
        voltageThreshold = -1;
        scriptName = "Unknown";

        // The manifest is looked up using the name returned by getScriptName, and that lookup may
        // unpack the archive; a null result ends the method with the fields left reset and no
        // cache files written.
        File mnf = findFileByName(getScriptName(), vs3ZipFile);
        if(mnf == null) {
            LogDatabase.debug(TAG, "Couldn't cache script information because a VS3 wasn't found",
                    false);
            return;
        }

        LogDatabase.output(TAG, "Caching script information", false);

        final Pattern collectionPattern = Pattern.compile("<Collection>");
        // The capture allows only letters, digits, underscore and space, so a Filename holding any
        // other character is not recorded.
        final Pattern filenamePattern = Pattern.compile("<Filename>([a-zA-Z0-9_ ]+)</Filename>");
        // The capture needs at least two digits: "<WNVoltageCutoffSleep>10.5" yields 10.5 and "12"
        // yields 12, but a single digit such as "9" does not match.
        final Pattern voltageThresholdPattern = Pattern.compile(
                ".*<WNVoltageCutoffSleep>(\\d+\\.?\\d+)");

        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(mnf));
            // Set by a Collection line and cleared after the next matching Filename line, so only
            // the first Filename after each Collection tag becomes a collection name.
            boolean foundFirstCollection = false;
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Only lines starting with one of these tags are inspected
                if (line.trim().startsWith("<Collection>") ||
                        line.trim().startsWith("<Filename>") ||
                        line.trim().startsWith("<FBlock>") ||
                        line.trim().startsWith("<Description>") ||
                        line.trim().startsWith("<Equation>")) {
                    // Collections
                    Matcher collectionMatcher = collectionPattern.matcher(line);
                    if(collectionMatcher.find()) {
                        foundFirstCollection = true;
                    } else if(foundFirstCollection) {
                        Matcher filenameMatcher = filenamePattern.matcher(line);
                        if(filenameMatcher.find()) {
                            if(collectionNames == null) {
                                collectionNames = new ArrayList();
                            }
                            String collectionName = filenameMatcher.group(1);
                            collectionNames.add(collectionName);
                            foundFirstCollection = false;
                            continue;
                        }
                    }

                    // Voltage Threshold
                    if(voltageThreshold == -1) {
                        Matcher voltageThresholdMatcher = voltageThresholdPattern.matcher(line);
                        if (voltageThresholdMatcher.find()) {
                            voltageThreshold = Double.parseDouble(voltageThresholdMatcher.group(1));
                        }
                    } // Voltage Threshold

                    // Check if we are done
                    if(collectionNames != null && !collectionNames.isEmpty() &&
                            voltageThreshold != -1) {
                        break;
                    }
                }
            }

            // Cache collection names
            if(collectionNamesFile.exists()) {
                collectionNamesFile.delete();
            }
            if(voltageThresholdFile.exists()) {
                voltageThresholdFile.delete();
            }
            FileOutputStream fileOutputStream = null;
            try {
                // Writes one name per line; if no names were found the file is left empty, and
                // getCollectionName then loads nothing because it reads only a file with length
                // above zero.
                fileOutputStream = new FileOutputStream(collectionNamesFile);
                if(collectionNames != null) {
                    for (String collectionName : (ArrayList<String>) collectionNames) {
                        fileOutputStream.write(collectionName.getBytes());
                        fileOutputStream.write(String.valueOf('\n').getBytes());
                    }
                }
            } catch(IOException e) {
                LogHandlerThread.log(LogLevel.ERROR, TAG,
                        "Failed to cache collection names: " + e.getMessage());
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Failed closing file output stream: " + e.getMessage());
                    }
                }
            }

            // Cache voltage threshold
            fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(voltageThresholdFile);
                // An unknown threshold leaves the file empty, which getVoltageThreshold skips.
                if(voltageThreshold != -1) {
                    fileOutputStream.write(Double.toString(voltageThreshold).getBytes());
                }
            } catch(IOException e) {
                LogHandlerThread.log(LogLevel.ERROR, TAG,
                        "Failed to cache voltage threshold: " + e.getMessage());
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Failed closing file output stream: " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing VS3 for script information: " + e.getMessage());
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed closing file output stream: " + e.getMessage());
                }
            }
        }

        // This request is posted whether or not parsing succeeded.
        FileEventDatabase.getInstance().postLiveDataStartRequest();

        LogDatabase.output(TAG, "Finished caching script information", false);
    }

    public File buildCmbZip() throws IOException {
        // Entries are written in a fixed order, coremini binary first and readbin second; on
        // failure the partial archive is closed, deleted and the error rethrown with the cause's
        // message.
        if (cmbZipFile.exists()) {
            cmbZipFile.delete();
        }
        ZipOutputStream outputStream = new ZipOutputStream(new FileOutputStream(cmbZipFile));
        // Named after CoreMiniManager's binary name, the same name that getCreateTime and
        // readOrComputeMd5 look up inside an unpacked archive.
        ZipEntry mainExeEntry = new ZipEntry(
                CoreMiniManager.INSTANCE.getBinaryName());
        outputStream.putNextEntry(mainExeEntry);
        try {
            writeCoremini(outputStream);
        } catch(IOException e) {
            outputStream.close();
            cmbZipFile.delete();
            throw new IOException("Failed to write the coremini binary: " + e.getMessage());
        }
        ZipEntry readbinEntry = new ZipEntry("cmvspy.vs3cmb.readbin");
        outputStream.putNextEntry(readbinEntry);
        try {
            writeReadbin(outputStream);
        } catch(IOException e) {
            outputStream.close();
            cmbZipFile.delete();
            throw new IOException("Failed to write the readbin binary: " + e.getMessage());
        }
        outputStream.close();
        return cmbZipFile;
    }

    public long getCreateTime() {
        // No vs3 archive means no creation time, even if a cache file remains.
        if(!vs3ZipFile.exists()) {
            createTime = -1;
            return createTime;
        }
        RandomAccessFile randomAccessFile = null;

        // Get create time from script
        if(!createTimeFile.exists() || createTimeFile.lastModified() < vs3ZipFile.lastModified()) {
            File vs3cmb = findFileByName(CoreMiniManager.INSTANCE.getBinaryName(), vs3ZipFile);
            createTime = -1;
            if (vs3cmb != null) {
                byte[] coreminiHeaderData;
                try {
                    randomAccessFile = new RandomAccessFile(vs3cmb.getPath(), "r");
                    // Only the first 512 bytes are read; readFully throws EOFException on a
                    // shorter file, which leaves createTime at -1.
                    byte[] firstBlock = new byte[512];
                    randomAccessFile.readFully(firstBlock);
                    randomAccessFile.close();
                    coreminiHeaderData = firstBlock;
                    try {
                        // If processing throws, the raw first block is still handed to
                        // getTimestamp.
                        coreminiHeaderData = CoreMiniManager.INSTANCE.process(firstBlock);
                    } catch (Exception e) {
                        LogDatabase.debug(TAG, "Failed to get coremini create time from script: "
                                + e.getMessage(), false);
                    }
                    createTime = CoreMiniHeader.getTimestamp(coreminiHeaderData);
                } catch (IOException e) {
                    LogDatabase.debug(TAG, "Couldn't get script coremini create time: "
                            + e.getMessage(), false);
                } finally {
                    if (randomAccessFile != null) {
                        try {
                            randomAccessFile.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Failed closing random access file: "
                                    + e.getMessage());
                        }
                    }
                }

                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(createTimeFile);
                    // An unknown time leaves the file empty; the read below skips empty files, so
                    // the result stays -1.
                    if(createTime != -1) {
                        fileOutputStream.write(Long.toString(createTime).getBytes());
                    }
                } catch(IOException e) {
                    LogDatabase.error(TAG, "Failed to cache script creation time: "
                            + e.getMessage());
                } finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Failed closing buffered reader: "
                                    + e.getMessage());
                        }
                    }
                }
            }
        }

        // Get cached create time
        if(createTime == -1 && createTimeFile.exists() && createTimeFile.length() > 0) {
            try {
                randomAccessFile = new RandomAccessFile(createTimeFile, "r");
                String line = randomAccessFile.readLine();
                if(line != null) {
                    createTime = Long.parseLong(line);
                }
            } catch(Exception e) {
                LogDatabase.error(TAG, "Failed to fetch cached script creation time: "
                        + e.getMessage());
                createTime = -1;
            } finally {
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Failed closing random access file: "
                                + e.getMessage());
                    }
                }
            }
        }
        return createTime;
    }

    public byte[] getScriptMd5() {
        byte[] checksum = null;
        // Uses the same rule as getActiveScriptFile, with the vs3 archive winning ties; when
        // neither archive exists an empty array is returned, which savePreviousScript turns into
        // "[]".
        if (vs3ZipFile.exists() && vs3ZipFile.lastModified() >= cmbZipFile.lastModified()) {
            checksum = getVs3Md5();
        } else if (cmbZipFile.exists()) {
            checksum = readOrComputeMd5(cmbZipFile, cmbMd5File);
        } else {
            checksum = new byte[] {};
        }
        return checksum;
    }
    
    private synchronized Set unpackScript(File scriptFile) {
        // The result is whatever unzipFiltered returns; it is cleared on IOException so callers
        // see an empty set.
        Set unpackedFiles = new HashSet();
        try {
            // These names are passed as the filter argument of unzipFiltered.
            Set filterFiles = new HashSet();
            filterFiles.add("mnf");
            filterFiles.add("vs3");
            filterFiles.add("readbin");
            filterFiles.add("vs3cmb.h");
            filterFiles.add("vs3cmb");
            filterFiles.add("vs3cmb.32");
            unpackedFiles =
                    WiViUtils.unzipFiltered(scriptFile, unzipDir, filterFiles);
            LogDatabase.debug(TAG, "Unpacked " + scriptFile.getName(), false);

            // Unpack VSDB (if it exists)
            File readbinFile = new File(this.unzipDir, "cmvspy.vs3cmb.readbin");
            if(readbinFile.exists()) {
                RecordFileExtractor extractor = new RecordFileExtractor();
                File extractedFile = extractor.extractRecord(readbinFile, ".vsdb.zip", unzipDir);
                readbinFile.delete();
                if(extractedFile != null && extractedFile.exists()) {
                    try {
                        // A null filter is passed for the VSDB archive, and its contents land in
                        // the same unzipDir.
                        WiViUtils.unzipFiltered(extractedFile, unzipDir, null);
                        extractedFile.delete();
                        LogDatabase.debug(TAG, "Extracted VSDB", false);
                    } catch(IOException e) {
                        LogHandlerThread.log(LogLevel.ERROR, TAG, "Could not unzip VSDB file");
                    }
                    extractedFile.delete();
                } else {
                    LogDatabase.debug(TAG, "No VSDB found in readbin", false);
                }
            }
        } catch (IOException e) {
            LogDatabase.error(TAG, "Couldn't unpack setup files: " + e.getMessage());
            unpackedFiles.clear();
        }
        return unpackedFiles;
    }

    /**
     * Returns the cached hash, a freshly computed one that is then cached, or null when the source
     * is missing or no id can be obtained.
     */
    private synchronized byte[] readOrComputeMd5(File sourceFile, File md5File){

        byte[] hash = null;
        boolean shouldComputeHash = true;
        RandomAccessFile randomAccessFile = null;

        if (!sourceFile.exists()) {
            // Don't proceed on a non-existent file
            shouldComputeHash = false;
        }

        if (shouldComputeHash) {
            // The cache is trusted when it is at least as new as the source; its raw bytes are the
            // hash.
            if (md5File.exists() && md5File.lastModified() >= sourceFile.lastModified()) {
                shouldComputeHash = false;
                try {
                    randomAccessFile = new RandomAccessFile(md5File, "r");
                    hash = new byte[(int) randomAccessFile.length()];
                    randomAccessFile.readFully(hash);
                    randomAccessFile.close();
                } catch (IOException e) {
                    // A failed read deletes the cache and returns null for this call; the next
                    // call finds no cache and recomputes.
                    LogDatabase.error(TAG, "Failed to fetch cached unique id: " + e.getMessage());
                    md5File.delete();
                    hash = null;
                }
            }
        }

        if (shouldComputeHash) {
            // Polls the length every 250 ms until two reads agree, so a file still being copied is
            // not hashed; the minimum wait is 250 ms, and an interrupt stops the wait and hashes
            // anyway.
            long fileSize = sourceFile.length();
            try {
                TimeUnit.MILLISECONDS.sleep(250);
                while(fileSize != sourceFile.length()) {
                    // Wait for file to be fully written
                    fileSize = sourceFile.length();
                    TimeUnit.MILLISECONDS.sleep(250);
                }
            } catch (InterruptedException e) {
                LogDatabase.debug(TAG, "Interrupted  while waiting for script to be fully written",
                        false);
            }
            // The coremini binary is found inside the unpacked archive, and both it and the
            // archive go to getUniqueScriptId. Both archives share unzipDir, so this lookup may
            // replace the unpacked contents with those of sourceFile.
            File computeFrom = findFileByName(CoreMiniManager.INSTANCE.getBinaryName(),
                    sourceFile);
            hash = CoreMiniManager.getUniqueScriptId(computeFrom, sourceFile);
            // A null id is not cached, so a later call will try again.
            if (hash == null) {
                return null;
            }

            // Rewriting the cache gives it a lastModified at or after the source's, which the
            // freshness check above needs.
            if (md5File.exists()) {
                md5File.delete();
            }
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(md5File);
                fileOutputStream.write(hash);
            } catch(IOException e) {
                LogDatabase.error(TAG, "Failed to cache MD5: " + e.getMessage());
                md5File.delete();
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Failed closing file output stream: " + e.getMessage());
                    }
                }
            }
        }
        return hash;
    }

    private void writeReadbin(OutputStream output) throws IOException {
        CoreMiniHeader coreminiHeader = CoreMiniManager.INSTANCE.getHeader();
        if (coreminiHeader == null) {
            throw new IOException("Coremini header was null");
        }
        byte[] data = new byte[512];
        SdCardReader reader = SdCardReader.getInstance();
        // Locks the shared reader singleton so the skip and the reads form one sequence that other
        // threads locking it cannot interleave.
        synchronized (SdCardReader.getInstance()) {
            reader.skipToSector(coreminiHeader.pageSize);
            // The length counts 512-byte sectors read from sector pageSize onward: recordCount
            // below format version 39, bootSize from 39 on; e.g. bootSize 4 gives 2048 bytes.
            int bytesRemaining = coreminiHeader.formatVersion < 39 ? coreminiHeader.recordCount * 512
                : coreminiHeader.bootSize * 512;
            int bytesWritten = 0;
            while (bytesWritten < bytesRemaining) {
                int max = bytesRemaining - bytesWritten;
                // Each read asks for at most 512 bytes and never past the total.
                max = data.length > max ? max : data.length;
                int read = reader.readBytes(data, 0, max);
                output.write(data, 0, read);
                bytesWritten += read;
            }
        }
    }

    private void writeCoremini(OutputStream output) throws IOException {
        CoreMiniHeader coreminiHeader = CoreMiniManager.INSTANCE.getHeader();
        if (coreminiHeader == null) {
            throw new IOException("Coremini header was null");
        }
        byte[] data = new byte[512];
        SdCardReader reader = SdCardReader.getInstance();
        synchronized (SdCardReader.getInstance()) {
            // Reads headerLength bytes from sector 0; e.g. headerLength 1300 is read as 512, 512
            // and 276 bytes.
            reader.skipToSector(0);
            int bytesRemaining = coreminiHeader.headerLength;
            int bytesWritten = 0;
            while (bytesWritten < bytesRemaining) {
                int max = bytesRemaining - bytesWritten;
                max = data.length > max ? max : data.length;
                int read = reader.readBytes(data, 0, max);
                output.write(data, 0, read);
                bytesWritten += read;
            }
        }
    }

    private synchronized Set listUnpackedFiles(File zipFile) {
        Set unpackedFiles = new HashSet();
        // A missing or invalid archive returns an empty set without touching unzipDir.
        if (!zipFile.exists() || !WiViUtils.isValidZip(zipFile)) {
            return unpackedFiles;
        }

        // The unpacked copy is reused only if the directory is at least as new as the archive and
        // holds a non-empty spy.mnf no older than the vs3 archive, whichever archive was asked
        // for.
        if (unzipDir.exists() && unzipDir.lastModified() >= zipFile.lastModified()) {
            boolean hasSpyMnf = false;
            File[] listFiles = unzipDir.listFiles();
            if (listFiles != null) {
                for (File file : listFiles) {
                    if (file.getName().equalsIgnoreCase("spy.mnf") && file.length() > 0 &&
                            file.lastModified() >= vs3ZipFile.lastModified()) {
                        hasSpyMnf = true;
                    }
                    unpackedFiles.add(file);
                }
            }
            if (hasSpyMnf) {
                return unpackedFiles;
            }
        } else {
            Log.d(TAG, zipFile.getName() + " first unzip");
            unzipDir.mkdirs();
        }

        // Otherwise the files in unzipDir are deleted and the archive is unpacked again.
        if (unzipDir.exists() && unzipDir.isDirectory()) {
            for(File file : unzipDir.listFiles()) {
                file.delete();
            }
        }
        unpackedFiles = unpackScript(zipFile);
        return unpackedFiles;
    }

    /**
     * Searches for a given filename within a zip
     */
    private File findFileByName(String filename, File zipFile) {
        // Two passes: an exact case-insensitive name match first, then a case-sensitive suffix
        // match, e.g. ".vs3" finds setup.vs3 only in the second pass. HashSet order is
        // unspecified, so with several suffix matches the one returned is not fixed.
        Set filesInZip = listUnpackedFiles(zipFile);
        for (Iterator iter = filesInZip.iterator(); iter.hasNext(); ) {
            File file = (File) iter.next();
            if (file.getName().equalsIgnoreCase(filename)) {
                return file;
            }
        }
        for (Iterator iter = filesInZip.iterator(); iter.hasNext(); ) {
            File file = (File) iter.next();
            if (file.getName().endsWith(filename)) {
                return file;
            }
        }
        LogDatabase.error(TAG, "Failed to retrieve " + filename + " from " + zipFile.getName());
        return null;
    }

    public static ScriptCache getInstance() {
        // Creates the instance on first use; the constructor needs the App context to be
        // available.
        if (instance == null) {
            instance = new ScriptCache();
        }
        return instance;
    }

    public String getCollectionName(int id) {
        // With no archive, the in-memory list is dropped as well.
        if (!vs3ZipFile.exists()) {
            collectionNames = null;
            return null;
        }

        // A stale cache is not reparsed here; cacheScriptInfo must run to refresh it.
        if(!collectionNamesFile.exists() ||
                collectionNamesFile.lastModified() < vs3ZipFile.lastModified()) {
            collectionNames = null;
            return null;
        }

        // Loaded once; later calls use the list in memory. readLine maps each byte to one char,
        // which fits the ASCII-only names written by cacheScriptInfo.
        if(collectionNames == null && collectionNamesFile.exists() &&
                (collectionNamesFile.length() > 0)) {
            collectionNames = new ArrayList();
            RandomAccessFile randomAccessFile = null;
            try {
                randomAccessFile = new RandomAccessFile(collectionNamesFile, "r");
                String line;
                while((line = randomAccessFile.readLine()) != null) {
                    collectionNames.add(line);
                }
            } catch(Exception e) {
                LogDatabase.error(TAG, "Failed to fetch cached collection names: "
                        + e.getMessage());
                collectionNames = null;
            } finally {
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Failed closing random access file: "
                                + e.getMessage());
                    }
                }
            }
        }

        // Out-of-range ids give null, e.g. with 3 names, id 3 returns null.
        if(collectionNames == null || id < 0 || id >= collectionNames.size()) {
            return null;
        }

        return (String) collectionNames.get(id);
    }

    /**
     * Deletes current.vs3zip
     */
    public synchronized boolean deleteScript() {
        // True only when the file is actually deleted; cache files and unzipDir are left as they
        // are.
        if(vs3ZipFile != null && vs3ZipFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets the VSDB file extracted from the current script.
     */
    public File getVsdbFile() {
        // Found by suffix in findFileByName's second pass; the call may unpack the archive.
        return findFileByName(".vsdb", vs3ZipFile);
    }

    /**
     * Gets the VS3 extracted from the current script
     */
    public File getVs3File() {
        return findFileByName(".vs3", vs3ZipFile);
    }

    /**
     * An exact name match wins, otherwise any name ending in vs3cmb.h is accepted.
     */
    public File getVs3cmbHeaderFile() {
        return findFileByName("vs3cmb.h", vs3ZipFile);
    }

    /**
     * Returns current.vs3zip if it exists and is not older than current.cmbzip,
     * otherwise current.cmbzip
     */
    public File getActiveScriptFile() {
        // A missing vs3 archive has lastModified 0, so cmbZipFile is returned even if it does not
        // exist either.
        if (vs3ZipFile.exists() && vs3ZipFile.lastModified() >= cmbZipFile.lastModified()) {
            return vs3ZipFile;
        } else {
            return cmbZipFile;
        }
    }

    public double getVoltageThreshold() {
        // Returns -1 when there is no archive or the cache file is stale.
        if (!vs3ZipFile.exists()) {
            voltageThreshold = 10.5;
            return -1;
        }

        if(!voltageThresholdFile.exists() ||
                voltageThresholdFile.lastModified() < vs3ZipFile.lastModified()) {
            voltageThreshold = 10.5;
            return -1;
        }

        // The value in memory is reused; the file is read only while the field is -1 and the file
        // is non-empty.
        if(voltageThreshold == -1 && voltageThresholdFile.exists() &&
                (voltageThresholdFile.length() > 0)) {
            RandomAccessFile randomAccessFile = null;
            try {
                randomAccessFile = new RandomAccessFile(voltageThresholdFile, "r");
                String line = randomAccessFile.readLine();
                if(line != null) {
                    voltageThreshold = Double.parseDouble(line);
                }
            } catch(Exception e) {
                // A read or parse failure returns 10.5.
                voltageThreshold = 10.5;
            } finally {
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Failed closing random access file: "
                                + e.getMessage());
                    }
                }
            }
        }

        return voltageThreshold;
    }

    public String getScriptName() {
        // The script name is the first line of spy.mnf; if the file is missing, unreadable or
        // empty, the previous name is returned.
        File mnf = findFileByName("spy.mnf", ScriptCache.vs3ZipFile);
        if (mnf != null) {
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new FileReader(mnf));
                String firstLine = bufferedReader.readLine();
                // Update script name only if it has changed
                if(firstLine != null && !firstLine.equals(scriptName)) {
                    scriptName = firstLine;
                    Intent intent = new Intent("com.pelvono.wivi.SCRIPT_NAME");
                    intent.putExtra("script name", scriptName);
                    App.getContext().sendBroadcast(intent);
                }
            } catch (IOException e) {
                Log.e("ScriptUtils",
                        "Failed to read file for script name: " + e.getMessage());
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Failed closing buffered reader: "
                                + e.getMessage());
                    }
                }
            }
        }
        return scriptName;
    }

    // Gets the hash of current.vs3zip, cached in current.vs3zip.md5
    public byte[] getVs3Md5() {
        // The bytes are CoreMiniManager's unique script id for the vs3 archive, cached by
        // readOrComputeMd5.
        return readOrComputeMd5(vs3ZipFile, vs3Md5File);
    }

    public boolean hasScriptName() {
        // cacheScriptInfo resets the name to "Unknown" before rereading it, so this can go false
        // during that call.
        return !scriptName.equals("Unknown");
    }

    /**
     * Shared by both archives; only one archive's contents are unpacked at a time.
     */
    private final File unzipDir;

    /**
     * Each sidecar file is trusted only while its lastModified is not older than its archive.
     */
    private final File vs3Md5File;
    private final File cmbMd5File;
    private final File createTimeFile;
    private final File collectionNamesFile;
    private final File voltageThresholdFile;
}

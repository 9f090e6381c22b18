package com.pelvono.wivi.fileevent;

import com.pelvono.wivi.protocol.client.Client;

import java.io.File;

/**
 * Represents a file upload, download or script operation.
 * The timestamp field of this class is used as the database ID.
 */
public class FileEvent {

    /** Unique timestamp, used as database ID */
    public long timestamp;

    /** File operation type */
    public Client.UploadStart.Type type;

    /** File size */
    public long size;

    /** Path to file */
    public String path;

    /** MD5 of file */
    public byte[] md5;

    /** Sequence number, reset to 0 when the event is inserted */
    public long sequence;

    /** Byte offset at which the operation is resumed */
    public long resume;

    /** File operation status */
    public byte status;

    /** If true, delete the local copy of the file after upload */
    public boolean deleteWhenDone;

    /** If true, compress file with zip */
    public boolean needToZip;

    /**
     * The file name comes from path, so a null path makes new File throw NullPointerException. The
     * ID printed is timestamp, which the database uses to find, update and delete rows.
     */
    @Override
    public String toString() {
        return new File(path).getName()+" (id="+timestamp+", seq="+sequence+")";
    }

}

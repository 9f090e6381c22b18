package com.pelvono.wivi.download;

import com.pelvono.wivi.App;

import java.io.File;

/**
 * Downloadable object.
 *
 * It is meant to be passed into the DownloadDb to add
 * an item to the download queue.
 */
public class DownloadItem {

    public final long id;
    public final long size;
    public final byte[] md5;
    public final String name;

    /**
     * The status argument is accepted but not kept.
     */
    public DownloadItem(long id, long size, byte[] md5, String name,
                        DownloadStatus status) {
        this.id = id;
        this.size = size;
        this.md5 = md5;
        this.name = name;
    }

    public String getFilePath() {
        return getDownloadDirectory() + File.separator + name;
    }

    public String getDownloadDirectory() {
        // Each item has its own directory named by its id, e.g. id 42 gives ".../Downloads/42",
        // and the file sits inside it.
        return App.getContext().getExternalFilesDir(null).getPath()
                + File.separator + "Downloads"
                + File.separator + id;
    }
}

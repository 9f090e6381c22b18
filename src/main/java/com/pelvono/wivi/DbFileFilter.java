/*
 * Accepts only names ending in "log.db", case-sensitive, so "applog.db" matches but "Log.db" does
 * not.
 */
package com.pelvono.wivi;

import java.io.File;
import java.io.FilenameFilter;

class DbFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith("log.db");
    }
}

/*
 * On start, runs one VersionReportTask on a new thread named "Send Component Versions", and keeps
 * the given Context in a package-visible field.
 */
package com.pelvono.wivi.statemachine;

import android.content.Context;

public class ComponentVersions extends StateMachine {
    Context context;

    public ComponentVersions(Context c) {
        context = c;
    }

    @Override
    protected void onStart() {
        new Thread(new VersionReportTask(this), "Send Component Versions").start();
    }

    @Override
    public boolean isBlocked() {
        return false;
    }
}

/*
 * Holds version data, namely whether an update is optional, a version name and a list of
 * VersioningContent entries, with getters and setters. toString gives a one-line summary for logs.
 */
package com.m123.chat.android.library.bean.versionning;

import java.util.ArrayList;
import java.util.List;

public class Versioning {
    private boolean optionalUpdate = false;
    private String versionName = null;
    private List<VersioningContent> versionningContents = new ArrayList();

    public List<VersioningContent> getVersionningContents() {
        return this.versionningContents;
    }

    public void setVersionningContents(List<VersioningContent> versionningContents) {
        this.versionningContents = versionningContents;
    }

    public boolean isOptionalUpdate() {
        return this.optionalUpdate;
    }

    public void setOptionalUpdate(boolean optionalUpdate) {
        this.optionalUpdate = optionalUpdate;
    }

    public String getVersionName() {
        return this.versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    @Override
    public String toString() {
        StringBuilder versioning = new StringBuilder();
        versioning.append("optionalUpdate: " + this.optionalUpdate);
        versioning.append(", versionName: " + this.versionName);
        // The content section appears only when the list is non-null and non-empty, and each entry
        // is followed by a comma. Two entries give "optionalUpdate: false, versionName: null,
        // [versionningContents: A,B,]".
        if (this.versionningContents != null && this.versionningContents.size() > 0) {
            versioning.append(", [versionningContents: ");
            for (VersioningContent versioningContent : this.versionningContents) {
                versioning.append(versioningContent.toString());
                versioning.append(",");
            }
            versioning.append("]");
        }
        return versioning.toString();
    }
}

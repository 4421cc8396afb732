/*
 * Java proxy for a native Go object describing one desk-stream viewer. Each getter and setter is
 * native and reads or writes the field on the Go object behind refnum, so nothing is cached on the
 * Java side. The no-arg constructor creates a fresh Go object, while the int constructor wraps one
 * handed over by native code. Both constructors register with Seq. equals, hashCode and toString
 * each call the getters for the same five fields, so each of them makes a series of native calls.
 */
package com.jaldato.tsbridge;

import go.Seq;

import java.util.Arrays;

public final class DeskViewerInfo implements Seq.Proxy {
    static {
        // Runs once on class load, before any constructor or native accessor can be reached.
        Tsbridge.touch();
    }

    public final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public DeskViewerInfo() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public DeskViewerInfo(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public final native long getConnectedAt();
    public final native void setConnectedAt(long v);

    public final native String getName();
    public final native void setName(String v);

    public final native int getSessionID();
    public final native void setSessionID(int v);

    public final native String getStableID();
    public final native void setStableID(String v);

    public final native boolean getViewOnly();
    public final native void setViewOnly(boolean v);

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof DeskViewerInfo)) {
            return false;
        }
        // Name and StableID are compared null-safely: two nulls match, but one null against a
        // value does not.
        DeskViewerInfo that = (DeskViewerInfo)o;
        if (this.getSessionID() != that.getSessionID()) {
            return false;
        }
        String thisName = this.getName();
        String thatName = that.getName();
        if (thisName == null) {
            if (thatName != null)
                return false;
        } else if (!thisName.equals(thatName)) {
            return false;
        }
        String thisStableID = this.getStableID();
        String thatStableID = that.getStableID();
        if (thisStableID == null) {
            if (thatStableID != null)
                return false;
        } else if (!thisStableID.equals(thatStableID)) {
            return false;
        }
        if (this.getConnectedAt() != that.getConnectedAt()) {
            return false;
        }
        return this.getViewOnly() == that.getViewOnly();
    }

    @Override public int hashCode() {
        // Boxes the same five fields that equals compares, so equal viewers hash alike.
        return Arrays.hashCode(new Object[] {getSessionID(), getName(), getStableID(), getConnectedAt(), getViewOnly()});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DeskViewerInfo").append("{");
        b.append("SessionID:").append(getSessionID()).append(",");
        b.append("Name:").append(getName()).append(",");
        b.append("StableID:").append(getStableID()).append(",");
        b.append("ConnectedAt:").append(getConnectedAt()).append(",");
        // A comma follows ViewOnly as well, giving for example
        // DeskViewerInfo{SessionID:3,Name:a,StableID:b,ConnectedAt:0,ViewOnly:false,}.
        b.append("ViewOnly:").append(getViewOnly()).append(",");
        return b.append("}").toString();
    }
}

/*
 * Plain data bean: private fields, each with a getter and setter that store and return values
 * unchecked. Its field names match those of android.os.Message, but the reference-type ones are
 * held as String here. Nothing in this class fills it, so ints stay 0, when stays 0L and strings
 * stay null until set.
 */
package com.normemex.robotdog.model;

public class SttResultModel {
    private int arg1;
    private int arg2;
    private String callback;
    private int flags;
    /**
     * next, obj, replyTo, target and callback are all text, so whatever fills this bean must
     * supply strings rather than object references.
     */
    private String next;
    private String obj;
    private String replyTo;
    private int sendingUid;
    private String target;
    private int what;
    /**
     * Kept as long, unlike the int fields, so a full millisecond value fits.
     */
    private long when;

    public void setArg1(int arg1) {
        this.arg1 = arg1;
    }

    public int getArg1() {
        return arg1;
    }

    public void setArg2(int arg2) {
        this.arg2 = arg2;
    }

    public int getArg2() {
        return arg2;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public String getCallback() {
        return callback;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public String getNext() {
        return next;
    }

    public void setObj(String obj) {
        this.obj = obj;
    }

    public String getObj() {
        return obj;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public void setSendingUid(int sendingUid) {
        this.sendingUid = sendingUid;
    }

    public int getSendingUid() {
        return sendingUid;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getTarget() {
        return target;
    }

    public void setWhat(int what) {
        this.what = what;
    }

    public int getWhat() {
        return what;
    }

    public void setWhen(long when) {
        this.when = when;
    }

    public long getWhen() {
        return when;
    }

}

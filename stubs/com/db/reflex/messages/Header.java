/* Stand-in for the Reflex message header: carries the message id; setID() hands out increasing numeric ids (time based). */
package com.db.reflex.messages;

public class Header {

    private static long lastId;

    private String id;

    public Header() {
    }

    /** Gives this header a new id, numerically greater than every id handed out before. */
    public void setID() {
        id = String.valueOf(nextId());
    }

    public String getID() {
        return id;
    }

    private static synchronized long nextId() {
        lastId = Math.max(lastId + 1, System.currentTimeMillis());
        return lastId;
    }

    public String toString() {
        return "Header[ID=" + id + "]";
    }
}

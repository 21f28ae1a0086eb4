package com.talvevia.kia.ao2014.object;

/**
 * A promotional banner message from the server. Messages sort by id, so the server's numbering
 * decides the order in which they are shown.
 */
public class Message implements Comparable<Message> {

    public static enum Type {
        INFO, PROMOTION, PRIZE
    }

    private long id;
    private String message;
    private String icon;
    private Type type;
    private int numberRemaining;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Null when the message came without a known type.
     */
    public Type getType() {
        return type;
    }

    /**
     * Takes a type name in any case, e.g. "prize" or "PRIZE". An empty or unknown name leaves the
     * type null.
     */
    public void setTypeByName(String name) {
        type = null;
        if (name != null) {
            for (Type t : Type.values()) {
                if (t.name().equalsIgnoreCase(name.trim())) {
                    type = t;
                }
            }
        }
    }

    public int getNumberRemaining() {
        return numberRemaining;
    }

    public void setNumberRemaining(int numberRemaining) {
        this.numberRemaining = numberRemaining;
    }

    @Override
    public int compareTo(Message another) {
        return id < another.id ? -1 : (id == another.id ? 0 : 1);
    }

    @Override
    public String toString() {
        return "Message [id=" + id + ", type=" + type + ", numberRemaining=" + numberRemaining + ", message=" + message + "]";
    }
}

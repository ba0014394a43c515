package com.syvavex.base.model;

/**
 * Kinds of invitation, with their values on the wire.
 */
public enum InviteType {
    ALL(0),
    IND(1),
    DECLINE(2),
    SIMILAR(3);

    public final int value;

    private InviteType(int value) {
        this.value = value;
    }

    public static InviteType fromVal(int value) {
        for (InviteType type : values()) {
            if (type.value == value)
                return type;
        }
        return null;
    }
}

package com.syvavex.base.model;

/**
 * One chat line. A null name marks a system line. Colours are RGB; a colour without alpha is shown opaque.
 */
public class ChatLine {
    public final int senderPid;
    public final int recieverPid;
    public final String name;
    public final int nameColor;
    public final CharSequence text;
    public final int textColor;

    public ChatLine(int senderPid, int recieverPid, String name, int nameColor, String text, int textColor) {
        this.senderPid = senderPid;
        this.recieverPid = recieverPid;
        this.name = name;
        this.nameColor = 0xff000000 | nameColor;
        this.text = text;
        this.textColor = 0xff000000 | textColor;
    }
}

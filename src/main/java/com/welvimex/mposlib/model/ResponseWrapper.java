/*
 * Carries response text, copied from a non-null Frame when built from one or given directly; in
 * the second case getPacket returns null.
 */
package com.welvimex.mposlib.model;

public class ResponseWrapper {
    private Frame packet;
    private String text;


    public ResponseWrapper(Frame packet) {
        this.packet = packet;
        this.text = packet.getText();
    }

    public ResponseWrapper(String str) {
        this.text = str;
    }


    public Frame getPacket() {
        return packet;
    }

    /**
     * @return 文字
     */
    public String getText() {
        return text;
    }

}

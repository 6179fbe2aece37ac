package com.landicorp.mpos.readerBase.basicCommand;

/** One line of a slip to print. */
public class MPosPrintLine {
    /**
     * PrintSlip joins lines with "\n", so a text containing "\n" prints as more than one line.
     */
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}

package com.test.printertestdemo;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the helper that drives the terminal's built-in thermal printer: it lays text out
 * on a roll {@value #COLUMNS} characters wide (align 0 left, 1 centre, 2 right) and keeps the
 * lines and images it prints.
 */
public class WoyouPrinter {

    public static final int COLUMNS = 32;

    private static WoyouPrinter instance;

    /** The printed lines, oldest first. */
    public final List<String> paper = new CopyOnWriteArrayList<String>();
    public final List<Bitmap> images = new CopyOnWriteArrayList<Bitmap>();

    public static synchronized WoyouPrinter getInstance() {
        if (instance == null) {
            instance = new WoyouPrinter();
        }
        return instance;
    }

    public void initPrinter(Context context) {
    }

    /** Prints each line of text; a final line break ends the last line, and "" feeds one blank line. */
    public void print(String text, int align) {
        String body = text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
        for (String line : body.split("\n", -1)) {
            int room = line.isEmpty() ? 0 : Math.max(0, COLUMNS - line.length());
            int left = align == 1 ? room / 2 : align == 2 ? room : 0;
            paper.add(new String(new char[left]).replace('\0', ' ') + line);
        }
    }

    public void printImg(Bitmap bitmap) {
        images.add(bitmap);
    }
}

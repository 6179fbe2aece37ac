package b.a.a.a;

import android.content.Context;

/**
 * Stands in for the entry class of the obfuscated TY reader SDK (another vendor's SDK that can't
 * be had; its names are kept): hands out the controller.
 */
public class a_2 {

    public static b.a.a.a.b.a_2 a(Context context) {
        return new b.a.a.a.b.a_2();
    }
}

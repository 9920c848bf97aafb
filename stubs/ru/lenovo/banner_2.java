// Stand-in for the launcher's splash ad SDK (ad services are not rebuilt): logs the call.
package ru.lenovo;

import android.content.Context;
import android.util.Log;

public class banner_2 {
    public static void lenovo(Context context) {
        Log.i("banner_2", "lenovo " + context.getClass().getName());
    }
}

package util;

import android.content.Context;
import android.util.TypedValue;

public class UtilsMovilixa {
    /** The action bar height of the context's theme, in px. */
    public static int getToolbarHeight(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true);
        return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
    }
}

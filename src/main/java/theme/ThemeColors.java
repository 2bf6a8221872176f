/*
 * Resolves colorPrimary from the context's theme, following references, and returns the data
 * field, which holds the colour when the attribute resolves to a colour value.
 */
package theme;

import android.content.Context;
import android.util.TypedValue;

public class ThemeColors {
    /** The theme's primary colour. */
    public static int getColor(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true);
        return value.data;
    }
}

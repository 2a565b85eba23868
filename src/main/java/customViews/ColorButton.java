package customViews;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button coloured from the current event's palette: text in the main colour (PRINCIPALE) on the
 * secondary colour (SFONDO). resetTextColor brings the text back after it was greyed out.
 */
public class ColorButton extends Button {

    private int coloreTesto;

    public ColorButton(Context context) {
        this(context, null);
    }

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        String id = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        // Same key scheme as BookCaseView: "appMULTI" reads the keys for "0", falling back to the
        // appMULTI keys and then to black on white.
        if ("appMULTI".equals(id)) {
            id = "0";
        }
        coloreTesto = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + id, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", Color.BLACK));
        int coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO" + id, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", Color.WHITE));
        // A tint colours the existing background and keeps its shape.
        setBackgroundTintList(ColorStateList.valueOf(coloreSfondo));
        resetTextColor();
    }

    public void resetTextColor() {
        setTextColor(coloreTesto);
    }

    /**
     * The darker of the two colours, by perceived brightness; on a tie the first.
     */
    public static int getDarker(int color1, int color2) {
        // Strict <, so equal brightness returns color1.
        return luminosita(color2) < luminosita(color1) ? color2 : color1;
    }

    private static double luminosita(int color) {
        // Pure red scores 76.2 and pure blue 29.1, so blue counts as darker. Alpha is ignored.
        return 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
    }
}

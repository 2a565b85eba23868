package customViews;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * Grid of exhibitor covers laid out as a bookcase: each row of covers stands on a shelf drawn in
 * the event's main colour. Without android:numColumns in the layout it shows 2 columns, 4 on
 * screens at least 600dp wide.
 */
public class BookCaseView extends GridView {

    private final Paint mensola = new Paint();
    private final int spessore;

    public BookCaseView(Context context) {
        this(context, null);
    }

    public BookCaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        spessore = (int) (4 * density);
        // Only the android namespace attribute is checked. An explicit numColumns in the layout
        // always wins.
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "numColumns") == null) {
            setNumColumns(getResources().getConfiguration().smallestScreenWidthDp >= 600 ? 4 : 2);
        }
        // With density 2, the shelf is 8 px thick, the space between rows is 24 px and the space
        // between covers is 16 px. The shelf sits in the gap below each row.
        setVerticalSpacing(3 * spessore);
        setHorizontalSpacing(2 * spessore);
        SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        String id = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        // The multi-event id is stored under "0". If the event has no colour, the multi-event
        // colour is used, then dark grey.
        if ("appMULTI".equals(id)) {
            id = "0";
        }
        mensola.setColor(prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + id, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", Color.DKGRAY)));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // At least 1, so the row loop always moves forward.
        int colonne = Math.max(1, getNumColumns());
        // One shelf under the lowest cover of each row of visible children.
        for (int inizio = 0; inizio < getChildCount(); inizio += colonne) {
            int fondo = 0;
            for (int i = inizio; i < Math.min(inizio + colonne, getChildCount()); i++) {
                View copertina = getChildAt(i);
                fondo = Math.max(fondo, copertina.getBottom());
            }
            canvas.drawRect(getPaddingLeft(), fondo, getWidth() - getPaddingRight(), fondo + spessore, mensola);
        }
        // Shelves are drawn first, so the covers paint over them where they overlap.
        super.dispatchDraw(canvas);
    }
}

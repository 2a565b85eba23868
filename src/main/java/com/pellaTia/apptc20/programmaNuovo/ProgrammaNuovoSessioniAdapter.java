/*
 * Loads event sessions from the local database through the bean's tag query and shows them as list
 * rows, sorted by start time and then by title. Each row shows the title, the room name and two
 * icons, which are dimmed unless their flag is "1". Below them is a strip of coloured tag cells,
 * fetched with a separate query for that row. A time header appears only where a row's start time
 * differs from the row before it, so the sorted list reads as groups by time. The section-indexer
 * methods report no sections.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.ViewSessioniTagBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.FontManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ProgrammaNuovoSessioniAdapter extends BaseAdapter implements SectionIndexer {

    private final String ID_SEPARATOR = "#";
    private final String NULL_TAG = "null";
    /**
     * timeFormat renders the device-locale time for headers, and parseFormat reads the stored
     * start-time strings; both the sort and the headers depend on parseFormat matching the stored
     * text.
     */
    private DateFormat timeFormat;
    private SimpleDateFormat parseFormat;
    Context context;
    TCDBHelper helper;
    ArrayList<BeanInterface> listToShow;


    /**
     * The query runs synchronously here and the sorted list is kept for the adapter's lifetime;
     * nothing else in the class reloads it.
     */
    public ProgrammaNuovoSessioniAdapter(Context c, SessioniBean bean) {
        this.context = c;
        timeFormat = android.text.format.DateFormat.getTimeFormat(c);
        parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        helper = TCDBHelper.getInstance(c);
        String query = bean.createSelectByTag();
        final ArrayList<BeanInterface> datas = helper.getDatasFromQuery(bean, query);
        // The sort uses parsed start times, not the raw strings. Two sessions both starting at
        // 09:00 fall back to comparing titles, so their order becomes alphabetical.
        Collections.sort(datas, new Comparator() {
            //Ordino i dati per ora inizio sessione, a parità di ora in ordine di titolo
            @Override
            public int compare(Object lhs, Object rhs) {
                SessioniBean sess1 = (SessioniBean) lhs;
                SessioniBean sess2 = (SessioniBean) rhs;
                try {
                    Date date1 = parseFormat.parse(sess1.get_D_ORA_INIZIO());
                    Date date2 = parseFormat.parse(sess2.get_D_ORA_INIZIO());
                    int dateCompare = date1.compareTo(date2);
                    if (dateCompare == 0) {
                        dateCompare = sess1.get_TITOLO().compareTo(sess2.get_TITOLO());
                    }
                    return dateCompare;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // A start time that fails to parse makes the pair compare as equal; because
                // Collections.sort is stable, such rows keep their query order relative to each
                // other.
                return 0;
            }
        });
        listToShow = datas;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows instead of failing.
        int size = 0;
        if (listToShow != null) {
            size = listToShow.size();
        }
        return size;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the first id value parsed as a long, so a non-numeric first id throws
        // NumberFormatException.
        return Long.parseLong(listToShow.get(position).getIdValues()[0]);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // Views are recycled, so every call below resets what it sets (tag strip, icon alpha,
        // header visibility) rather than relying on a fresh layout.
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (v == null) {
            v = vi.inflate(R.layout.programma_nuovo_sessione_item_view, parent, false);
        }
        SessioniBean sess = (SessioniBean) listToShow.get(position);
        v.setTag(sess.get_ID_SESSIONE());
        if (sess != null) {
            TextView title = ((TextView) v.findViewById(R.id.titolo_sessione));
            title.setText(Html.fromHtml(formatString(sess.get_TITOLO())));
            TextView info = ((TextView) v.findViewById(R.id.info_sessione));
            info.setText(Html.fromHtml(formatString(sess.get_V_NOME_SALA())).toString());
            // imposto visibilità icone
            float alphaAttionline = sess.get_V_F_ATTIONLINE() != null && sess.get_V_F_ATTIONLINE().equals("1") ? 1f : 0.1f;
            v.findViewById(R.id.icona_attionline).setAlpha(alphaAttionline);
            float alphaAbstract = sess.get_V_F_ABSTRACT() != null && sess.get_V_F_ABSTRACT().equals("1") ? 1f : 0.1f;
            v.findViewById(R.id.icona_abstract).setAlpha(alphaAbstract);
        }
        // carico colori tag per la sessione
        ViewSessioniTagBean sessTag = new ViewSessioniTagBean();
        sessTag.set_ID_EVENTO(sess.get_ID_EVENTO());
        sessTag.set_V_ID_SESSIONE(sess.get_ID_SESSIONE());
        ArrayList<BeanInterface> datas = helper.getDatas(sessTag);
        if (datas.size() > 0) {
            LinearLayout tag = (LinearLayout) v.findViewById(R.id.tags);
            // Old tag cells from a recycled view are removed before new ones are added, otherwise
            // tags from other sessions would pile up.
            tag.removeAllViews();
            for (BeanInterface bean : datas) {
                TextView tagView = new TextView(context);
                int color = 0;
                try {
                    // A null colour gives 0 (fully transparent), and an unparseable colour string
                    // is reported and shown as white.
                    color = ((ViewSessioniTagBean) bean).get_V_COLORE() != null ? Color.parseColor(((ViewSessioniTagBean) bean).get_V_COLORE()) : 0;
                } catch (Exception e) {
                    ContainerActivity.handleException(e);
                    color = Color.WHITE;
                }
                tagView.setBackgroundColor(color);
                tagView.setPadding(15, 0, 0, 0);
                // Each tag cell gets weight 1, so for example three tags each take a third of the
                // strip's width.
                tagView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                tag.addView(tagView);
            }
        } else {
            ((LinearLayout) v.findViewById(R.id.tags)).removeAllViews();
        }

        // impposto intestazione ora sessioni
        View header = v.findViewById(R.id.programma_header);
        TextView header_clock = (TextView) v.findViewById(R.id.programma_header_clock);
        header_clock.setTypeface(FontManager.getTypeface(context, "fonts/fa-regular-400.ttf"));
        // Headers are decided by comparing the raw start strings with the previous row. For rows
        // at 09:00, 09:00 and 10:30, positions 0 and 2 get a header and position 1 hides it.
        if (position != 0) {
            SessioniBean precedente = (SessioniBean) listToShow.get(position - 1);
            if (sess != null && !sess.get_D_ORA_INIZIO().equals(precedente.get_D_ORA_INIZIO())) {

                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                    try {
                        // If parsing fails the header stays visible but keeps whatever text the
                        // recycled view held.
                        String time = timeFormat.format(parseFormat.parse(sess.get_D_ORA_INIZIO()));
                        ((TextView) header).setText(Html.fromHtml(time));
                    } catch (ParseException e) {
                        ContainerActivity.handleException(e);
                    }
                }

                if (header_clock != null) {
                    header_clock.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (header_clock != null) {
                    header_clock.setVisibility(View.GONE);
                }
            }
        } else {
            // The first row always gets a header, since there is no earlier row to compare with.
            if (header != null) {
                header.setVisibility(View.VISIBLE);
                if (header_clock != null) {
                    header_clock.setVisibility(View.VISIBLE);
                }
                try {
                    String time = timeFormat.format(parseFormat.parse(sess.get_D_ORA_INIZIO()));
                    ((TextView) header).setText(Html.fromHtml(time));
                } catch (ParseException e) {
                    ContainerActivity.handleException(e);
                }
            }
        }
        return v;
    }

    @Override
    public int getPositionForSection(int arg0) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int arg0) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    /**
     * Converts HTML markup to plain text, returning an empty string for null; getView then passes
     * this plain text through Html.fromHtml again.
     */
    public static String formatString(String string) {
        if (string != null) {
            return Html.fromHtml(string).toString();
        }
        return "";
    }
}

package com.pellaTia.apptc20.bottomPanel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pellaTia.apptc20.commons.R;

/**
 * Bottone composto da un TextView (o da un ImageView nella versione icona)
 * con un'eventuale notifica nell'angolo in alto a destra
 */
@SuppressWarnings("WeakerAccess")
public class ButtonWithDrawable {

    Context context;
    private LinearLayout innerLayout;
    private RelativeLayout extLayout;
    TextView tvNotifica;
    private TextView tv;
    private ImageView iv;


    /**
     * @param context context
     * @param onClickListener onclick listener
     */
    public ButtonWithDrawable (Context context,View.OnClickListener onClickListener, boolean simple, String textNotifica){
        this.context=context;
        this.extLayout=new RelativeLayout(context);
        this.innerLayout=new LinearLayout(context);
        int padding;
        float screenDensity= context.getResources().getDisplayMetrics().density;
        // 5dp rounded to pixels; at density 2.0 this gives 10 px, and half of it (5 px) is used as
        // the margin.
        padding = (int) (5 * screenDensity + 0.5f);
        if (simple) {
            iv=new ImageView(context);
            iv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The icon version has no TextView, so setText, setTextColor and setCompoundDrawable
            // do nothing.
            innerLayout.addView(iv);
        } else {
            tv = new TextView(context);
            tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,context.getResources().getDimension(R.dimen.testo_molto_grande));
            tv.setGravity(Gravity.CENTER);
            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            tv.setCompoundDrawablePadding(padding);
            innerLayout.addView(tv);
        }
        innerLayout.setGravity(Gravity.CENTER);
        innerLayout.setOnClickListener(onClickListener);
        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(padding/2,padding/2,padding/2,padding/2);
        extLayout.addView(innerLayout,layoutParams);

        if(textNotifica!=null){
            tvNotifica=new TextView(context);
            tvNotifica.setText(textNotifica);

            // A 30dp square badge; at density 3.0 this is 90 px.
            int diam=(int) (30 * screenDensity + 0.5f);
            RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(diam,diam);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // innerLayout has no id set in this class, so this rule points at the default id.
            lp.addRule(RelativeLayout.ALIGN_TOP, innerLayout.getId());
            lp.setMargins(padding/2,padding/2,padding/2,padding/2);
            tvNotifica.setGravity(Gravity.CENTER);
            tvNotifica.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            tvNotifica.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_medio));
            extLayout.addView(tvNotifica,lp);
        }else{
            tvNotifica=null;
        }
    }

    /**
     * Equivalente di Setlayout params
     * @param lp layout params
     */
    public void setLayoutParams(LinearLayout.LayoutParams lp){
        extLayout.setLayoutParams(lp);
        if(tv!=null){
            int width=lp.width;
            int height=lp.height;
            // The text is fitted into half the height and three quarters of the width; for
            // example, 200x100 px gives limits of 50 px and 150 px.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, findTextSize((int) (height * 0.5f), (int) (width * 0.75f)));
        }

    }

    /**
     * Equivalente di set padding
     * @param l left
     * @param t top
     * @param r right
     * @param b bottom
     */
    public void setPadding(int l,int t,int r,int b){
        extLayout.setPadding(l, t, r, b);
    }

    /**
     * Calcola la dimensione giusta del text in base all'altezza del bottone
     * @param minH altezza bottone
     * @param minW larghezza bottone
     * @return dimensione adatta del testo
     */
    private int findTextSize( int minH, int minW ){
        Paint paint =new Paint();
        Rect bounds=new Rect();
        // The search always starts from testo_grande, whatever size was set on the TextView
        // before.
        int DEFAULT_TEXT_SIZE=(int) context.getResources().getDimension(R.dimen.testo_grande);
        int testSize = DEFAULT_TEXT_SIZE;
        String text=tv.getText().toString();
        boolean cerca=true;
        while(cerca) {
            paint.setTextSize(testSize);
            paint.getTextBounds(text, 0, text.length(), bounds);
            int height = bounds.height();
            int width = bounds.width();
            // Shrinks by 1 px while the text overflows a positive limit, and stops at
            // testo_molto_piccolo; a limit of zero or less is ignored.
            if(((minH < height && minH>0) || (minW < width && minW>0)) && !(testSize<=context.getResources().getDimension(R.dimen.testo_molto_piccolo))){
                testSize--;
            }
            else{
                    cerca=false;
            }
        }
        return testSize;
    }

    /**
     * Equivalente del setBackgroundResource.
     * Il colore del testo è calcolato automaticamente
     * @param drawable drawable
     * @param coloreLinea colore della linea esterna e anche del testo della notifica
     * @param coloreSfondo colore dello sfondo dellanotifica
     */
    public void setBackgroundResource(Drawable drawable,int coloreLinea,int coloreSfondo){
        this.innerLayout.setBackground(drawable);
        if(tvNotifica!=null){
            GradientDrawable gradientDrawable=(GradientDrawable) ContextCompat.getDrawable(context, R.drawable.rounded_corners).mutate();
            gradientDrawable.setColor(coloreSfondo);
            tvNotifica.setBackground(gradientDrawable);
            int r=Color.red(coloreLinea);
            int g=Color.green(coloreLinea);
            int b=Color.blue(coloreLinea);
            // Rebuilding the colour from its red, green and blue parts drops the alpha, so the
            // badge text is always fully opaque.
            int rgb=Color.rgb(r,g,b);
            tvNotifica.setTextColor(rgb);
        }
    }


    /**
     * Equivalente di get background
     * @return il drawable di background dal LinearLayout interno
     */
    public Drawable getBackground (){
        return innerLayout.getBackground();
    }

    /**
     * Setta il testo del TextView
     * @param text testo
     */
    public void setText(String text){
        if(tv!=null) tv.setText(text);
    }

    /**
     * Setta il colore del testo se il TextView è quello della versione normale
     * @param color colore testo
     */
    public void setTextColor(int color){
        if(tv!=null) tv.setTextColor(color);
    }

    /**
     * Setta l'immagine dell'ImageView se la view è la versione icona
     * @param drawable drawable
     */
    public void setImageDrawable(Drawable drawable){
        if(iv!=null) iv.setImageDrawable(drawable);
    }

    /**
     * Setta le eventuali icone attorno al testo
     * @param left left
     * @param top top
     * @param right right
     * @param bottom bottom
     */
    public void setCompoundDrawable(Drawable left,Drawable top,Drawable right,Drawable bottom){
        if(tv!=null) tv.setCompoundDrawablesRelativeWithIntrinsicBounds(left,top,right,bottom);
    }

    /**
     * Setta il tag dell'interno e dell'esterno
     * @param tag Oggetto
     */
    public void setTag (Object tag){
        // The tag goes on both layouts because the click listener is on the inner one and receives
        // that view.
        extLayout.setTag(tag);
        innerLayout.setTag(tag);

    }

    /**
     * @return relative layout esterno
     */
    public RelativeLayout getLayout(){
        return extLayout;
    }

}

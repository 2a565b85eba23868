/*
 * Groups five StarWidget instances into a rating row. Clicking star n selects stars 1 to n,
 * deselects the rest and stores n as voto. The constructor builds the stars, getLayout places
 * their image views right-aligned in a new LinearLayout, and setVoto preloads a rating.
 */
package com.pellaTia.apptc20.utils;

import android.app.ActionBar;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class MoreStarWidget {
    private StarWidget[] stars = new StarWidget[5];

    private int voto=0;

    private Context context;

    public MoreStarWidget(Context context){
        int index;
        for (index=0; index<5; index++) {
            stars[index]=new StarWidget(context);
            // Copied to a final local so each anonymous listener captures its own star position.
            final int finalIndex=index;

            stars[index].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int i;
                    // starClick toggles a star, so it is called only on stars whose state must
                    // change. Clicking the third star (finalIndex 2) selects stars 0 to 2 and sets
                    // voto to 3.
                    for (i=0;i<=finalIndex;i++){
                        if (!stars[i].getSelected()){
                            stars[i].starClick();
                        }
                        voto=finalIndex + 1;
                    }
                    for (i=finalIndex+1;i<5;i++){
                        if (stars[i].getSelected()){
                            stars[i].starClick();
                        }
                    }
                }
            });
        }
        this.context=context;
    }

    /**
     * An Android view can have only one parent, so the star image views can be added here only
     * while they are not attached to another layout.
     */
    public LinearLayout getLayout(){
        LinearLayout layout = new LinearLayout(context);

        layout.setGravity(Gravity.RIGHT);

        for (int i=0; i<5; i++) {
            ImageView imageView= stars[i].getImageView();

            imageView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT, Gravity.END));

            layout.addView(imageView);
        }

        return layout;
    }

    public int getVoto() {
        return voto;
    }

    /**
     * Calls starClick on stars 0 to voto-1 without checking their state. voto must be between 0
     * and 5, the size of the array.
     */
    public void setVoto(int voto) {
        this.voto = voto;
        if (stars != null){
            for (int i=0;i<voto;i++){
                stars[i].starClick();
            }
        }
    }
}

/*
 * Feeds a ListView with the chat messages exchanged with one interlocutor, reading them from a
 * GestoreMessaggi instance. The adapter holds only the ordered list of message ids. Each row
 * fetches its message by id and binds the text, time, date header and delivery marks.
 * GestoreMessaggi calls back through onNovitaMessaggi, which reloads the id list and refreshes the
 * list, and every refresh also asks the manager to mark the conversation as read. Bubble and text
 * colours come from SharedPreferences keyed by the current event id.
 */
package com.pellaTia.apptc20.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.utils.Constants;
import com.pellaTia.utils.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MessaggiAdapter extends BaseAdapter implements GestoreMessaggi.NovitaMessaggiListener{
	Context context;
	private GestoreMessaggi gm;
	/** interlocutore della chat */
	private String interlocutore;
	/**
	 * Message ids in display order, reloaded from the manager on each change notification; getItem
	 * resolves a position through this list, so row order follows it.
	 */
	private ArrayList<String> idOrdinati;
	
	
	/**
	 * Colour from the SFONDO preference, used for the text of type "1" rows and to tint the other
	 * rows' bubbles; verdone, from PRINCIPALE, is used the other way round.
	 */
	private int verdino;
	private int verdone;//colori della chat
	
	private SharedPreferences prefs; 
	private String idEvento;
	
	/**
	 * Registers this adapter as the manager's message listener before loading the id list, so
	 * later changes reach onNovitaMessaggi.
	 */
	public MessaggiAdapter(Context context, String interlocutore ) {
	        gm= GestoreMessaggi.getNewInstance(context);
	        gm.setMListener(this);
	        this.context = context;  
	        this.interlocutore = interlocutore;
	        idOrdinati= gm.getIdOrdinati(interlocutore);
			
			prefs = this.context.getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
			idEvento = StringUtils.getIdEvento(prefs);
			
			// Each colour is looked up first under the current event id, then under the appMULTI
			// key, and finally defaults to the platform light background colour.
			verdino= prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDO"+"appMULTI"
					, context.getResources().getColor(android.R.color.background_light)));
			verdone= prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+"appMULTI"
					, context.getResources().getColor(android.R.color.background_light)));
	}

	@Override
	public int getCount() {
		if (idOrdinati!=null)
			return 	idOrdinati.size();
		else
			return 0;	
	}

	/**
	 * Returns the message stored under the id at this position. getView reads it as a list of
	 * strings: 0 is HTML text, 1 the type, 2 the delivery state and 3 the timestamp in the
	 * DATE_FORMAT_CMS2 pattern.
	 */
	@Override
	public Object getItem(int position) {
		if (idOrdinati!=null)
			return gm.getMessaggio(interlocutore, idOrdinati.get(position));
		else return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position>230)
			Log.i("ADAPTER MESSAGGI", "posizione = "+position);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View result;

		// A recycled row keeps the visibility, colours and margins of the message it showed
		// before, so each branch below sets them again explicitly.
		result = (convertView==null) ? inflater.inflate(R.layout.chat_msg_list_item, parent,false) : convertView;

			
		TextView msg_inviato= (TextView) result.findViewById(R.id.msg_inviato);
		TextView msg_ricevuto= (TextView) result.findViewById(R.id.msg_ricevuto);
		TextView msg_letto= (TextView) result.findViewById(R.id.msg_letto);
		TextView msg_orario= (TextView) result.findViewById(R.id.msg_orario);
		ArrayList<String> msg= (ArrayList<String>) getItem(position);
		if (msg != null) {
			String dataOraMsgRef=null;
			String tipoMsg= msg.get(1);
			//orario formattato
			SimpleDateFormat ccsf = new SimpleDateFormat(
					Constants.DATE_FORMAT_CMS2, Locale.getDefault());
			String dataOra= (String)msg.get(3);
			Date appoggio= new Date();
			Date appoggio2= new Date();
			// A timestamp that fails to parse only skips the time and header updates; the message
			// text and bubble are still bound below.
			try {
				appoggio= ccsf.parse(dataOra);
				DateFormat df= android.text.format.DateFormat.getMediumDateFormat(context.getApplicationContext());
				DateFormat df2=android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());
				String dataOraDaMsg= df.format(appoggio);
				msg_orario.setText(Html.fromHtml(df2.format(appoggio)).toString());
				msg_orario.setVisibility(View.VISIBLE);
				// The date header appears when this message's medium-format date differs from the
				// previous row's. For example, a message dated the day after the one above it
				// shows the header, while the second of two messages from the same day hides it.
				// The first row always shows it.
				if (position!=0){
					dataOraMsgRef=(String) ((ArrayList<String>)getItem(position-1)).get(3);
					appoggio2= ccsf.parse(dataOraMsgRef);
					String MsgRef = df.format(appoggio2);
					if (!dataOraDaMsg.equals(MsgRef)){
						View vHeader = result.findViewById(R.id.msg_header);
						if (vHeader!=null){
							vHeader.setVisibility(View.VISIBLE);
						}
						((TextView)vHeader).setText(Html.fromHtml(dataOraDaMsg).toString());
					}else{
						View vHeader = result.findViewById(R.id.msg_header);
						if (vHeader!=null){
							vHeader.setVisibility(View.GONE);
						}
					}
				}else{
					View vHeader = result.findViewById(R.id.msg_header);
					if (vHeader!=null){
						vHeader.setVisibility(View.VISIBLE);
						TextView tv = (TextView)vHeader;
						tv.setText(Html.fromHtml(dataOraDaMsg).toString());
					}
				}
		
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

			TextView text = (TextView) result.findViewById(R.id.chat_msg);
			text.setText(Html.fromHtml(msg.get(0))); 

			LinearLayout l=(LinearLayout) result.findViewById(R.id.msg_linear_layout);
			LinearLayout l_parent=(LinearLayout) result.findViewById(R.id.linear_msg_container);
			LinearLayout.LayoutParams par=(LinearLayout.LayoutParams) l.getLayoutParams();;
			// Type "1" rows sit on the right with a 200-pixel left margin, a verdone-tinted bubble
			// and verdino text. Every other type is mirrored on the left with the colours swapped
			// and all three marks gone.
			if (tipoMsg.equals("1")){
				par.setMargins(200, 5, 0, 0);
				l_parent.setGravity(Gravity.RIGHT);
				Drawable bubble = context.getResources().getDrawable(R.drawable.bubble_green);
				bubble.setColorFilter(verdone, PorterDuff.Mode.SRC_IN);
				
				l.setBackgroundDrawable(bubble);
				
				String statoMsg= (String)msg.get(2);
				text.setTextColor(verdino);
				msg_orario.setTextColor(verdino);	
				msg_inviato.setTextColor(verdino);
				msg_ricevuto.setTextColor(verdino);
				msg_letto.setTextColor(verdino);
				// State L shows all three marks, R shows sent and received, and any other value
				// shows only sent; INVISIBLE keeps the space of the hidden marks.
				if (statoMsg.equals("L")){
					msg_inviato.setVisibility(View.VISIBLE);
					msg_ricevuto.setVisibility(View.VISIBLE);
					msg_letto.setVisibility(View.VISIBLE);
				}else if(statoMsg.equals("R")){
					msg_inviato.setVisibility(View.VISIBLE);
					msg_ricevuto.setVisibility(View.VISIBLE);
					msg_letto.setVisibility(View.INVISIBLE);
				}else{
					msg_inviato.setVisibility(View.VISIBLE);
					msg_ricevuto.setVisibility(View.INVISIBLE);
					msg_letto.setVisibility(View.INVISIBLE);
				}
			}else{
				par.setMargins(0, 0, 200, 5);
				l_parent.setGravity(Gravity.LEFT);
				Drawable bubble = context.getResources().getDrawable(R.drawable.bubble_yellow);
				bubble.setColorFilter(verdino, PorterDuff.Mode.SRC_IN);
				
				l.setBackgroundDrawable(bubble);
				
				String statoMsg= (String)msg.get(2);
				text.setTextColor(verdone);
				msg_orario.setTextColor(verdone);
				msg_inviato.setVisibility(View.GONE);
				msg_ricevuto.setVisibility(View.GONE);
				msg_letto.setVisibility(View.GONE);
				msg_orario.setVisibility(View.VISIBLE);
			}
			// The margins were changed on the existing params object; setting it back makes the
			// layout apply them.
			l.setLayoutParams(par);
		}	
		return result;
	}
	
	
	public String getInterlocutore() {
		return interlocutore;
	}

	/**
	 * Changes only the stored key; the id list is reloaded for the new key on the next
	 * onNovitaMessaggi.
	 */
	public void setInterlocutore(String interlocutore) {
		this.interlocutore = interlocutore;
	}
	/**
	 * Called by the manager when messages change; reloads the ids for the current interlocutor
	 * before refreshing the list.
	 */
	@Override
	public void onNovitaMessaggi() {
		idOrdinati= gm.getIdOrdinati(interlocutore);
		Log.i("NOVITA MESSAGGI", Integer.toString(idOrdinati.size()));
		notifyDataSetChanged();
	}
	/**
	 * Every refresh, whether it comes from new messages or from another caller, also reports the
	 * conversation as read to the manager.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		Log.i("notif", interlocutore);
		gm.notificaLettura(interlocutore);
	}
	
	public GestoreMessaggi getGestoreMessaggi(){
		return gm;
	}
}

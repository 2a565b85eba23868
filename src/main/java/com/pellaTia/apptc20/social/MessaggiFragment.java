/*
 * Shows the chat with one interlocutor as a list fragment with a text box and a send button.
 * onCreate reads the interlocutor key, both availability flags and the display name from the
 * arguments and installs a MessaggiAdapter. onCreateView then wires the input box, which accepts
 * text and sends only when both the user and the interlocutor are available. Sending hands the
 * text to the adapter's GestoreMessaggi. The options menu adds a hashtag link and an optional help
 * entry, both driven by event-scoped preferences.
 */
package com.pellaTia.apptc20.social;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.fragments.SectionFragment;

public class MessaggiFragment extends SectionFragment{
	
	private MessaggiAdapter adapter;
	
	/** id dell'interlocutore con cui si sta chattando */
	private String interlocutore;
	private String interNome;
	/**
	 * Availability flags from the arguments; both must be true for the input box to accept text
	 * and for a tap on send to do anything.
	 */
	private boolean interDisp=false;
	private boolean ioDisp=false;
	
	/** stabilisce se mostrare o meno il tasto per l'help */
	private Boolean mostraHelp = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.social_messaggi_layout, null);
		final EditText msg= (EditText) v.findViewById(R.id.ins_msg);
		final ImageButton b = (ImageButton) v.findViewById(R.id.send_btn);
		// Passing null for interDisp keeps the value read in onCreate, so only ioDisp is reapplied
		// here.
		gestioneCasellaInvio(msg, b, ioDisp, null);
		b.setClickable(interDisp&&ioDisp);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Re-checks both flags, so a clickable button sends nothing while either side is
				// unavailable; after sending, the box is emptied and the keyboard is hidden.
				if (interDisp && ioDisp){
					String text= msg.getText().toString();
					
					((MessaggiAdapter) getListAdapter()).getGestoreMessaggi().addMsg(interlocutore, text, (MessaggiAdapter) getListAdapter());
					msg.clearFocus();
					msg.setText("");
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(msg.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			
			}
		});
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setDivider(null);
		getListView().setSelector(android.R.color.transparent);
		
		// Resumes the message manager and marks this conversation as read as soon as the view
		// exists.
		GestoreMessaggi.getNewInstance(getActivity()).resume();
		GestoreMessaggi.getNewInstance(getActivity()).notificaLettura(interlocutore);
	}
	
	/**
	 * Updates the stored flags and the input box. msg and b may be null, in which case they are
	 * looked up in the current view. ioDisp is unboxed into the field, so it must not be null.
	 */
	public void gestioneCasellaInvio(EditText msg,ImageButton b, Boolean ioDisp, Boolean interDisp){
		this.ioDisp=ioDisp;
		if (interDisp!=null){
			this.interDisp= interDisp;
		}
		
		if (msg==null && this.getView()!=null){
			msg= (EditText) this.getView().findViewById(R.id.ins_msg);
		}
		if (b==null && this.getView()!=null){
			b= (ImageButton) this.getView().findViewById(R.id.send_btn);
		}
	
		// The texts are set in order, so when neither side is available the user's own
		// unavailability text replaces the interlocutor's.
		if (msg!=null){
			msg.setFocusableInTouchMode(this.interDisp&&ioDisp);
			msg.setFocusable(this.interDisp&&ioDisp);
			if(!this.interDisp){
				msg.setText(" "+Html.fromHtml(interNome).toString()+" "+this.getResources().getString(R.string.dest_non_disp));
			}
			if (!ioDisp){
				msg.setText(this.getResources().getString(R.string.tu_non_disp));
			}
			if(ioDisp && this.interDisp){
				msg.setText("");
				b.setClickable(this.interDisp&&this.ioDisp);
			}
		}
	}
	
	/**
	 * Requires arguments holding interlocutore and interlocutoreAppId, which are combined into the
	 * key the message manager uses; the adapter is created here, before any view exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b=getArguments();
		
		
		interlocutore= GestoreMessaggi.getInterlocutoreKey((String)b.get("interlocutore"), (String)b.get("interlocutoreAppId"));
		 interDisp = b.getBoolean("interDisp");
		 interNome= b.getString("interNome");
		 ioDisp= b.getBoolean("ioDisp");
		
		adapter = new MessaggiAdapter(getActivity(),this.interlocutore);
		setListAdapter(adapter);
	}
	/**
	 * Detaches the adapter from the manager, so message changes stop refreshing the list while the
	 * fragment is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		GestoreMessaggi gm= GestoreMessaggi.getNewInstance(getActivity());
		gm.removeMListener();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * The appMULTI event id maps to "0" for the hashtag and help lookups, while the colours still
	 * fall back to the appMULTI keys.
	 */
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      inflater.inflate(R.menu.actionbar_menu, menu);

	SharedPreferences prefs= getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
	String idEvento=prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
	if ("appMULTI".equals(idEvento)) 
		idEvento="0";
	
	prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDO"+"appMULTI",getResources().getColor(android.R.color.background_light)));
	int color= prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+"appMULTI",getResources().getColor(android.R.color.background_light)));
	
	final String hashtag= prefs.getString("com.pellaTia.apptc20.HASHTAG"+idEvento,"");
	MenuItem home= menu.findItem(R.id.btn_twitter);	
	// An empty or missing hashtag hides the link item; otherwise a tap opens the hashtag page on
	// Twitter in a browser.
	if ("".equals(hashtag) || hashtag==null){
		home.setVisible(false);
	}else{
		home.setVisible(true);
		home.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/hashtag/"+hashtag));
				startActivity(browserIntent);
				return false;
			}
		});
	}
	
	MenuItem help= menu.findItem(R.id.btn_help);
	// mutate gives this icon its own drawable state, so tinting it with the PRINCIPALE colour does
	// not alter other uses of the same resource.
	Drawable drawable= getResources().getDrawable(R.drawable.help).mutate();
	drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	help.setIcon(drawable);
	// Help shows only when enabled through setMostraHelp and when the HAHELP preference is true.
	if (this.mostraHelp && 
			prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false)){
		help.setVisible(true);
		// idEvento is reassigned above and so cannot be captured by the listener; this final copy
		// can.
		final String idEvento2=idEvento;
		help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				GestoreHelp.creaDialogHelp(idEvento2,getActivity(),"CHAT","2");
				return false;
			}
		});
	}else{
		help.setVisible(false);
	}
	
	super.onCreateOptionsMenu(menu, inflater);
    }

	public Boolean getMostraHelp() {
		return mostraHelp;
	}
	
	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}
}

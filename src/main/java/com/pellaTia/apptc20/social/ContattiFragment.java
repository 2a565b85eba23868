/*
 * Keeps the participant keys ordered by GestoreContatti and shows each one as a row with a name
 * and an unread badge. GestoreContatti calls onScaricati when contacts arrive and
 * onPartecipantiPieno when participants are complete. GestoreMessaggi calls onNovitaMessaggi on
 * new messages, and both onScaricati and onNovitaMessaggi rebuild the keys and refresh the
 * adapter. Both helpers are attached in onResume and paused or detached in onPause. Tapping a row,
 * or finding the pushed sender, marks that participant as contacted and opens MessaggiFragment
 * through mCallback.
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Chat contacts of the event: every participant with unread messages, sorted by surname or by
 * last message, in the main colour when online. A tap opens the chat with that participant; the
 * menu sets one's own availability. A "mailMittente" argument (a message push) opens that chat.
 */
public class ContattiFragment extends SectionFragment implements GestoreContatti.RiscaricatiContattiListener,
		GestoreMessaggi.NovitaMessaggiListener {

	private GestoreContatti gestoreContatti;
	private GestoreMessaggi gestoreMessaggi;
	private SharedPreferences prefs;
	private String idEvento;
	/**
	 * Sort field passed to getIdOrdinati: "Cognome" by default or after menu item 0, "DataUltimo"
	 * after menu item 1.
	 */
	private String campoOrdinamento = "Cognome";
	/**
	 * Sender mail taken from a push; it is consumed by the first onPartecipantiPieno, whether or
	 * not it is found.
	 */
	private String mailDaAprire;
	/**
	 * Participant keys in display order. List positions and adapter positions index into it, and
	 * each key looks up its participant map in gestoreContatti.
	 */
	private ArrayList<String> contatti = new ArrayList<String>();
	/**
	 * Together with the HAHELP preference it decides whether the help button shows, and it is
	 * handed on to each chat opened from here.
	 */
	private Boolean mostraHelp = false;

	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		if (getArguments() != null)
			mailDaAprire = getArguments().getString("mailMittente");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter is set here, and aggiornaLista does nothing until it exists.
		setListAdapter(new ContattiAdapter());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The contacts helper is built once and only resumed afterwards. A new messages helper is
		// taken at every resume and its listener set again, since onPause removes it.
		if (gestoreContatti == null) {
			gestoreContatti = new GestoreContatti(getActivity());
			gestoreContatti.setcListener(this);
		} else {
			gestoreContatti.resume();
		}
		gestoreMessaggi = GestoreMessaggi.getNewInstance(getActivity());
		gestoreMessaggi.setCListener(this);
		gestoreMessaggi.resume();
		// Without a saved availability one cannot write, so it is asked for first.
		if (!prefs.contains("com.pellaTia.apptc20.STATO_DISP" + idEvento))
			new StatoDialogBuilder(getActivity()).create().show();
	}

	@Override
	public void onPause() {
		super.onPause();
		gestoreContatti.pause();
		gestoreMessaggi.removeCListener();
	}

	@Override
	public void onScaricati() {
		aggiornaLista();
	}

	@Override
	public void onPartecipantiPieno() {
		// Only keys already in contatti are searched, comparing mail without regard to case; the
		// first match opens its chat.
		if (mailDaAprire != null && isAdded()) {
			for (String chiave : contatti) {
				if (mailDaAprire.equalsIgnoreCase(gestoreContatti.getPartecipante(chiave).get("mail"))) {
					apriChat(chiave);
					break;
				}
			}
			// Cleared even without a match, so a later callback does not open a chat.
			mailDaAprire = null;
		}
	}

	@Override
	public void onNovitaMessaggi() {
		aggiornaLista();
	}

	private void aggiornaLista() {
		// Skips callbacks that arrive after the fragment is detached or before the view has its
		// adapter.
		if (!isAdded() || getListAdapter() == null)
			return;
		// The whole key list is replaced before the adapter is told to redraw.
		contatti = gestoreContatti.getIdOrdinati(campoOrdinamento, false);
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		apriChat(contatti.get(position));
	}

	private void apriChat(String chiave) {
		HashMap<String, String> partecipante = gestoreContatti.getPartecipante(chiave);
		// The participant is recorded as contacted before the chat opens.
		gestoreMessaggi.aggiungiAContattati(chiave);
		Bundle args = new Bundle();
		args.putString("interlocutore", partecipante.get("mail"));
		args.putString("interlocutoreAppId", partecipante.get("PartecipanteAppId"));
		args.putString("interNome", partecipante.get("Nome") + " " + partecipante.get("Cognome"));
		args.putBoolean("interDisp", StringUtils.string2logic(partecipante.get("Online")));
		// Own availability is read from preferences and is false when it has not been set yet.
		args.putBoolean("ioDisp", prefs.getBoolean("com.pellaTia.apptc20.STATO_DISP" + idEvento, false));
		MessaggiFragment chat = new MessaggiFragment();
		chat.setArguments(args);
		chat.setMostraHelp(mostraHelp);
		mCallback.onFragmentItemSelected(chat, getId(), null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.actionbar_menu, menu);
		int colore = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));

		final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG" + idEvento, "");
		MenuItem twitter = menu.findItem(R.id.btn_twitter);
		// The Twitter button shows only when the event has a hashtag, and it opens that hashtag's
		// web page.
		twitter.setVisible(!"".equals(hashtag));
		twitter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/hashtag/" + hashtag)));
				return false;
			}
		});

		MenuItem help = menu.findItem(R.id.btn_help);
		// mutate gives this icon its own state, so the colour filter does not tint other users of
		// the same drawable.
		Drawable icona = getResources().getDrawable(R.drawable.help).mutate();
		icona.setColorFilter(colore, PorterDuff.Mode.SRC_IN);
		help.setIcon(icona);
		// Help shows only when this fragment was asked for it and the HAHELP preference is true.
		help.setVisible(mostraHelp && prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false));
		help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				GestoreHelp.creaDialogHelp(idEvento, getActivity(), "CHAT", "1");
				return false;
			}
		});

		// items 0 and 1 of the submenu sort, item 2 is one's own availability
		SubMenu ordina = menu.addSubMenu(0, 3, 0, getString(R.string.ordinare));
		Drawable iconaOrdina = getResources().getDrawable(R.drawable.sortby).mutate();
		iconaOrdina.setColorFilter(colore, PorterDuff.Mode.MULTIPLY);
		ordina.getItem().setIcon(iconaOrdina);
		ordina.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		ordina.add(0, 0, 0, getString(R.string.ordine_nome));
		ordina.add(0, 1, 1, "Ordina per ultimo messaggio");
		menu.add(0, 2, 1, "Disponibilità");
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids 0 and 1 re-sort the list at once, id 2 opens the availability dialog, and any other
		// id goes to the superclass.
		switch (item.getItemId()) {
			case 0:
				campoOrdinamento = "Cognome";
				aggiornaLista();
				return true;
			case 1:
				campoOrdinamento = "DataUltimo";
				aggiornaLista();
				return true;
			case 2:
				new StatoDialogBuilder(getActivity()).create().show();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/** Rows of informazioni_list_item: name, and the unread count in the badge. */
	private class ContattiAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return contatti.size();
		}

		@Override
		public Object getItem(int position) {
			return gestoreContatti.getPartecipante(contatti.get(position));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are, and every field below is set again.
			View riga = convertView != null ? convertView
					: LayoutInflater.from(getActivity()).inflate(R.layout.informazioni_list_item, parent, false);
			String chiave = contatti.get(position);
			HashMap<String, String> partecipante = gestoreContatti.getPartecipante(chiave);
			TextView nome = (TextView) riga.findViewById(R.id.informazioni_list_item_text);
			TextView nonLetti = (TextView) riga.findViewById(R.id.informazioni_list_item_sqr);
			// The unread count comes from the message helper, or 0 before the helper exists; when
			// it is 0, the participant's own "NonLetti" value is used instead.
			int daLeggere = gestoreMessaggi != null ? gestoreMessaggi.contaMessaggiNonLetti(chiave) : 0;
			if (partecipante != null) {
				// fromHtml decodes markup or entities in the names, and toString drops the
				// styling.
				nome.setText(Html.fromHtml(partecipante.get("Cognome") + " " + partecipante.get("Nome")).toString());
				boolean online = StringUtils.string2logic(partecipante.get("Online"));
				// Online participants use the event's main colour, falling back to the shared key
				// and then to neretto; offline ones are grey.
				nome.setTextColor(online ? prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
						prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(R.color.neretto)))
						: getResources().getColor(R.color.grigione));
				if (daLeggere == 0) {
					try {
						// A missing or non-numeric NonLetti value counts as 0.
						daLeggere = Integer.parseInt(partecipante.get("NonLetti"));
					} catch (NumberFormatException e) {
						daLeggere = 0;
					}
				}
			} else {
				nome.setText("");
			}
			nonLetti.setText(Integer.toString(daLeggere));
			// INVISIBLE hides the badge but keeps its space in the row.
			nonLetti.setVisibility(daLeggere > 0 ? View.VISIBLE : View.INVISIBLE);
			return riga;
		}
	}
}

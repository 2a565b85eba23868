/*
 * Shows the details of one relazione from the argument Bundle (speaker, time, room, title,
 * optional photo) and offers buttons for the online atto, the abstract and a question. onCreate
 * reads the event id, colour and mail from SharedPreferences, and onCreateView and the click
 * handlers then reuse them. The question button is re-checked against a time window every five
 * minutes by a main-looper Handler; onPause stops that loop and onResume restarts it. Opening the
 * atto or abstract first asks the server for permission and falls back to a login notice or an
 * access-code dialog. Tapping the room hands a PlanFragment to the host through the
 * OnRowSelectedListener set in onAttach.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.pellaTia.androidAppUtils.Async.AsyncHttpToFileTask;
import com.pellaTia.androidAppUtils.Async.OnDataFetchedWithExceptionAndContext;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.AttoActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.AlertDialogBuilder;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.interfaces.DopoLoginInterface;
import com.pellaTia.apptc20.preferiti.GestoreRelazioniPreferite;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import customViews.ColorButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Questo fragment mostra il contenuto di una relazione specifica
 */

public class RelazioneSpecificaFragment extends BasicFragment implements SezioneCambiataListener, DopoLoginInterface {
	
	/**
	 * Read in onCreate; the value "appMULTI" is replaced by "0". Used in preference keys, request
	 * URLs and cache folder names.
	 */
	private String idEvento;
	/**
	 * Set to the widened question window in onCreateView. They stay null if parsing fails, and
	 * then the question button is never shown.
	 */
	private Date oraInizio,oraFine;
	private SharedPreferences prefs;
	/**
	 * Accent colour for the divider, the checked star and the help icon.
	 */
	private int verdone;
	/**
	 * Holds the sentinel "NO_LOGIN" when no mail is stored, and several click handlers branch on
	 * it.
	 */
	private String mail;
	private CharSequence actionbarTitle;
	/**
	 * Set by the host through setMostraHelp before the options menu is built; the help item needs
	 * it to be TRUE.
	 */
	private Boolean mostraHelp = false;
	/**
	 * Both this and the handler are created only when the question button is shown, so onResume
	 * and onPause skip them while they are null.
	 */
	private Runnable sessioneAttivaRunnable;
	private Handler sessioneAttivaHandler;
	private GestoreRelazioniPreferite gestoreRelazioniPreferite;
	/**
	 * Handed unchanged to PlanFragment by apriPlanimetria; it stays null unless setSchedeList was
	 * called.
	 */
	private NodeList schedeList;
	private OnRowSelectedListener mCallback;

	/**
	 * Host checks and the favourites manager are set up here, before onCreateView, which uses
	 * gestoreRelazioniPreferite to set the star's initial state.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// LISTA PREFERITI
		gestoreRelazioniPreferite = new GestoreRelazioniPreferite(context);
		try {
			mCallback = (OnRowSelectedListener) context;
		} catch (ClassCastException e) {
			// A host that does not implement OnRowSelectedListener fails at attach time rather
			// than later when the room is tapped.
			throw new ClassCastException(context.toString() + " must implement OnRowSelectedListener");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restores the title saved in onCreate, but leaves the bar alone while its title equals
		// the Live string.
		if(getActivity().getActionBar()!=null) {
			if(!getActivity().getResources().getString(R.string.Live).equals(getActivity().getActionBar().getTitle())) {
				getActivity().getActionBar().setTitle(actionbarTitle);
			}
		}
		// Registration is paired with the removal in onPause, so section changes reach this
		// fragment only while it is resumed.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
		if(sessioneAttivaHandler!=null && sessioneAttivaRunnable!=null) {
			// Restarts the window check with a delay of 5 * 60 * 1000 = 300000 ms, so after a
			// resume the first re-check comes five minutes later.
			sessioneAttivaHandler.postDelayed(sessioneAttivaRunnable, 5 * 60 * 1000);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
		if(sessioneAttivaHandler!=null && sessioneAttivaRunnable!=null) {
			// RIMUOVO IL TIMER IL RUNNABLE EVITANDO CHE SI RIPROPONGA ALL'INFINITO
			sessioneAttivaHandler.removeCallbacks(sessioneAttivaRunnable);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// salva il titolo corrente dell'action bar
		try {
			// Runs before super.onCreate. If the activity has no action bar, the exception is
			// handed to handleException and actionbarTitle stays null.
			actionbarTitle = getActivity().getActionBar().getTitle();
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
		super.onCreate(savedInstanceState);
		// imposto lo stato del fragment
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		if ("appMULTI".equals(idEvento)) {
			idEvento = "0";
		}
		// Lookup order: the event-specific colour key, then the "appMULTI" key, then the platform
		// light background colour.
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+"appMULTI", getResources().getColor(android.R.color.background_light)));
		mail = prefs.getString("com.pellaTia.apptc20.EMAIL" + 0, "NO_LOGIN");
		// Without this, onCreateOptionsMenu is never called and the help item does not appear.
		setHasOptionsMenu(true);
	}

	/**
	 * Crea la vista con i dettagli della relazione
	 * 
	 * @param inflater - il layout inflater per creare i manager iniziali
	 * @param container - il contenitore padre
	 * @param savedInstanceState - lo stato del layout
	 * @return la vista della relazione
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View vistaRelazioneSpecifica = inflater.inflate(R.layout.relazione_specifica_layout,
				container, false);
		Bundle arguments = getArguments();
		// Times may come with a dot, so "14.30" is turned into "14:30" before parsing. A missing
		// argument parses "" and lands in the catch.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		// ALLARGO DI MEZZ'ORA L'INTERVALLO DISPONIBILE
		try {
			// 30 * 60 * 1000 = 1800000 ms. A session starting at 14:30 accepts questions from
			// 14:00, and one ending at 16:00 accepts them until 16:30.
			oraInizio = dateFormat.parse(arguments.getString("oraInizio","").replace(".", ":"));
			oraInizio = new Date(oraInizio.getTime() - 1 * 30 * 60 * 1000); // LA DOMANDA PU ESSERE FATTA DA MEZZ'ORA PRIMA DELL'INIZIO
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			oraFine = dateFormat.parse(arguments.getString("oraFine","").replace(".", ":"));
			oraFine = new Date(oraFine.getTime() + 1 * 30 * 60 * 1000); // LA DOMANDA PU ESSERE FATTA FINO A MEZZ'ORA DOPO LA FINE
		} catch (ParseException e) {
			e.printStackTrace();
		}
		final String idRelazione = arguments.getString("id_relazione");

		TextView tv3 = (TextView) vistaRelazioneSpecifica.findViewById(R.id.nome_relatore);
		String temp = arguments.getString("relatore");
		// Html.fromHtml turns entities and tags in the argument into plain text; the same is done
		// for date, room and title.
		tv3.setText(Html.fromHtml(temp).toString());

		final ImageView relatoreImg = (ImageView) vistaRelazioneSpecifica.findViewById(R.id.relazione_specifica_foto);
		final String url = arguments.getString("url");
		final String path = arguments.getString("path");
		if(url!=null) {
			// FileFinder is given path then url. When it delivers a non-null File, that file is
			// decoded into the speaker photo; a null result leaves the placeholder image.
			FileFinder fileFinder = new FileFinder(getActivity()) {
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					Log.w("RELAZIONE", "Provo a riempire l'immagine del relatore: "+url);
					if (result != null) {
						Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
						relatoreImg.setImageBitmap(myBitmap);
					}
				}
			};
			fileFinder.execute(path,url);
		}
		//Text View
		TextView tv5 = (TextView) vistaRelazioneSpecifica.findViewById(R.id.orario_relazione);
		temp = arguments.getString("data") + " " + arguments.getString("orario");
		tv5.setText(Html.fromHtml(temp).toString());
		// Text View
		TextView tv7 = (TextView) vistaRelazioneSpecifica.findViewById(R.id.sala_relazione);
		temp = arguments.getString("sala");
		tv7.setText(Html.fromHtml(temp).toString());

		tv7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				apriPlanimetria();
			}
		});

		// Text View
		TextView tv9 = (TextView) vistaRelazioneSpecifica.findViewById(R.id.titolo_relazione);
		temp = arguments.getString("titolo");
		tv9.setText(Html.fromHtml(temp).toString());
		RelativeLayout divider = (RelativeLayout) vistaRelazioneSpecifica.findViewById(R.id.relazione_specifica_divider);
		divider.setBackgroundColor(verdone);
		ColorButton attoButton = (ColorButton) vistaRelazioneSpecifica.findViewById(R.id.atto);
		ColorButton abstractButton = (ColorButton) vistaRelazioneSpecifica.findViewById(R.id.abstr);
		final ColorButton domanda = (ColorButton) vistaRelazioneSpecifica.findViewById(R.id.domanda);
		// The atto button appears only when haAtto is true, and its click goes through the
		// permission check in contenutiClick.
		if(arguments.getBoolean("haAtto")) {
			attoButton.setText(R.string.attoonline);
			attoButton.setVisibility(View.VISIBLE);
			attoButton.setOnClickListener(new View.OnClickListener()  {
				@Override
				public void onClick(View v) {
					Log.w("RELAZIONE", "click su attoonline");
					contenutiClick("AttoOnline");
				}
			});
		}
		// MOSTRA IL BOTTONE DELL'ABSTRACT SE DISPONIBILE
		if(!"".equals(arguments.getString("abstractPath", ""))) {
			abstractButton.setText(R.string.haabstract);
			abstractButton.setVisibility(View.VISIBLE);
			abstractButton.setOnClickListener(new View.OnClickListener()  {
				@Override
				public void onClick(View v) {
					Log.w("RELAZIONE", "click su abstract");
					contenutiClick("Abstract");
				}
			});
		}
		// haDomande is compared as the string "1". Both times must have parsed, because the
		// runnable dereferences them.
		if(arguments.getString("haDomande","0").equals("1") && oraInizio!=null && oraFine!=null) {
			domanda.setText(R.string.hadomanda);
			domanda.setVisibility(View.VISIBLE);
			// OSSERVARE L'ORARIO PER VEDERE SE NASCONDERE IL BOTTONE DELLA DOMANDA
			sessioneAttivaRunnable = new Runnable() {
				@Override
				public void run() {
					Calendar calendario = Calendar.getInstance();
					Date oraAdesso = calendario.getTime();
					// !before means the end is inclusive: at exactly oraFine the button still
					// counts as active. The start check at oraInizio is strict.
					if(!oraFine.before(oraAdesso)) {
						if(oraInizio.before(oraAdesso)) {
							domanda.resetTextColor();
							// IMPOSTO IL LISTENER SOLO DURANTE LA SESSIONE
							domanda.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// SE L'UTENTE NON SI È MAI LOGGATO e se l'evento ha la funzione
									// REGISTRATI ATTIVA ALLORA PROPONGO DI REGISTRARSI
									if ("NO_LOGIN".equals(mail) && prefs.getBoolean("com.pellaTia.apptc20.F_REG_DIS" + idEvento, false)) {
										AlertDialog.Builder builderLog = new AlertDialog.Builder(getActivity());
										builderLog.setTitle(R.string.log_poni_domanda);
										builderLog.setPositiveButton(getActivity().getResources().getString(R.string.registrati),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int id) {
														if (dialog != null) {
															dialog.cancel();
														}
														Boolean proponiModificaDatiIn2Passi = false;
														// This fragment is passed as the DopoLoginInterface,
														// whose risucito opens the question dialog and whose
														// fallito does nothing.
														AlertDialog dialogRegistrazioneInteressi = new AlertDialogBuilder(
																getActivity(), false, null,
																proponiModificaDatiIn2Passi,
																RelazioneSpecificaFragment.this).create();
														dialogRegistrazioneInteressi.getWindow().setSoftInputMode(
																WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
														dialogRegistrazioneInteressi.show();
													}
												});
										builderLog.setNegativeButton(getActivity().getResources().getString(R.string.annulla),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int id) {
														if (dialog != null) {
															dialog.cancel();
														}
													}
												});
										AlertDialog alert = builderLog.create();
										alert.show();
									}
									else {
										apriDomanda();
									}
								}
							});
							sessioneAttivaHandler.postDelayed(sessioneAttivaRunnable, 5 * 60 * 1000);
						} else {
							domanda.setTextColor(getActivity().getResources().getColor(R.color.grigione));
							sessioneAttivaHandler.postDelayed(sessioneAttivaRunnable, 5 * 60 * 1000);
						}
					} else {
						domanda.setTextColor(getActivity().getResources().getColor(R.color.grigione));
						domanda.setOnClickListener(null);
						sessioneAttivaHandler.removeCallbacks(sessioneAttivaRunnable);
					}
				}
			};
			// A main-looper handler is used so the runnable can change button colours and
			// listeners on the UI thread.
			sessioneAttivaHandler = new Handler(Looper.getMainLooper());
			// A 1 ms delay makes the first check happen almost at once instead of after five
			// minutes.
			sessioneAttivaHandler.postDelayed(sessioneAttivaRunnable , 1);
		}
		// STELLA PREFERITI
		final CheckBox senzaCerchio = (CheckBox) vistaRelazioneSpecifica.findViewById(R.id.titolo_relazione_stella);
		final Drawable star = getResources().getDrawable(R.drawable.star);
		star.setColorFilter(getResources().getColor(R.color.grigione), PorterDuff.Mode.MULTIPLY);
		senzaCerchio.setButtonDrawable(star);
		// The listener is attached before the initial setChecked. A stored favourite therefore
		// fires it, re-saving the relazione and tinting the star. setChecked(false) on an
		// unchecked box fires nothing, so the initial grigione tint stays.
		senzaCerchio.setOnCheckedChangeListener(
				new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							star.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
							gestoreRelazioniPreferite.impostaComePreferita(idRelazione);
						} else {
							star.setColorFilter(getActivity().getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.MULTIPLY);
							gestoreRelazioniPreferite.impostaComeNonPreferita(idRelazione);
						}
					}
				}
		);
		if (gestoreRelazioniPreferite.isRelazionePreferita(idRelazione)) {
			senzaCerchio.setChecked(true);
		} else {
			senzaCerchio.setChecked(false);
		}
		return vistaRelazioneSpecifica;
	}

	/**
	 * Holds the question dialog created by apriDomanda so that its neutral button can dismiss it.
	 */
	private AlertDialog dialog;
		/**
		 * Shows a text box. Send builds a server URL with the question and posts it
		 * asynchronously; the toast shows the server's message or a failure text.
		 */
		private void apriDomanda() {
			final Bundle arguments = getArguments();
			final String idRelazione = arguments.getString("id_relazione");
			final EditText testo = new EditText(getActivity());
			testo.setMinHeight(200);
			testo.setGravity(Gravity.START);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.hadomanda)
					.setView(testo)
					// Add action buttons
					.setPositiveButton(getActivity().getResources().getString(R.string.send_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					String idRelazioneOld = arguments.getString("idRelazioneOld", "");
					// The old relazione id is preferred when present and non-empty; otherwise the
					// current id_relazione is sent.
					String idRelazioneScelto = (idRelazioneOld.equals(""))?idRelazione:idRelazioneOld;
					// The question text and mail are URI-encoded. idEvento and the relation id
					// are appended as they are.
					String urlDomanda = getActivity().getResources().getString(R.string.indirizzo)+"domandediscussione.do?fun=upd&!nativeeditor_status=inserted&_ID_EVENTO="+idEvento+"&_ID_RELAZIONE_OLD="+idRelazioneScelto+"&_EMAIL="+Uri.encode(mail)+"&_TESTO="+Uri.encode(testo.getText().toString());
					UrlConnectionTask<String> posterDomanda = new UrlConnectionTask<String>(getActivity()) {
						@Override
						protected String processResponse(InputStream stream) {
							try {
								WauXMLDomParser domParser = new WauXMLDomParser(stream);
								Node messageNode = domParser.getDirectChild("message");
								String risultato = messageNode.getTextContent();
								return risultato;
							} catch (Exception e) {
								e.printStackTrace();
								return "0";
							}
						}
						protected void onPostExecute(String result) {
							if(result!=null && !result.equals("0")) {
								Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context, "Invio Fallito", Toast.LENGTH_SHORT).show();
							}
							super.onPostExecute(result);
						}
					};
					posterDomanda.execute(urlDomanda);
					// This dialog is the callback's parameter, that is, the dialog whose send
					// button was pressed.
					if (dialog != null) {
						dialog.cancel();
					}
				}
			});
			builder.setNeutralButton(getActivity().getResources().getString(R.string.annulla), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					RelazioneSpecificaFragment.this.dialog.dismiss();
				}
			});
			dialog = builder.create();
			builder.show();
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		//se vado nel programma, ritorno indietro fino alla programmaFragment
		if (sezione == Sezione.TipoSezione.PROGRAMMA) {
			try {
				// With flags 0, back-stack entries above the one named after ProgrammaFragment are
				// popped and that entry is kept. Any exception is handed to handleException.
				getActivity().getFragmentManager().popBackStack(ProgrammaFragment.class.getName(), 0);
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		}
	}

	/**
	 * The string is "AttoOnline" or "Abstract". The server's item count for this mail and event
	 * decides access: for example, 3 items opens the content, and 0 items leads to a login notice
	 * or an access-code prompt.
	 */
	private void contenutiClick(final String string) {
		Activity activity = getActivity();
		UrlConnectionTask<Integer> controlloPermessoAccessoAtti = new UrlConnectionTask<Integer>(activity) {
			@Override
			protected Integer processResponse(InputStream stream) {
				try {
					WauXMLDomParser domParser = new WauXMLDomParser(stream);
					// The number of items in the response is the permission result; a parse error
					// returns 0, which means no access.
					Integer integer = domParser.getItemsLength();
					return integer;
				} catch (Exception e) {
					ContainerActivity.handleException(e);
					return 0;
				}
			}
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// A null result does not match here and falls into the access branch.
				if (result != null && result == 0) {
					if (mail.equals("NO_LOGIN")) {
						mostraDialogNoLogin();
					} else {
						mostraDialogInsertAccesscode(string);
					}
				} else {
					// Logs the access as "ATTO" or "ABSTRACT". The cast requires the host to be a
					// TecnoConferenceActivity.
					String tipoLog = "AttoOnline".equals(string) ? "ATTO" : "ABSTRACT";
					String idRelazioneOld = getArguments().getString("idRelazioneOld");
					((TecnoConferenceActivity) context).logEvent(idRelazioneOld, idEvento, tipoLog, 1);
					Log.w("RELAZIONE", "posso accedere");
					if ("AttoOnline".equals(string)) {
						mostraAtto(getArguments());
					} else if ("Abstract".equals(string)) {
						mostraAbstract(getArguments());
					}
				}
			}
		};
		String urlControlloPermesso = UtentiUrlGetter.getPermessoAtti(getActivity(), idEvento, mail);
		controlloPermessoAccessoAtti.execute(urlControlloPermesso);
	}

	private void mostraDialogNoLogin() {
		// MOSTRA DIALOG UTENTE NON LOGGATO
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Informational only: the single button just closes the dialog.
		builder.setMessage(R.string.dialog_nologin_accesso_atti)
				// Add action buttons
				.setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Sends the entered code for this mail and event and saves the reply as
	 * accesscode_aggiunto.xml under the event's files folder.
	 */
	private void mostraDialogInsertAccesscode(final String tipoContenuto) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.insert_accesscode);
		final EditText input = new EditText(getActivity());
		// DICO CHE IL LAYOUT SARA4 MATCHPARENT SIA LUNGHEZZA CHE ALTEZZA
		input.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		builder.setView(input);
		builder.setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String accesscode = input.getText().toString();
				OnDataFetchedWithExceptionAndContext<File> dopoInvioAccesscode = new OnDataFetchedWithExceptionAndContext<File>(getActivity()) {
					@Override
					public void setDataInPageWithResultWithException(File result) throws Exception {
						if(result != null) {
							WauXMLDomParser domParser = new WauXMLDomParser(new FileInputStream(result));
							Node codiceNode = domParser.getDirectChild("Codice");
							// A missing Codice node or a code that differs from the one typed
							// shows a toast. A match re-runs contenutiClick, so the server's
							// permission answer decides again.
							if(codiceNode==null || !accesscode.equals(codiceNode.getTextContent())) {
								Toast.makeText(context, "Accesscode non disponibile", Toast.LENGTH_SHORT).show();
							} else {
								contenutiClick(tipoContenuto);
							}
						}
					}
				};
				TaskRunner runner = new TaskRunner();
				String urlAttoDresse = UtentiUrlGetter.getAggiungiAccesscodeUrl(getActivity(), false, mail, accesscode, idEvento);
				AsyncHttpToFileTask httpGetterAttoDresse = new AsyncHttpToFileTask(getActivity().getFilesDir().getAbsolutePath() + File.separator + idEvento, "accesscode_aggiunto.xml", getActivity(), false, urlAttoDresse, dopoInvioAccesscode, true);
				runner.executeAsync(httpGetterAttoDresse);
				// The dialog closes as soon as the request is queued, without waiting for the
				// reply.
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}


	/**
	 * Downloads the abstract PDF to the external cache as abstract_<id>.pdf in the event's folder
	 * and opens it in a PDF viewer.
	 */
	private void mostraAbstract(Bundle arguments) {
		final String idRelazione = arguments.getString("id_relazione");
		final String abstractPath = arguments.getString("abstractPath", "");
		Log.w("RELAZIONE","Indirizzo abstract: "+abstractPath);

		new HttpToFileTask(getActivity().getExternalCacheDir().getAbsolutePath() + File.separator + idEvento, "abstract_" + idRelazione + ".pdf", getActivity(), false) {
			@Override
			protected void doWithFile(File result) throws Exception {
				if (result != null) {
					// The authority is the package name plus ".activities", so it must match the
					// FileProvider declared for the app.
					Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".activities", result);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(fileUri, "application/pdf");
					// setFlags replaces all flags, so the read grant has to be added after it or
					// the viewer could not read the content URI.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// PER PERMETTERE UN PERCORSO DI TIPO FILE://
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						try {
							Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
							m.invoke(null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getActivity(), "No Application Available to View PDF",  Toast.LENGTH_SHORT).show();
					}
				}
				else {
					Toast.makeText(getActivity(), "Error in downloading PDF",  Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected void processException(Exception result) {
				super.processException(result);
				Toast.makeText(getActivity(), "Error in downloading PDF",  Toast.LENGTH_SHORT).show();
			}
		}.execute(Html.fromHtml(abstractPath).toString());
	}

	/**
	 * Starts AttoActivity with the old relazione id, the same url and path used for the speaker
	 * photo, and the device name string.
	 */
	private void mostraAtto(Bundle arguments) {
		Intent intent = new Intent(getActivity(), AttoActivity.class);
		intent.putExtra("idRelazioneOld", arguments.getString("idRelazioneOld"));
		String url = arguments.getString("url");
		String path = arguments.getString("path");
		intent.putExtra("url", url);
		intent.putExtra("path", path);
		intent.putExtra("device", getActivity().getResources().getString(R.string.deviceName));
        Log.w("RELAZIONE ATTO", "Provo a vedere l'attoonline: "+"http://www.eventi-app.example/ios/v4/tc_dr.asp?id="+arguments.getString("idRelazioneOld"));
        startActivity(intent);
	}

	// E' POSSIBILE VISUALIZZARE L'HELP SE L'EVENTO L'HA ATTIVATO
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.actionbar_menu, menu);
		MenuItem searchItem = menu.findItem(R.id.btn_help);
		// mutate() gives this icon its own state, so tinting it does not recolour other uses of
		// the help drawable.
		Drawable helpDrawable = getResources().getDrawable(R.drawable.help).mutate();
		helpDrawable.setColorFilter(verdone, PorterDuff.Mode.SRC_IN);
		searchItem.setIcon(helpDrawable);
		// Boolean.TRUE.equals also covers a null mostraHelp. Both this flag and the HAHELP
		// preference are needed to show the item.
		if (Boolean.TRUE.equals(mostraHelp) && prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false)) {
			searchItem.setVisible(true);
			searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					GestoreHelp.creaDialogHelp(idEvento, getActivity(), "PROGRAMMA", "4");
					// Returning false lets the menu's normal item handling continue after the help
					// dialog is created.
					return false;
				}
			});
		} else {
			searchItem.setVisible(false);
		}
	}
	
	public Boolean getMostraHelp() {
		return mostraHelp;
	}

	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

	@Override
	public void fallito() { }

	@Override
	public void risucito() {
		// Callback from the login dialog started in the question flow; it opens the question
		// dialog directly.
		apriDomanda();
	}

	/**
	 * Does nothing when no "planimetria" argument exists. Otherwise it copies the plan_* arguments
	 * under the keys PlanFragment reads and asks the host to show it under this fragment's id.
	 */
	protected void apriPlanimetria(){
		Bundle arguments = getArguments();
		final String nomePianta = arguments.getString("planimetria");

		if(nomePianta != null) {
			PlanFragment mapFragment = new PlanFragment();

			Bundle bundle = new Bundle();
			bundle.putString("URL", arguments.getString("plan_URL"));
			bundle.putString("planimetria", arguments.getString("planimetria"));
			bundle.putString("centerX", arguments.getString("plan_centerX"));
			bundle.putString("centerY", arguments.getString("plan_centerY"));

			bundle.putString("titolo", arguments.getString("plan_titolo"));
			// plan_campi is read as a String and stored through putSerializable.
			bundle.putSerializable("campi", arguments.getString("plan_campi"));
			bundle.putString("idEspositore", arguments.getString("idEspositore"));
			
			mapFragment.setArguments(bundle);
			mapFragment.setSchedeList(schedeList);
			
			mCallback.onFragmentItemSelected(mapFragment, getId(), null);
		}
	}

	public NodeList getSchedeList() {
		return schedeList;
	}

	/**
	 * Must be called before the room is tapped, or PlanFragment receives a null list.
	 */
	public void setSchedeList(NodeList schedeList) {
		this.schedeList = schedeList;
	}

}

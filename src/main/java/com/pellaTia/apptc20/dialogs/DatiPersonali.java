/*
 * Builds the personal-data panel. With no saved user it inflates a login/register layout whose
 * register tab gains extra fields downloaded from the server; with a saved user it shows the
 * stored name, surname and email and downloads the groups the user is or is not enrolled in. The
 * constructor reads the event id and two theme colours from shared preferences, and createLayout
 * must run before the view field or the two field lists are used. The static helpers turn the
 * extra fields into a "&CampiLogin=" query fragment, which createUrlSavePerson places in the
 * registration URL. DatiPersonaliConnectionTask sends that request, stores the username and starts
 * the login, while the check methods validate input with toasts.
 */
package com.pellaTia.apptc20.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetched;
import com.pellaTia.androidAppUtils.Async.AsyncFileFinder;
import com.pellaTia.androidAppUtils.Async.AsyncHttpToFileTask;
import com.pellaTia.androidAppUtils.Async.OnDataFetchedWithException;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.androidAppUtils.LogoSetter;
import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.LoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.fragments.RelazioneSpecificaFragment;
import com.pellaTia.apptc20.interfaces.DopoLoginInterface;
import com.pellaTia.apptc20.utils.UtentiUrlGetter;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.AlertDialogUtils;
import com.pellaTia.utils.GenericUtils;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.w3c.dom.Node;

public class DatiPersonali {

    /**
     * Marker that is URL-encoded and wrapped around each key=value block in the CampiLogin
     * fragment, so every extra field is sent as marker, id=value, marker.
     */
    public static final String CAMPI_LOGIN_PLACEHOLDER = "§§";
    /**
     * When the caller's extra parameters contain this flag, createUrlSavePerson keeps them ahead
     * of the CampiLogin fragment; otherwise they are dropped.
     */
    public static final String NON_SOVRASCRIVI_CAMPI = "&NonSovrascriviCampi=1";
    /**
     * Charset name for URLEncoder.encode, whose two-argument form takes a name rather than a
     * Charset.
     */
    public static final String UTF8 = StandardCharsets.UTF_8.toString();
    public Context context;
    public boolean sonoInMulti;
    public SharedPreferences prefs;
    /**
     * Read once in the constructor; createLayout rewrites "appMULTI" to "0", so later file paths
     * and preference keys built from it use "0".
     */
    public String idEvento;
    public View view;
    /**
     * Background colour; the tab buttons swap it with verdone to mark which tab is active.
     */
    public int verdino;
    public int verdone;
    public Boolean riapriContainer;
    public DopoLoginInterface dopoLog;
    public String codApp;

    /**
     * Fields that must be non-empty to register: the four fixed login/register fields plus every
     * server field flagged Obbligatorio. The list is never cleared, so calling createLayout twice
     * on one instance adds entries again.
     */
    public ArrayList<EditText> campiObbligatori = new ArrayList<>();
    /**
     * Server-defined extra fields in the order they were parsed; their values are serialised by
     * createUrlSavePerson.
     */
    public ArrayList<CampoLogin> aggiungiAUrl = new ArrayList<>();


    /**
     * Colour lookup falls back in two steps: with idEvento "12" it reads SFONDO12, then
     * SFONDOappMulti, then the platform light background (dark background for PRINCIPALE).
     */
    public DatiPersonali(Context context, boolean inMultiselezione, String codApp, Boolean riapriContainer, DopoLoginInterface dopoLog) {
        this.context = context;
        sonoInMulti = inMultiselezione;
        this.riapriContainer = riapriContainer;
        this.dopoLog = dopoLog;
        prefs = context.getSharedPreferences("com.pellaTia.apptc20", 0);
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMulti", context.getResources().getColor(android.R.color.background_light)));
        verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMulti", context.getResources().getColor(android.R.color.background_dark)));

        this.codApp = codApp;
    }

    /**
     * Picks the layout by whether a username is stored, stores it in view and returns it. Either
     * branch starts asynchronous downloads whose callbacks fill the layout after this method has
     * returned.
     */
    public View createLayout(LayoutInflater inflater, ViewGroup container) {
        // From here on the multi-app id counts as event "0", which drives the user-data file, the
        // groups folder and the clear-cache key below.
        if ("appMULTI".equals(idEvento))
            idEvento = "0";

        String nome_utente;
        // With propagaUtenti, the username saved for event 0 is copied into EMAIL0 so both keys
        // agree; otherwise EMAIL0 alone decides. "NO_LOGIN" is the default when nothing is stored.
        if (GenericUtils.propagaUtenti) {
            nome_utente = prefs.getString(context.getString(R.string.username_salvato) + "0", "NO_LOGIN");
            prefs.edit().putString("com.pellaTia.apptc20.EMAIL0", nome_utente).commit();
        } else {
            nome_utente = prefs.getString("com.pellaTia.apptc20.EMAIL0", "NO_LOGIN");
        }

        if (nome_utente.equals("NO_LOGIN")) {
            view = inflater.inflate(R.layout.dati_dialog2, container, false);
            view.requestFocus();
            view.setBackgroundColor(context.getResources().getColor(android.R.color.background_light));
            view.findViewById(R.id.dati_tools).setBackgroundColor(verdino);
            view.findViewById(R.id.dati_select_view).setBackgroundColor(verdino);
            final LinearLayout login_view = (LinearLayout) view.findViewById(R.id.login_view);
            final LinearLayout register_view = (LinearLayout) view.findViewById(R.id.register_view);

            // The download runs asynchronously, so the extra fields appear in register_view,
            // aggiungiAUrl and campiObbligatori only when it completes; until then aggiungiAUrl is
            // empty.
            aggiungiCampiRegistrazione(register_view, context, aggiungiAUrl, campiObbligatori, false, null);

            EditText nome = (EditText) view.findViewById(R.id.dati_ins_nome);
            EditText cognome = (EditText) view.findViewById(R.id.dati_ins_cognome);
            EditText email = (EditText) view.findViewById(R.id.dati_ins_mail);
            EditText password = (EditText) view.findViewById(R.id.dati_ins_password);
            campiObbligatori.add(nome);
            campiObbligatori.add(cognome);
            campiObbligatori.add(email);
            campiObbligatori.add(password);

            // Login tab is shown first. INVISIBLE, unlike GONE, keeps the hidden panel's space in
            // the layout.
            login_view.setVisibility(View.VISIBLE);
            register_view.setVisibility(View.INVISIBLE);
            Button chiudi = view.findViewById(R.id.dati_cancel);
            chiudi.setBackgroundColor(verdino);
            chiudi.setTextColor(verdone);
            chiudi.setAllCaps(false);
            Button salva = view.findViewById(R.id.dati_salva);
            salva.setBackgroundColor(verdino);
            salva.setTextColor(verdone);
            salva.setAllCaps(false);

            final Button loginbutton = view.findViewById(R.id.dati_login);
            loginbutton.setBackgroundColor(verdone);
            loginbutton.setTextColor(verdino);
            loginbutton.setAllCaps(false);
            final Button registerButton = view.findViewById(R.id.dati_registra);
            registerButton.setBackgroundColor(verdino);
            registerButton.setTextColor(verdone);
            registerButton.setAllCaps(false);
            Button recupera = view.findViewById(R.id.dati_pass_reset);
            recupera.setTextColor(verdone);
            // Each tab button shows its panel, hides the other and inverts the colours, so the
            // active tab has a verdone background with verdino text.
            if (loginbutton != null && registerButton != null) {
                loginbutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        login_view.setVisibility(View.VISIBLE);
                        register_view.setVisibility(View.INVISIBLE);
                        loginbutton.setBackgroundColor(verdone);
                        loginbutton.setTextColor(verdino);
                        registerButton.setBackgroundColor(verdino);
                        registerButton.setTextColor(verdone);
                    }
                });
                registerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        login_view.setVisibility(View.INVISIBLE);
                        register_view.setVisibility(View.VISIBLE);
                        loginbutton.setBackgroundColor(verdino);
                        loginbutton.setTextColor(verdone);
                        registerButton.setBackgroundColor(verdone);
                        registerButton.setTextColor(verdino);
                    }
                });

            }
            // When the caller is a RelazioneSpecificaFragment, the register tab is preselected by
            // simulating a click, which runs the same listener as a tap.
            if (registerButton != null && dopoLog != null && dopoLog.getClass().equals(RelazioneSpecificaFragment.class)) {
                if (registerButton != null) {
                    registerButton.performClick();
                }
            }

        } else {
            // Logged-in layout, inflated with no parent so its root layout params are not resolved
            // against a container.
            view = inflater.inflate(R.layout.dati_dialog1, null);
            view.setBackgroundColor(context.getResources().getColor(android.R.color.background_light));
            view.findViewById(R.id.dati_tools).setBackgroundColor(verdino);
            view.findViewById(R.id.dati_tools2).setBackgroundColor(verdino);

            // Name, surname and email come from the locally stored user XML. A parse error goes to
            // ContainerActivity.handleException, and the text views keep their inflated content.
            File datiUtente = GenericUtils.getFileUtente(context, idEvento);
            if (datiUtente != null) {
                try {
                    TextView cognome = (TextView) view.findViewById(R.id.dati_cognome);
                    TextView nome = (TextView) view.findViewById(R.id.dati_nome);
                    TextView email = (TextView) view.findViewById(R.id.dati_email);

                    WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(datiUtente));
                    nome.setText(parser.getDirectChild("Nome").getTextContent());
                    cognome.setText(parser.getDirectChild("Cognome").getTextContent());
                    email.setText(parser.getDirectChild("Email").getTextContent());

                } catch (Exception e) {
                    ContainerActivity.handleException(e);
                }
            }
            final LinearLayout lista_si = (LinearLayout) view.findViewById(R.id.dati_lista_si);
            final LinearLayout lista_no = (LinearLayout) view.findViewById(R.id.dati_lista_no);
            // Called with the downloaded groups file; fills the enrolled and not-enrolled lists.
            OnDataFetchedWithException onDataFetched = new OnDataFetchedWithException<File>() {

                public void setDataInPageWithResultWithException(File file) throws Exception {

                    riempiListeGruppi(file, lista_si, lista_no);
                }
            };

            // Groups are saved as gruppi_utente.xml in the event's folder under the app's files
            // directory. In multi mode the package name is sent in place of the event id.
            AsyncHttpToFileTask task = new AsyncHttpToFileTask(context.getFilesDir().getAbsolutePath() + File.separator + idEvento, "gruppi_utente.xml", context, false,
                    UtentiUrlGetter.getGruppiPerPartecipanteUrl(context, sonoInMulti, nome_utente, sonoInMulti ? context.getPackageName() : idEvento),
                    onDataFetched, true);
            new TaskRunner().executeAsync(task);

            Button chiudi = view.findViewById(R.id.dati_chiudi);
            chiudi.setTextColor(verdone);
            chiudi.setBackgroundColor(verdino);
            chiudi.setAllCaps(false);
            Button logout = view.findViewById(R.id.dati_logout);
            // Con utenti propagati, dentro un singolo evento il logout non è visibile
            if (!prefs.getBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti", false)
                    || idEvento.equals("0") || idEvento.equals("appMULTI")) {
                logout.setTextColor(verdone);
                logout.setBackgroundColor(verdino);
            } else {
                logout.setVisibility(View.GONE);
            }
            logout.setAllCaps(false);
            Button aggiungi = view.findViewById(R.id.dati_aggiungi);
            aggiungi.setTextColor(verdone);
            aggiungi.setBackgroundColor(verdino);
            aggiungi.setAllCaps(false);

            final Button cleanBarcode = view.findViewById(R.id.clean_barcode);
            LinearLayout clearTools = view.findViewById(R.id.clear_tools);

            // The clear-cache toolbar appears only when the per-event clearCacheBtn flag is set.
            // Otherwise it is GONE.
            if (prefs.getBoolean("com.pellaTia.apptc20.clearCacheBtn." + idEvento, false)) {
                cleanBarcode.setBackgroundColor(verdino);
                cleanBarcode.setAllCaps(false);
                clearTools.setVisibility(View.VISIBLE);

            } else {
                clearTools.setVisibility(View.GONE);
            }


        }


        return view;
    }

    /**
     * Downloads the server list of extra login fields and adds one EditText per labelled item to
     * register_view. Each field's hint is the Label, its tag is the Id and its input type comes
     * from CampoLoginTipoId. Missing children default to empty strings, type defaults to "input"
     * and Obbligatorio defaults to false. Each field is wrapped in a CampoLogin, with its regex
     * and error message, in aggiungiAUrl.
     */
    public static void aggiungiCampiRegistrazione(final LinearLayout register_view, final Context context, final ArrayList<CampoLogin> aggiungiAUrl, final ArrayList<EditText> campiObbligatori, final boolean inputColor, final ProgressDialog progressDialog) {
        String serviceCallParam = XmlUrlCreator.CAMPI_LOGIN_APP;


        Log.i("TIPO_URL", "Carico campi login aggiuntivi");

        // Runs when AsyncFileFinder delivers the file for the CAMPI_LOGIN_APP call.
        final AbstractOnDataFetched onDataFetched = new AbstractOnDataFetched<File>() {
            public void setDataInPageWithResult(File file) {

                if (file != null) {

                    try {
                        WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(file));
                        for (int index = 0; index < parser.getItemsLength(); ++index) {
                            Node node = parser.getItem(parser.getItemIdByIndex(index));
                            Node childWithName;
                            String label = "";
                            childWithName = parser.getChildWithName(node, "Label");
                            if (childWithName != null)
                                label = childWithName.getTextContent();

                            String id = "";
                            childWithName = parser.getChildWithName(node, "Id");
                            if (childWithName != null) {
                                id = childWithName.getTextContent();
                            }
                            String tipo = CampoLogin.TYPE_INPUT;
                            childWithName = parser.getChildWithName(node, "CampoLoginTipoId");
                            if(childWithName != null) {
                                tipo = childWithName.getTextContent();
                            }

                            String placeholder = "";
                            childWithName = parser.getChildWithName(node, "Placeholder");
                            if (childWithName != null) {
                                placeholder = childWithName.getTextContent();
                            }

                            String messaggioErrore = "";
                            childWithName = parser.getChildWithName(node, "MessaggioErrore");
                            if (childWithName != null) {
                                messaggioErrore = childWithName.getTextContent();
                            }

                            String regex = "";
                            childWithName = parser.getChildWithName(node, "Regex");
                            if (childWithName != null) {
                                regex = childWithName.getTextContent();
                            }

                            boolean obbligatorio = false;

                            childWithName = parser.getChildWithName(node, "Obbligatorio");
                            if (childWithName != null)
                                obbligatorio = StringUtils.string2logic(childWithName.getTextContent());

                            // Items with an empty or missing label are skipped entirely: no view,
                            // and no entry in either list.
                            if (!label.equals("")) {
                                EditText editText = new EditText(context);
                                // Type mapping uses exact, case-sensitive matches: textarea
                                // becomes long-message text, date becomes datetime, number becomes
                                // numeric. Any other value, including "input" and unknown ids,
                                // gives plain text.
                                switch (tipo) {
                                    case CampoLogin.TYPE_TEXTAREA:
                                        editText.setInputType(InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE | InputType.TYPE_CLASS_TEXT);
                                        break;
                                    case CampoLogin.TYPE_DATE:
                                        editText.setInputType(InputType.TYPE_CLASS_DATETIME);
                                        break;
                                    case CampoLogin.TYPE_NUMBER:
                                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                        break;
                                    default:
                                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                                }

                                editText.setHint(label);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,       // WIDTH
                                        ViewGroup.LayoutParams.WRAP_CONTENT      ); // HEIGTH

                                // Margins are raw pixels, not dp, so their visual size varies with
                                // screen density.
                                params.setMargins(0, 10, 0, 10);
                                editText.setLayoutParams(params);
                                // The tag carries the server Id, which generaAggiuntaDatiString
                                // reads back as the parameter name.
                                editText.setTag(id);
                                editText.setGravity(Gravity.CENTER_HORIZONTAL);

                                // When inputColor is true, text and hint use the app's neretto and
                                // grigione colours instead of the theme defaults.
                                if (inputColor) {
                                    editText.setTextColor(ContextCompat.getColor(context, R.color.neretto));
                                    editText.setHintTextColor(ContextCompat.getColor(context, R.color.grigione));
                                }
                                register_view.addView(editText);
                                aggiungiAUrl.add(new CampoLogin(editText, regex, messaggioErrore));

                                if (obbligatorio) {
                                    campiObbligatori.add(editText);
                                }
                            }
                        }
                        // Dismissed only after every item has been added, so the dialog covers the
                        // whole load. The catch below also dismisses it on a parse error.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        e.printStackTrace();
                    }
                }
            }
        };


        AsyncFileFinder task = new AsyncFileFinder(context, serviceCallParam, null, onDataFetched, true);
        new TaskRunner().executeAsync(task);

    }

    /**
     * Each item yields its Nome and AziendaId, with an empty string for either if missing.
     * _isIscritto sorts it into gruppiSi or gruppiNo, and items without that child are dropped.
     * Each group then becomes a horizontal row, logo first and name second, in file order. On an
     * exception, rows already added stay and the error goes to handleException.
     */
    public void riempiListeGruppi(File xmlFile, LinearLayout lista_si, LinearLayout lista_no) {
        try {
            ArrayList<String[]> gruppiSi = new ArrayList<>(); //variabile per salvare i gruppi a cui il partecipante è iscritto
            ArrayList<String[]> gruppiNo = new ArrayList<>(); //variabile per salvare i gruppi a cui il partecipante non è iscritto
            WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(xmlFile));
            for (int i = 0; i < parser.getItemsLength(); i++) {
                String[] temp = new String[2];
                Node child = parser.getChildWithName(parser.getItems().item(i), "Nome");
                if (child != null) {
                    temp[0] = child.getTextContent();
                } else {
                    temp[0] = "";
                }
                child = parser.getChildWithName(parser.getItems().item(i), "AziendaId");
                if (child != null) {
                    temp[1] = child.getTextContent();
                } else {
                    temp[1] = "";
                }
                child = parser.getChildWithName(parser.getItems().item(i), "_isIscritto");
                if (child != null) {
                    if (StringUtils.string2logic(child.getTextContent())) {
                        gruppiSi.add(temp);
                    } else {
                        gruppiNo.add(temp);
                    }
                }
            }
            for (int i = 0; i < gruppiSi.size(); i++) {
                LinearLayout temp = new LinearLayout(context);
                temp.setOrientation(LinearLayout.HORIZONTAL);
                addImageGruppi(temp, gruppiSi.get(i)[1]);
                addTextViewGruppi(temp, gruppiSi.get(i)[0]);
                lista_si.addView(temp);
            }
            for (int i = 0; i < gruppiNo.size(); i++) {
                LinearLayout temp = new LinearLayout(context);
                temp.setOrientation(LinearLayout.HORIZONTAL);
                addImageGruppi(temp, gruppiNo.get(i)[1]);
                addTextViewGruppi(temp, gruppiNo.get(i)[0]);
                lista_no.addView(temp);
            }
        } catch (Exception e) {
            ContainerActivity.handleException(e);
        }
    }

    /**
     * Adds a square logo cell for one group. The company id and the view are handed to LogoSetter,
     * built with this panel's event id and app code.
     */
    public void addImageGruppi(LinearLayout linearLayout, String aziendaId) {
        ImageView logo = new ImageView(context);
        logo.setBackgroundColor(1);
        logo.setVisibility(View.VISIBLE);
        logo.setAdjustViewBounds(true);
        // 40dp converted to pixels for the current density; for example, at density 2.0 the side
        // is 80 px. The margins below stay in raw pixels.
        int px40in_dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(px40in_dp, px40in_dp);
        layoutParams.leftMargin = 30;
        layoutParams.topMargin = 20;
        layoutParams.bottomMargin = 20;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        logo.setLayoutParams(layoutParams);

        new LogoSetter(context, idEvento, codApp).set(aziendaId, logo);
        linearLayout.addView(logo);
    }

    /**
     * The name is parsed as HTML, so tags and entities in server text render instead of showing
     * literally.
     */
    public void addTextViewGruppi(LinearLayout linearLayout, String nome) {
        TextView text = new TextView(context);
        text.setText(Html.fromHtml(nome));
        text.setPadding(20, 0, 0, 0);
        // getDimension already returns pixels, so the unit is PX to avoid scaling the size a
        // second time.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_medio));
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.addView(text);
    }

    /**
     * Deletes the cached INFORMAZIONI and LUOGHI files in the event folder, at the local names
     * given by XmlUrlCreator. The delete results are ignored, so a missing file changes nothing.
     */
    public void eliminaSezioniPerUtente() {
        XmlUrlCreator urlCreator = new XmlUrlCreator(context);
        File daEliminare = new File(context.getFilesDir().getAbsolutePath() + File.separator + idEvento, urlCreator.getLocalUrl("INFORMAZIONI"));
        daEliminare.delete();
        daEliminare = new File(context.getFilesDir().getAbsolutePath() + File.separator + idEvento, urlCreator.getLocalUrl("LUOGHI"));
        daEliminare.delete();
    }

    /**
     * Builds the registration URL. depr is kept only when it contains NON_SOVRASCRIVI_CAMPI;
     * otherwise it becomes "". A null depr stays null here and is treated as "" by
     * generaAggiuntaDatiString.
     */
    public String createUrlSavePerson(String nome, String cognome, String password, String email, String depr) {
        String callParam = depr;


        // Example: depr "&NonSovrascriviCampi=1" with one field tagged "7" holding "Rossi" gives
        // "&NonSovrascriviCampi=1&CampiLogin=%C2%A7%C2%A77=Rossi%C2%A7%C2%A7"; any other depr
        // gives just the part from "&CampiLogin=" on.
        if (callParam != null && !callParam.contains(NON_SOVRASCRIVI_CAMPI)) {
            callParam = "";
        }

        ArrayList<EditText> campiPerString = new ArrayList<>();
        for (CampoLogin aggiungiAUrl : this.aggiungiAUrl) {
            campiPerString.add(aggiungiAUrl.editText);
        }
        callParam = generaAggiuntaDatiString(campiPerString, callParam);

        // The getter takes email before password, unlike this method's parameters. In multi mode
        // the package name replaces the event id.
        return UtentiUrlGetter.getRegistraUtenteUrl(context, sonoInMulti, nome, cognome, email, password, "", sonoInMulti ? context.getPackageName() : idEvento, callParam);
    }

    /**
     * Same serialisation with no leading parameters.
     */
    public static String generaAggiuntaDatiString(ArrayList<EditText> campi) {
        return generaAggiuntaDatiString(campi, "");
    }

    public static String generaAggiuntaDatiStringDaCampiLogin(ArrayList<CampoLogin> campi) {
        return generaAggiuntaDatiStringDaCampiLogin(campi, "");
    }

    /**
     * Only the EditTexts are passed on, so the fields' regex and error message play no part in the
     * string.
     */
    public static String generaAggiuntaDatiStringDaCampiLogin(ArrayList<CampoLogin> campiLogin, String aggiunta) {
        ArrayList<EditText> campi = new ArrayList<>();
        for (CampoLogin campoLogin : campiLogin) {
            campi.add(campoLogin.editText);
        }
        return generaAggiuntaDatiString(campi, aggiunta);
    }

    /**
     * Always appends "&CampiLogin=", even when every field is empty, and then one encoded block
     * per non-empty field in list order. Key and value are URL-encoded, while the "=" between them
     * stays literal. Example: a field tagged "3" holding "a b" plus an empty field tagged "4"
     * gives aggiunta + "&CampiLogin=%C2%A7%C2%A73=a+b%C2%A7%C2%A7".
     */
    public static String generaAggiuntaDatiString(ArrayList<EditText> aggiungiAUrl, String aggiunta) {
        if (aggiunta == null)
            aggiunta = "";
        StringBuilder aggiuntaBuilder = new StringBuilder(aggiunta);
        aggiuntaBuilder.append("&CampiLogin=");
        for (EditText campo : aggiungiAUrl) {
            String valore = campo.getText().toString();
            // The check is on the hint text, which is the server-supplied label, so only fields
            // whose label contains "DATA" in any case are dates. In them backslashes, dashes and
            // dots all become slashes, so "01-02-2020" and "01.02.2020" are both sent as
            // "01/02/2020", and spaces are widened: "01 02 2020" becomes "01 / 02 / 2020".
            if (campo.getHint().toString().toUpperCase().contains("DATA")) {
                valore = valore.replace("\\", "/")
                        .replace("-", "/")
                        .replace(".", "/");
                valore = valore.replace(" ", " / ");
            }
            // The tag is the server Id stored by aggiungiCampiRegistrazione and must be a String
            // for this cast.
            String parametro = (String) campo.getTag();
            // Empty values are left out, so the server receives no key for them.
            if (!valore.equals("")) {
                try {
                    aggiuntaBuilder.append(URLEncoder.encode(CAMPI_LOGIN_PLACEHOLDER, UTF8))
                            .append(URLEncoder.encode(parametro, UTF8))
                            .append("=")
                            .append(URLEncoder.encode(valore, UTF8))
                            .append(URLEncoder.encode(CAMPI_LOGIN_PLACEHOLDER, UTF8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        aggiunta = aggiuntaBuilder.toString();
        return aggiunta;
    }

    /**
     * Sends the registration request and, on success, stores the username and logs in with the
     * same credentials. Subclasses supply finalizeTask, which is invoked before the login starts.
     */
    public abstract static class DatiPersonaliConnectionTask extends UrlConnectionTask<String> {
        /**
         * Credentials kept for the login that follows a successful registration.
         */
        String username;
        String password;
        Boolean sonoInMulti;
        private DopoLoginInterface dopoLog;
        private Boolean riapriContainer;

        public DatiPersonaliConnectionTask(Context context, String username, String password, Boolean sonoInMulti, Boolean riapriContainer, DopoLoginInterface dopoLog) {
            super(context);
            this.username = username;
            this.password = password;
            this.sonoInMulti = sonoInMulti;
            this.dopoLog = dopoLog;
            this.riapriContainer = riapriContainer;
        }

        /**
         * The result is the text the parser returns for the type attribute of the action child.
         * Any exception while reading it is mapped to "error".
         */
        @Override
        protected String processResponse(InputStream is) {

            String risultato;
            try {
                WauXMLDomParser parser = new WauXMLDomParser(is);
                risultato = parser.getDirectChildAttribute("action", "type").getTextContent();

            } catch (Exception e) {
                e.printStackTrace();
                risultato = "error";
            }
            return risultato;
        }

        @Override
        protected void onPostExecute(String risultato) {
            // Only the literal "error" counts as failure; every other type value stores the user
            // and starts the login.
            if (risultato.equals("error")) {
                Toast.makeText(context, "Errore nel programma, impossibile inserire l'utente", Toast.LENGTH_LONG).show();

            } else {
                SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", 0);
                // The event id is read again from preferences, since this static task holds no
                // panel instance.
                String idEvento = StringUtils.getIdEvento(prefs);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("com.pellaTia.apptc20.EMAIL0", username);
                // commit writes synchronously, so EMAIL0 is stored before the notification and the
                // login below read it.
                editor.commit();

                CentraleNotificheDatiCambiati.getInstance(context).setEmail(username);
                // Runs after the username is stored and before the login starts.
                finalizeTask();
                LoginActivity.faiLogin(context, idEvento, sonoInMulti, null, username, password, null, "Errore nell'inserimento delle credenziali", riapriContainer, dopoLog);
            }
            // Called on both branches, after this task's own handling.
            super.onPostExecute(risultato);
        }

        protected abstract void finalizeTask();

    }

    /**
     * Returns the password text when the confirmation matches exactly; otherwise it shows a toast
     * and returns null, which callers test for. Two empty fields match and return "".
     */
    public String checkPassword(EditText password, EditText conferma) {
        conferma.clearFocus();
        String res = password.getText().toString();
        if (!conferma.getText().toString().equals(res)) {
            Toast.makeText(context, "Dati non corretti", Toast.LENGTH_LONG).show();
            res = null;
        }
        return res;
    }

    /**
     * Returns the input unchanged when StringUtils accepts it as an email; otherwise it shows a
     * toast and returns null.
     */
    public static String checkEmail(Context context, String res) {
        if (!StringUtils.isValidEmail(res)) {
            AlertDialogUtils.createToastAndShow(context, context.getString(R.string.wrong_email_format));
            res = null;
        }

        return res;
    }

    /**
     * @return true se tutti i campi obbligatori sono pieni, false altrimenti
     */
    public static boolean checkObbligatori(ArrayList<CampoLogin> campiLogin, ArrayList<EditText> campi, Context context) {
        // The first loop stops at the first empty field and names it by hint in the toast. The
        // second loop checks each CampoLogin with isInputValid and stops at the first one that
        // fails, showing its own message or the required-field text. Both loops run, so up to two
        // toasts can appear.
        boolean res = true;
        if (campi.size() > 0) {
            for (EditText campo : campi) {
                if (campo.getText().length() == 0) {
                    Toast.makeText(context, context.getResources().getString(R.string.campo_obbl) + " " + campo.getHint(), Toast.LENGTH_LONG).show();
                    res = false;
                    break;
                }
            }
        }
        if (campiLogin.size() > 0) {
            campi = new ArrayList<>();
            for (CampoLogin campoLogin : campiLogin) {
                if (campoLogin.isInputValid()) {
                    campi.add(campoLogin.editText);
                } else {
                    Toast.makeText(context, campoLogin.getErrorMessage(context.getResources().getString(R.string.campo_obbl) + " " + campoLogin.editText.getHint()), Toast.LENGTH_LONG).show();
                    res = false;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Pairs a server field's EditText with its validation regex and error message. Empty strings
     * are stored as null so that getErrorMessage can fall back to a default.
     */
    public static class CampoLogin {

        /**
         * Compared by exact, case-sensitive match with the CampoLoginTipoId text in
         * aggiungiCampiRegistrazione.
         */
        public static final String TYPE_INPUT = "input";

        public static final String TYPE_DATE = "date";

        public static final String TYPE_NUMBER = "number";

        public static final String TYPE_TEXTAREA = "textarea";

        public final EditText editText;
        public final String regex;
        public final String messaggioErrore;

        public CampoLogin(EditText editText, String regex, String messaggioErrore) {
            this.editText = editText;
            if (!"".equals(messaggioErrore))
                this.messaggioErrore = messaggioErrore;
            else
                this.messaggioErrore = null;

            if (!"".equals(regex))
                this.regex = regex;
            else
                this.regex = null;
        }

        /**
         * The field's own message wins, then the default, then "". For example, with no server
         * message and the default "Campo obbligatorio Nome", it returns the default.
         */
        public String getErrorMessage(String defaultErrorMessage) {
            String res;
            if(messaggioErrore != null)
                res = messaggioErrore;
            else if(defaultErrorMessage != null)
                res = defaultErrorMessage;
            else
                res = "";
            return res;
        }

        public boolean isInputValid() {
            return true;
        }

    }


}

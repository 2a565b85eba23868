/*
 * Acts as a waiting step before an event's programme is shown. When TCDBHelper reports the
 * programme for the event id as stored, it builds the screen named by the tag's prefix and passes
 * it to the callback with this fragment's container id. Otherwise it downloads the programme zip,
 * unzips it and writes its JSON into the database, unless a load is already running. setParameters
 * must run before these hooks, since they read the values it stores.
 */
package com.pellaTia.apptc20.fragments;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.programmaNuovo.ListaPersoneFragment;
import com.pellaTia.apptc20.programmaNuovo.ListaSaleFragment;
import com.pellaTia.apptc20.programmaNuovo.ListaSessioniFragment;
import com.pellaTia.apptc20.programmaNuovo.ListaTagFragment;
import com.pellaTia.apptc20.programmaNuovo.LoadingFragment;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;
import com.pellaTia.apptc20.programmaNuovo.SinotticoNuovoFragment;
import com.pellaTia.apptc20.programmaNuovo.TrovatiListFragment;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * Fragment di attesa per quando si apre un evento il cui DB del programma non è ancora riempito.
 * Se il DB non è pronto scarica e carica il programma;
 * quando il DB e' pronto lancia il fragment voluto in base al tag.
 *
 */
public class LoadingMenuProgrammaFragment extends LoadingFragment {
	private String idEvento;
	/**
	 * Chooses the target screen by prefix, such as "ORARIO", "SALA" or "TAG <word>"; it must not
	 * be null once the programme is ready.
	 */
	private String tag;
	
	private OnRowSelectedListener mCallback;
	
	private TCDBHelper helper;
	
	public LoadingMenuProgrammaFragment() {
		super();
	}//end costruttore
	
	/**
	 * A null helper makes condition() false, so the programme is then treated as not ready.
	 */
	public void setParameters(String idEvento, String tag, OnRowSelectedListener mCallback, TCDBHelper helper) {
		this.idEvento = idEvento;
		this.tag = tag;
		this.mCallback = mCallback;
		
		
		this.helper = helper;
	}
	
	@Override
	protected boolean condition() {
		return (helper != null && helper.isProgrammFilled(idEvento));
	}


	/**
	 * Shows the localised dati_non_pronti text as a long toast.
	 */
	@Override
	protected void fallimento() {
		Toast.makeText(getActivity(), getActivity().getString(R.string.dati_non_pronti), Toast.LENGTH_LONG).show();
	}
	

	@Override
	protected void riuscita() {
		Log.d("LENTEZZA", "controllato dbFilled "+new Date());
		//mi segno che ho controllato che il DB sia già stato riempito
		
		//a seconda del tipo di query, attivo il fragment corrispondente
		if(tag.startsWith("ORARIO")) {
			// Prefixes are tested in order and the first match wins; "LISTA_TAG" does not start
			// with "TAG", so the TAG test does not catch it, and a tag matching no prefix makes
			// this method do nothing.
			ListaSessioniFragment lsessioniFragment = new ListaSessioniFragment();
			lsessioniFragment.setArguments(this.getArguments());
			Log.d("LENTEZZA", "scelto frammento ORARIO "+new Date());
			mCallback.onFragmentItemSelected(lsessioniFragment, this.getId(), null);
		} else if(tag.startsWith("SALA")) {
			ListaSaleFragment listaSaleFragment = new ListaSaleFragment();
			listaSaleFragment.setArguments(this.getArguments());
			mCallback.onFragmentItemSelected(listaSaleFragment, this.getId(), null);
		} else if (tag.startsWith("SINOTTICO")) {
			SinotticoNuovoFragment sinotticoFragment = new SinotticoNuovoFragment();
			sinotticoFragment.setArguments(this.getArguments());
			mCallback.onFragmentItemSelected(sinotticoFragment, this.getId(), null);
		} else if (tag.startsWith("TAG")) {
			// Expects a space after the prefix: "TAG cardio" gives tag2 "cardio", while a tag with
			// no space throws ArrayIndexOutOfBoundsException.
			String stringasplittata[] = tag.split(" ");
			String tag2 = stringasplittata[1];
			SinotticoNuovoFragment sinotticoFragment = new SinotticoNuovoFragment();
			// Copies the arguments so tag2 goes only to the new fragment and this fragment's own
			// Bundle stays unchanged.
			Bundle bundle = new Bundle(this.getArguments());
			bundle.putString("tag1", this.getArguments().getString("tag1"));
			bundle.putString("tag2", tag2);
			sinotticoFragment.setArguments(bundle);
			mCallback.onFragmentItemSelected(sinotticoFragment, this.getId(), null);
		} else if (tag.startsWith("LISTA_TAG")) {
			ListaTagFragment listaTagFragment = new ListaTagFragment();
			Bundle bundle = new Bundle();
			bundle.putString("tag1", this.getArguments().getString("tag1"));
			listaTagFragment.setArguments(this.getArguments());
			mCallback.onFragmentItemSelected(listaTagFragment, this.getId(), null);
		} else if (tag.startsWith("FACULTY")) {
			ListaPersoneFragment listaPersoneFragment = new ListaPersoneFragment();
			Bundle bundle = new Bundle();
			bundle.putString("tag1", this.getArguments().getString("tag1"));
			listaPersoneFragment.setArguments(this.getArguments());
			mCallback.onFragmentItemSelected(listaPersoneFragment, this.getId(), null);
		} else if(tag.startsWith("AGENDA")) {
			// Gathers the note, session and relation lists from AgendaGetter before the result
			// screen is built.
			ArrayList<SessioniBean> notelist = MenuProgrammaFragment.AgendaGetter.getListSessioniNote(this.getActivity(), this.idEvento);
			ArrayList<SessioniBean> sessionilist = MenuProgrammaFragment.AgendaGetter.getListSessioni(this.getActivity());
			ArrayList<RelazioniBean> relationlist = MenuProgrammaFragment.AgendaGetter.getListRelazioni(this.getActivity());
			
			TrovatiListFragment trovatiListFragment = new TrovatiListFragment();
			// Unlike the TAG branch, this writes into this fragment's own arguments Bundle, so
			// both fragments share the added keys.
			Bundle bundle = this.getArguments();
			bundle.putString("tag1", this.getArguments().getString("tag1"));
			bundle.putSerializable("note", notelist);
			bundle.putSerializable("sessioni", sessionilist);
			bundle.putSerializable("relazioni", relationlist);
			// People, rooms and tags go in as empty lists, with isPreferiti set and the no_agenda
			// text stored under messaggio_errore.
			bundle.putSerializable("persone", new ArrayList<>());
			bundle.putSerializable("sale", new ArrayList<>());
			bundle.putSerializable("tags", new ArrayList<>());
			bundle.putBoolean("isPreferiti", true);
			bundle.putString("messaggio_errore", this.getResources().getString(R.string.no_agenda));
			trovatiListFragment.setArguments(bundle);
			
			mCallback.onFragmentItemSelected(trovatiListFragment, this.getId(), null);
		}//end if
	}//endmetodo

	@Override
	protected void faiQuandoNonVaBene() {
	    // Builds the download folder under the app's files directory: idEvento "42" gives
	    // <files>/42, while "0" gives <files>/appMULTI.
	    String localPath = this.getActivity().getFilesDir().getAbsolutePath()+File.separator+(idEvento.equals("0")?"appMULTI":idEvento);
		XmlUrlCreator xUrlC = new XmlUrlCreator(this.getActivity(), null, idEvento);
		String filename = xUrlC.getLocalUrl("PROGRAMMA_CARTACEO_ZIP");
		// The remote programme zip URL is passed to execute(); context and dirPath used below are
		// members of HttpToFileTask.
		new HttpToFileTask(localPath, filename, this.getActivity(), false) {

			@Override
			protected void doWithFile(File file) throws Exception {
				TCDBHelper helper = TCDBHelper.getInstance(context);
				// Checks again on a fresh helper once the file is saved, skipping the load when
				// the programme is already filled or another fill is running.
				if(!helper.isProgrammFilled(idEvento) && helper.isDbFilling()==false) {
					// The unzipped bytes are decoded with the platform default charset; unzip
					// errors propagate out of doWithFile, while stringToDB errors go to
					// ContainerActivity.handleException.
					byte[] zippo = TCDBHelper.unzipProgramma(new FileInputStream(file), dirPath);
					String jsonProgramma = new String(zippo);
			
		    		try {
		    			helper.stringToDB(jsonProgramma, null);
		    		} catch (Exception e) {
		    			ContainerActivity.handleException(e);
		    		}//end try/catch
				}//end if
			}
			
		}.execute(xUrlC.getRemoteUrl("PROGRAMMA_CARTACEO_ZIP"));
	}//end metodo
}//end classe

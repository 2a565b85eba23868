/*
 * Filters one event's data for a search box. find loads sessions, visible reports, people, rooms
 * and, when a tag filter is empty, tags through the database helper. It keeps each entry whose
 * title or description contains the query. Both sides are uppercased, stripped of whitespace and
 * passed through ignoreSpecialChar before the substring test, so spacing, case and HTML entities
 * don't block a match. The event id comes from shared preferences, and tag1 and tag2 narrow the
 * sessions, people and rooms. showDialogNoRisultati shows a one-button notice for an empty result.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.PersoneBean;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SaleBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.TagBean;
import com.pellaTia.apptc20.commons.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

public class Searcher {

	/*
	* SEARCHER A LIVELLO DI DB PER SUGGESTIONS CON SESSIONI MULTIPLE 
	* @ String search variabile a seconda del contenuto della search da filtrare
	* @ ArrayList<BeanInterface>[] array di liste di bean (sessioni, relazioni, sale, persone, tag)
	* 
	* */
	
	static ArrayList<BeanInterface>[] find(Context  context,TCDBHelper h, String search, String tag1, String tag2) {
		
		// Escaping turns accented letters into entities, for example "è" into "&egrave;".
		// ignoreSpecialChar then reduces each entity to one letter. Titles are compared the same
		// way, so both sides end up in the same form.
		search = StringEscapeUtils.escapeHtml4(search);
		
		// Each of these lists stays empty when h is null, and that is what the caller gets back.
		ArrayList<BeanInterface> sessioni = new ArrayList<BeanInterface>();
		ArrayList<BeanInterface> relazioni = new ArrayList<BeanInterface>();
		ArrayList<BeanInterface> sale = new ArrayList<BeanInterface>();
		ArrayList<BeanInterface> persone = new ArrayList<BeanInterface>();
		ArrayList<BeanInterface> tag = new ArrayList<BeanInterface>();

		
		
		// Whitespace is removed on both sides, so "Sala A" becomes "SALAA" and is found in a title
		// "Plenaria, sala a", which becomes "PLENARIA,SALAA".
		search=search.toUpperCase().replaceAll("\\s+","");
		
		
		if(h!=null){

			SharedPreferences prefs =(context).getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);	
			
			// A missing key gives "", and that value is passed to every query below as the event
			// id.
			String id_evento=prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");

			//SESSIONI
			ArrayList<BeanInterface> listaSessioni= new ArrayList<BeanInterface>();

			SessioniBean se=new SessioniBean();
			se.setTag1(tag1);
			se.setTag2(tag2);
			se.set_ID_EVENTO(id_evento);
			
			listaSessioni=h.getDatasFromQuery(se, se.createSelectByTag());

			for(BeanInterface b:listaSessioni ){
				SessioniBean sb=(SessioniBean)b;
				// get_TITOLO must not return null here, since toUpperCase is called on it
				// directly.
				if(ignoreSpecialChar(sb.get_TITOLO().toUpperCase().replaceAll("\\s+","")).contains(ignoreSpecialChar(search))){
					sessioni.add(sb);
				}
			}	

			//RELAZIONI
			RelazioniBean re= new RelazioniBean();
			re.set_ID_EVENTO(id_evento);
			
			ArrayList<BeanInterface> listaRelazioni=h.getRelazioniVisibili(re);


			for(BeanInterface b:listaRelazioni){
				RelazioniBean rb=(RelazioniBean)b;
				if(ignoreSpecialChar(rb.get_TITOLO().toUpperCase().replaceAll("\\s+","")).contains(ignoreSpecialChar(search))){
					relazioni.add(rb);
				}			
			
			}
				
			//PERSONE
			ArrayList<PersoneBean> listaPersone=ListaPersoneFragment.getPersone(
			h,
			id_evento,
			tag1,
			tag2
			);
			
			for(PersoneBean pe: listaPersone){
				// Here entities are reduced before uppercasing, the reverse of the other lists.
				// The kept letter is uppercased afterwards, so "&egrave;" ends as "E" either way.
				if(ignoreSpecialChar(pe.getDescrizione()).toUpperCase().replaceAll("\\s+","").contains(ignoreSpecialChar(search))){
					persone.add(pe);
				}
			}
									
			
			
			
			//SALE
			SessioniBean sBean=new SessioniBean();
			sBean.set_ID_EVENTO(id_evento);
			sBean.setTag1(tag1);
			sBean.setTag2(tag2);
			// Only the room id of each session row is used; each room is then loaded by that id.
			ArrayList<BeanInterface> listaSale= h.getDatasFromQuery(sBean, sBean.createSelectSale());
			
			
			for(BeanInterface b:listaSale){
				SessioniBean b1=(SessioniBean)b;
				SaleBean sal =new SaleBean();
				sal.set_ID_SALA(b1.get_ID_SALA());
				sal.set_ID_EVENTO(id_evento);
				
				ArrayList<BeanInterface> datasSale = h.getDatas(sal);
				
				// When no room row is found, sal is the bare bean holding the two ids, and it is
				// kept only if its description passes the null check below.
				if (datasSale!=null&&datasSale.size()>0){
					sal=(SaleBean)datasSale.get(0);
				}
				if(sal.get_DESCRIZIONE()!=null&&ignoreSpecialChar(sal.get_DESCRIZIONE().toUpperCase().replaceAll("\\s+","")).contains(ignoreSpecialChar(search))){
					sale.add(sal);
				}	
			
			}
			
			
			// Tags are searched only when at least one tag filter is empty. createSelectTag gets
			// tag1 if set, else tag2: tag1 "" and tag2 "X" pass "X", and both empty pass tag2 as
			// it is.
			if(tag1==null||"".equals(tag1)|| tag2==null||"".equals(tag2)){
				
				//TAGS
				TagBean tagBean=new TagBean();			
				
				ArrayList<BeanInterface> listaTag=h.getDatasFromQuery(tagBean, tagBean.createSelectTag(tag1==null||"".equals(tag1)?tag2:tag1));
				
				for(BeanInterface b:listaTag){
					TagBean b1=(TagBean)b;
					
					if(b1.get_DESCRIZIONE()!=null&&ignoreSpecialChar(b1.get_DESCRIZIONE().toUpperCase().replaceAll("\\s+","")).contains(ignoreSpecialChar(search))){
						tag.add(b1);
					}	
				
				}
			}
			
			
		}
		
		
		// Callers index this array as 0 sessions, 1 reports, 2 rooms, 3 people and 4 tags.
		return new ArrayList[]{sessioni, relazioni, sale, persone, tag};
	}
	
	
	/**
	 * Replaces every "&...;" token with its first character after "&". For example, "caf&eacute;"
	 * becomes "cafe" and "&#39;" becomes "#". String.replace swaps every occurrence of a token, so
	 * repeated entities are handled in one pass.
	 */
	public static String ignoreSpecialChar(String description){
		
		String stringToParse= description;
		// [^&]* is greedy, so a match runs to the last ";" before the next "&": "&a;b;c" yields
		// the token "&a;b;" and the result "ac".
		Pattern pattern = Pattern.compile("&[^&]*;");
		// Matches are found in the unchanged input while description is rewritten, so replacements
		// never shift later matches. The input must not be null.
		Matcher matcher = pattern.matcher(stringToParse);

		while (matcher.find()) {
			
			String targetTokenReplace = matcher.group(); 
			// A bare "&;" token is two characters long, so it becomes ";".
			String characterToADD= targetTokenReplace.substring(1, 2);
			description=description.replace(targetTokenReplace, characterToADD);

		}
		
		return description;
		
	}
	
	
	/**
	 * Shows a modal notice titled with the no-results string and an OK button that cancels it. The
	 * context must be able to host a dialog, such as an activity.
	 */
	public static void showDialogNoRisultati(Context context){
		 
		
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.norisultatiricerca));
        builder.setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface d, int arg1) {
                if(d!=null){
                    d.cancel();
                }
            }
        });
        builder.create();
        builder.show();
        

        
    }
	
}

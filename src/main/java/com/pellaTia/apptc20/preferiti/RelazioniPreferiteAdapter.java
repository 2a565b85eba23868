package com.pellaTia.apptc20.preferiti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Lista di relazioni del programma XML che segna con una stella le relazioni preferite. Ogni riga
 * ha come tag String[]{path, url} della foto del relatore (path locale in
 * files/idEvento/img_nomecognome, url dal campo URL), letto dai fragment al click.
 */
public class RelazioniPreferiteAdapter extends WauXMLAdapter {

	private GestoreRelazioniPreferite gestoreRelazioniPreferite;

	public RelazioniPreferiteAdapter(Context context, int resource, HashMap<Integer, String> map, HashMap<Integer, String> imgMap, String idEvento, WauXMLDomParser domParser)
			throws ParserConfigurationException, SAXException, IOException {
		super(context, resource, map, imgMap, idEvento, domParser);
		gestoreRelazioniPreferite = new GestoreRelazioniPreferite(context);
	}

	public RelazioniPreferiteAdapter(Context context, int resource, HashMap<Integer, String> map, HashMap<Integer, String> imgMap, String idEvento, WauXMLDomParser domParser, String[] sortingFields, Integer headerId, boolean headerVisibility)
			throws ParserConfigurationException, SAXException, IOException {
		super(context, resource, map, imgMap, idEvento, domParser, sortingFields, headerId, headerVisibility);
		gestoreRelazioniPreferite = new GestoreRelazioniPreferite(context);
	}

	/**
	 * Sostituisce i dati mostrati; il nuovo parser viene ordinato come il precedente.
	 */
	public void setParser(WauXMLDomParser domParser) {
		// Read the sort fields before the field is overwritten, because they come from the parser
		// being replaced.
		String[] sortingFields = this.domParser.getSortingFields();
		this.domParser = domParser;
		// If the old parser had no sort fields, the new one keeps the order it already has.
		if (sortingFields != null) {
			this.domParser.setSortingFields(sortingFields);
			this.domParser.sort();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowview = super.getView(position, convertView, parent);
		if (rowview == null)
			return null;

		String url = getItemAttributeValue(position, "URL");
		// The name and surname are joined with no separator. For example, idEvento "12", nome "A"
		// and cognome "B" give files/12/img_AB.
		String path = context.getFilesDir().getAbsolutePath() + File.separator + idEvento + File.separator + "img_"
				+ getItemAttributeValue(position, "_V_NOME") + getItemAttributeValue(position, "_V_COGNOME");
		rowview.setTag(new String[]{path, url});

		// stella sul titolo delle relazioni preferite
		TextView titolo = (TextView) rowview.findViewById(R.id.titolo_relazione);
		if (titolo != null) {
			if (gestoreRelazioniPreferite.isRelazionePreferita(getItemAttributeValue(position, "_ID_RELAZIONE")))
				titolo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star, 0, 0, 0);
			else
				titolo.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		// foto del relatore, solo se c'e' la mappa delle immagini e un url
		if (imgMap != null) {
			for (Map.Entry<Integer, String> entry : imgMap.entrySet()) {
				final ImageView img = (ImageView) rowview.findViewById(entry.getKey());
				final String imgUrl = getItemAttributeValue(position, entry.getValue());
				if (img == null)
					continue;
				// Clear the image first, so a reused row never shows the previous relazione's
				// photo while loading or when there is no photo.
				img.setImageBitmap(null);
				// The tag records which url this ImageView is waiting for; onPostExecute compares
				// against it.
				img.setTag(imgUrl);
				// Both an empty value and the literal text "null" mean there is no photo.
				if ("".equals(imgUrl) || "null".equals(imgUrl))
					continue;
				// FileFinder is given (path, url). A null result means no file, and the image
				// stays empty.
				new FileFinder(context) {
					@Override
					protected void onPostExecute(File result) {
						super.onPostExecute(result);
						// the row may have been reused for another relazione meanwhile
						if (result != null && imgUrl.equals(img.getTag())) {
							Bitmap bitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
							img.setImageBitmap(bitmap);
						}
					}
				}.execute(path, imgUrl);
			}
		}
		return rowview;
	}
}

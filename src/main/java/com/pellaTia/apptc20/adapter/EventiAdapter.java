/*
 * Shows event rows filtered by a text. The base adapter fills each row first. Rows whose title
 * contains filtro, ignoring case, then get a logo, a date range and feature icons, while all other
 * rows are replaced by an empty plain View. Count and items stay those of the base adapter, so
 * filtered-out positions still exist in the list but draw nothing. A later call can receive such a
 * placeholder as convertView, and getView checks for this before passing the view on.
 */
package com.pellaTia.apptc20.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetched;
import com.pellaTia.androidAppUtils.Async.AsyncFileFinder;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.w3c.dom.Node;

public class EventiAdapter extends WauXMLAdapter {

	/**
	 * Case-insensitive substring the title must contain. An empty string matches every row, and
	 * the value must not be null, since getView calls toUpperCase on it.
	 */
	private String filtro;

	public EventiAdapter(Context context,
			HashMap<Integer, String> mappatura, WauXMLDomParser domParser, String filtro) {
		super(context, R.layout.eventi_list_item, mappatura, domParser);
		this.filtro = filtro;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {

		// Placeholder rows are plain View objects without the row layout, so such a view is passed
		// on as null rather than as a row to recycle.
		View v = super.getView(arg0,
				arg1 != null && arg1.getClass() == View.class ? null : arg1, arg2);
		TextView titolo = ((TextView) v
				.findViewById(R.id.eventi_list_item_title));
		// Le righe il cui titolo non contiene il filtro non vengono mostrate
		if (titolo.getText()
				.toString().toUpperCase().contains(filtro.toUpperCase())) {
			Node logoUrl = domParser.getChildWithName((Node) getItem(arg0),
					"LogoURL");
			if (logoUrl != null) {
				String urlLogo = Html.fromHtml(logoUrl.getTextContent()).toString();
				// The local file name is the last path segment of the URL, so a/b/evt.png gives
				// evt.png, which is stored under files/appMULTI/loghiEventi.
				String[] splitted = urlLogo.split("/");
				String nome = splitted[splitted.length - 1];
				final ImageView logoView = (ImageView) v
						.findViewById(R.id.logo_evento);
				// Runs when AsyncFileFinder delivers its result; a null file leaves the logo view
				// as it was.
				AbstractOnDataFetched<File> runnable = new AbstractOnDataFetched<File>() {
					@Override
					public void setDataInPageWithResult(File toSet) {
						if (toSet != null) {
							Bitmap myBitmap = BitmapFactory
									.decodeFile(toSet.getAbsolutePath());
							logoView.setImageBitmap(myBitmap);
							logoView.setVisibility(View.VISIBLE);
						}
					}
				};
				new TaskRunner()
						.executeAsync(new AsyncFileFinder(getContext(), urlLogo,
								getContext().getFilesDir().getAbsolutePath()
										+ File.separator
										+ "appMULTI"
										+ File.separator
										+ "loghiEventi"
										+ File.separator + nome, runnable,
								false));
			}

			Node dataInizio = domParser.getChildWithName(
					(Node) getItem(arg0), "DataInizio");
			Node dataFine = domParser.getChildWithName(
					(Node) getItem(arg0), "DataFine");
			String skData = "";
			if (dataInizio != null) {
				// Dates are shown as dd/MM/yyyy and joined as "start - end" when DataFine exists.
				SimpleDateFormat dataNuova = new SimpleDateFormat("dd/MM/yyyy");
				skData = dataInizio.getTextContent();
				try {

					skData = dataNuova.format(WauXMLDomParser
							.parseStringDate(skData));
					if (dataFine != null) {
						skData += " - "
								+ dataNuova.format(WauXMLDomParser
										.parseStringDate(dataFine
												.getTextContent()));
					}
				} catch (Exception e) {
					// On a parse failure skData keeps what it already held: the raw DataInizio
					// text if the start date failed, or only the formatted start if just the end
					// date failed.
					ContainerActivity.handleException(e);
				}
			}
			// Without DataInizio the date view is left as the base adapter filled it.
			if (!"".equals(skData)) {
				((TextView) v.findViewById(R.id.eventi_list_item_data))
						.setText(Html.fromHtml(skData).toString());
			}

			Node hasProgramma = domParser.getChildWithName(
					(Node) getItem(arg0), "_V_F_PROGRAMMA");
			// Each icon is shown only when its flag is exactly "1", and hidden otherwise, so a
			// recycled view does not keep icons from an earlier row.
			if (hasProgramma != null && "1".equals(hasProgramma.getTextContent()))
				v.findViewById(R.id.icona_programma_evento).setVisibility(
						View.VISIBLE);
			else
				v.findViewById(R.id.icona_programma_evento).setVisibility(View.GONE);

			Node hasWebcast = domParser.getChildWithName(
					(Node) getItem(arg0), "_V_F_WEBCAST");
			if (hasWebcast != null && "1".equals(hasWebcast.getTextContent()))
				v.findViewById(R.id.icona_webcast_evento).setVisibility(View.VISIBLE);
			else
				v.findViewById(R.id.icona_webcast_evento).setVisibility(View.GONE);

			Node hasAtto = domParser.getChildWithName(
					(Node) getItem(arg0), "_V_F_ATTOONLINE");
			if (hasAtto != null && "1".equals(hasAtto.getTextContent()))
				v.findViewById(R.id.icona_attionline_evento).setVisibility(View.VISIBLE);
			else
				v.findViewById(R.id.icona_attionline_evento).setVisibility(View.GONE);

			Node hasVideo = domParser.getChildWithName(
					(Node) getItem(arg0), "_V_F_VIDEO");
			if (hasVideo != null && "1".equals(hasVideo.getTextContent()))
				v.findViewById(R.id.icona_video_evento).setVisibility(View.VISIBLE);
			else
				v.findViewById(R.id.icona_video_evento).setVisibility(View.GONE);

			Node hasAbstract = domParser.getChildWithName(
					(Node) getItem(arg0), "_V_F_ABSTRACT");
			if (hasAbstract != null && "1".equals(hasAbstract.getTextContent()))
				v.findViewById(R.id.icona_abstract_evento).setVisibility(View.VISIBLE);
			else
				v.findViewById(R.id.icona_abstract_evento).setVisibility(View.GONE);

			Node hasFoto = domParser.getChildWithName(
					(Node) getItem(arg0), "_V_F_FOTO");
			if (hasFoto != null && "1".equals(hasFoto.getTextContent()))
				v.findViewById(R.id.icona_foto_evento).setVisibility(
						View.VISIBLE);
			else
				v.findViewById(R.id.icona_foto_evento).setVisibility(View.GONE);
		} else {
			// Returns an empty view for a row that does not match the filter.
			v = new View(getContext());
		}
		return v;
	}

}

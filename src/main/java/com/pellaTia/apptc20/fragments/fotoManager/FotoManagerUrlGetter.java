package com.pellaTia.apptc20.fragments.fotoManager;

import android.content.Context;

import com.pellaTia.apptc20.commons.R;

/**
 * URLs of the photo-manager calls, in the rollsfotomanager.do style of the FOTO_MANAGER list.
 * Roll changes are "upd" calls with !nativeeditor_status inserted, updated or deleted. Titles are
 * concatenated as given, so callers pass them already URL-encoded.
 */
public class FotoManagerUrlGetter {

	private static String getBaseUrl(Context context) {
		// R.string.indirizzo must end with "/", because the page name is appended to it directly.
		return context.getResources().getString(R.string.indirizzo) + "rollsfotomanager.do?fun=";
	}

	// "NO_LOGIN" until an email is saved, as in XmlUrlCreator.
	private static String getEmail(Context context) {
		return context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE)
				.getString("com.pellaTia.apptc20.EMAIL0", "NO_LOGIN");
	}

	private static String getUpdRollUrl(Context context, String stato, String idEvento) {
		// stato is "inserted", "updated" or "deleted". For example, deleting roll 5 of event 12
		// gives base +
		// "upd&!nativeeditor_status=deleted&_ID_EVENTO=12&EmailEvento=<mail>&_V_ID_ANDROID=<package>&_ID_ROLL=5".
		return getBaseUrl(context) + "upd&!nativeeditor_status=" + stato
				+ "&_ID_EVENTO=" + idEvento
				+ "&EmailEvento=" + getEmail(context)
				+ "&_V_ID_ANDROID=" + context.getPackageName();
	}

	public static String getInsertRollUrl(Context context, String idEvento, String titolo) {
		return getUpdRollUrl(context, "inserted", idEvento) + "&_TITOLO=" + titolo;
	}

	public static String getEditRollUrl(Context context, String idEvento, String titolo, String idRoll) {
		return getUpdRollUrl(context, "updated", idEvento) + "&_ID_ROLL=" + idRoll + "&_TITOLO=" + titolo;
	}

	public static String getDeleteRollUrl(Context context, String idEvento, String idRoll) {
		return getUpdRollUrl(context, "deleted", idEvento) + "&_ID_ROLL=" + idRoll;
	}

	/**
	 * Multipart POST of one photo into a roll (UploadPhotoTask.ROTOLINO).
	 */
	public static String getInsertPhotoUrl(Context context, String idRoll, String titolo) {
		// Photo calls carry no package name. Only the exhibitor call also carries the event.
		return getBaseUrl(context) + "insertFoto&_ID_ROLL=" + idRoll + "&_TITOLO=" + titolo
				+ "&EmailEvento=" + getEmail(context);
	}

	/**
	 * Multipart POST of one photo for an exhibitor (UploadPhotoTask.ESPOSITORE).
	 */
	public static String getInsertPhotoExpUrl(Context context, String idEvento, String idRoll, String titolo) {
		return getBaseUrl(context) + "insertFotoEsp&_ID_EVENTO=" + idEvento + "&_ID_ROLL=" + idRoll
				+ "&_TITOLO=" + titolo + "&EmailEvento=" + getEmail(context);
	}

	/**
	 * Raw XML list of the photos of a roll (tipo "R") or of an exhibitor (tipo "E"): items with a
	 * Src child, read by PhotoGalleryActivity.
	 */
	public static String getFotoRollUrl(Context context, String idRoll, String tipo) {
		return getBaseUrl(context) + "getFoto&_ID_ROLL=" + idRoll + "&_V_TIPO=" + tipo
				+ "&EmailEvento=" + getEmail(context);
	}
}

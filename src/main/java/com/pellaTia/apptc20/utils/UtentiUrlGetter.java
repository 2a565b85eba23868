/*
 * Builds request URLs for the user and access-code endpoints by appending a path and query string
 * to the base address in the indirizzo string resource. Each method only concatenates strings.
 * Emails, passwords and access codes pass through Uri.encode, while ids, package names, event ids
 * and the device ANDROID_ID are appended as given, so those must already be URL-safe.
 */
package com.pellaTia.apptc20.utils;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;

import com.pellaTia.apptc20.commons.R;

public class UtentiUrlGetter {
	public static String getLoginUrl(Context context, String username, String password,String appId) {
		String result = context.getResources().getString(R.string.indirizzo)
				+ "authentication/app?"
				+ "Email="+ Uri.encode(Html.fromHtml(username).toString()) + "&Password="
				+ Uri.encode(password)
				+ "&AndroidApplicationId="+appId;

		return result;
	}

	public static String getControllaAccesscodeUrl(Context context,
			String accessCode,String appId) {
		String result = context.getResources().getString(R.string.indirizzo)
				+ "accesscode/fromapp?Accesscode=" + Uri.encode(accessCode)
				+ "&AndroidApplicationId="+appId;
		return result;
	}

	public static String getRegistraUtenteUrl(Context context,boolean dev, String nome,
			String cognome, String email, String password, String accessCode, String id, String extraParams) {
		// A null access code becomes an empty parameter instead of reaching Uri.encode.
		if(accessCode == null){
			accessCode = "";
		}
		
		// ANDROID_ID from Settings.Secure fills the IdDevice parameter.
		String Android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// extraParams is appended raw after IdDevice, so it must be empty or start with "&" and be
		// encoded already.
		String result = context.getResources().getString(R.string.indirizzo)
				+ "partecipanti/insertFromApp?"
				+ "Nome="+ Uri.encode(nome) + "&Cognome=" + Uri.encode(cognome) + "&Accesscode="
				+ Uri.encode(accessCode) + "&AndroidApplicationId=" + id
				+ "&Email=" + Uri.encode(email) + "&Password=" + Uri.encode(password) + "&IdDevice="+Android_id + extraParams;
		
		return result;
	}

	public static String getGruppiPerPartecipanteUrl(Context context,
			boolean dev, String email, String app_id) {
		String result = context.getResources().getString(R.string.indirizzo)
				+ "gruppi?Email="+Uri.encode(email)+"&AndroidApplicationId=" + app_id;
		// IdDevice is added after the base query, which already contains "?", so it is joined with
		// "&".
		String Android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		result += "&IdDevice="+Android_id;
		
		return result;

	}

	public static String getAggiungiAccesscodeUrl(Context context,
			boolean dev, String email, String accessCode,String id) {
		String Android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String result = context.getResources().getString(R.string.indirizzo)
				+ "accesscode/fromapp/add?"
				+ "Accesscode="
				+ Uri.encode(accessCode)
				+ "&AndroidApplicationId="+(id)
				+ "&Email="
				+ Uri.encode(email)
				+ "&IdDevice="+ Android_id;
		return result;

	}


	public static String getPermessoAtti(Context context,
			String IdEvent, String email) {
		String Android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// This is the same request as getPermessoAbstract except for sprq=FORATTIONLINE; IdEvent
		// is inserted unencoded.
		String result = context.getResources().getString(R.string.indirizzo)
				+ "accesscode.do?fun=getAll&sprq=FORATTIONLINE&_ID_EVENTO=" + IdEvent + "&_EMAIL="+ Uri.encode(email) +"&IdDevice=" + Android_id;

		return result;
	}


    public static String getPermessoAbstract(Context context,
                                         String IdEvent, String email) {
        String Android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String result = context.getResources().getString(R.string.indirizzo)
                + "accesscode.do?fun=getAll&sprq=FORABSTRACT&_ID_EVENTO=" + IdEvent + "&_EMAIL="+ Uri.encode(email) +"&IdDevice=" + Android_id;

        return result;
    }

    public static String getInvioSurvey(Context context, String regId,String email,String rispostaId){
		// The application id here is the running app's own package name, not a value passed in by
		// the caller.
		String result = context.getResources().getString(R.string.indirizzo)
				+ "surveyrispostedate/insert?"
				+ "AndroidApplicationId="+(context.getPackageName())
				+ "&Email="
				+ Uri.encode(email)
				+ "&RisposteId="+rispostaId;
		return result;
	}

	public static String getResetPasswordUrl(Context context, String email, String newPassword, String packageName){
		// The email is HTML-decoded before encoding, as in getLoginUrl; the new password is only
		// encoded.
		String result = context.getResources().getString(R.string.indirizzo)
				+ "partecipanti/aggiornaPassword?Email="+ Uri.encode(Html.fromHtml(email).toString()) + "&NewPassword=" + Uri.encode(newPassword) + "&AndroidApplicationId="+packageName;

		return result;
	}
	public static String getAggiornaUsernameUrl(Context context, String newEmail, String oldUsername, String packageName){
		// Both the new and the old username are HTML-decoded and then encoded.
		String result = context.getResources().getString(R.string.indirizzo)
				+ "partecipanti/aggiornaUsername?NewEmail="+Uri.encode(Html.fromHtml(newEmail).toString()) + "&OldUsername=" + Uri.encode(Html.fromHtml(oldUsername).toString()) + "&AndroidApplicationId="+packageName;

		return result;
	}



}

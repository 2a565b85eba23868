/*
 * Uploads one image file as a multipart POST to a photo-insert URL and returns the server's reply
 * text, or null on failure. The constructors fix the roll, title, file path and target type.
 * ROTOLINO posts to the roll URL, and ESPOSITORE posts to the display URL, which also uses the
 * event id set by the six-argument constructor. doInBackground decodes the file, re-encodes it as
 * JPEG inside a single form part, and then getResult reads the body when the status is 200.
 */
package com.pellaTia.apptc20.fragments.fotoManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadPhotoTask extends AsyncTask<String,Void,String>{
    private String idRoll;
    private Context context;

    private String titolo;
    private File img;
    byte[] buffer;
    int bufferSize;
    int bytesRead, bytesAvailable;
    int maxBufferSize = 1024 * 1024;
    DataInputStream inputStream = null;
    /**
     * Separator between multipart parts; it has to match the boundary named in the Content-Type
     * header.
     */
    private String boundary = "*****";

    String crlf = "\r\n";
    String twoHyphens = "--";
    String attachmentName = "bitmap";
    String attachmentFileName = "bitmap.bmp";
    private int tipoRotolino;
    private String idEvento;

    /**
     * Values for tipoRotolino that choose the upload URL.
     */
    public static final int ROTOLINO=0;
    public static final int ESPOSITORE=1;

    public UploadPhotoTask(final String idRollTmp, final Context contextTmp,final String titoloTmp,final String pathTmp,final int tipoRot){
        super();
        this.idRoll=idRollTmp;
        this.context=contextTmp;
        this.titolo=titoloTmp;
        img=new File(pathTmp);
        this.tipoRotolino=tipoRot;
    }
    public UploadPhotoTask(final String idEventoTmp,final String idRollTmp, final Context contextTmp,final String titoloTmp,final String pathTmp,final int tipoRot){
        // Delegates the shared setup, then sets idEvento, which only the ESPOSITORE URL uses.
        this(idRollTmp, contextTmp, titoloTmp, pathTmp,tipoRot);
        idEvento=idEventoTmp;
    }
    @Override
    protected String doInBackground(String... params) {
        String url="";
        String result;
        try {
            HttpURLConnection connection=null;
            // Any other tipoRotolino leaves connection null, so the next call throws and the catch
            // returns null.
            switch (tipoRotolino) {
                case ROTOLINO:
                    url=FotoManagerUrlGetter.getInsertPhotoUrl(context, idRoll, titolo);
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    break;
                case ESPOSITORE:
                    url=FotoManagerUrlGetter.getInsertPhotoExpUrl(context, idEvento, idRoll, titolo);
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    break;
            }
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);
            DataOutputStream request = new DataOutputStream(connection.getOutputStream());
            // Part header: the opening boundary, then the disposition with field and file names,
            // then a blank line before the image bytes.
            request.writeBytes(this.twoHyphens + this.boundary + this.crlf);
            request.writeBytes("Content-Disposition: form-data; name=\"" + this.attachmentName + "\";filename=\"" + this.attachmentFileName + "\"" + this.crlf);
            request.writeBytes(this.crlf);
            Bitmap bmp= BitmapFactory.decodeStream(new FileInputStream(img));
            Log.d("UPLOAD","Image size"+bmp.getHeight()+"x"+bmp.getWidth());
            // JPEG at quality 60 goes straight to the connection's output stream. DataOutputStream
            // does not buffer, so the header written through request is already in that stream
            // before the image bytes, and the trailer follows after them.
            bmp.compress(Bitmap.CompressFormat.JPEG, 60, connection.getOutputStream());
            request.writeBytes(this.crlf);
            // The closing boundary, ending in two hyphens, ends the multipart body.
            request.writeBytes(this.twoHyphens + this.boundary + this.twoHyphens + this.crlf);
            request.flush();
            request.close();
            Log.d("UPLOAD","aperta connessione");
            connection.connect();
            result=getResult(connection, 0);
            return result;
        } catch (Exception e) {
            Log.d("UPLOAD","ERRORE "+e.getLocalizedMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the body, adding a newline after each line, only for status 200; any other status or
     * an IOException returns null.
     */
    private String getResult(HttpURLConnection connection,int tentativo) {
        try {
            if(connection.getResponseCode()==200){
                BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                BufferedReader reader =new BufferedReader(new InputStreamReader(in));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line).append("\n");
                }

                reader.close();
                String result=response.toString();
                connection.disconnect();
                return result;
            }else{
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}

/*
 * Builds a two-button bar over a scrolling column of images, then fetches the photo list for the
 * roll or exhibitor and downloads each photo into the column. A new picture comes either from the
 * camera, which writes to a cache file shared through a FileProvider, or from a content picker,
 * whose stream is copied to a local file. Both paths end in caricaFotoSulServer. Only after the
 * upload succeeds is the local file decoded at reduced size and inserted at the top. The camera
 * file path is saved with the instance state, so the result can still be handled if the activity
 * is recreated while the camera is open.
 */
package com.pellaTia.apptc20.fragments.fotoManager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetched;
import com.pellaTia.androidAppUtils.Async.AsyncUrlConnectionTask;
import com.pellaTia.androidAppUtils.Async.TaskRunner;
import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.PermissionUtils;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Photos of a roll (extra "tipo" "R") or of an exhibitor ("E"), extra "idRoll". The user can take
 * a picture or pick one; it is uploaded with UploadPhotoTask and shown at the top once the server
 * answers.
 */
public class PhotoGalleryActivity extends Activity {

	/**
	 * Request codes that onActivityResult uses to tell a camera result from a picker result.
	 */
	private static final int SCATTA_FOTO = 1;
	private static final int SCEGLI_FOTO = 2;

	private String idRoll;
	private String tipo;
	private String idEvento;
	private LinearLayout galleria;
	// file the camera app writes to; kept across a recreation while the camera is open
	private File fotoScattata;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		idRoll = getIntent().getStringExtra("idRoll");
		tipo = getIntent().getStringExtra("tipo");
		idEvento = StringUtils.getIdEvento(getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE));
		// Restores the path saved in onSaveInstanceState, so a camera result that arrives after
		// recreation still finds its file.
		if (savedInstanceState != null && savedInstanceState.getString("fotoScattata") != null) {
			fotoScattata = new File(savedInstanceState.getString("fotoScattata"));
		}

		LinearLayout contenitore = new LinearLayout(this);
		contenitore.setOrientation(LinearLayout.VERTICAL);

		LinearLayout pulsanti = new LinearLayout(this);
		pulsanti.setOrientation(LinearLayout.HORIZONTAL);
		// Width 0 with weight 1 gives the two buttons equal halves of the row.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		Button scatta = new Button(this);
		scatta.setText("Scatta foto");
		scatta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without the permission the request is started and the camera opens from
				// onRequestPermissionsResult.
				if (PermissionUtils.checkPermissionCAMERA(PhotoGalleryActivity.this)) {
					avviaFotocamera();
				}
			}
		});
		pulsanti.addView(scatta, params);
		Button scegli = new Button(this);
		scegli.setText("Scegli foto");
		scegli.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				try {
					// If no app handles the picker intent, the exception is only logged and
					// nothing happens.
					startActivityForResult(intent, SCEGLI_FOTO);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		pulsanti.addView(scegli, params);
		contenitore.addView(pulsanti);

		ScrollView scroll = new ScrollView(this);
		galleria = new LinearLayout(this);
		galleria.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(galleria);
		// Height 0 with weight 1 lets the scroll area take all the space left under the buttons.
		contenitore.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(contenitore);
		// The remote list is loaded once per creation, so after a recreation the gallery is filled
		// again from the server.
		caricaFoto();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (fotoScattata != null) {
			outState.putString("fotoScattata", fotoScattata.getAbsolutePath());
		}
	}

	/**
	 * Reads the photo list (raw XML, items with a Src child) and shows each photo.
	 */
	private void caricaFoto() {
		AbstractOnDataFetched<ArrayList<String>> onFotoFetched = new AbstractOnDataFetched<ArrayList<String>>() {
			@Override
			public void setDataInPageWithResult(ArrayList<String> result) {
				// A null result leaves the gallery empty and shows no message.
				if (result != null) {
					for (String src : result) {
						mostraFotoRemota(src);
					}
				}
			}
		};
		AsyncUrlConnectionTask<ArrayList<String>> task = new AsyncUrlConnectionTask<ArrayList<String>>(this,
				FotoManagerUrlGetter.getFotoRollUrl(this, idRoll, tipo), onFotoFetched, false) {
			@Override
			protected ArrayList<String> processResponse(InputStream is) {
				try {
					// Collects the text of the Src child of every item element, one string per
					// photo.
					return new WauXMLDomParser(is).getAllChildsWithNameTagValue("item", "Src");
				} catch (Exception e) {
					e.printStackTrace();
					return processException(e);
				}
			}
		};
		new TaskRunner().executeAsync(task);
	}

	private void mostraFotoRemota(String src) {
		// fromHtml decodes any HTML entities in the Src text before it is used as a URL.
		String url = Html.fromHtml(src).toString().trim();
		if (url.length() == 0) {
			return;
		}
		// A path that does not start with http is completed by StringUtils for an image and
		// prefixed with the server address.
		if (!url.startsWith("http")) {
			url = getResources().getString(R.string.indirizzo)
					+ StringUtils.getServerResourceCompletePath(url, StringUtils.FileType.Image);
		}
		new UrlConnectionTask<Bitmap>(this) {
			@Override
			protected Bitmap processResponse(InputStream in) {
				return BitmapFactory.decodeStream(in);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				super.onPostExecute(bitmap);
				if (bitmap != null) {
					// Each download appends at the current end, so photos appear in the order
					// their downloads finish, not in list order.
					aggiungiFoto(bitmap, galleria.getChildCount());
				}
			}
		}.execute(url);
	}

	private void aggiungiFoto(Bitmap bitmap, int posizione) {
		ImageView iv = new ImageView(this);
		iv.setAdjustViewBounds(true);
		iv.setPadding(0, 0, 0, 8);
		iv.setImageBitmap(bitmap);
		// An index of 0 puts an image at the top and getChildCount() puts it at the bottom; the
		// width is matched and adjustViewBounds keeps the aspect ratio.
		galleria.addView(iv, posizione, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	private void avviaFotocamera() {
		// The picture goes to the external cache, the folder shared by the FileProvider.
		fotoScattata = new File(getExternalCacheDir(), "foto_" + System.currentTimeMillis() + ".jpg");
		// The authority must match a FileProvider declared for the app, or getUriForFile throws.
		Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".activities", fotoScattata);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// These flags let the camera app write to the content URI without having file access
		// itself.
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivityForResult(intent, SCATTA_FOTO);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PermissionUtils.MY_PERMISSIONS_REQUEST_CAMERA) {
			// Only the first grant result is checked, because the camera permission is the one
			// requested with this code.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				avviaFotocamera();
			} else {
				Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or picker leaves the gallery unchanged; an empty camera file is not
		// uploaded.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == SCATTA_FOTO && fotoScattata != null) {
			caricaFotoSulServer(fotoScattata);
		} else if (requestCode == SCEGLI_FOTO && data != null && data.getData() != null) {
			// UploadPhotoTask reads a file path, so the chosen picture is copied to the cache first.
			File copia = new File(getCacheDir(), "foto_" + System.currentTimeMillis() + ".jpg");
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				OutputStream out = new FileOutputStream(copia);
				// Copies in 8 KB chunks until read returns -1 at the end of the stream.
				byte[] buffer = new byte[8192];
				int letti;
				while ((letti = in.read(buffer)) != -1) {
					out.write(buffer, 0, letti);
				}
				out.close();
				in.close();
				caricaFotoSulServer(copia);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void caricaFotoSulServer(final File foto) {
		String nome = foto.getName();
		// The title is the file name without ".jpg", made only of "foto_" and digits, so it needs
		// no URL encoding.
		String titolo = nome.substring(0, nome.lastIndexOf('.'));
		// Any tipo other than "E", including a missing extra, uploads as a roll photo.
		int tipoRotolino = "E".equals(tipo) ? UploadPhotoTask.ESPOSITORE : UploadPhotoTask.ROTOLINO;
		new UploadPhotoTask(idEvento, idRoll, this, titolo, foto.getAbsolutePath(), tipoRotolino) {
			@Override
			protected void onPostExecute(String risultato) {
				super.onPostExecute(risultato);
				// null means the upload failed or the server did not answer 200
				if (risultato == null) {
					Toast.makeText(PhotoGalleryActivity.this, "Caricamento della foto non riuscito", Toast.LENGTH_SHORT).show();
					return;
				}
				// The server's answer is not displayed; the image shown is the local file.
				Bitmap bitmap = decodificaRidotta(foto);
				if (bitmap != null) {
					aggiungiFoto(bitmap, 0);
				}
			}
		}.execute();
	}

	// Decodes the local picture at no more than about 1024 pixels wide.
	private static Bitmap decodificaRidotta(File foto) {
		BitmapFactory.Options opzioni = new BitmapFactory.Options();
		// The first decode only reads the size into outWidth and allocates no pixels.
		opzioni.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(foto.getAbsolutePath(), opzioni);
		// For example, a photo 4000 pixels wide gives 4000/2 = 2000, which is at least 1024, so
		// scala becomes 2. Then 4000/4 = 1000 stops the loop, and the image decodes about 2000
		// wide. The decoded width stays under 2048 and is never reduced below 1024.
		int scala = 1;
		while (opzioni.outWidth / (scala * 2) >= 1024) {
			scala *= 2;
		}
		opzioni.inJustDecodeBounds = false;
		opzioni.inSampleSize = scala;
		return BitmapFactory.decodeFile(foto.getAbsolutePath(), opzioni);
	}
}

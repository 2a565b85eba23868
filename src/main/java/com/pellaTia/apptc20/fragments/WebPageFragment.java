/*
 * Shows a web page in a WebView inside a fragment and keeps it in step with the host activity's
 * action bar, sponsor banner and menus. onCreate first resolves any "[BARCODE]" placeholder in the
 * URL, either from a value remembered in SharedPreferences or by starting a camera scan whose
 * result comes back in onActivityResult. onCreateView and onViewCreated then build the progress
 * dialog and the WebView, and each onResume passes the URL to openUrl. openUrl sends a URL ending
 * in "pdf" to a download task that opens an outside PDF viewer, and loads any other URL in the
 * WebView. The flags wasBackPressed and isSearchingFile let onResume and onPause skip their usual
 * work when the fragment comes back from a scan or a file pick.
 */
package com.pellaTia.apptc20.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.utils.GenericUtils;
import com.pellaTia.utils.LayoutUtils;
import com.pellaTia.utils.PdfViewer;
import com.pellaTia.utils.PermissionUtils;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WebPageFragment extends BasicFragment
{
	/**
	 * Works directly on the enclosing fragment's fields, so fullscreen views, the progress dialog
	 * and the file chooser all share state with the fragment's lifecycle methods.
	 */
	private class MyWebChromeClient extends WebChromeClient{
		FrameLayout.LayoutParams LayoutParameters = new FrameLayout.
				LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		/**
		 * On phones the target view sits in this fragment's layout and has to be made visible; on
		 * other devices it is the activity's fragment_container0 and is only brought to front. The
		 * callback is kept so onHideCustomView can tell the WebView that fullscreen has ended.
		 */
		public void onShowCustomView(View view,
									 CustomViewCallback callback) {
			mCustomViewCallback = callback;
			mTargetView.addView(view);
			mCustomView = view;
			mContentView.setVisibility(View.GONE);
			if ("PHONE".equals(getResources().getString(R.string.deviceName))){
				mTargetView.setVisibility(View.VISIBLE);
			}
			mTargetView.bringToFront();
			((BannerActivity)getActivity()).setSponsorVisibility(View.GONE);
		}

		public void onHideCustomView() {
			// A second hide call, for example from the back key after the page has already left
			// fullscreen, returns here because mCustomView is already null.
			if (mCustomView == null)
				return;

			// Hide the custom view.
			mCustomView.setVisibility(View.GONE);
			// Remove the custom view from its container.
			mTargetView.removeView(mCustomView);
			mCustomView = null;
			if ("PHONE".equals(getResources().getString(R.string.deviceName))){
				mTargetView.setVisibility(View.GONE);
			}
			mCustomViewCallback.onCustomViewHidden();
			// Show the content view.
			mContentView.setVisibility(View.VISIBLE);
			((BannerActivity)getActivity()).setSponsorVisibility(View.VISIBLE);
		}

		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
		}

		/**
		 * Progress arrives as 0 to 100 and Activity.setProgress expects 0 to 10000, hence the
		 * factor: 85 becomes 8500. The dialog closes at 85 rather than waiting for 100.
		 */
		public void onProgressChanged(WebView view, int progress) {


			Activity parentActivity = getActivity();
			if (parentActivity != null){
				parentActivity.setProgress(progress * 100);
				if (progress >= 85){
					dialog.dismiss();
				}

			}
			else{
				// With no activity attached, the dialog is dismissed only if it is still showing.
				if (dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
			}

		}

		// For Android 5.0
		@Override
		public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath, WebChromeClient.FileChooserParams fileChooserParams) {
			// Double check that we don't have any existing callbacks
			if (file_path != null) {
				// A callback still pending from an earlier chooser gets a null (cancelled) result
				// before it is replaced, so that page is not left waiting.
				file_path.onReceiveValue(null);
				file_path = null;
			}
			file_path = filePath;

			Intent intent = fileChooserParams.createIntent();

			try {
				// The chosen files come back in onActivityResult under FILE_REQ_CODE.
				startActivityForResult(intent, FILE_REQ_CODE);
			} catch (android.content.ActivityNotFoundException e) {
				file_path = null;
				Log.e(getClass().getSimpleName(), "Impossibile aprire il file chooser");

				// Returning false tells the WebView that no chooser was shown.
				isSearchingFile = false;
				return false;
			}
			// While this flag is set, onPause leaves the WebView loading and onResume does not
			// reopen the URL, so the pending callback can still be answered.
			isSearchingFile = true;
			return true;
		}
	}

	// Create an image file
	private File create_image() throws IOException{
		// Creates an empty uniquely named .jpg in the public Pictures directory; the prefix
		// carries a timestamp and createTempFile adds a random part after the trailing underscore.
		@SuppressLint("SimpleDateFormat")
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "img_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return File.createTempFile(imageFileName, ".jpg", storageDir);
	}
	// Create a file
	private File create_video() throws IOException{
		// Same as create_image but with a "file_" prefix and a .3gp suffix.
		@SuppressLint("SimpleDateFormat")
		String file_name = new SimpleDateFormat("yyyy_mm_ss").format(new Date());
		String new_name = "file_"+file_name+"_";
		File sd_directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return File.createTempFile(new_name, ".3gp", sd_directory);
	}




	/**
	 * Keeps every link inside this WebView. Links ending in ".pdf" go to PdfViewer.showPdf
	 * instead, and returning true means the WebView never handles a link on its own.
	 */
	private class MyWebViewClient extends WebViewClient {

		private final String googleDocs = "https://docs.google.com/viewer?url=";


		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.endsWith(".pdf")){
				PdfViewer.showPdf(getContext(), url);
			}
			else{
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
		}
	}


	/**
	 * Used both for the file chooser result and for the permission request in file_permission.
	 */
	private static final int FILE_REQ_CODE = 101;
	/**
	 * Placeholder in mUrl that is replaced by scanned barcode contents.
	 */
	public static final String barcode = "[BARCODE]";

	/**
	 * Static, so the prompt is shared by every instance; it is passed to the camera reader in
	 * getBarcode.
	 */
	public static String barcodeMessage = "";

	private static String file_type = "image/*";


	public static String errorMessage;
	private FrameLayout mContentView;
	private View mCustomView;

	private FrameLayout mTargetView;

	private WebChromeClient.CustomViewCallback mCustomViewCallback;

	private CharSequence actionbarTitle;

	private WebView mWebView;

	public String mUrl;

	private ValueCallback<Uri> file_data;
	/**
	 * Pending chooser callback. Set by onShowFileChooser and cleared once it has been answered.
	 */
	private ValueCallback<Uri[]> file_path;

	/**
	 * Read from preferences in onCreateView. When true, the action bar is hidden on resume and
	 * shown again on pause.
	 */
	private boolean fMenuBottoni;
	private MyWebChromeClient mClient;

	private String testoErrore;

	private boolean allScreen = false;

	private boolean withBottomMargin = false;

	/**
	 * The URL as it was before the barcode replaced the placeholder; it forms part of the
	 * preferences key.
	 */
	String barcodeUrl;

	/**
	 * Makes the PDF download happen once per fragment instance, even though onResume calls openUrl
	 * every time.
	 */
	private boolean pdfShown = false;

	private ProgressDialog dialog;

	private SharedPreferences prefs;
	/**
	 * Kept as the string "1" or "0" and compared with "1". It must be set before onCreate for the
	 * remembered lookup to apply.
	 */
	public String fRememberBarcode = "0";

	/**
	 * Set when the scan is cancelled and consumed by the next onResume.
	 */
	private boolean wasBackPressed = false;

	private boolean multiple_files = true;

	private String cam_file_data = null;

	private boolean isSearchingFile = false;

	private String idEvento;

	public WebPageFragment(String url){
		mUrl = url;
	}

	public WebPageFragment(String url, boolean allScreen){
		mUrl = url;
		this.allScreen = allScreen;
	}

	public WebPageFragment(String url, boolean allScreen, boolean withBottomMargin){
		mUrl = url;
		this.allScreen = allScreen;
		this.withBottomMargin = withBottomMargin;
	}

	public void onResume() {
		super.onResume();


		// Coming back from a cancelled scan or from the file chooser leaves the page as it is
		// instead of reopening it. Both flags are cleared so the next resume behaves normally.
		if (wasBackPressed || isSearchingFile){
			wasBackPressed = false;
			isSearchingFile = false;
			return;
		}

		ActionBar ab = null;

		// The URL passes through StringUtils.eliminaAmp first; for URLs that are not PDFs, openUrl
		// stores the result back into mUrl.
		String url = StringUtils.eliminaAmp(mUrl);

		ab = getActivity().getActionBar();

		if (fMenuBottoni && ab != null) {
			setActionBarVisibility(false);
			ab.hide();
		}

		openUrl(url);


	}

	public void setFRememberBarcode(boolean val){
		fRememberBarcode = (val ? "1" : "0");
	}

	public void setBarcodeMessage(String message){
		barcodeMessage = message;
	}

	public void setErrorMessage(String message){
		errorMessage= message;
	}

	private void openUrl(String url){
		// This check matches any URL whose tail is "pdf", while MyWebViewClient requires ".pdf".
		if (url.endsWith("pdf") && !pdfShown){
			pdfShown = true;

			new HttpToFileTask(getActivity().getExternalCacheDir().getAbsolutePath() + File.separator + idEvento, "prova.pdf", getActivity(), false){
				@Override
				protected void doWithFile(File result) throws Exception{
					if (result != null){

						// The FileProvider authority is the package name plus ".activities", and
						// it must match a provider declared for that authority.
						Uri path = FileProvider.getUriForFile(context, context.getPackageName() + ".activities", result);

						Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
						pdfIntent.setDataAndType(path, "application/pdf");
						pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

						if (Build.VERSION.SDK_INT >= 24){

							// Calls StrictMode.disableDeathOnFileUriExposure through reflection on
							// API 24 and above; any failure is only printed.
							try{
								Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
								m.invoke(null);
							} catch (Exception e){
								e.printStackTrace();
							}
						}
						try{
							// Any exception from selezionaPrimoNonProgrammaDrawer, including the
							// cast failing when the activity is not a ContainerActivity, is
							// ignored so the viewer still opens.
							try{((ContainerActivity)getActivity()).selezionaPrimoNonProgrammaDrawer();}catch(Exception e){}

							startActivity(pdfIntent);
						} catch (ActivityNotFoundException e){
							Toast.makeText(getActivity(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}.execute(url);
		}
		else{
			mUrl = url;
			if (mWebView != null){
				mWebView.onResume();
				// Reloads only when the WebView already holds a different URL. A null getUrl means
				// nothing has loaded yet, and onViewCreated handles that first load.
				if (mWebView.getUrl() != null && !mWebView.getUrl().equals(mUrl)){
					mWebView.loadUrl(mUrl);
				}
			}
		}
		if (allScreen){
			((BannerActivity)getActivity()).setSponsorVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing when the camera permission check fails. Otherwise the scan result comes back in
	 * onActivityResult under IntentIntegrator.REQUEST_CODE.
	 */
	private void getBarcode(){
		if (PermissionUtils.checkPermissionCAMERA(this.getContext())){
			GenericUtils.openCameraReader(this, barcodeMessage);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == FILE_REQ_CODE){
			if(null == file_path){
				return;
			}
			// parseResult turns the chooser result into a Uri array, or null when cancelled. The
			// callback is cleared so it is answered only once.
			file_path.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
			file_path = null;

			isSearchingFile = true;
		}
		else if (requestCode == IntentIntegrator.REQUEST_CODE){
			IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if(result != null) {
				String contents = result .getContents();
				if(contents != null) {
					// keep the URL with the placeholder as the key of the remembered barcode
					barcodeUrl = mUrl;
					// For example, mUrl "page?c=[BARCODE]" and a scan of "123" give "page?c=123";
					// onResume then opens that URL.
					mUrl = mUrl.replace(barcode, contents);

					if ("1".equals(fRememberBarcode)){
						// The key matches the one onCreate reads, so with remembering on, later
						// instances for the same event and URL skip the scan.
						prefs.edit().putString("com.pellaTia.apptc20.BARCODE." + idEvento + "." + barcodeUrl, mUrl).apply();
					}

					closeMenu();
				}
				else if (resultCode == Activity.RESULT_CANCELED){
					Log.d("BARCODE", "RESULT_CANCELED");

					wasBackPressed = true;
				}
			}
		}

	}

	/**
	 * ContainerActivity closes its menu through chiudiMenu; any other host is cast to AppActivity,
	 * and its bottom panel is closed only when fMenuBottoni is set.
	 */
	private void closeMenu(){
		if (getActivity() instanceof ContainerActivity){
			((ContainerActivity)getActivity()).chiudiMenu(fMenuBottoni);
		}
		else{
			if (fMenuBottoni){
				((AppActivity)getActivity()).getBottomPanel().closeBottomPanel();
			}
		}
	}

	private void setActionBarVisibility(final Boolean isToShow){
		// Runs on the UI thread because it changes view padding. When the bar is shown, the
		// container gets a top padding equal to the bar's height so content starts below it.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View v = getActivity().findViewById(R.id.relative_tablet_container);
				if (v == null){
					v = getActivity().findViewById(R.id.fragment_container);
				}

				if (isToShow) {
					ActionBar ab = getActivity().getActionBar();
					if (ab != null) {
						ab.show();
						v.setPadding(0, ab.getHeight(), 0, 0);
					}
				} else {
					v.setPadding(0, 0,  0, 0);
				}
			}
		});
	}

	public void onPause() {
		super.onPause();

		FragmentManager fm = getFragmentManager();
		// Only fragment_container is checked when it holds a fragment, and fragment_container0
		// only when it is empty. If that fragment is a WebPageFragment, the action bar stays
		// hidden.
		Fragment f1 = fm.findFragmentById(R.id.fragment_container);
		Fragment f2 = fm.findFragmentById(R.id.fragment_container0);

		boolean hideActionBar = false;
		if (f1 != null){
			hideActionBar = (f1 instanceof WebPageFragment);
		}
		else if (f2 != null){
			hideActionBar = (f2 instanceof WebPageFragment);
		}

		if (fMenuBottoni && !hideActionBar){
			setActionBarVisibility(true);
		}

		if (dialog.isShowing()){
			dialog.dismiss();
		}

		// While a file is being chosen, the WebView is left running so the chooser callback can
		// reach the page.
		if (!isSearchingFile) {
			mWebView.stopLoading();
			mWebView.onPause();
		}
		((BannerActivity)getActivity()).setSponsorVisibility(View.VISIBLE);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState){
		// The current action bar title is read before super.onCreate and turned from HTML into
		// plain text; onCreateView sets it back on the bar.
		actionbarTitle = Html.fromHtml(getActivity().getActionBar().getTitle().toString()).toString();

		super.onCreate(savedInstanceState);

		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// idEvento forms part of the preference keys for the remembered barcode and for
		// fMenuBottoni.
		idEvento = StringUtils.getIdEvento(prefs);

		// The placeholder is resolved before the view is built. When a scan is needed, mUrl keeps
		// the placeholder until the scan result arrives.
		if (mUrl.contains(barcode)){
			if ("1".equals(fRememberBarcode)){
				String storedUrl = prefs.getString("com.pellaTia.apptc20.BARCODE." + idEvento + "." + mUrl, "");
				if ("".equals(storedUrl)){
					getBarcode();
				}
				else{
					mUrl = storedUrl;
				}
			}
			else{
				getBarcode();
			}
		}

	}

	@SuppressLint("SetJavaScriptEnabled") 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.web_view, container, false);
		setHasOptionsMenu(true);

		// The dialog stays up until progress reaches 85, or until the fragment pauses or is
		// destroyed.
		dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.show();

		getActivity().getActionBar().setTitle(actionbarTitle);

		fMenuBottoni = prefs.getBoolean("com.pellaTia.apptc20.fMenuBottoni" + idEvento, false);

		return v;
	}

	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);

		mWebView = (WebView) view.findViewById(R.id.webView1);

		if (withBottomMargin){
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			// 70 dp is converted to pixels for the current screen density and left free below the
			// WebView.
			int bottomMargin = LayoutUtils.getPixelFromDp(getContext(), 70);
			params.setMargins(0, 0, 0, bottomMargin);

			mWebView.setLayoutParams(params);
		}

		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				// Only key-up events are handled, so one press acts once.
				if (keyEvent.getAction() != KeyEvent.ACTION_UP)
					return false;

				// Back is always consumed here; if a fullscreen view is showing, it is closed
				// first.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (mCustomView != null) {
						mClient.onHideCustomView();
					}
					return true;
				}

				return false;
			}
		});

		// Settings and clients are installed before the first loadUrl, and this also creates
		// mClient, which the key listener uses.
		setWebView();

		mContentView = (FrameLayout) view.findViewById(R.id.main_content);
		// The target view chosen here matches the phone check in MyWebChromeClient, which decides
		// whether to toggle its visibility.
		if (getResources().getString(R.string.deviceName).equals("PHONE")){
			mTargetView  = (FrameLayout) view.findViewById(R.id.target_view);
		}
		else{
			mTargetView = (FrameLayout) getActivity().findViewById(R.id.fragment_container0);
		}

		if (mUrl != null){
			mWebView.loadUrl(mUrl);
		}


	}

	@SuppressLint("SetJavaScriptEnabled") 
	public void setWebView(){
		// Turns on JavaScript, fits the page to the screen width, allows pinch zoom without
		// on-screen controls, and allows mixed content in compatibility mode. The last two lines
		// turn off caching, so each load comes from the network.
		WebSettings settings = mWebView.getSettings();
		settings.setPluginState(WebSettings.PluginState.ON);

		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);

		settings.setSupportZoom(true);

		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		mWebView.setWebViewClient(new MyWebViewClient());
		mClient = new MyWebChromeClient();
		mWebView.setWebChromeClient(mClient);
		mWebView.getSettings().setAppCacheEnabled(false);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	}

	public void onDestroy(){
		mWebView.stopLoading();
		dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.actionbar_menu, menu);

		SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// Reads idEvento straight from preferences, hiding the field of the same name.
		String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");

		// An idEvento of "appMULTI" maps to the key suffix "0": it reads "...HASHTAG0", while "42"
		// reads "...HASHTAG42". An empty hashtag hides the button.
		final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG" + ("appMULTI".equals(idEvento) ? "0" : idEvento), "");

		MenuItem twitter = menu.findItem(R.id.btn_twitter);

		if (!"".equals(hashtag)){
			twitter.setVisible(true);
			twitter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem clickedItem) {

					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/hashtag/" + hashtag));
					startActivity(i);

					// Returning false lets the normal menu handling run as well.
					return false;
				}
			});
		}
		else{
			twitter.setVisible(false);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	public boolean file_permission(){
		// On API 23 and above, if either storage or camera permission is missing, both are
		// requested under FILE_REQ_CODE and false is returned. Below 23 the result is always true.
		if(Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED ) ){
			ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission
					.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, FILE_REQ_CODE);
			return false;
		}
		else{
			return true;
		}
	}

}

/*
 * Plays a recorded talk as audio with slide images that follow the playback position. onCreate
 * picks a layout, sets up a rotating sponsor image, then hands FileFinder the local path
 * audioTemp.xml and a URL and continues in its callback. init parses that file into slide entries
 * and four strings. downloadAllSlides then fetches slides one after another into timeSlide, and
 * displayInfo fills the texts and starts preparing the mp3. onPrepared starts playback and a 200
 * ms ticker whose messages run mediaPlayerMonitor on the handler's thread. onStop releases the
 * player and deletes the temp file and the slides folder.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AttoActivity extends Activity implements View.OnClickListener, MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener{

    /**
     * Stays null when the layout lacks the sponsor or header view, so onPause and onResume check
     * it before using it.
     */
    private Handler timerSponsorHandler;
    private Runnable timerSponsorRunnable;
    /**
     * Filled by ContainerActivity.impostaImmaginiBanner in the FileFinder callback; start indexes
     * it and wraps modulo its size.
     */
    private ArrayList<Bitmap> sponsorList = new ArrayList<Bitmap>();
    private int start = 0;
    private ImageView sponsor;
    private SharedPreferences prefs;
    /**
     * Theme color: the event-specific key first, then the app-wide key, then the platform
     * background_light color.
     */
    private int verdone;

    /**
     * Each entry is one slide string split on '-': index 0 is the slide name used for the local
     * file and the URL, index 1 its start time in milliseconds.
     */
    private ArrayList<String[]> tempsList = new ArrayList<String[]>();
    /**
     * Playback second at which the shown slide was last changed; prevSlide and nextSlide look up
     * neighbours from it.
     */
    private long currentPos;
    /**
     * Maps slide start second to local slide file; being sorted lets floorEntry find the slide for
     * any playback second.
     */
    private TreeMap <Long, File> timeSlide = new TreeMap <Long, File>();


    private File currentSlide;
    private ImageView slideView;

    private TextView timeTxt;
    private TextView slideNTxt;
    private SeekBar progressBar;
    private MediaPlayer mediaPlayer;
    /**
     * Set in onPrepared and cleared in onStop; playTouched ignores taps while it is false.
     */
    private boolean prepared = false;
    /**
     * A shut-down executor cannot be restarted, so avviaOsservatore builds a new one each time.
     */
    private ScheduledExecutorService playbackObserver;
    private Monitorhandler monitorHandler;
    /**
     * first to fourth hold the first four strings of the third plist array in order: first
     * prefixes slide and audio URLs, second names the audio, third is shown as speaker name and
     * fourth as title.
     */
    private String first;
    private String second;
    private String third;
    private String fourth;
    private String idEvento;
    /**
     * The relation id extra and "&s=" plus the serial number are appended to form the plist
     * request.
     */
    public static final String INFO_URL = "http://www.eventportal.example/ios/v4/tc_dr.asp?id=";
    public static final String URL = "http://www.eventportal.example/tcplusdocs/";
    
    @Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        // The "device" extra must be present; any value containing "PHONE" selects the compact
        // layout.
        if (getIntent().getStringExtra("device").contains("PHONE")){
            setContentView(R.layout.activity_player_small);
        }else{
            setContentView(R.layout.activity_player);
        }


        currentSlide = new File(getFilesDir().getAbsolutePath()+File.separator+idEvento+File.separator+"slides");
        prefs = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        // idEvento is read only after prefs is set, since StringUtils.getIdEvento needs it.
        idEvento = StringUtils.getIdEvento(prefs);
        verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
        final ImageView banner = (ImageView)findViewById(R.id.header);
        sponsor = (ImageView)findViewById(R.id.sponsor);
        // Sponsor rotation is set up only when both views exist in the chosen layout.
        if (sponsor != null && banner != null){
            // FileFinder is run with the key "HOME"; if its result is non-null it is parsed as XML
            // to fill the banner and sponsorList.
            new FileFinder(this) {
                @Override
                protected void onPostExecute(File result) {
                    super.onPostExecute(result);
                    if(result!=null){
                        try{
                            WauXMLDomParser dom = new WauXMLDomParser(new FileInputStream(result));
                            ContainerActivity.impostaImmaginiBanner(dom, AttoActivity.this, idEvento, banner, sponsorList);
                        }catch (Exception e) {
                            ContainerActivity.handleException(e);
                        }
                    }
                }
            }.execute("HOME");


            // Bound to the main looper because the runnable changes an ImageView.
            timerSponsorHandler = new Handler(Looper.getMainLooper());
            timerSponsorRunnable = new Runnable() {

                @Override
                public void run() {
                    // Shows the image at start, then advances; with 3 images and start 2 it shows
                    // index 2 and start becomes 0. It reposts itself every 10 s even when the list
                    // is empty, so images added later still get shown.
                    int dim = sponsorList.size();
                    if (dim!=0 ){
                        sponsor.setImageBitmap(sponsorList.get(start));
                        start = (start+1)%dim;
                    }
                    timerSponsorHandler.postDelayed(this, 10000);
                }
            };
        }

        try {
            // Tags 0 and 1 set below are what onClick switches on.
            TextView playerCloseBtn = (TextView)(findViewById(R.id.player_control_header).findViewById(R.id.player_close_btn));
            playerCloseBtn.setTextColor(verdone);
            playerCloseBtn.setOnClickListener(this);
            playerCloseBtn.setTag(0);

            View playerImg = findViewById(R.id.player_slide_img);
            playerImg.setOnClickListener(this);
            playerImg.setTag(1);
        } catch (NullPointerException e) {
            ContainerActivity.handleException(e);
        }

        //deserializzo il plist a partire dall'url
        try {

            // The same path is reread by init and deleted in onStop.
            final File file = new File(getFilesDir().getAbsolutePath()+File.separator+"audioTemp.xml");
            // The serial number defaults to a single space when not stored.
            String serialNumber = prefs.getString("serialNumber"," ");
            new FileFinder(this){
                protected void onPostExecute(File result) {
                    super.onPostExecute(result);
                    try{
                        // With no result the user sees an error dialog whose OK button closes the
                        // activity.
                        if(result==null||!result.exists()){
                            Log.w("DEV_USER", "ERRORE RELAZIONE");
                            AlertDialog.Builder builder = new AlertDialog.Builder(AttoActivity.this);
                            builder.setMessage(R.string.errore_download).setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                


                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    finish();
                                }
                            });
                            builder.create().show();
                        }else{
                            Log.w("DEV_USER", "Scaricata plist relazione");
                            // Parsing, slide downloads and audio setup all start from here, only
                            // after the plist is available.
                            init(result);
                        }
                    }catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.execute(file.getAbsolutePath(),AttoActivity.INFO_URL+getIntent().getStringExtra("idRelazioneOld")+"&s="+serialNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on each tick and does nothing unless audio is playing.
     */
    protected void mediaPlayerMonitor() {
        if(mediaPlayer!=null){
            if (mediaPlayer.isPlaying()) {
                int currentPosition = mediaPlayer.getCurrentPosition();
                progressBar.setProgress(currentPosition);
                // Milliseconds to mm:ss; 125300 ms gives s=125, m=2, s=5 and shows "02:05".
                int s = currentPosition/1000;
                int m = s/60;
                s = s%60;
                timeTxt.setText((m<10?"0": "")+m+":"+(s<10?"0": "")+s);
                // Looks up the slide for the current second; with keys 0, 30 and 75 and position
                // 50 s it returns the entry at 30.
                Map.Entry<Long, File> slide = timeSlide.floorEntry(Long.valueOf(currentPosition)/1000);
                if(slide!=null){
                    File sl = slide.getValue();
                    // The image is decoded only when the slide changes, not on every 200 ms tick.
                    if(sl!=null && !sl.equals(currentSlide)){
                        // Records the current second rather than the slide's start key; prevSlide
                        // first maps it back with floorKey.
                        currentPos = Long.valueOf(currentPosition)/1000;
                        synchronized (currentSlide) {
                            currentSlide = sl;
                        }
                        Bitmap img = BitmapFactory.decodeFile(sl.getAbsolutePath());
                        slideView.setImageBitmap(img);
                        slideNTxt.setText(Html.fromHtml(sl.getName()).toString());
                    }
                }
            }
        }
    }


    /**
     * Called from the plist callback; binds and tints the player views, then parses the plist read
     * from the fixed audioTemp.xml path.
     */
    protected void init(File result) throws XmlPullParserException, IOException {

        mediaPlayer = new MediaPlayer();
        // The listener must be set before prepareAsync in displayInfo so onPrepared fires.
        mediaPlayer.setOnPreparedListener(this);

        slideView = (ImageView) findViewById(R.id.player_slide_img);

        progressBar = (SeekBar) findViewById(R.id.player_seek_bar);
        progressBar.setOnSeekBarChangeListener(this);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar));

        Drawable drawable = getResources().getDrawable(android.R.drawable.radiobutton_off_background);
        drawable.setColorFilter(verdone,PorterDuff.Mode.SRC_IN);
        progressBar.setThumb(drawable);
        
        final ImageView playBtn = (ImageView)findViewById(R.id.player_play_btn);
        final ImageView backBtn = (ImageView)findViewById(R.id.player_back_btn);
        final ImageView nextBtn = (ImageView)findViewById(R.id.player_next_btn);
        // Multiply tinting keeps the icon shapes while coloring them with the theme color.
        playBtn.getDrawable().setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
        backBtn.getDrawable().setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
        nextBtn.getDrawable().setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
        ((ClipDrawable)(((LayerDrawable)progressBar.getProgressDrawable()).findDrawableByLayerId(R.id.progressshape))).setColorFilter(verdone, PorterDuff.Mode.SRC_IN);
        
        slideNTxt = (TextView) findViewById(R.id.player_slide_n_txt);
        timeTxt =  (TextView) findViewById(R.id.player_time_txt);

        //Costruisco una mappa che mi associa il nome dell'immagine allo temp relativo

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();

        File file = new File(getFilesDir().getAbsolutePath() + File.separator + "audioTemp.xml");
        BufferedReader buf = new BufferedReader(new FileReader(file));
        // salto le prime quattro righe di intestazione del plist
        buf.readLine();
        buf.readLine();
        buf.readLine();
        buf.readLine();
        parser.setInput(buf);

        // Counts array start tags: strings in the second array become tempsList entries, the first
        // four strings in the third array fill first to fourth, and strings elsewhere are ignored.
        int event10 = parser.getEventType();
        int conta = 0;
        int conta2 = 0;
        while (event10 != XmlPullParser.END_DOCUMENT) {

            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("array")) {

                    conta++;
                    if (conta == 2) {
                        // conta2 is only incremented inside the third array, so the reset here
                        // starts its count at zero.
                        conta2 = 0;
                    }

                } else if (name.equals("string")) {

                    // LEGGO IL TEMP DI NAME DELLA SLIDE
                    while (event10 != XmlPullParser.TEXT) {
                        // Advances to the text node so getText returns the string content; the
                        // outer next() then moves on from there.
                        event10 = parser.next();
                    }

                    if (conta == 2) {
                        // For example "slide3-45000" becomes ["slide3", "45000"].
                        String[] strAr = parser.getText().split("\\-");
                        tempsList.add(strAr);
                    }

                    else if (conta == 3) {

                        conta2++;

                        if (conta2 == 1) {
                            first = parser.getText();
                        } else if (conta2 == 2) {
                            second = parser.getText();
                        } else if (conta2 == 3) {
                            this.third = parser.getText();
                        } else if (conta2 == 4) {
                            fourth = parser.getText();

                        }

                    }
                }
            }
            event10 = parser.next();
        }
        buf.close();

        // Only starts the first download; displayInfo runs at once while later slides keep
        // arriving through callbacks.
        downloadAllSlides(0);
        displayInfo();
    }

    /**
     * Each callback starts the next index, so only one slide request is outstanding. The chain
     * ends at the last entry or once onStop has deleted audioTemp.xml.
     */
    private void downloadAllSlides(final int slideScaricate) {
        if(slideScaricate<tempsList.size() && new File(getFilesDir().getAbsolutePath()+File.separator+"audioTemp.xml").exists()){
            final String[] strAr = tempsList.get(slideScaricate);
            final String slidesDir = getFilesDir().getAbsolutePath()+File.separator+idEvento+File.separator+"slides";
            // Names that resolve outside the slides folder are logged and skipped, and the chain
            // moves to the next index.
            if(!isInsideFolder(new File(slidesDir), new File(slidesDir, strAr[0]))){
                Log.w("DEV_USER", "Nome slide non valido: " + strAr[0]);
                downloadAllSlides(slideScaricate+1);
                return;
            }
            new FileFinder(this){
                protected void onPostExecute(File result) {
                    super.onPostExecute(result);
                    Log.i("SLIDE SCARICATA", String.valueOf(result));
                    if(result!=null){
                        // Milliseconds become the second key, "45000" giving 45; two slides in the
                        // same second keep only the later one.
                        timeSlide.put(Long.parseLong(strAr[1])/1000, result);
                    }
                    downloadAllSlides(slideScaricate+1);
                };
            }.execute(slidesDir+File.separator+strAr[0],URL+first+strAr[0]+".jpg");
        }
    }

    private static boolean isInsideFolder(File base, File file) {
        try {
            // Canonical paths resolve ".." and links; the appended separator keeps a sibling such
            // as "slidesX" from matching "slides". A name "../x" resolves beside the folder and
            // fails the prefix test.
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    private void displayInfo() {

        // The speaker image is fetched only when the "url" extra is present, with the "path" extra
        // as local target.
        final String infoRelatoreURL = getIntent().getStringExtra("url");
        final String info = getIntent().getStringExtra("path");
        if (infoRelatoreURL!=null){
            new FileFinder(this){
                protected void onPostExecute(File result) {
                    super.onPostExecute(result);
                    Log.i(this.getClass().toString(), "Inserimento immagine relatore");
                    if(result!=null){
                        ImageView speakerImg = (ImageView)findViewById(R.id.player_speaker_img);
                        speakerImg.setImageBitmap(BitmapFactory.decodeFile(result.getAbsolutePath()));
                    }
                }
            }.execute(info,infoRelatoreURL);
        }
        ((TextView) findViewById(R.id.player_speaker_nome)).setText(Html.fromHtml(third).toString());
        ((TextView) findViewById(R.id.player_title)).setText(Html.fromHtml(fourth).toString());
        try {
            // The audio URL is URL + first + second + "_a.mp3"; prepareAsync returns at once and
            // onPrepared runs later. On any caught exception only a stack trace is printed and
            // onPrepared does not run.
            mediaPlayer.setDataSource(URL + first + second + "_a.mp3");
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.w("DEV_USER", "pronto MP3");
        // Slides arrive asynchronously, so the one at second 0 may not be present yet; the monitor
        // shows it later once the position's floor entry differs from currentSlide.
        final File sl = timeSlide.get(0l);
        if(sl!=null){
            synchronized (currentSlide) {
                currentSlide = sl;
            }
            currentPos = 0l;
            Bitmap img = BitmapFactory.decodeFile(sl.getAbsolutePath());
            slideView.setImageBitmap(img);
            slideNTxt.setText(Html.fromHtml(sl.getName()).toString());
        }
        prepared = true;
        // Max is the duration in milliseconds, the same unit as getCurrentPosition and seekTo, so
        // progress maps directly to a position.
        progressBar.setMax(mediaPlayer.getDuration());
        // Playback starts right away, so the button shows the pause icon.
        Drawable drawable = getResources().getDrawable(R.drawable.pause);
        drawable.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
        ImageButton button = (ImageButton) findViewById(R.id.player_play_btn);
        button.setImageDrawable(drawable);
        mediaPlayer.start();
        // Created here so this Handler is bound to the looper of the thread running onPrepared.
        monitorHandler = new Monitorhandler();
        avviaOsservatore();
    }

    /** Asks the monitor handler every 200 ms to update the seek bar, time and slide. */
    private void avviaOsservatore() {
        playbackObserver = Executors.newScheduledThreadPool(1);
        // The worker thread only posts a message; the view updates run through monitorHandler on
        // its looper.
        playbackObserver.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                monitorHandler.sendMessage(monitorHandler.obtainMessage());
            }
        }, 200, 200,TimeUnit.MILLISECONDS);
    }

    private class Monitorhandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // update seekBar
            mediaPlayerMonitor();
        }
    }


    @Override
    protected void onPause() {
        // Stopping the ticker here lets onResume recognize a shut-down executor and start a new
        // one.
        if (playbackObserver != null)
            playbackObserver.shutdownNow();
        super.onPause();

        // Audio is paused but onResume does not restart it; the play button does.
        if (mediaPlayer != null && mediaPlayer.isPlaying()){
            mediaPlayer.pause();
        }
        if (timerSponsorHandler != null){
            timerSponsorHandler.removeCallbacks(timerSponsorRunnable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The rotation restarts at the first image, shown at once, with the next change 10 s
        // later.
        start = 0;
        if(sponsorList.size()!=0){
            sponsor.setImageBitmap(sponsorList.get(start));
        }
        if (timerSponsorHandler != null){
            timerSponsorHandler.postDelayed(timerSponsorRunnable, 10000);
        }
        // True only after onPrepared has run and onPause has shut the ticker down.
        if (playbackObserver != null && playbackObserver.isShutdown()){
            avviaOsservatore();
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Only user drags move playback, and only while audio is playing; updates from
        // mediaPlayerMonitor arrive with fromUser false.
        if (fromUser && mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.seekTo(progress);

            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        // Marks where the user released the thumb.
        bar.setSecondaryProgress(bar.getProgress());
    }

    // click listener
    public void playTouched(View v) {
        if (mediaPlayer == null || !prepared) {
            return;
        }
        // The icon is picked before toggling: while playing, pausing shows the play icon, and the
        // reverse.
        Drawable drawable = getResources().getDrawable(mediaPlayer.isPlaying() ? R.drawable.play : R.drawable.pause);
        drawable.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
        ImageButton button = (ImageButton) v;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            mediaPlayer.start();
        }
        button.setImageDrawable(drawable);
    }

    public void prevSlide(View v){
        Log.i("Scorri slide", "Premuto pulsante slide precedente");
        // floorKey gives the start of the shown slide and lowerKey the slide before it; keys 0, 30
        // and 75 with currentPos 50 give 30, then 0, so playback seeks to 0 ms.
        if(timeSlide.floorKey(currentPos) != null){
            Long pos = timeSlide.lowerKey(timeSlide.floorKey(currentPos));
            if(pos!=null && mediaPlayer != null && mediaPlayer.isPlaying()){
                // Seconds back to milliseconds for seekTo.
                mediaPlayer.seekTo(Integer.valueOf(pos.toString())*1000);
            }
        }
    }

    public void nextSlide(View v){
        Log.i("Scorri slide", "Premuto pulsante slide successiva");
        // With keys 0, 30 and 75 and currentPos 50 this gives 75, and playback seeks to 75000 ms;
        // currentPos changes on the next monitor tick.
        Long pos = timeSlide.higherKey(currentPos);
        if(pos!=null && mediaPlayer != null && mediaPlayer.isPlaying()){
            mediaPlayer.seekTo(Integer.valueOf(pos.toString())*1000);
        }
    }

    @Override
    protected void onStop() {

        super.onStop();

        if (playbackObserver != null)
            playbackObserver.shutdownNow();

        // After release the player cannot be reused; clearing prepared makes playTouched ignore
        // taps.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            prepared = false;
        }
        // Deleting the plist also ends a running downloadAllSlides chain at its next step.
        File temp = new File(getFilesDir().getAbsolutePath() + File.separator + "audioTemp.xml");
        temp.delete();
        // Cancello tutte le slide scaricate!!!!!!!
        File slides = new File(getFilesDir().getAbsolutePath()+File.separator+idEvento+File.separator+"slides");
        // Deletes each file first, since File.delete fails on a non-empty directory.
        if (slides.isDirectory()) {
            String[] children = slides.list();
            for (int i = 0; i < children.length; i++) {
                File file = new File(slides, children[i]);
                boolean deleted =file.delete();
                Log.i("CANCELLATO"+file.toString(), String.valueOf(deleted));
            }
            slides.delete();
        }
    }


    @Override
    public void onClick(View view) {
        // Tag 0 (close label) finishes the activity; tag 1 (slide image) toggles the control bars.
        switch ((Integer) view.getTag()) {

            case 0:
                finish();
                break;
            case 1:
                showHideControl();
                break;
            default:
                break;
        }
    }

    private void showHideControl() {
        // Header and footer are shown or hidden together, following the header's current state.
        if (findViewById(R.id.player_control_header).getVisibility() == View.VISIBLE) {
            findViewById(R.id.player_control_header).setVisibility(View.GONE);
            findViewById(R.id.player_control_footer).setVisibility(View.GONE);
        } else {
            findViewById(R.id.player_control_header).setVisibility(View.VISIBLE);
            findViewById(R.id.player_control_footer).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // The ticker is stopped again here in case it is still running.
        if (playbackObserver != null)
            playbackObserver.shutdown();
        super.onDestroy();
    }
}

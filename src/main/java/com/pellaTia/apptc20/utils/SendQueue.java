/*
 * Sends queued URLs one at a time, in the order they were added, and calls the subclass hook
 * seRiesce after each one the server accepts. addUrl appends a URL and calls provaInvio.
 * provaInvio starts a send only when the inInvio flag shows none in flight. On a bad reply the
 * same runnable is reposted a minute later, so a failing URL holds back every URL behind it.
 */
package com.pellaTia.apptc20.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pellaTia.androidAppUtils.Async.AbstractOnDataFetched;
import com.pellaTia.androidAppUtils.Async.AsyncUrlConnectionTask;
import com.pellaTia.androidAppUtils.Async.TaskRunner;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public abstract class SendQueue {
    private Context context;
    /**
     * FIFO of URLs still to send; index 0 is the one being sent or retried, and it leaves the list
     * only after a successful reply.
     */
    private ArrayList<String> coda = new ArrayList<String>();
    private String param;
    /**
     * Kept in a field so the callback can repost this same runnable for a retry.
     */
    private Runnable invioRunnable;
    /**
     * Set when a send is scheduled and cleared on success or on an empty queue; it stays true
     * through retries, so addUrl then only enqueues.
     */
    private boolean inInvio = false;

    public SendQueue(Activity pActivity, String pParam) {
        context = pActivity;
        param = pParam;
    }
    public SendQueue(Context pActivity, String pParam) {
        context = pActivity;
        param = pParam;
    }


    public void addUrl(String url){
        coda.add(url);
        provaInvio();
    }


    public void provaInvio() {
        if(!inInvio && coda != null && coda.size() > 0){
            inInvio = true;
            final Handler invioHandler = new Handler(Looper.getMainLooper());
            invioHandler.postDelayed(invioRunnable=new Runnable() {
                @Override
                public void run() {
                    // An empty queue here clears the flag so that a later addUrl can start sending
                    // again.
                    if(coda.isEmpty()){
                        inInvio = false;
                        return;
                    }
                    String url = coda.get(0);
                    AbstractOnDataFetched callback = new AbstractOnDataFetched<String>() {
                        @Override
                        public void setDataInPageWithResult(String result) {
                            // Success is a non-null result other than "0" that contains no "ERROR"
                            // in any letter case; processResponse below produces only "1" or "0".
                            if(result != null && !result.equals("0") && !result.toUpperCase().contains("ERROR")) {
                                // The flag must be cleared before the next provaInvio, or that
                                // call would see a send in flight and do nothing.
                                coda.remove(0);
                                inInvio = false;

                                seRiesce(param);

                                if(coda.size() > 0){
                                    provaInvio();
                                }
                            }
                            else{
                                // retry the same url in one minute
                                invioHandler.postDelayed(invioRunnable,1000*60);
                            }
                        }
                    };

                    TaskRunner mTaskRunner = new TaskRunner();



                    AsyncUrlConnectionTask<String> abc = new AsyncUrlConnectionTask<String>(context, url, callback,false){
                        @Override
                        protected String processResponse(InputStream is) {
                            String risultato = "0";
                            BufferedReader reader;
                            StringBuilder sb;
                            try {
                                reader = new BufferedReader(
                                        new InputStreamReader(is));

                                sb = new StringBuilder();

                                String line = null;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line).append('\n');
                                }

                                // Any body that contains "true" anywhere, e.g. {"saved":true},
                                // maps to "1"; a read failure maps to "0".
                                if(sb.toString().contains("true")){
                                    risultato = "1";
                                } else {
                                    risultato = "0";
                                }

                            } catch (Exception e) {
                                risultato = "0";
                                e.printStackTrace();
                            }


                            return risultato;
                        }
                    };
                    mTaskRunner.executeAsync(abc);
                }
            },0);
        }
    }


    abstract public void seRiesce( String pParam);
}

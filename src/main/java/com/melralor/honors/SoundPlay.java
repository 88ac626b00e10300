package com.melralor.honors;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs either audio playback or mic recording, never both: each start stops whatever is active.
 * local holds the index of the item being played or recorded. speechHand gets message 0 as
 * recording ticks, 1 when an item finishes, and -1 when the recorder fails.
 */
class SoundPlay {
	private MediaRecorder recorder = null; // 录音专用
	private MediaPlayer player = null; // 媒体播放器
	private Context mycontext;
	private Timer timer;
	private int local=-1;
	Handler speechHand;
	    
	    SoundPlay(Context context){
	    	mycontext=context;
	    }
	    /**
	     * filename is relative to the app files dir, and backslashes are turned into slashes.
	     * Completion goes through stopPlaying, so the finished message for n is sent when playback
	     * ends.
	     */
	    void startPlaying(String filename,int n) {
	    	if (recorder != null) {
	    		stopRecording();
	    	}
	    	if (player != null) {
	    		stopPlaying();
	    	}
	    	local=n;	
	    	 player = new MediaPlayer();
	    	 player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                 public void onCompletion(MediaPlayer mp) {
                	 stopPlaying();
                 }
	    	 });
	         try {
	    	    String str = filename.replace('\\', '/');
	    	     str=mycontext.getFilesDir().getPath()+"/"+str;
	    		 player.setDataSource(str);	    		 
	             player.prepare();
	             player.start();

	         } catch (IOException e) {
	             // On failure the player, never started, is released without stop() and the
	             // finished message still sent, so the UI does not stay in playing state.
	             player.release();
	             player=null;
	             stopPlaying();
	             Log.e("SoundPlay", "prepare() failed");
	         }
	     }
	    
	    /**
	     * Safe to call with nothing active; the finished message is sent once, and local resets to
	     * -1 so a second call stays silent.
	     */
	    void stopPlaying() {
            if(player!=null){
	             player.stop();
	             player.release();
	             player=null;
            }
            if(local>-1){
            	speechHand.obtainMessage(1,local, 0).sendToTarget();
            	local=-1;
            }
	     }

	    /**
	     * Unlike playback, filename is used as given, not joined to the files dir. Returns true
	     * only once recording has started. An IOException fails without a message, while a
	     * RuntimeException also sends -1.
	     */
	    boolean startRecording(String filename) {
	    	if (player != null) {
	    		stopPlaying();
	    	}
	    	if(recorder != null)
	    		stopRecording();
	    	
	    	recorder= new MediaRecorder();
	                  try {
	                      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	                      recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
	                      recorder.setOutputFile(filename);
	                      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
	                      recorder.prepare();
	                      recorder.start();
	                  } catch (IOException e) {
	                      recorder.release();
	                      recorder=null;
	                      return false;
	                  }
 	        	catch(RuntimeException e){
 	        		speechHand.sendEmptyMessage(-1);
 	        		recorder.release();
 	        		recorder=null;
 	        		return false;
	                }
	    	return true;
	    }
	    /**
	     * Ticks every 500 ms from the start; arg1 counts ticks, so 4 means two seconds, and arg2
	     * is the item id.
	     */
	    void RecordTimer(int id) {
	    	  local=id;
	          timer = new Timer();
	          timer.schedule(new TimerTask() {
	        	  int sec=0;
	              @Override
	              public void run() {
	            	  speechHand.obtainMessage(0, sec++, local).sendToTarget();
	              }           
	          }, 0,500);
	      }
	    /**
	     * timer.cancel assumes RecordTimer was called after startRecording; the finished message
	     * then carries the recorded item id.
	     */
	    void stopRecording() {
	    	  if(recorder==null)return;
	          recorder.stop();
	          recorder.release();
	          recorder = null;
	          timer.cancel();
	          if(local>-1){
	          	speechHand.obtainMessage(1,local, 0).sendToTarget();
	          	local=-1;
	          }
	      }
	    
};

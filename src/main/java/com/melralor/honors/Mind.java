/*
 * A horizontally scrolling strip of candidate strings: tapping an entry sends it to the
 * calculation page and moves it to the front of the list. The list is read from candidate.word in
 * the app files directory when the view is built, or seeded with nine single characters if that
 * file is absent. Input draws the list as space-padded entries, and save writes it back. Drags
 * scroll the strip directly; a fling runs a timer that posts shrinking scroll steps through the
 * handler; a tap is mapped to a character by getSeatChar. setText shows a message in place of the
 * list until the next tap restores it. The page field must be assigned before any tap or
 * recording, since both call it.
 */
package com.melralor.honors;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class Mind extends LinearLayout {
    public CalculationPage page;
    private TextView related;
    private Context mycontext;
    private boolean hasmove=false;
    private int leftChar=0;
    private GestureDetector gestureScanner;
    private Vector<String> candidate=new Vector<String>();
    private HashMap<String, String> mark = new HashMap();
    /**
     * True while the strip shows a message from setText; a tap then only restores the candidates
     * instead of inserting anything.
     */
    public boolean isMessage=false;
    public CheckBox speech;
    public SoundPlay play=null;

    public Mind(Context context) {
        super(context);
    }

    public Mind(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mycontext=context;
        play=new SoundPlay(context);
        inflate(context, R.layout.mind, this);
        related=(TextView)findViewById(R.id.related);
        related.setHorizontallyScrolling(true);
        gestureScanner=new GestureDetector(context,new GestureDetector.SimpleOnGestureListener() {
            public boolean onSingleTapUp(MotionEvent e){
                float x=e.getX();
                String evalmessage;
                CharSequence last=related.getText();
                if(isMessage){
                    Input(null);
                }else{
                    // Turns the touch x into a pixel offset within the text: remove the view's
                    // left edge and add how far it has been scrolled.
                    x=x-(related.getX()- related.getScrollX());
                    int n=getSeatChar(last,x);
                    // Starting three characters early lets a tap in the gap between entries land
                    // on the next entry. The first loop skips spaces forward to an entry's first
                    // character, and the second walks back to it if the tap was mid-entry.
                    int start=n-3;
                    if(start<0) start=0;
                    try{
                        while(last.charAt(start)==' '){
                            start++;
                        }
                        while(last.charAt(start-1)!=' '){
                            start--;
                        }
                        // Stop ends on the first space after the entry, so [start, stop) is the
                        // whole tapped entry. An index past either end throws, and the catch below
                        // logs it, so the tap does nothing.
                        int stop=start+1;
                        while(last.charAt(stop)!=' '){
                            stop++;
                        }
                        // A one-character entry goes to the page as a key press; a longer one is
                        // inserted as a string.
                        if(start+1==stop){
                            page.InputKey(last.charAt(start),null);
                        }else{
                            evalmessage=last.subSequence(start,stop).toString();
                            page.Insert(evalmessage);
                        }
                        Input(last.subSequence(start,stop).toString());
                    }catch (Exception e1){
                        Log.i("onShowPress",e1.getMessage());
                    }
                }
                return super.onSingleTapUp(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, final float distanceX, float distanceY) {
                related.scrollBy((int)distanceX,0);
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
                hasmove=true;
                int action=e2.getAction();
                if(action==MotionEvent.ACTION_UP){
                    startFling(velocityX);
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });

        speech=(CheckBox)findViewById(R.id.speech_btn);
        speech.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            // Each recording gets a file in the app files directory named by the current time to
            // the second, with an .aac extension.
            SimpleDateFormat sdf=new SimpleDateFormat("yyMMddHHmmss");
            String path=context.getFilesDir().getPath()+"/";
            String filename;
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    filename=sdf.format(new Date())+".aac";
                    // If recording cannot start, the box is unchecked again. That re-enters this
                    // listener with false, which calls stopRecording.
                    boolean ok=play.startRecording(path+filename);
                    if(ok) {
                        play.RecordTimer(page.InputSpeech(filename));
                    }else
                        speech.setChecked(false);
                }else{
                    play.stopRecording();
                }
            }
        });

        //读候选字
        String filepath=mycontext.getFilesDir().getPath()+"/"+"candidate.word";
        InputStream fis;
        InputStreamReader isr;
        BufferedReader bufr;
        String line;
        File file=new File(filepath);
        try{
            if(file.exists()) {
                fis = new FileInputStream(file);
                isr = new InputStreamReader(fis);
                bufr = new BufferedReader(isr);
                while ((line = bufr.readLine()) != null) {
                    candidate.add(line);
                }
                bufr.close();
                isr.close();
                fis.close();
            }else{
                // Without a saved file, each of the nine characters of the literal becomes its own
                // entry.
                for(int i=0;i<9;i++){
                    candidate.add("xyzein\u03b8r\u03c0".substring(i,i+1));
                }
            }
        }catch (IOException e){
            e.printStackTrace();
        }

        // Draws the loaded list and clears the message flag.
        Input(null);
    }

    /**
     * 惯性滑动：按正弦曲线衰减的速度定时滚动候选栏
     */
    private void startFling(final float velocityX){
        // Runs 36 ticks, 10 ms apart, on the timer thread. Each step is
        // -velocityX·sin(π·x/72)·0.01 with x counting down from 36, so steps shrink from full size
        // toward zero. With velocityX = -2000, the first step is 20 px and the last truncates to
        // 0.
        final Timer timer=new Timer();
        timer.schedule(new TimerTask(){
            int x=36;
            @Override
            public void run() {
                int y=(int)(-velocityX* Math.sin(Math.PI*x/72)*0.01f);
                // The view can only be scrolled on the UI thread, so each step is posted to the
                // handler as arg1.
                handler.obtainMessage(1,y,0).sendToTarget();
                x--;
                if(x==0)
                    timer.cancel();
            }
        },0,10);
    }

    /**
     * Applies fling steps on the UI thread and clamps the scroll to the left edge, so a fling
     * cannot scroll past the first entry.
     */
    Handler handler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what==1){
                related.scrollBy(msg.arg1,0);
                if(related.getScrollX()<0){
                    related.setScrollX(0);
                }
            }
            return false;
        }
    });

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps this view receiving the rest of each gesture, so the detector sees
        // the move and up events.
        gestureScanner.onTouchEvent(event);
        return true;
    }

    //查找坐标x所在的字符位置
    private int getSeatChar(CharSequence text, float x){
        Paint p=related.getPaint();
        int start=0,stop=text.length();
        float lef=0,fore=p.measureText(text,start,stop);
        int inner;
        // Taps left of the text map to index 0; taps past its measured width map to its length.
        if(x<=0) {
            return 0;
        }else if(x>=fore){
            return text.length();
        }
        do{
            inner=stop-start;
            if(fore<x){
                lef=fore;
                start=stop;
                stop=stop+inner>=text.length()?text.length():stop+inner;
                fore=fore+p.measureText(text,start,stop);
            }else if(x<lef){
                stop=start;
                start=start-inner<0?0:start-inner;
                fore=lef;
                lef=lef-p.measureText(text,start,stop);
            }else{
                stop=start+inner/2;
                fore=lef+p.measureText(text,start,stop);
            }
        }while (start<stop);

        return stop;
    }

    /**
     * Overwrites candidate.word with one entry per CRLF-terminated line, the format the
     * constructor reads back with readLine.
     */
    public void save(){
        String filepath=mycontext.getFilesDir().getPath()+"/"+"candidate.word";
        try {
            FileWriter fileWriter=new FileWriter(filepath);

            for(int i=0;i<candidate.size();i++){
                fileWriter.write(candidate.get(i)+"\r\n");
            }
            fileWriter.close();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    public void setText(String text){
        isMessage=true;
        related.setText(text);
        related.setScrollX(0);
    }

    /**
     * Passing null only redraws the list. An entry already at index 0–7 returns early without
     * reordering or redrawing. Any other entry is moved to index 0, or added there if new, which
     * grows the list. Example: the entry at index 10 becomes index 0, and entries 0–9 each shift
     * down one place.
     */
    public void Input(String text){
        if(text!=null){
            int n=candidate.indexOf(text);
            if(n<0||n>7){
                // The degree sign brings the two quote marks with it, so the three stay together
                // at the front in order ° ' ".
                if(text.equals("\u00b0")){
                    candidate.removeElement("\u00b0");
                    candidate.removeElement("'");
                    candidate.removeElement("\"");
                    candidate.add(0,"\"");
                    candidate.add(0,"'");
                    candidate.add(0,"\u00b0");
                }else {
                    candidate.removeElement(text);
                    candidate.add(0, text);
                }
            }else{
                return;
            }
        }else {
            isMessage=false;
        }
        // Three spaces on each side put six spaces between entries. The tap handler relies on
        // these spaces to find where an entry starts and ends.
        StringBuilder builder=new StringBuilder();
        for(int i=0;i<candidate.size();i++){
            builder.append("   ");
            builder.append(candidate.get(i));
            builder.append("   ");
        }
        related.setScrollX(0);
        related.setText(builder);
    }

}

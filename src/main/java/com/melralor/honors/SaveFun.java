/*
 * Builds a save dialog whose radio group picks photo, local-note or class save, and writes the
 * current scene to app storage. A click on save checks the title, then either hands a photo
 * request to a handler or page, or starts a background thread. That thread sends uiHand 20,
 * serialises the meshes, the Geometry commands and the page lines into a .math file, and moves
 * referenced sound files beside it. A class save then zips the folder and passes it to
 * cloud.SaveModel. The public fields cloud, myHand, manage, page, vCommand, dialog and uiHand must
 * be set by the caller before any click.
 */
package com.melralor.honors;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.core.app.ActivityCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SaveFun extends LinearLayout{
	public  mycloud cloud;
	public Handler myHand;
	public VertexManage manage;
	public CalculationPage page;
	public Geometry vCommand;
	private int BUFF_SIZE = 1024*1024;
	public Dialog dialog;
	private Context mycontext;
	private RadioGroup group;
	private EditText title,dot;
	public Handler uiHand;
	/**
	 * Only this constructor inflates the layout and wires the listeners; the one-argument
	 * constructor leaves the view empty.
	 */
	public SaveFun(Context context,AttributeSet attrs) {
		super(context,attrs);
		mycontext=context;
		inflate(context, R.layout.savefun, this);
		group=(RadioGroup)findViewById(R.id.group);
		title=(EditText)findViewById(R.id.save_title);
		dot=(EditText)findViewById(R.id.editTextNumber);
        final LinearLayout getdot=(LinearLayout)findViewById(R.id.getDot);
        // The cast assumes the context is an Activity whenever the storage permission is not yet
        // granted.
        if(context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
        ActivityCompat.requestPermissions((Activity) context,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},0);

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
             @Override
             public void onCheckedChanged(RadioGroup group, int checkedId) {
                 // The extra input for the "laud" number is only shown for a class save.
                 if(checkedId==R.id.SaveClass)getdot.setVisibility(VISIBLE);
                 else getdot.setVisibility(GONE);
             }
         });

		Button bn=(Button)findViewById(R.id.save_bn);		
		bn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int savestyle =group.getCheckedRadioButtonId();
				String save_title=title.getText().toString();
				String laud=dot.getText().toString();
				// An empty laud field is sent as "0".
				if(laud.isEmpty())laud="0";
				if(save_title.isEmpty()){
					uiHand.obtainMessage(1,"标题不能为空！").sendToTarget();
				}
				else if(savestyle==R.id.SavePhoto){
					if(Global.currview==1)
		    		 	myHand.obtainMessage(20, save_title).sendToTarget();
					else page.SaveBitmap(save_title);
				}
				else {
					// File work runs off the UI thread; the dialog is dismissed at once, without
					// waiting for it.
					new saveThread(savestyle,save_title,laud).start();
				}
				dialog.dismiss();
			}
		});
		
		 Button cancal=(Button)findViewById(R.id.cancal_bn);
		cancal.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();			
			}
		});
		
	}
	public SaveFun(Context context) {
		super(context);
	};
	
	public class saveThread extends Thread {
		private int checked;	
		private String label,laud;
	     public saveThread(int checked,String label,String laud){
	    	 this.checked=checked;
	    	 this.label=label;
	    	 this.laud=laud;
	     }
		@Override
	    public void run() {
	       super.run();
		   saveFile(checked,label,laud);
    }
   }
	/**
	 * Reports progress through uiHand: 20 at start, and 21 on failure or at the end of a local
	 * save. A class save sends no 21 from here once the upload call is made.
	 */
	private void saveFile(int checked,String label,String laud) {
		uiHand.sendEmptyMessage(20);
		List<String> fileNames=new ArrayList<String>();	
		String filedr=mycontext.getFilesDir().getPath();		
		if(checked==R.id.SaveLocal) filedr+="/notes";
		else filedr+="/course";
        File saveparent=new File(filedr);
    	// mkdir creates only one level, so the notes or course folder is made here before the
    	// per-save subfolder below.
    	if(!saveparent.exists()){saveparent.mkdir(); }
    	if(checked==R.id.SaveLocal){
    	   filedr+="/"+label;
    	}
    	else{
    		SimpleDateFormat formatter = new SimpleDateFormat ("yyMMddHHmmss");
    		Date curDate =   new Date(System.currentTimeMillis());//获取当前时间     
    		String str = formatter.format(curDate);
 		    // Class saves get a unique folder named by the cloud s_id and a yyMMddHHmmss
 		    // timestamp; local saves reuse the title, so a repeated title writes into the same
 		    // folder.
 		    filedr+="/"+cloud.s_id+"_"+str;
 		    	    		
    	}
    	 saveparent=new File(filedr);
    	if(!saveparent.exists()){saveparent.mkdir(); }
    	
		String xml = "";   
	    for(int i=0;i<manage.Meshs.size();i++)
	    {
	    	Mesh tempmesh=manage.Meshs.get(i);
	    	if(tempmesh.Type==1){//shape 
	    		xml+="<shape><model>"+tempmesh.ModelID+"</model>\n";
	    		if(tempmesh.name!=null)
	        		xml+="<name>"+tempmesh.name+"</name>\n";
	    		// The number of params written depends on ModelID: two for 0, 2 and 4, three for
	    		// 1, 3, 5, 7 and 8, four for 6. Any other ID writes no value element.
	    		switch(tempmesh.ModelID){
	    		case 0:case 2:case 4: 
                   xml+="<value>"+tempmesh.param[0]+","+tempmesh.param[1]+"</value>\n";
	    			break;
	    			
	    		case 1:case 3:case 5:case 7:case 8: 
                   xml+="<value>"+tempmesh.param[0]+","+tempmesh.param[1]+","+tempmesh.param[2]+"</value>\n";
	    			break;
	    			
	    		case 6: 
                   xml+="<value>"+tempmesh.param[0]+","+tempmesh.param[1]+","+tempmesh.param[2]+","+tempmesh.param[3]+"</value>\n";
                   break;
	    		}

                 xml+="<moved>"+tempmesh.moved.x+","+tempmesh.moved.y+","+tempmesh.moved.z+"</moved>";
                 xml+="<rotated>"+tempmesh.rotated.x+","+tempmesh.rotated.y+","+tempmesh.rotated.z+"</rotated>";

              xml+="</shape>\n";
	    	}
	    	else{
	    		xml+="<curve>";
	    		if(tempmesh.name!=null)
	    			xml+="<name>"+tempmesh.name+"</name>\n";
	    		if(tempmesh.fun_x!=null)
	    			xml+="<fun1>"+tempmesh.fun_x+"</fun1>\n";
	    		if(tempmesh.fun_y!=null)
	    			xml+="<fun2>"+tempmesh.fun_y+"</fun2>\n";
	    		if(tempmesh.fun_z!=null)
	    			xml+="<fun3>"+tempmesh.fun_z+"</fun3>\n";
	    		xml+="</curve>\n";
	    	}
	    }
	    xml+=vCommand.out();

	    // Unsubmitted page text is stored first: appended when selectLine is one past the end,
	    // otherwise replacing the selected line.
	    if(page.getText().length()>0){
	    	if(page.selectLine==page.lines.size())
	    		page.lines.add(page.getText().toString());
	    	else page.lines.set(page.selectLine, page.getText().toString());
	    }
	    
	    if(page.lines.size()>0)
		{ 
	        File soundfiledr=new File(filedr+"/sound");
	    	if(!soundfiledr.exists()){soundfiledr.mkdir(); }

	    	for(int i=0;i<page.lines.size();i++){
	    		String line=page.lines.get(i);
			    // A trailing newline is dropped; an empty line is kept as it is.
			    int pos1=line.length()-1;
			    if(line.endsWith("\n")){
				  line=line.substring(0, pos1);  
			    }
	    		// Sound lines have the form "@path<tab>time", with the path relative to the files
	    		// dir; time keeps its leading tab.
	    		if(line.startsWith("@")){//filename
				   File tempfile=new File(mycontext.getFilesDir().getPath()+"/"+line.substring(1, line.indexOf('\t')));
				   String time=line.substring(line.indexOf("\t"), line.length());
				   String tofile=filedr+"/sound/"+tempfile.getName();
				   File topath=new File(tofile);
				   // A file whose path already contains "sound" past index 0 is copied, so the
				   // older save keeps it; any other file is moved into this save.
				   if(tempfile.getPath().indexOf("sound")>0)
                       copyFile(tempfile,topath);
				   else tempfile.renameTo(topath);
				   // The line is rewritten from "notes" or "course" onward. For example,
				   // files/notes/A/sound/x.aac becomes "@notes/A/sound/x.aac" plus the time, and
				   // page.lines is updated so the page points at the new place.
				   if(checked==R.id.SaveLocal)
    				  line="@"+tofile.substring(tofile.indexOf("notes"))+time;
    			   else line="@"+tofile.substring(tofile.indexOf("course"))+time;
				   page.lines.set(i, line);
				}
	    		xml+="<fun>"+line+"</fun>\n";}
		} 
		File file=new File(filedr+"/"+label+".math");  
		try {  
		    file.createNewFile();  
		    // Opened without append, so an earlier file of the same title is overwritten.
		    try (FileOutputStream fout = new FileOutputStream(file,false);  
		      
		    OutputStreamWriter writer = new OutputStreamWriter(fout, "UTF-8")) {
		    
		    writer.write("MATH2.0"+"\n");	    
				writer.write("<tr>");
				writer.write("<label>"+label+"</label>\n");
				writer.write(xml);
				writer.write("</tr>\n");
		    }
		} catch (IOException e) {  
		    e.printStackTrace();  
		    uiHand.sendEmptyMessage(21);
		    uiHand.obtainMessage(1,"保存失败！").sendToTarget();
		    return;
		}  		
		
	    if(checked==R.id.SaveClass){
	    	File folder=new File(filedr);
		    // The zip sits beside the notes and course folders, named after the save folder, for
		    // example course/S_T becomes S_T.zip.
		    String zfile=mycontext.getFilesDir().getPath()+"/"+folder.getName()+".zip";
	    	File zipfile=new File(zfile);

		    		    
			try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipfile),  
				        BUFF_SIZE))) {
				// The empty base puts every entry under the folder name, such as S_T/label.math
				// and S_T/sound/x.aac.
				zipFile(folder,out,"");
			} catch (Exception e) {
				Log.e("zipError", e.getMessage());
				uiHand.sendEmptyMessage(21);
				uiHand.obtainMessage(1,"保存失败！").sendToTarget();
				return;
			}
			   
	    	
		   	// Upload runs only once the zip is written.
		   	cloud.SaveModel(zipfile, label,laud);

			
	    }
	    else uiHand.sendEmptyMessage(21);
	}
	
	   private boolean copyFile(File oldfile,File newfile){
		   // Identical paths count as success with no copy. Any read or write exception is logged
		   // and returns false.
		   if(oldfile.getPath().equals(newfile.getPath()))return true;
		   try (FileInputStream inStream = new FileInputStream(oldfile); //读入原文件  
	                FileOutputStream fs = new FileOutputStream(newfile)) {  
	                byte[] buffer = new byte[1024];  
	                int byteread = 0; //读取的字节数  
	                while ((byteread = inStream.read(buffer)) != -1) {  
	                    fs.write(buffer, 0, byteread);  
	                }  
	                fs.flush();
	                return true;
	        }
	        catch (Exception e) {  
	            Log.e("copyFile", e.getMessage());  
	    }	
           return false;                 
   }
	
	   /**
	    * Walks the tree depth first; an entry name joins the parent entry path and the file name
	    * with the platform separator. Empty folders add no entry, since only files are written.
	    */
	   private void zipFile(File inputFile,ZipOutputStream out, String basedir)  
               throws FileNotFoundException, IOException{  
       // entry path of this file or folder inside the archive
       String entryName = basedir + (basedir.trim().length() == 0 ? "" : File.separator) + inputFile.getName();
       if (inputFile.isDirectory()) {  
           File[] inputFiles = inputFile.listFiles();  
           for (int i = 0; i < inputFiles.length; i++) {  
               zipFile(inputFiles[i], out, entryName);  
           }  
       } else {  
           byte[] buf = new byte[BUFF_SIZE];  
           int len;  
           try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(  
                   inputFile), BUFF_SIZE)) {  
           out.putNextEntry(new ZipEntry(entryName));  
           while ((len = in.read(buf)) != -1) {  
               out.write(buf, 0, len);  
           }  
           }  
           out.flush();  
           out.closeEntry();  
       }  
   } 


}

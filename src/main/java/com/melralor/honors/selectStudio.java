/*
 * A list view of downloadable course packages that opens a package already on the device or
 * fetches and unpacks one. AddItem parses server text into row maps for the SimpleAdapter.
 * Scrolling to the bottom asks cloud.ListModel for the page after the last row's id, until a short
 * page or "FAIL" sets IsEnd. Tapping a row either sends message 103 with the local .math path, or
 * spends mycloud.Score and calls cloud.LoadModel. LoadCourse then unpacks the fetched archive for
 * the row remembered in CurrItem.
 */
package com.melralor.honors;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

//选择版本显示组件
class selectStudio extends LinearLayout{
    private Context myContext;
    private ListView listview;
    private SimpleAdapter groupTree;
    public  Handler uiHand;
    public mycloud cloud;
    
    private List<Map<String,String>> group = new ArrayList<Map<String,String>>();
    /**
     * Set on every tap and read later by LoadCourse, so the unpacked path always follows the most
     * recently tapped row.
     */
    private Map<String,String> CurrItem=null;    //当前选择的版本
    
    private boolean IsEnd=false;             //最后一页
    /**
     * Empty until the first bottom-of-list request; Clear resets it so a fresh list can page
     * again.
     */
    private String loadid="";                //已请求的下一页起点
    
    public selectStudio(Context context) {
        super(context);
    }
    
    public selectStudio(Context context,AttributeSet attrs) {
        super(context,attrs);
        myContext=context;
        this.inflate(context, R.layout.usergroup, this);
        listview=(ListView)findViewById(R.id.GroupList);
        listview.setBackgroundColor(Color.WHITE);
        
        groupTree = new SimpleAdapter(context, group,
                R.layout.groupitem,
                new String[] { "alias","laud"},  
                new int[] { R.id.courseName,R.id.laud}); 
        
        listview.setAdapter(groupTree);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				CurrItem=group.get(position);
				
				String subDir=CurrItem.get("file");
				// Drops the last four characters of the file name, for example "alg1.zip" becomes
				// "alg1", the folder the archive unpacks into.
				subDir=subDir.substring(0,subDir.length()-4);
				
				String basePath = myContext.getFilesDir().getPath() +"/course/"+subDir;
				File tmpfile=new File(basePath);
				if(tmpfile.exists()){
					basePath+="/"+CurrItem.get("label")+".math";
					//工具界面处理
					uiHand.obtainMessage(103,basePath).sendToTarget();
				}
				else{
					int laud=Integer.valueOf(CurrItem.get("laud"));
					// For example, with laud 5 and Score 12, Score drops to 7 and the download
					// starts; with Score 3 the shortage message is shown instead. Score is
					// deducted before the download result is known.
					if(laud<=mycloud.Score){
						//提示下载
						uiHand.sendEmptyMessage(20);
						mycloud.Score-=laud;
						cloud.LoadModel(CurrItem.get("file"), selectStudio.this);
						cloud.Addup(CurrItem.get("id"), CurrItem.get("laud"));
					}
					else{
						uiHand.obtainMessage(1,"积分不够！").sendToTarget();
					}
				}
			}
		});
        listview.setOnScrollListener(new AbsListView.OnScrollListener() 
        { 
          @Override 
          public void onScrollStateChanged(AbsListView view, int scrollState) { 
          } 

          @Override 
          public void onScroll(AbsListView view, int firstVisibleItem, 
            int visibleItemCount, int totalItemCount) { 

              // Paging needs a cloud to ask, a non-empty list, and a last page not yet reached.
              if(cloud==null || totalItemCount<=0 || IsEnd){
            	  return;
              }
              
              //滚动到底部时加载下一页
              if(firstVisibleItem+visibleItemCount==totalItemCount){
            	  Map<String,String> Item=group.get(totalItemCount-1);
            	  // Repeated callbacks at the bottom ask for the page after this row only once.
            	  if(!Item.get("id").equals(loadid)){
            		  loadid=Item.get("id");
            		  cloud.ListModel(loadid);
            	  }
              }
          } 
        }); 
    }
    
    public void Clear(){
    	IsEnd=false;
    	loadid="";
    	group.clear();
    }
    //每行格式: id,file,subject,label,laud; 行间以\r\n分隔
    public void AddItem(String data){
    	// The server answers "FAIL" when there are no more rows, which ends paging.
    	if(data.equals("FAIL")){
    		IsEnd=true;
    		return;
    	}
    	
		// Each line is split at successive commas, and the last field ends at ';'. For example,
		// "7,alg1.zip,Math,Algebra,5;\r\n" gives id 7, file alg1.zip, label Algebra, alias
		// "Algebra -- Math" and laud 5. Text after the final \r\n is not read.
		int count=0,start=0,j=0,k=0;
		int ret=data.indexOf("\r\n");
		while(ret!=-1){
			String param=data.substring(start,ret);
			Map<String,String> map = new HashMap<String,String>();
			
			k=param.indexOf(",");
			map.put("id", param.substring(0,k));
			j=k+1;
			
			k=param.indexOf(",",j);
			String subDir=param.substring(j,k);
			map.put("file", subDir);
			j=k+1;
		    
			k=param.indexOf(",",j);
			String subject=param.substring(j,k);
			j=k+1;		
			
			k=param.indexOf(",",j);
			map.put("alias", param.substring(j,k)+" -- "+subject);
			map.put("label", param.substring(j,k));
			j=k+1;
			
			k=param.indexOf(";",j);
			map.put("laud", param.substring(j,k));
				
		    group.add(map);
			count++;
			start=ret+2;
			ret=data.indexOf("\r\n", start);
		}
		
		// A full page holds 20 rows, so fewer means the server has nothing further.
		if(count<20){
			IsEnd=true;
		}
    	
		groupTree.notifyDataSetChanged();

    }
    
    /**
     * Unpacks under files/course/ and deletes the archive only when unpacking succeeds. It returns
     * the label's .math path, or an empty string on an I/O failure.
     */
    public String LoadCourse(File doc){
		String subDir=CurrItem.get("file");
		subDir=subDir.substring(0,subDir.length()-4);
		
		String basePath=myContext.getFilesDir().getPath() +"/course/";
		try {
		   upZipFile(doc,basePath);
		} 
		catch (IOException e) {
			return "";
		}
		doc.delete();
		
		subDir=basePath+subDir+"/"+CurrItem.get("label")+".math";
		return subDir;
    }
    
	public void upZipFile(File zipFile, String folderPath)throws ZipException,IOException {	
		File desDir = new File(folderPath); 
		if(!desDir.exists()){
			desDir.mkdirs();	
		}   
		// The trailing separator keeps the prefix check from accepting a sibling folder whose name
		// merely starts with "course".
		String desDirPath = desDir.getCanonicalPath() + File.separator;
		// Closing the ZipFile also closes the entry streams, so a failed write leaves none open.
		try (ZipFile   zf   =   new   ZipFile(zipFile)) {   
		for(Enumeration<?>   entries   =   zf.entries();entries.hasMoreElements();){ 
			ZipEntry entry = ((ZipEntry)entries.nextElement()); 
			InputStream in = zf.getInputStream(entry); 
			String str = folderPath + File.separator+ entry.getName(); 
			str = str.replace('\\', '/'); 
			
			File desFile= new File(str); 
			//跳过解压到目标目录之外的条目
			if(!desFile.getCanonicalPath().startsWith(desDirPath)){
				in.close();
				continue;
			}
			// A folder entry is made as a folder, so the files inside it can be written.
			if(entry.isDirectory()){
				desFile.mkdirs();
				in.close();
				continue;
			}
			// An existing file is reused; the FileOutputStream below truncates it before writing.
			if(!desFile.exists()){ 
				File fileParentDir = desFile.getParentFile(); 
				if(!fileParentDir.exists()){ 
					fileParentDir .mkdirs();
				}
				desFile.createNewFile(); 
			}  
			
			try (OutputStream out = new FileOutputStream(desFile)) {   
			// A new 1 MB buffer is allocated for each file entry.
			byte buffer[] = new byte[1024*1024]; 
			int realLength;   
			// read returns -1 at the end of the entry, which ends the copy loop.
			while ((realLength = in.read(buffer)) > 0) {   
				out.write(buffer, 0, realLength);   
			} 
			}   
			in.close();   
		} 
		}
	} 

}

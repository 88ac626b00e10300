/*
 * Shows a scrolling list of formulas that come either page by page from the cloud or from the
 * local notes folder, and applies a tapped row to the rest of the app. All rows live in one shared
 * data list, which is bound through FunAda for cloud results or SaveAda for local notes. A tap on
 * a local row replays its saved file through LoadFun; a tap on a cloud row writes its label and
 * fun to page, or runs its draw, shape and curve parts. The tap then posts message 100 to uiHand.
 * Reaching the bottom of a cloud list asks cloud for the next page, whose reply comes back through
 * AddItem. page, vCommand, cloud, manage and uiHand must be set before the first tap.
 */
package com.melralor.honors;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Search extends LinearLayout {
    public ListView listview;
    /**
     * Cloud rows hold fid and label, plus optional fun, laud, draw, shape and curve keys; local
     * rows hold only label and filepath, and the tap handler tests filepath first.
     */
    public List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    public SimpleAdapter FunAda;
    public CalculationPage page;
    public Geometry vCommand;
    public mycloud cloud;

    private Context mycontext;
    public SimpleAdapter SaveAda;
    public VertexManage manage;
    /**
     * Set when a reply is "FAIL" or brings fewer than 15 rows; it stops further page requests
     * until AddItem switches adapters and resets it.
     */
    private boolean IsEnd = false;
    /**
     * Highest fid already sent to cloud, so repeated onScroll calls while the bottom stays visible
     * request each page only once.
     */
    private int loadid = 0;
    public boolean isLocal;
    public Handler uiHand;
    public Handler myHand;

    /**
     * Only the attribute-set constructor inflates the layout and builds the adapters; with this
     * one listview and both adapters stay null.
     */
    public Search(Context context) {
        super(context);
    }

    public Search(Context context, AttributeSet attrs) {
        super(context,attrs);

        mycontext = context;
        // The layout must be attached to this view before findViewById can find helplist.
        inflate(context,R.layout.helptree,this);

        listview = (ListView)findViewById(R.id.helplist);

        FunAda = new SimpleAdapter(context, data,
                R.layout.listitem, new String[] { "label" }, new int[] { R.id.clouditem });

        SaveAda = new LocalSave(context, data,
                R.layout.save_item, new String[] { "label" }, new int[] { R.id.localitem });

        listview.setOnItemClickListener((parent, view, position, id) -> {
            Map<String, String> line = data.get(position);
            String path = line.get("filepath");

            // LoadFun returns 0 when the file applied no draw, shape or curve, so arg1 is 2; it is
            // 1 otherwise, including -1 for a missing or unreadable file.
            if(path!=null){
                if(LoadFun(line.get("filepath"))==0){
                    uiHand.obtainMessage(100,2,0).sendToTarget();
                }
                else{
                    uiHand.obtainMessage(100,1,0).sendToTarget();
                }
                return;
            }
            // The label goes to the page before fun, so a row with fun adds two lines and then
            // returns without looking at draw, shape or curve.
            String label = line.get("label");
            page.ResultLine(label,true);
            String fun = line.get("fun");
            if(fun!=null){
                page.ResultLine(fun,true);
                //重新计算，切换到计算页面
                uiHand.obtainMessage(100,2,0).sendToTarget();
                return;
            }
            // Without fun, draw, shape and curve can each apply in turn, and arg1 is then 1.
            String draw = line.get("draw");
            if(draw!=null){
                vCommand.RunCommand(draw);
            }
            String shape = line.get("shape");
            if(shape!=null){
                ResetShape(shape);
            }
            String curve = line.get("curve");
            if(curve!=null){
                ResetCurve(curve);
            }
            uiHand.obtainMessage(100,1,0).sendToTarget();
        });

        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging only runs for cloud lists that have not reached their last page.
                if(!isLocal && !IsEnd && cloud!=null){
                    if(totalItemCount>0)
                    {
                        // True only when the last row is on screen, e.g. first 10, visible 5,
                        // total 15.
                        if(firstVisibleItem+visibleItemCount == totalItemCount)
                        {
                            Map<String, String> lastLine = data.get(totalItemCount-1);
                            // The last row must carry a numeric fid here.
                            int fid = Integer.parseInt(lastLine.get("fid"));
                            // Example: last fid 30 and loadid 0 requests the page after 30 and
                            // stores 30, so later scroll events at the same bottom find 30<30
                            // false and send nothing.
                            if(loadid<fid){
                                cloud.LoadExpression(lastLine.get("fid"));
                                loadid = fid;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Meant for local rows: deletes the .math file, the sound folder's files, that folder, and
     * then the note folder, and only then drops the row.
     */
    public void Remove(int position) {
        Map<String, String> line = data.get(position);
        String filePath = line.get("filepath");
        File note = new File(filePath);
        String path = note.getParent();
        note.delete();
        // A folder can only be deleted once it is empty, so its files go first.
        File sound = new File(path + "/sound");
        if(sound.exists()){
            File[] files = sound.listFiles();
            for(File f : files){
                f.delete();
            }
            sound.delete();
        }
        // The note folder is deleted last, after its file and sound folder.
        note = new File(path);
        note.delete();
        data.remove(position);
        SaveAda.notifyDataSetChanged();
    }

    private void ResetShape(String fun)//重新绘制一个几何图形
    {
        manage.CurrentM = null;//each shape read is a model of its own, not the current one redone
        Mesh mesh = manage.CheckCurrent();
        // Input looks like <model>n</model> followed by a value list of two to four
        // comma-separated floats; +7 skips "<model>". Example:
        // "<model>3</model><value>1,2,0.5</value>" gives model 3 and params 1, 2 and 0.5. Any
        // model outside 0 to 7 leaves param untouched.
        int mid = fun.indexOf("<model>");
        int model = Integer.parseInt(fun.substring(mid+7,fun.indexOf("</model>")));
        int v1,v2,v3,v4,v5,v6;
        switch(model){
            case 1:
            case 3:
            case 7:
                // Searching from mid means the value list must come after the model tag.
                v1 = fun.indexOf("<value>", mid);
                v2 = fun.indexOf("</value>", mid);
                v3 = fun.indexOf(',', v1);
                mesh.param[0] = Float.parseFloat(fun.substring(v1 + 7, v3));
                v4 = v3 + 1;
                v5 = fun.indexOf(',', v4);
                mesh.param[1] = Float.parseFloat(fun.substring(v4, v5));
                v6 = v5 + 1;
                mesh.param[2] = Float.parseFloat(fun.substring(v6, v2));
                break;
            case 0:
            case 2:
            case 4:
                v1 = fun.indexOf("<value>", mid);
                v2 = fun.indexOf("</value>", mid);
                v3 = fun.indexOf(',', v1);
                mesh.param[0] = Float.parseFloat(fun.substring(v1 + 7, v3));
                v4 = v3 + 1;
                mesh.param[1] = Float.parseFloat(fun.substring(v4, v2));
                break;
            case 5:
                // Model 5 opens its values with "<values>", hence the offset of 8.
                v1 = fun.indexOf("<values>", mid);
                v2 = fun.indexOf("</value>", mid);
                v3 = fun.indexOf(',', v1);
                mesh.param[0] = Float.parseFloat(fun.substring(v1 + 8, v3));
                v4 = v3 + 1;
                v5 = fun.indexOf(',', v4);
                mesh.param[1] = Float.parseFloat(fun.substring(v4, v5));
                v6 = v5 + 1;
                mesh.param[2] = Float.parseFloat(fun.substring(v6, v2));
                break;
            case 6:
                v1 = fun.indexOf("<value>", mid);
                v2 = fun.indexOf("</value>", mid);
                v3 = fun.indexOf(',', v1);
                mesh.param[0] = Float.parseFloat(fun.substring(v1 + 7, v3));
                v4 = v3 + 1;
                v5 = fun.indexOf(',', v4);
                mesh.param[1] = Float.parseFloat(fun.substring(v4, v5));
                v6 = v5 + 1;
                int v7 = fun.indexOf(',', v6);
                mesh.param[2] = Float.parseFloat(fun.substring(v6,v7));
                int v8 = v7 + 1;
                mesh.param[3] = Float.parseFloat(fun.substring(v8, v2));
                break;
        }
        // Colour, ModelID and params must all be set before CreateModel builds the mesh at the
        // current zoom.
        mesh.SetColor(1.0f,0,0,1);
        mesh.ModelID = model;
        mesh.CreateModel(manage.Zoom);
    }
    /**
     * Pulls up to three parametric parts out of fun1, fun2 and fun3 tags; a part with either tag
     * missing is null. Example: "<fun1>cos(t)</fun1><fun2>sin(t)</fun2>" gives Fx "cos(t)", Fy
     * "sin(t)" and Fz null.
     */
    private void ResetCurve(String expression)
    {
        String Fx,Fy,Fz;
        //求X(T)
        int start = expression.indexOf("<fun1>");
        if(start>=0){
            int end = expression.indexOf("</fun1>");
            if(end>=0){
                Fx = expression.substring(start+6,end);
            }
            else
                Fx = null;
        }
        else
            Fx = null;
        //求Y(T)
        start = expression.indexOf("<fun2>");
        if(start>=0){
            int end = expression.indexOf("</fun2>");
            if(end>=0){
                Fy = expression.substring(start+6,end);
            }else
                Fy = null;
        }
        else
            Fy = null;
        //求Z(T)
        start = expression.indexOf("<fun3>");
        if(start>=0){
            int end = expression.indexOf("</fun3>");
            if(end>=0){
                Fz = expression.substring(start+6,end);
            }else
                Fz = null;
        }
        else
            Fz = null;
        manage.CreateCurve(Fx,Fy,Fz,null);
    }

    /**
     * Parses one page of a cloud reply and appends its rows to data; it does not clear rows
     * already there.
     */
    public void AddItem(String reply){
        if(reply.equals("FAIL")){
            IsEnd = true;
            return;
        }
        // The first cloud reply after a local list swaps the adapter in and restarts paging state.
        if(listview.getAdapter()!=FunAda){
            listview.setAdapter(FunAda);
            isLocal = false;
            IsEnd = false;
            loadid = 0;
        }
        // Entities arrive without the trailing semicolon, so only "&lt" and "&gt" are replaced.
        reply = reply.replace("&lt","<")
                .replace("&gt",">");
        // Each <tr>…</tr> pair becomes one row.
        int begin = reply.indexOf("<tr>");
        int over = reply.indexOf("</tr>");
        int count = 0;
        while(begin>=0&& over >=0){
            int s,e;
            Map<String, String> line = new HashMap<String, String>();

            s = reply.indexOf("<id>", begin);
            e = reply.indexOf("</id>", begin);
            // A field counts only if its closing tag lies inside the current row.
            if (s >= 0 && e >= 0 && e > begin && e < over) {
                line.put("fid", reply.substring(s + 4, e));
            }

            s = reply.indexOf("<label>", begin);
            e = reply.indexOf("</label>", begin);
            if (s >= 0 && e >= 0 && e > begin && e < over) {
                line.put("label", reply.substring(s + 7, e));
            }

            s = reply.indexOf("<fun>", begin);
            e = reply.indexOf("</fun>", begin);
            if (s >= 0 && e >= 0 && e > begin && e < over) {
                line.put("fun", reply.substring(s + 5, e));
            }

            s = reply.indexOf("<laud>", begin);
            e = reply.indexOf("</laud>", begin);
            if (s >= 0 && e >= 0 && e > begin && e < over) {
                line.put("laud", reply.substring(s + 6, e));
            }

            s = reply.indexOf("<draw>", begin);
            e = reply.indexOf("</draw>", begin);
            // For these optional parts the opening tag must also lie inside the row, so a later
            // row's part is never taken. Example: if this row has no draw but the next one does, s
            // is past over and the draw is skipped.
            if (s > begin && s < over && e > begin && e < over) {
                line.put("draw", reply.substring(s + 6, e));
            }

            s = reply.indexOf("<shape>", begin);
            e = reply.indexOf("</shape>", begin);
            if (s > begin && s < over && e > begin && e < over) {
                line.put("shape", reply.substring(s + 7, e));
            }

            s = reply.indexOf("<curve>", begin);
            e = reply.indexOf("</curve>", begin);
            if (s > begin && s < over && e > begin && e < over) {
                line.put("curve", reply.substring(s + 7, e));
            }

            data.add(line);
            // Once no further <tr> exists, begin is -1 and the loop ends whatever over holds.
            begin = reply.indexOf("<tr>",over);
            over = reply.indexOf("</tr>",begin);
            count ++;
        }
        // Example: a page of 12 rows sets IsEnd, so scrolling stops asking for more.
        if(count<15){//一次读取15条记录
            IsEnd = true;
        }
        FunAda.notifyDataSetChanged();
    }

    /**
     * Switches to local mode and lists each subfolder of files/notes as a row named after the
     * folder, with filepath folder/name.math. Returns true when at least one row was found; data
     * is cleared even if the folder is missing.
     */
    public boolean Local(){
        isLocal = true;
        loadid = 0;
        data.clear();
        listview.setAdapter(SaveAda);

        String path = mycontext.getFilesDir().getPath() +"/notes";
        File notesdir = new File(path);
        if(notesdir.exists()){
            File[] files = notesdir.listFiles();
            for(File f : files){
                if(f.isDirectory()){
                    String name = f.getName();
                    Map<String, String> line = new HashMap<String, String>();
                    line.put("label",name);
                    line.put("filepath",f.getPath() + "/" + name + ".math");
                    data.add(line);
                }
            }
            SaveAda.notifyDataSetChanged();
        }
        return data.size()==0?false:true;
    }

    /**
     * Reads the whole file as UTF-8 and applies its tags in file order. fun goes to the page, draw
     * to vCommand, and shape and curve are rebuilt. Returns -1 if the file is missing or a read
     * fails; otherwise it returns the kind of the last draw, shape or curve applied (1, 2 or 3),
     * or 0 if there were none. Example: a fun followed by a shape returns 2.
     */
    public int LoadFun(String path)
    {
        File file = new File(path);
        if(file.exists()){
            String strLine;
            try {
                FileInputStream fis = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
                // The buffer is sized by byte length, which is at least the UTF-8 character count;
                // trailing unused chars stay as zero characters. Reads go on until the end.
                int len = (int) file.length();
                char[] content = new char[len];
                int got = 0, n;
                while (got < len && (n = isr.read(content, got, len - got)) > 0)
                    got += n;
                strLine = String.valueOf(content);
                fis.close();
                isr.close();
            } catch (java.io.IOException e) {
                e.printStackTrace();
                return -1;
            }
            int RunCode = 0;
            int start = 0;
            int end = 0;
            // Each pass takes the next "<…>" token. Known opening tags jump past their closing
            // tag, label text is skipped, and other tokens such as "</tr>" are passed over by
            // their length. The loop stops when no '<' or '>' remains.
            while(start>=0&&end>=0){
                start = strLine.indexOf('<',start);
                end = strLine.indexOf('>',start);
                if(start>=0&&end>=0){
                    String token = strLine.substring(start,end+1);
                    switch(token){
                        case "<tr>":
                            start += 4;
                            break;
                        case "<label>":
                            end = strLine.indexOf("</label>", start);
                            start = end + 8;
                            break;
                        case "<fun>":
                            end = strLine.indexOf("</fun>", start);
                            page.ResultLine(strLine.substring(start+5, end), true);
                            start = end + 6;
                            break;
                        case "<draw>":
                            end = strLine.indexOf("</draw>", start);
                            vCommand.RunCommand(strLine.substring(start+6, end));
                            start = end + 7;
                            RunCode = 1;
                            break;
                        case "<shape>":
                            end = strLine.indexOf("</shape>", start);
                            ResetShape(strLine.substring(start+7, end));
                            start = end + 8;
                            RunCode = 2;
                            break;
                        case "<curve>":
                            end = strLine.indexOf("</curve>", start);
                            ResetCurve(strLine.substring(start+7, end));
                            start = end + 8;
                            RunCode = 3;
                            break;
                        default:
                            start +=token.length();
                            break;
                    }
                }
            }
            return RunCode;
        }
        return -1;
    }

}

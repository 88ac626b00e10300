/*
 * A custom LinearLayout that shows a collapsible help index read from the asset file "help.math".
 * LoadHelp parses the file once into the flat list help, where each node is a map holding id,
 * parent, rank, expand and content. The list help_preview holds the rows currently shown and is
 * the data behind helpAdapter. ShowHelp must run before anything appears, since it first sets the
 * adapter. After that, each row click goes through HelpChange, which toggles a node and inserts or
 * removes its children in help_preview.
 */
package com.melralor.honors;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//帮助系统，以树形目录进行索引
public class HelpTree extends LinearLayout {
	private Context mycontext;
	//使用List来保存读取到的数据
	private List<Map<String, Object>> help = new ArrayList<Map<String, Object>>();
	//使用List保存当前窗体所需要的数据
	private List<Map<String, Object>> help_preview = new ArrayList<Map<String, Object>>();
	//创建一个ListView对象
	private ListView listview;
	//创建一个Hash表达式，用于分类和查找帮助功能
	private HashMap<String, String> quick = new HashMap<String, String>();
	//帮助条目的适配器
	public TreeAdapter helpAdapter;
	//默认的构造函数，此处没有实现具体的代码
	public HelpTree(Context context) {
		super(context);
	}
     //实际起作用的构造函数
	public HelpTree(final Context context, AttributeSet attrs) {
		//其中，context是一个上下文对象，布局加载器LayoutInflater调用它加载一个布局文件
		//attrs是Android系统调用该构造函数时自动添加
		super(context, attrs);
		//保存上下文，用于读取帮助文件
		mycontext=context;
		//加载布局文件
		inflate(context, R.layout.helptree, this);
		//获取ListView对象
		listview = (ListView) findViewById(R.id.helplist);
		//创建一个自定义的展开树对象，并设置回调函数
		helpAdapter = new TreeAdapter(mycontext, help_preview, R.layout.helpitem, new String[] { "expand", "content" }, new int[] { R.id.checkBox, R.id.textView19 });
		// The adapter keeps a link back to this view.
		helpAdapter.helptree = this;
		//加载帮助信息
		LoadHelp();
		//设置ListView的点击事件
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HelpChange(position, view);
			}
		});
	}

	//显示帮助列表
	public void ShowHelp() {
		// Rebuilds the visible rows from scratch, keeping only the root and the title nodes. The
		// ranks are compared by identity against the same literals that LoadHelp stores.
		help_preview.clear();
		//筛选节点，仅保留根节点和一级节点，其余内容隐藏，等待用户点击一级节点
		for (int i = 0; i < help.size(); i++) {
			String rank = (String) help.get(i).get("rank");
			if (rank == "root" || rank == "first") 
				help_preview.add(help.get(i));
		}
		//给ListView设置一个自定义的适配器
		listview.setAdapter(helpAdapter);
	}

	//帮助条目点击事件的监听
	public void HelpChange(int position, View view) {
		//首先获取用户点击的是哪个节点，并根据该节点更改数据
		Map<String, Object> item = help_preview.get(position);
		String rank = (String) item.get("rank");
		CheckBox box = ((CheckBox) view.findViewById(R.id.checkBox));
		boolean expand = (Boolean) item.get("expand");
		// If the stored flag still matches the box, the box is flipped along with the flag.
		// Otherwise only the flag is flipped, so the two end up agreeing.
		if (expand == box.isChecked()) {
			box.setChecked(!expand);
			item.put("expand", !expand);
		} else
			item.put("expand", !expand);
		//根据父节点进行分类讨论
		if (rank == "label") {
			//标签节点，展开文本，使得其能够显示帮助信息
			TextView label = (TextView) view.findViewById(R.id.textView19);
			// This uses the value from before the toggle. A label that was collapsed is now shown
			// on several lines, and one that was expanded returns to a single line.
			label.setSingleLine(expand);
			label.setWidth(view.getWidth() * 88 / 100);
		} else if (rank != "root") {
			//一级节点，展开或折叠其子节点
			//ChangeRank or Delete 
			if (expand)
				DeleteItem(position);
			else
				ChangeRank(position);
		} 
	}
	//*************************************改变节点层级*********************************
	private void ChangeRank(int position) {
		// Children are inserted directly after the clicked row, in the order they appear in help.
		// For example, a title at position 2 with labels 4 and 5 places them at positions 3 and 4.
		int id = (Integer) help_preview.get(position).get("id");
		//将所属节点下所有的子节点按顺序全部加入
		for (int i = 0; i < help.size(); i++) {
			int parent = (Integer) help.get(i).get("parent");
			if (parent == id) {
				position++;
				help_preview.add(position, help.get(i));
			}
		}

		//折叠多级目录
		for (int i = 0; i < help_preview.size(); i++) {
			Map<String, Object> item = help_preview.get(i);
			String rank = (String) item.get("rank");
			// Every label is collapsed again, so no row keeps an expanded state from before the
			// list changed.
			if (rank == "label")
				item.put("expand", false);
		}
		
		//向ListView对象中添加项目
		listview.setAdapter(helpAdapter);
	}
	//************************************删除子节点***********************************
	private void DeleteItem(int position) {
		int id = (Integer) help_preview.get(position).get("id");
		//删除所有属于id节点的下级节点
		for (int i = 0; i < help_preview.size(); i++) {
			int parent = (Integer) help_preview.get(i).get("parent");
			if (parent == id) {
				// Stepping i back stops the item that slides into the removed slot from being
				// skipped.
				help_preview.remove(i);
				i--;
			}
		}
		
		//重新收缩多级目录
		for (int i = 0; i < help_preview.size(); i++) {
			Map<String, Object> item = help_preview.get(i);
			String rank = (String) item.get("rank");
			if (rank == "label")
				item.put("expand", false);
		}
		
		//添加项目
		listview.setAdapter(helpAdapter);
	}
	//***********************************加载帮助文件************************************
	private void LoadHelp() {
		//读取帮助文件
		AssetManager assets = mycontext.getAssets();
		try {
			//获取一个帮助输入流，并把该文件以一个byte数组的形式读入
			InputStream file = assets.open("help.math");
			// The buffer size comes from available(), and a single read() fills it. The whole
			// asset is then decoded as UTF-8.
			byte[] buff = new byte[file.available()];
			file.read(buff);
			file.close();
			//再转换成字符串进行分析
			String allHelp = new String(buff, "UTF-8");
			//表格第一个节点
			int start = allHelp.indexOf("<tr>");
			int end = allHelp.indexOf("</tr");
			//为默认帮助添加新节点
			Map<String, Object> helpItem = new HashMap<String, Object>();
			helpItem.put("id", 0);
			helpItem.put("parent", -1);
			helpItem.put("rank", "root");
			helpItem.put("expand", false);
			helpItem.put("content", "使用说明:点击展开,再点击折叠");
			help.add(helpItem);
			//初始化索引
			int current = 1;
			// Each <tr> block becomes one title node, followed by its labels. Ids are given in
			// document order. For example, a first block with two labels gives the title id 1 and
			// the labels 2 and 3, and the next title gets id 4.
			while (start >= 0 && end >= 0) {
				helpItem = new HashMap<String, Object>();

				//一级节点的添加
				int startTitle = allHelp.indexOf("<title>", start);
				int endTitle = allHelp.indexOf("</title>", start);
				//分配节点的编号
				helpItem.put("id", current);
				int first = current;
				current = current + 1;
				helpItem.put("parent", 0);
				helpItem.put("rank", "first");
				helpItem.put("expand", false);
				// 7 is the length of "<title>".
				helpItem.put("content", allHelp.substring(startTitle + 7, endTitle));
				help.add(helpItem);

				//二级节点的插入
				int startLabel = allHelp.indexOf("<label>", endTitle);
				int endLabel = allHelp.indexOf("</label", endTitle + 1);
				// Labels are taken only while they fall inside the current block.
				while (startLabel > start && endLabel < end) {
					helpItem = new HashMap<String, Object>();
					helpItem.put("id", current);
					//分配各节点的父节点号码
					helpItem.put("parent", first);
					helpItem.put("rank", "label");
					helpItem.put("expand", false);
					helpItem.put("content", allHelp.substring(startLabel + 7, endLabel));
					help.add(helpItem);
					//创建新的标签节点
					startLabel = allHelp.indexOf("<label>", endLabel);
					endLabel = allHelp.indexOf("</label>", endLabel + 1);
					current = current + 1;
				}

				start = allHelp.indexOf("<tr>", end);
				end = allHelp.indexOf("</tr>", end + 1);
			}
			//目录索引
			int keyStart = allHelp.indexOf("<key>");
			int keyEnd = allHelp.indexOf("</key>");
			// Skips the <key> tag plus one following character. Each line after it is read as
			// key:value.
			keyStart = keyStart + 6;
			while (keyStart < keyEnd) {
				int keyIndex = allHelp.indexOf(":", keyStart);
				int keyRet = allHelp.indexOf("\n", keyIndex);
				String key = allHelp.substring(keyStart, keyIndex).trim();
				keyStart = keyRet + 1;
				// The value runs from just after the colon up to and including the newline.
				String value = allHelp.substring(keyIndex + 1, keyStart);
				quick.put(key, value);
			}
		} catch (IOException e) {
			// On failure, help keeps whatever nodes had already been added.
			e.printStackTrace();
		}
	}
}

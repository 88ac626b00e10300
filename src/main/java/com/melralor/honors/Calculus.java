/*
 * A LinearLayout that inflates a calculation page and a menu button. The button opens a popup
 * list, and the chosen position selects a huahua transformation to apply to the page's current
 * text. Non-empty results are appended as a new line through page.ResultLine. After each choice,
 * huahua's error text is shown in page.mind if present; otherwise uiHand gets message 50. uiHand
 * is public and must be set by outside code before any menu item is picked.
 */
package com.melralor.honors;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

public class Calculus extends LinearLayout {
	private Context mycontext;
	public ImageButton MenuBtn;
	public CalculationPage page;
	public Handler uiHand;
	public HelpTree help;


	public Calculus(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mycontext = context;

		inflate(context, R.layout.calcultion, this);
		page = (CalculationPage)findViewById(R.id.reckon_page);
		MenuBtn = (ImageButton)findViewById(R.id.menu_btn);
		// Gives the page a reference to the same button instance.
		page.MenuBtn = MenuBtn;
		page.setBackgroundColor(Color.WHITE);
		MenuBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showPopMenu(MenuBtn);
			}});
	}


	
	private void showPopMenu(View anchor) {
        View contentView = LayoutInflater.from(mycontext).
        		inflate(R.layout.pop_menu, null);
        // The last argument makes the popup focusable, so it takes input focus while shown.
        PopupWindow popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
       	ListView List = contentView.findViewById(R.id.flase_menu);
       	List.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@SuppressWarnings("rawtypes")
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id)
				{
					String text = page.getText().toString();
					// Returns before dismiss, so with an empty page the popup stays open.
					if (text.isEmpty())
						return;
					// (char)10 is '\n'; text with no line break gets one appended, e.g. "x+1"
					// becomes "x+1\n".
					if (text.indexOf((char)10) < 0)
						text += "\n";
					switch(position){
					case 0: //集合扩散
						// An integral keeps only the part before its first '=', e.g. "∫x dx=y\n"
						// becomes "∫x dx". Other text needs an '=' and no '〔' or '｜'; otherwise
						// the case ends without a message 12.
						if (text.charAt(0) == '∫') {
							int i = text.indexOf('=');
							if (i > 0) text = text.substring(0, i);
						}
						else {
							if (text.indexOf('=') < 0 || text.indexOf('〔') >= 0 || text.indexOf('｜') >= 0)
								break;
							text = GetGroup(text);
						}

						if (text != null) uiHand.obtainMessage(12, text).sendToTarget();
						break;
					case 1: //分配律扩展
						// Cases 1 to 5 share one rule: an empty huahua result adds nothing, and
						// any other result is appended after the source text as a new line.
						String se = huahua.MultiExpand(text);
						if (!se.isEmpty())
							page.ResultLine(text + se + "\n");
						break;
					case 2: //多项式合幵
						String sm = huahua.MultiMerge(text);
						if (!sm.isEmpty())
							page.ResultLine(text + sm + "\n");
						break;
					case 3: //合并式提乘积
						String sf = huahua.MultiFraction(text);
						if (!sf.isEmpty())
							page.ResultLine(text + sf + "\n");
						break;
						
					case 4: //多项式规整
						String sr = huahua.MultiReduce(text);
						if (!sr.isEmpty())
							page.ResultLine(text + sr + "\n");
						break;

					case 5: //多项移位
						String sp = huahua.MultiMove(text);
						if (!sp.isEmpty())
							page.ResultLine(text + sp + "\n");
						break;

					case 6: //代换
						// The line at selectLine - 1 is substituted into the current text; with
						// selectLine 0 there is no such line, so only a notice is shown.
						if (page.selectLine > 0) {
							String ss = huahua.Substitution(page.lines.get(page.selectLine - 1), text);
							if (!ss.isEmpty())
								page.ResultLine(text + ss + "\n");
						} else
							page.mind.setText("上行无方程式！");
						break;
					}
					// Runs after every position, including the early breaks, so each completed
					// choice ends with either an error display or message 50, and then dismissal.
					String info = huahua.GetErrorMsg();
					if (info != null)
						page.mind.setText(info);
					else
						uiHand.sendEmptyMessage(50);
					popupWindow.dismiss();
				}});

        // Shifts the popup left by the anchor width plus 80dp and up by the anchor height. Near
        // the bottom, y is recomputed: with Density 2, sHeight 1600, anchor y 1500 and height 100,
        // y = 1600 - 440 - 1600 = -440, so the popup top sits 220dp above the screen bottom.
        int x = - anchor.getWidth() - (int)(Global.Density * 80);
        int y = - anchor.getHeight();
        if (anchor.getY() + Global.Density * 200 > Global.sHeight)
        	y = (int)(Global.sHeight - Global.Density * 220 - (anchor.getY() + anchor.getHeight()));
        popupWindow.showAsDropDown(anchor, x, y, Gravity.START);
	}
	
	/**
	 * Skips inflation, so page and MenuBtn stay null and the menu is never wired.
	 */
	public Calculus(Context context) {
		super(context);
		this.mycontext = context;
	}
	
	/**
	 * Doubled form feeds must be removed before single ones become newlines; in the reverse order
	 * they would turn into blank lines. Example: "{a\fb\f\f" becomes "a\nb".
	 */
	public String GetGroup(String text) {
		text = text.replace("\f\f", "");
		text = text.replace("\f", "\n");
		if (text.charAt(0) == '{') {
			text = text.substring(1);
		}
		return text;
	}
	
}

package com.melralor.honors;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * 计算页：lines 存放已完成的行（"算式\n结果\n"，声音行 "@文件\t时长"），编辑框的文字是
 * 选中的行 selectLine；selectLine==lines.size() 为正在输入的新行。整页由 onDraw 按
 * calc.cpp 开头注释所述的格式绘出（上标指数、带横线与次数的根号、对数的底）。
 */
public class CalculationPage extends AppCompatEditText {
	public List<String> lines = new ArrayList<>();
	public int selectLine = 0;
	public boolean isUpdate = false;
	public Mind mind;
	public ImageButton MenuBtn, delete_bn;
	public Handler uiHand;

	/* SoundPlay 的消息：0 录音计时(arg1 半秒数, arg2 行号)，1 结束(arg1 行号)，-1 无法录音 */
	public Handler speechHand = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					int n = msg.arg2;
					if (n >= 0 && n < lines.size() && lines.get(n).startsWith("@")) {
						String line = lines.get(n);
						int sec = msg.arg1 / 2, tab = line.indexOf('\t');
						lines.set(n, (tab < 0 ? line + "\t" : line.substring(0, tab + 1))
								+ String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60));
					}
					break;
				case 1: // 播放的行结束只停播放；录音的行结束才取消语音
					if (msg.arg1 == playing)
						playing = -1;
					else if (mind != null && mind.speech != null && mind.speech.isChecked())
						mind.speech.setChecked(false);
					break;
				case -1:
					if (mind != null)
						mind.setText("无法录音，请检查录音权限！");
					break;
			}
			invalidate();
			return false;
		}
	});

	private static boolean coreReady = false;
	private String ErrorMsg = null;
	private String draft = "";          // 选中旧行时暂存的输入行
	private float offsetY = 0;          // 页面滚动量
	private boolean follow = false;     // 下次绘制时让选中行可见
	private boolean ready;              // 构造完成后才接管 setText
	private int playing = -1;           // 正在播放的声音行
	private float tapX = -1, tapY;
	private float[] posX, posY;         // 选中行各光标位置的坐标（最近一次绘制）
	private float caretX = -1, caretY, caretSize;
	private GestureDetector gestureScanner;

	public CalculationPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		setShowSoftInputOnFocus(false);
		gestureScanner = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				tapX = e.getX();
				tapY = e.getY();
				return super.onSingleTapUp(e);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				//上下拖动翻页
				offsetY += distanceY;
				invalidate();
				return super.onScroll(e1, e2, distanceX, distanceY);
			}
		});
		ready = true;
	}

	/**
	 * 外部设置文字（删除键、选行）后，光标放到首行末尾；同一文字重设时光标不动。
	 */
	@Override
	public void setText(CharSequence text, BufferType type) {
		if (!ready) {
			super.setText(text, type);
			return;
		}
		int sel = getSelectionStart();
		boolean same = text != null && getText() != null && getText().toString().contentEquals(text);
		super.setText(text, type);
		if (same && sel >= 0 && sel <= length())
			setSelection(sel);
		else
			setSelection(RowEnd(getText().toString()));
		follow = true;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureScanner.onTouchEvent(event);
		super.onTouchEvent(event);
		// 在 EditText 自己定位光标之后再按页面的排版选行、放光标
		if (tapX >= 0) {
			TapLine(tapX, tapY + offsetY);
			tapX = -1;
		}
		return true;
	}

	public void InputKey(int primaryCode, int[] keyCodes) {
		if (getText().toString().startsWith("@"))
			Select(lines.size());
		Editable tmp = getText();
		String content = tmp.toString();
		int start = getSelectionStart();
		if (start < 0 || start > content.length())
			start = content.length();
		String row = content.substring(0, RowEnd(content));

		switch (primaryCode) {
			case 40: // ( 成对输入
				tmp.insert(start, "()");
				setSelection(start + 1);
				break;
			case 41: // ) 已成对时只越过
				if (start < content.length() && content.charAt(start) == ')')
					setSelection(start + 1);
				else
					tmp.insert(start, ")");
				break;
			case 91: // 区间 ;[a,b]
				tmp.insert(start, ";[,]");
				setSelection(start + 2);
				break;
			case 123: // 方程组 {…\f…\f\f
				if (start == 0 && !content.startsWith("{")) {
					tmp.insert(0, "{\f\f");
					setSelection(1);
				} else
					ErrorMsg = "方程组须从行首输入！";
				break;
			case 12: // 方程组的下一个方程
				if (row.startsWith("{") && start >= 1 && start <= row.lastIndexOf("\f\f")) {
					tmp.insert(start, "\f");
					setSelection(start + 1);
				} else
					ErrorMsg = "此处不支持的格式！";
				break;
			case 10013: // 指数
				if (Count(content, (char) 0x05, start) > Count(content, (char) 0x06, start))
					ErrorMsg = "此处不支持的格式！";
				else {
					tmp.insert(start, "\u0005\u0006");
					setSelection(start + 1);
				}
				break;
			case 10030: // √
				tmp.insert(start, "√\t\t");
				setSelection(start + 1);
				break;
			case 13266: // ㏒
				if (start > 0 && content.charAt(start - 1) == 0x33d2)
					break;
				tmp.insert(start, "㏒\t");
				setSelection(start + 1);
				break;
			case 10016: // π
				tmp.insert(start, "π");
				break;
			case 10017: // ∞
				tmp.insert(start, "∞");
				break;
			case 10022: // γ
				tmp.insert(start, "γ");
				break;
			case 10023: // θ
				tmp.insert(start, "θ");
				break;
			case Keyboard.KEYCODE_DELETE: // DEL
				Delete(tmp, content, start);
				break;
			case 9: // TAB 跳出括号、指数、根号、对数底、区间
				int next = -1;
				for (int i = start; i < row.length() && next < 0; i++) {
					if (row.startsWith("\f\f", i))
						next = row.length(); // 方程组的结尾
					else if (")],\t\f\u0006".indexOf(row.charAt(i)) >= 0)
						next = i + 1;
				}
				setSelection(next < 0 ? row.length() : next);
				break;
			case 13: // OK
				Reckon();
				break;
			default:
				if (primaryCode > 0)
					tmp.insert(start, Character.toString((char) primaryCode));
				break;
		}
		if (ErrorMsg != null) {
			if (mind != null)
				mind.setText(ErrorMsg);
			ErrorMsg = null;
		}
		follow = true;
		invalidate();
	}

	public void Insert(CharSequence text) {
		if (getText().toString().startsWith("@"))
			Select(lines.size());
		int start = getSelectionStart();
		if (start < 0)
			start = length();
		getText().insert(start, text);
		// 函数名 sin() 等：光标放进括号
		if (text.toString().endsWith("()"))
			setSelection(start + text.length() - 1);
		else
			setSelection(start + text.length());
		follow = true;
		invalidate();
	}

	/** Calculus 的改写结果 "行\n结果\n"：替换选中行或加为新行 */
	public void ResultLine(String text) {
		if (text == null || text.isEmpty())
			return;
		AddLine(text.endsWith("\n") ? text : text + "\n");
	}

	/** 公式列表或笔记中存的行：comput 为真时重新计算后加到页末，不动正在输入的行 */
	public void ResultLine(String text, boolean comput) {
		if (!comput) {
			ResultLine(text);
			return;
		}
		if (text == null || text.trim().isEmpty())
			return;
		String line = text;
		if (line.charAt(0) != '@') {
			if (!line.endsWith("\n"))
				line += "\n";
			String exp = line.substring(0, line.indexOf('\n'));
			String answer = exp.isEmpty() ? null : Work(exp);
			if (answer != null)
				line = exp + "\n" + answer + "\n";
		}
		Append(line);
	}

	public void ClearLine() {
		lines.clear();
		selectLine = 0;
		draft = "";
		offsetY = 0;
		playing = -1;
		setText("");
		UpdateDelete();
	}

	/** 旋转后重新排版 */
	public void ResetBack() {
		posX = null;
		offsetY = 0;
		follow = true;
		requestLayout();
		invalidate();
	}

	public int InputSpeech(String filename) {
		Append("@" + filename + "\t");
		return lines.size() - 1;
	}

	/** 将整页画成 JPEG 存到外部存储，如 OpenGLRenderer.Snap，经 uiHand 报告路径 */
	public void SaveBitmap(String title) {
		TextPaint tp = new TextPaint(getPaint());
		float[] tops = Tops(tp);
		int w = getWidth() > 0 ? getWidth() : (int) Global.sWidth;
		if (w <= 0)
			w = 720;
		int h = (int) (tops[tops.length - 1] + tp.getTextSize());
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.WHITE);
		DrawPage(canvas, tp, tops, false);
		try {
			String name = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
			if (title == null || title.isEmpty())
				name += "page_" + String.valueOf(System.currentTimeMillis()).substring(4, 10) + ".jpg";
			else
				name += title + ".jpg";
			File file = new File(name);
			FileOutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			// 插入图库
			getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
			uiHand.obtainMessage(1, "文件保存到:" + file.getPath()).sendToTarget();
		} catch (Exception e) {
			uiHand.obtainMessage(1, "图片保存失败！").sendToTarget();
		}
	}

	// 删除光标前的字符；格式标记成对删除，闭合标记只让光标左移
	private void Delete(Editable tmp, String content, int start) {
		if (start <= 0)
			return;
		String after = content.substring(start);
		switch (content.charAt(start - 1)) {
			case '(':
				if (after.startsWith(")"))
					tmp.delete(start - 1, start + 1);
				break;
			case 0x05:
				if (after.startsWith("\u0006"))
					tmp.delete(start - 1, start + 1);
				break;
			case 0x221a: // √
				if (after.startsWith("\t\t"))
					tmp.delete(start - 1, start + 2);
				break;
			case 0x33d2: // ㏒
				if (after.startsWith("\t"))
					tmp.delete(start - 1, start + 1);
				break;
			case '{':
				if (after.equals("\f\f") || after.startsWith("\f\f\n"))
					tmp.delete(start - 1, start + 2);
				break;
			case '[':
				if (start >= 2 && after.startsWith(",]") && content.charAt(start - 2) == ';')
					tmp.delete(start - 2, start + 2);
				break;
			case ')':
			case ']':
			case ',':
			case 0x06:
			case '\t':
				setSelection(start - 1);
				break;
			case '\f':
				if (after.startsWith("\f\f"))
					tmp.delete(start - 1, start);
				else
					setSelection(start - 1);
				break;
			default:
				tmp.delete(start - 1, start);
		}
	}

	// 回车：算式或赋值交给 Comput，方程或方程组交给 EquationComput
	private void Reckon() {
		String text = getText().toString();
		String exp = text.substring(0, RowEnd(text));
		if (exp.isEmpty())
			return;
		String answer = Work(exp);
		if (answer == null) {
			String info = huahua.GetErrorMsg();
			ErrorMsg = info != null ? info : "无法计算此式！";
			return;
		}
		AddLine(exp + "\n" + answer + "\n");
	}

	private String Work(String exp) {
		if (!coreReady) {
			huahua.InitCore();
			coreReady = true;
		}
		MainActivity main = Main();
		huahua.SetDecim(main != null && main.cloud != null ? main.cloud.decim : 4);
		String answer;
		int i = exp.indexOf('=');
		char c = exp.charAt(0);
		// 单字母变量赋值 a=… 右边不再出现该字母；其余带 = 的为方程
		boolean assign = i == 1 && Character.isLetter(c) && exp.indexOf(c, 2) < 0 && exp.indexOf('=', 2) < 0;
		if (c == '{' || i >= 0 && !assign)
			answer = huahua.EquationComput(exp, "");
		else
			answer = huahua.Comput(exp);
		return answer == null || answer.isEmpty() ? null : answer;
	}

	private MainActivity Main() {
		Context c = getContext();
		while (c instanceof ContextWrapper) {
			if (c instanceof MainActivity)
				return (MainActivity) c;
			c = ((ContextWrapper) c).getBaseContext();
		}
		return null;
	}

	// 完成的行写回选中的旧行，或加为新行，然后回到输入行
	private void AddLine(String line) {
		if (selectLine < lines.size()) {
			lines.set(selectLine, line);
			selectLine = lines.size();
			setText(draft);
			draft = "";
		} else {
			lines.add(line);
			selectLine = lines.size();
			setText("");
		}
		UpdateDelete();
	}

	// 加到页末，正在输入的行保持不变
	private void Append(String line) {
		lines.add(line);
		if (selectLine == lines.size() - 1)
			selectLine = lines.size();
		UpdateDelete();
		follow = true;
		invalidate();
	}

	private void Select(int index) {
		String text = getText().toString();
		if (selectLine < lines.size()) {
			if (!text.isEmpty())
				lines.set(selectLine, text);
		} else
			draft = text;
		selectLine = index;
		posX = null;
		setText(index < lines.size() ? lines.get(index) : draft);
	}

	// 点击：选中所在的行；已选中的行按上次绘制的坐标放光标；声音行播放
	private void TapLine(float x, float y) {
		float[] tops = Tops(getPaint());
		int index = lines.size();
		for (int i = 0; i < lines.size(); i++) {
			if (y < tops[i + 1]) {
				index = i;
				break;
			}
		}
		if (index != selectLine)
			Select(index);
		else if (posX != null) {
			int best = -1;
			float d = Float.MAX_VALUE, rowH = tops[tops.length - 1] - tops[tops.length - 2];
			for (int i = 0; i < posX.length; i++) {
				if (posY[i] > 0 && Math.abs(posY[i] - y) < rowH && Math.abs(posX[i] - x) < d) {
					d = Math.abs(posX[i] - x);
					best = i;
				}
			}
			if (best >= 0 && best <= length())
				setSelection(best);
		}
		if (index < lines.size() && lines.get(index).startsWith("@") && mind != null) {
			String line = lines.get(index);
			int tab = line.indexOf('\t');
			mind.play.startPlaying(line.substring(1, tab < 0 ? line.length() : tab), index);
			playing = index;
		}
		invalidate();
	}

	private void UpdateDelete() {
		if (delete_bn != null)
			delete_bn.setEnabled(!lines.isEmpty());
	}

	private String Entry(int i) {
		if (i == selectLine)
			return getText().toString();
		return i < lines.size() ? lines.get(i) : draft;
	}

	private static int RowEnd(String text) {
		int n = text.indexOf('\n');
		return n < 0 ? text.length() : n;
	}

	private static int Count(String s, char c, int end) {
		int n = 0;
		for (int i = 0; i < end; i++)
			if (s.charAt(i) == c)
				n++;
		return n;
	}

	private static float RowHeight(TextPaint tp) {
		Paint.FontMetrics fm = tp.getFontMetrics();
		return fm.descent - fm.ascent + tp.getTextSize() * 0.6f;
	}

	// 一行文字的显示行数：按 \n 分段，每段再按 \f 分行（方程组末尾的 \f\f 不算）
	private static int Rows(String text) {
		if (text.startsWith("@"))
			return 1;
		int rows = 0, from = 0;
		do {
			int end = text.indexOf('\n', from);
			if (end < 0)
				end = text.length();
			rows += Parts(text, from, end).size();
			from = end + 1;
		} while (from < text.length());
		return rows;
	}

	// 段 [from,end) 中各显示行的起止位置
	private static List<int[]> Parts(String text, int from, int end) {
		List<int[]> parts = new ArrayList<>();
		int b = from < end && text.charAt(from) == '{' ? from + 1 : from;
		int e = end;
		if (text.startsWith("\f\f", e - 2) && e - 2 >= b)
			e -= 2;
		else if (e - 1 >= b && text.charAt(e - 1) == '\f')
			e--;
		while (true) {
			int f = text.indexOf('\f', b);
			if (f < 0 || f >= e) {
				parts.add(new int[]{b, e});
				break;
			}
			parts.add(new int[]{b, f});
			b = f + 1;
		}
		return parts;
	}

	// 各行顶端的位置；最后一项为页底
	private float[] Tops(TextPaint tp) {
		float rowH = RowHeight(tp);
		if (selectLine > lines.size())
			selectLine = lines.size();
		float[] tops = new float[lines.size() + 3];
		tops[0] = getPaddingTop();
		for (int i = 0; i <= lines.size(); i++)
			tops[i + 1] = tops[i] + Rows(Entry(i)) * rowH;
		tops[lines.size() + 2] = tops[lines.size() + 1] + rowH;
		return tops;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isUpdate) {
			isUpdate = false;
			follow = true;
			UpdateDelete();
		}
		TextPaint tp = getPaint();
		float[] tops = Tops(tp);
		float h = getHeight();
		if (follow) {
			follow = false;
			if (tops[selectLine + 1] - offsetY > h)
				offsetY = tops[selectLine + 1] - h;
			if (tops[selectLine] < offsetY)
				offsetY = tops[selectLine];
		}
		if (offsetY > tops[lines.size() + 1] - h)
			offsetY = tops[lines.size() + 1] - h;
		if (offsetY < 0)
			offsetY = 0;
		canvas.save();
		// 不用 EditText 自己的滚动，按页面滚动量绘制
		canvas.translate(getScrollX(), getScrollY() - offsetY);
		DrawPage(canvas, tp, tops, true);
		canvas.restore();
	}

	private void DrawPage(Canvas canvas, TextPaint tp, float[] tops, boolean cursor) {
		int color = tp.getColor();
		float size = tp.getTextSize();
		Paint.FontMetrics fm = tp.getFontMetrics();
		float rowH = RowHeight(tp), base = size * 0.45f - fm.ascent, left = getPaddingLeft();
		tp.setStrokeWidth(Math.max(1, size / 16));
		caretX = -1;
		for (int i = 0; i <= lines.size(); i++) {
			String text = Entry(i);
			boolean sel = cursor && i == selectLine;
			if (sel) {
				tp.setColor(0x1a2080ff);
				canvas.drawRect(0, tops[i], canvas.getWidth(), tops[i + 1], tp);
				posX = new float[text.length() + 1];
				posY = new float[text.length() + 1];
			}
			tp.setColor(Color.BLACK);
			if (text.startsWith("@")) { // 声音行
				int tab = text.indexOf('\t');
				String time = tab < 0 ? "" : text.substring(tab + 1).trim();
				tp.setColor(0xff2060c0);
				canvas.drawText((i == playing ? "▶ " : "♪ ") + (time.isEmpty() ? "00:00" : time),
						left, tops[i] + base, tp);
				continue;
			}
			float y = tops[i];
			int from = 0, seg = 0;
			do {
				int end = text.indexOf('\n', from);
				if (end < 0)
					end = text.length();
				// 结果行用蓝色
				tp.setColor(seg > 0 ? 0xff2060c0 : Color.BLACK);
				List<int[]> parts = Parts(text, from, end);
				boolean brace = from < end && text.charAt(from) == '{';
				float x0 = left;
				if (brace) { // 大括号拉长到各方程行
					float top = y + base + fm.ascent, k = ((parts.size() - 1) * rowH + fm.descent - fm.ascent)
							/ (fm.descent - fm.ascent);
					canvas.save();
					canvas.scale(1f, k, 0, top);
					canvas.drawText("{", left, y + base, tp);
					canvas.restore();
					x0 += tp.measureText("{") * 1.2f;
				}
				for (int p = 0; p < parts.size(); p++) {
					int[] r = parts.get(p);
					int c = sel ? getSelectionStart() : -1;
					// 光标在首字符前或方程组的结尾标记里时，画到最近的行上
					if (c >= from && c < r[0] && p == 0)
						c = r[0];
					if (c > r[1] && c <= end && p == parts.size() - 1)
						c = r[1];
					DrawRow(canvas, tp, text, r[0], r[1], x0, y + base, c, sel);
					y += rowH;
				}
				from = end + 1;
				seg++;
			} while (from < text.length());
		}
		if (caretX >= 0) {
			tp.setColor(0xffff6040);
			canvas.drawRect(caretX, caretY - caretSize, caretX + Math.max(2, size / 12), caretY + caretSize * 0.2f, tp);
		}
		tp.setColor(color);
		tp.setTextSize(size);
	}

	private static class Mark {
		char type;
		int state = 0;
		float x, y, size, top;

		Mark(char type, float y, float size) {
			this.type = type;
			this.y = y;
			this.size = size;
		}
	}

	// 画一行 [b,e)：\u0005\u0006 上标，√次数\t被开方数\t，㏒底\t
	private float DrawRow(Canvas canvas, TextPaint tp, String text, int b, int e, float x, float base,
						  int cursor, boolean sel) {
		float size0 = tp.getTextSize(), y = base;
		Stack<Mark> mark = new Stack<>();
		for (int i = b; i <= e; i++) {
			if (sel) {
				posX[i] = x;
				posY[i] = base;
			}
			if (i == cursor) {
				caretX = x;
				caretY = y;
				caretSize = tp.getTextSize();
			}
			if (i == e)
				break;
			char tmpC = text.charAt(i);
			float size = tp.getTextSize();
			switch (tmpC) {
				case 0x05: // 指数：缩小上移
					mark.push(new Mark(tmpC, y, size));
					y -= size * 0.45f;
					tp.setTextSize(size * 0.7f);
					break;
				case 0x06:
					if (!mark.isEmpty() && mark.peek().type == 0x05) {
						Mark m = mark.pop();
						y = m.y;
						tp.setTextSize(m.size);
					}
					break;
				case 0x221a: // 根号：先画次数，再画 √ 和横线
					mark.push(new Mark(tmpC, y, size));
					y -= size * 0.35f;
					tp.setTextSize(size * 0.5f);
					break;
				case 0x33d2: // 对数：log 与下标的底
					canvas.drawText("log", x, y, tp);
					x += tp.measureText("log");
					mark.push(new Mark(tmpC, y, size));
					y += size * 0.25f;
					tp.setTextSize(size * 0.7f);
					break;
				case '\t':
					if (mark.isEmpty())
						break;
					Mark m = mark.peek();
					y = m.y;
					tp.setTextSize(m.size);
					if (m.type == 0x221a && m.state == 0) {
						canvas.drawText("√", x, y, tp);
						x += tp.measureText("√");
						m.x = x;
						m.top = y + tp.getFontMetrics().ascent;
						m.state = 1;
					} else {
						if (m.type == 0x221a) // 横线高过被开方数里的指数
							canvas.drawLine(m.x - tp.getTextSize() * 0.1f, m.top, x, m.top, tp);
						mark.pop();
					}
					break;
				default:
					String glyph = String.valueOf(tmpC);
					canvas.drawText(glyph, x, y, tp);
					x += tp.measureText(glyph);
					float top = y + tp.getFontMetrics().ascent - 1;
					for (Mark r : mark)
						if (r.type == 0x221a && r.state == 1 && top < r.top)
							r.top = top;
			}
		}
		tp.setTextSize(size0);
		return x;
	}
}

package com.melralor.honors;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * The calculation page. Placeholder: "CalculationPage" fills it.
 */
public class CalculationPage extends AppCompatEditText {
	public List<String> lines = new ArrayList<>();
	public int selectLine = 0;
	public boolean isUpdate = false;
	public Mind mind;
	public ImageButton MenuBtn, delete_bn;
	public Handler uiHand, speechHand;

	public CalculationPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void InputKey(int primaryCode, int[] keyCodes) { /* CalculationPage */ }
	public void Insert(CharSequence text) { /* CalculationPage */ }
	public void ResultLine(String text) { /* CalculationPage */ }
	public void ResultLine(String text, boolean comput) { /* CalculationPage */ }
	public void ClearLine() { /* CalculationPage */ }
	public void ResetBack() { /* CalculationPage */ }
	public int InputSpeech(String filename) { return 0; /* CalculationPage */ }
	public void SaveBitmap(String title) { /* CalculationPage */ }
}

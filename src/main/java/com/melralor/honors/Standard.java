/*
 * A unit-converter panel built from a layout resource. It has a category spinner, two unit
 * spinners and two text fields, and each field holds a number followed by a parenthesized unit
 * label. Choosing a category loads that category's unit list from a string array into both unit
 * spinners and clears the fields. Choosing a unit rewrites the label in its field and converts
 * again. Typing in the focused field runs ConvertLeftToRight or ConvertRightToLeft from its text
 * watcher, so the result lands in the other field. The category listener sets curtype, the labels
 * and the unit list, and a conversion needs them before it can give a number.
 */
package com.melralor.honors;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Standard extends ConstraintLayout {

    private Context myContext;
    private Animation alpha_out;
    private Animation alpha_in;

    /**
     * Each field shows the typed number followed by the current unit label, such as "12.5(m)"; the
     * converters read only the text before the first "(".
     */
    public EditText LeftValue;
    public EditText RightValue;
    /**
     * choice picks the category; first and second share one adapter and one listener, and their
     * selected positions index into unit.
     */
    private Spinner choice,first,second;
    /**
     * unit holds the current category's entries, with "content" for display text and "value" for a
     * conversion factor or radix, and is rebuilt on every category change; convert holds the
     * category list and is filled once in the constructor.
     */
    private List<Map<String,String>> unit;
    private List<Map<String,String>> convert;
    private KeyboardBuilder NumberKeyboard;
    private MathKeyboardView keyboard;
    /**
     * curtype is the selected category's value and picks the branch in both converters; L_unit and
     * R_unit are labels such as "(m)" appended to each field's text.
     */
    private String curtype,L_unit="",R_unit="";
    /**
     * Records which field last gained focus: 0 for left, 1 for right.
     */
    private int focus=0;

    /**
     * Only the two-argument constructor builds the child views and listeners; this one and the
     * three-argument one only call super and leave every field null.
     */
    public Standard(Context context) {
        super(context);
    }

    public Standard(Context context, AttributeSet attrs) {
        super(context, attrs);
        // myContext is kept because getAda and setVisibility use it after construction.
        myContext = context;
        alpha_out = AnimationUtils.loadAnimation(context, R.anim.alpha);
        alpha_in = AnimationUtils.loadAnimation(myContext, R.anim.alpha_in);
        unit=new ArrayList<>();
        convert=new ArrayList<>();

        // Inflates the layout into this view itself, so the findViewById calls below search its
        // own children.
        inflate(context, R.layout.standard, this);
        choice=(Spinner)findViewById(R.id.spinner);
        first=(Spinner)findViewById(R.id.spinner2);
        second=(Spinner)findViewById(R.id.spinner3);
        LeftValue=(EditText)findViewById(R.id.leftvalue);
        RightValue=(EditText)findViewById(R.id.rightvalue);
        keyboard= (MathKeyboardView) findViewById(R.id.number_keyboard);
        // Both fields are registered with one KeyboardBuilder tied to the keyboard view; the focus
        // listeners call setFocus to tell it which field is active.
        NumberKeyboard=new KeyboardBuilder(context, keyboard, R.xml.hexnumber);
        NumberKeyboard.registerEditText(LeftValue);
        NumberKeyboard.registerEditText(RightValue);
        LeftValue.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus the field is reset to its bare unit label with the cursor at 0,
                // so the old number is dropped and the user types in front of the label. The
                // setText fires the watcher, but ConvertLeftToRight returns early because nothing
                // comes before the "(".
                if(hasFocus) {
                    LeftValue.setText(L_unit);
                    LeftValue.setSelection(0);
                    NumberKeyboard.setFocus(LeftValue);
                    focus=0;
                }
            }
        });
        RightValue.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // Same reset as the left field, using R_unit and recording focus 1.
                    RightValue.setText(R_unit);
                    RightValue.setSelection(0);
                    NumberKeyboard.setFocus(RightValue);
                    focus=1;
                }
            }
        });
        LeftValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the focused field drives a conversion; without this check the converter's
                // setText on the other field would fire that field's watcher and convert back,
                // bouncing between the two.
                if(LeftValue.hasFocus()){
                    ConvertLeftToRight();
                }
            }
        });
        RightValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(RightValue.hasFocus()){
                    ConvertRightToLeft();
                }
            }
        });
        // Categories come from the array named "standard"; each entry's value is used both as
        // curtype and as the name of the unit array loaded for it.
        choice.setAdapter(getAda("standard",convert));
        choice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SimpleAdapter ada;
                // curtype selects the conversion rule in ConvertLeftToRight and ConvertRightToLeft;
                // unit is cleared first because getAda appends to it.
                curtype=convert.get(i).get("value");
                unit.clear();
                ada=getAda(convert.get(i).get("value"),unit);//创建单位数据
                first.setAdapter(ada);
                second.setAdapter(ada);
                // Selects, in both spinners, the entry whose value is exactly the string "1.0",
                // the last such entry if there are several; a value written "1" does not match,
                // and with no match the spinners keep their default position.
                for(int j=0;j<unit.size();j++)
                    if(Objects.equals(unit.get(j).get("value"), "1.0")) {
                        first.setSelection(j);
                        second.setSelection(j);
                    }
                // Setting text here converts nothing unless a field is focused, and ConvertLeftToRight
                // returns early on a field with no '('.
                LeftValue.setText("");
                RightValue.setText("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        AdapterView.OnItemSelectedListener unitListener=new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The label is the parenthesized part of the display text: "Metre(m)" gives "(m)",
                // while text with no "(" after position 0, such as "kg", is wrapped as "(kg)".
                String s=unit.get(i).get("content");
                int j=s.indexOf("(");
                if(j>0)
                    s=s.substring(j,s.indexOf(")")+1);
                else
                    s="("+s+")";
                // One listener serves both unit spinners, so the source view decides which label
                // and which field to update.
                if(adapterView==first) {
                    L_unit = s;
                    s=LeftValue.getText().toString();
                    j=s.indexOf("(");
                    // Keeps the number typed before the old label, swaps in the new label and puts
                    // the cursor just before it; a field with no number before a "(", or with no
                    // "(" at all (such as an error message), becomes the bare label.
                    if(j>0) {
                        LeftValue.setText(s.substring(0,j)+L_unit);
                        LeftValue.setSelection(j);
                    }
                    else {
                        LeftValue.setText(L_unit);
                        LeftValue.setSelection(0);
                    }
                }
                else {
                    R_unit = s;
                    s=RightValue.getText().toString();
                    j=s.indexOf("(");
                    if(j>0) {
                        RightValue.setText(s.substring(0, j)+R_unit);
                        RightValue.setSelection(j);
                    }
                    else {
                        RightValue.setText(R_unit);
                        RightValue.setSelection(0);
                    }
                }
                // The setText above fires only a focused field's watcher, so this call also covers
                // a label change on the unfocused side; with neither field focused it converts
                // right to left.
                if(LeftValue.hasFocus())
                    ConvertLeftToRight();
                else
                    ConvertRightToLeft();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
        first.setOnItemSelectedListener(unitListener);
        second.setOnItemSelectedListener(unitListener);
    }

    public Standard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //单位转换
    private void ConvertLeftToRight(){
        // Reads the number before the first "(" and writes the converted value plus R_unit into
        // the right field; text with no "(", or nothing before it, leaves the right field
        // untouched.
        String srcValue=LeftValue.getText().toString();
        int unitStart=srcValue.indexOf("(");
        if(unitStart>=0)
            srcValue=srcValue.substring(0,unitStart);
        else
            return;
        if(srcValue.isEmpty())
            return;
        // For temperature and for numeral output the positions act as fixed cases 0 to 3;
        // elsewhere they index unit to read its value.
        int i1=first.getSelectedItemPosition();
        int i2=second.getSelectedItemPosition();
        try {
            switch (curtype){
                case "temperature":
                    float t,T,T1;
                    t=Float.parseFloat(srcValue);
                    // Temperature goes through an intermediate T: case 0 adds 273.15, case 1
                    // applies (t-32)/1.8+273.15, case 2 keeps t and case 3 divides by 1.8. For
                    // example, 100 from case 0 to case 1 gives T = 373.15, then
                    // (373.15-273.15)*9/5+32, which is about 212.
                    switch(i1){
                        case 0:
                            T=t + 273.15F;
                            break;
                        case 1:
                            T1=t - 32.0F;
                            T1/=1.8f;
                            T=T1 + 273.15F;
                            break;
                        case 2:
                            T=t;
                            break;
                        case 3:
                            T=t / 1.8f;
                            break;
                        default:
                            T=0;
                    }
                    // The second switch applies the inverse rule for the target; an unknown source
                    // position makes T zero, while an unknown target position leaves T unchanged.
                    switch (i2){
                        case 0:
                            T=T-273.15f;
                            break;
                        case 1:
                            T1=T - 273.15F;
                            T1*=9.0f;
                            T1/=5.0f;
                            T=T1 + 32.0F;
                            break;
                        case 2:

                            break;
                        case 3:
                            T=T*1.8f;
                            break;
                    }
                    RightValue.setText(String.valueOf(T)+R_unit);
                    break;
                case "numeral":
                    // The source unit's value is the radix. A source value of 16 parses "1f" to
                    // 31, and a target at case 1 then writes "37"; digits invalid for the radix
                    // throw and end in the catch.
                    long l=Long.valueOf(srcValue,Integer.parseInt(unit.get(i1).get("value")));
                    String str="";
                    switch (i2){
                        case 0:
                            // Binary digits are collected lowest first and then reversed; zero
                            // yields "0" and a negative number keeps its sign. The 129-slot buffer
                            // holds the up to 64 digits of a long.
                            char digits[]= new char[129];
                            int j = 0;
                            boolean minus=l<0;
                            for(;l!=0;l/=2) {
                                if (l % 2 == 0)
                                    digits[j] = '0';
                                else
                                    digits[j] = '1';
                                j++;
                            }
                            if (j == 0)
                                digits[j++] = '0';
                            digits[j]=0;
                            str=String.valueOf(digits,0,j);
                            str=String.valueOf(new StringBuilder(str).reverse());
                            if(minus)
                                str="-"+str;
                            break;
                        case 1:
                            // %o and %x print a negative long as its 64-bit two's-complement
                            // digits, unlike the binary case, which keeps a minus sign.
                            str=String.format("%o",l);
                            break;
                        case 2:
                            str=String.format("%d",l);
                            break;
                        case 3:
                            str=String.format("%x",l);
                            break;
                    }
                    RightValue.setText(str+R_unit);
                    break;
                case "data":
                    // Data multiplies by the source value and divides by the target value: 2 with
                    // source value 1000 and target value 1 gives 2000.
                    float f=(float)(Double.parseDouble(srcValue)*Double.parseDouble(unit.get(i1).get("value"))/Double.parseDouble(unit.get(i2).get("value")));
                    RightValue.setText(String.valueOf(f)+R_unit);
                    break;
                default:
                    // Other categories multiply by the target value and divide by the source
                    // value: 2 with source value 1000 and target value 1 gives 0.002.
                    double number=Double.parseDouble(srcValue);
                    double src=Double.parseDouble(unit.get(i1).get("value"));
                    double destinate=Double.parseDouble(unit.get(i2).get("value"));
                    // The cast to float keeps about seven significant digits, and String.valueOf
                    // may print very small or large results in E notation, such as 1.0E-5.
                    float re = (float) (number*destinate/src);
                    RightValue.setText(String.valueOf(re)+R_unit);
            }
        }
        catch (Exception e){
            RightValue.setText("数值格式错误！");
        }
    }


    /**
     * Mirror of ConvertLeftToRight: the right field is the source, and i2 and i1 swap roles.
     */
    private void ConvertRightToLeft(){
        String srcValue =RightValue.getText().toString();
        int unitStart=srcValue.indexOf("(");
        if(unitStart>=0)
            srcValue=srcValue.substring(0,unitStart);
        else
            return;
        if(srcValue.isEmpty())
            return;
        int i1=first.getSelectedItemPosition();
        int i2=second.getSelectedItemPosition();
        try {
            switch (curtype){
                case "temperature":
                    float t,T,T1;
                    t=Float.parseFloat(srcValue);
                    // The right position i2 is now the temperature source and i1 the target, with
                    // the same four rules: 212 from case 1 to case 0 gives
                    // (212-32)/1.8+273.15-273.15 = 100.
                    switch(i2){
                        case 0:
                            T=t + 273.15F;
                            break;
                        case 1:
                            T1=t - 32.0F;
                            T1/=1.8f;
                            T=T1 + 273.15F;
                            break;
                        case 2:
                            T=t;
                            break;
                        case 3:
                            T=t / 1.8f;
                            break;
                        default:
                            T=0;
                    }
                    switch (i1){
                        case 0:
                            T=T-273.15f;
                            break;
                        case 1:
                            T1=T - 273.15F;
                            T1*=9.0f;
                            T1/=5.0f;
                            T=T1 + 32.0F;
                            break;
                        case 2:

                            break;
                        case 3:
                            T=T*1.8f;
                            break;
                    }
                    LeftValue.setText(String.valueOf(T)+L_unit);
                    break;
                case "numeral":
                    // The radix comes from the right unit's value, and the output digits follow
                    // the left position with the same four cases.
                    long l=Long.valueOf(srcValue,Integer.valueOf(unit.get(i2).get("value")));
                    String str="";
                    switch (i1){
                        case 0:
                            char digits[]= new char[129];
                            int j = 0;
                            boolean minus=l<0;
                            for(;l!=0;l/=2) {
                                if (l % 2 == 0)
                                    digits[j] = '0';
                                else
                                    digits[j] = '1';
                                j++;
                            }
                            if (j == 0)
                                digits[j++] = '0';
                            digits[j]=0;
                            str= String.copyValueOf(digits,0,j);
                            str=String.valueOf(new StringBuilder(str).reverse());
                            if(minus)
                                str="-"+str;
                            break;
                        case 1:
                            str=String.format("%o",l);
                            break;
                        case 2:
                            str=String.format("%d",l);
                            break;
                        case 3:
                            str=String.format("%x",l);
                            break;
                    }
                    LeftValue.setText(str+L_unit);
                    break;
                // Here data uses target over source and the default case uses source over target,
                // the reverse of ConvertLeftToRight; the two methods give inverse results only if each pair
                // stays swapped.
                case "data":
                    double number=Double.parseDouble(srcValue);
                    double src=Double.parseDouble(unit.get(i1).get("value"));
                    double destinate=Double.parseDouble(unit.get(i2).get("value"));
                    float re = (float) (number*destinate/src);
                    LeftValue.setText(String.valueOf(re)+L_unit);
                    break;
                default:
                    float f=(float)(Double.parseDouble(srcValue)*Double.parseDouble(unit.get(i1).get("value"))/Double.parseDouble(unit.get(i2).get("value")));
                    LeftValue.setText(String.valueOf(f)+L_unit);
            }
        }
        catch (Exception e){
            // Errors from this direction overwrite the left field, label included.
            LeftValue.setText("数值格式错误！");
        }
    }
    //创建适配器
    private SimpleAdapter getAda(String id,List<Map<String, String>> destList){
        String[] temArray;
        Map<String,String> tem;
        // Looks up the string array whose resource name is id, so each category value must match
        // an array name in the app's resources.
        temArray=myContext.getResources().getStringArray(myContext.getResources().getIdentifier(id,"array", myContext.getPackageName()));
        if(temArray==null)
            return null;
        for(int i=0;i<temArray.length;i++)
        {
            // Each entry is split at its first ':' into display text and value, so "Metre(m):1.0"
            // gives content "Metre(m)" and value "1.0". An entry with no ':' gets no value, and a
            // converter that reads it falls into its catch.
            int j=temArray[i].indexOf(':');
            tem=new HashMap<>();//创建带双映射的项目

            if(j>=0) {
                tem.put("content", temArray[i].substring(0,j));
                tem.put("value", temArray[i].substring(j+1));
            }else
                tem.put("content",temArray[i]);
            // Entries are appended, so a caller reusing destList must clear it first, as the
            // category listener does with unit.
            destList.add(tem);
        }
        // For the angle array the first two entries' display text is replaced in code while their
        // values are kept, so that array needs at least two entries.
        if(id.equals("angle")){
            destList.get(0).put("content","秒(\")");
            destList.get(1).put("content","分(')");
        }
        // Each spinner row shows only the content string, placed in textView4 of the spinnerada
        // layout.
        return new SimpleAdapter(myContext,destList,R.layout.spinnerada,
                new String[]{"content"},new int[]{R.id.textView4});
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Hiding the view also closes the soft keyboard tied to its window.
        if(visibility==View.GONE) {
            InputMethodManager imm = (InputMethodManager) myContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(),0);
        }
    }
}

/*
 * Lets the user pick one of eight shape kinds from a spinner and type up to six numeric sizes,
 * then rebuilds the manager's current mesh from them. Choosing a shape relabels the fields and
 * fills in default values. An editor action in any field, a change to the checkbox, or a call to
 * Enter runs CreateModel. CreateModel parses the fields, stores the raw values in the mesh's param
 * array, calls the matching VertexManage Create method with sizes scaled by 0.3 and divided by the
 * zoom, and then calls SetBuffer. Each rebuild or new selection is followed by message 12 to
 * myHand. ManageV and myHand are public, are dereferenced without checks, and must be assigned
 * before any of these events fire.
 */
package com.melralor.honors;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class SelModel extends LinearLayout{
	/**
	 * Provides the zoom, the mesh to rebuild and the Create methods; it is not set anywhere in
	 * this class.
	 */
	public VertexManage ManageV;
	public Handler myHand;
	public Spinner select;
	public LinearLayout Attr;
	public TextView make1, make2, make3, make4, make5, make6;
	public EditText sValue1,sValue2,sValue3,sValue4,sValue5,sValue6;
	public CheckBox display;
	/**
	 * The spinner position; it picks the case in both switches and is copied into the mesh's
	 * ModelID.
	 */
	public int shape_id;
	/**
	 * The last values parsed from the six fields; a field that is hidden or fails to parse keeps
	 * its previous value.
	 */
	public float Value1,Value2,Value3,Value4,Value5,Value6;
	/**
	 * Skips the inflation, so every child view field stays null; the listeners are wired only by
	 * the two-argument constructor.
	 */
	public SelModel(Context context) {
		super(context);
	}
	public SelModel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.inflate(context, R.layout.selectshape, this);
		Attr=(LinearLayout)findViewById(R.id.shapeAttr);
		make1=(TextView) findViewById(R.id.textMark1);
		make2=(TextView) findViewById(R.id.textMark2);
		make3=(TextView) findViewById(R.id.textMark3);
		make4=(TextView) findViewById(R.id.textMark4);
		make5=(TextView) findViewById(R.id.textMark5);
		make6=(TextView) findViewById(R.id.textMark6);
		sValue1=(EditText) findViewById(R.id.editValue1);
		// All six fields share one listener, so an editor action in any of them rebuilds the whole
		// model.
		sValue1.setOnEditorActionListener(textListener);
		sValue2=(EditText) findViewById(R.id.editValue2);
		sValue2.setOnEditorActionListener(textListener);
		sValue3=(EditText) findViewById(R.id.editValue3);
		sValue3.setOnEditorActionListener(textListener);
		sValue4=(EditText) findViewById(R.id.editValue4);
		sValue4.setOnEditorActionListener(textListener);
		sValue5=(EditText) findViewById(R.id.editValue5);
		sValue5.setOnEditorActionListener(textListener);
		sValue6=(EditText) findViewById(R.id.editValue6);
		sValue6.setOnEditorActionListener(textListener);
		// Each field starts at "0", so GetValue can parse a field that no shape has filled yet.
		sValue1.setText("0");
		sValue2.setText("0");
		sValue3.setText("0");
		sValue4.setText("0");
		sValue5.setText("0");
		sValue6.setText("0");
		display=(CheckBox) findViewById(R.id.display);
		display.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Rebuilds only when the manager already has a current mesh; the editor listener
				// and Enter do not make this check.
				if (ManageV.CurrenM!=null){
					CreateModel();
					myHand.sendEmptyMessage(12);
				}
			}
		});
		select=(Spinner) findViewById(R.id.selShape);
		select.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				shape_id=position;
				// The block is shown and then hidden again in cases 0 to 5, so it stays visible
				// only for cases 6 and 7, the only shapes that fill fields 4 and 5.
				Attr.setVisibility(LinearLayout.VISIBLE);
				switch (shape_id){
				case 0://多边形类
					make1.setText("边数");
					// Selecting a shape overwrites whatever was typed with that shape's defaults.
					sValue1.setText("3");
					make2.setText("边长");
					sValue2.setText("1.0");
					make3.setVisibility(LinearLayout.GONE);
					sValue3.setVisibility(LinearLayout.GONE);
					Attr.setVisibility(LinearLayout.GONE);
					break;
				case 1://圆形类
					make1.setText("半径");
					sValue1.setText("1.0");
					make2.setText("起始角");
					sValue2.setText("0");
					make3.setVisibility(LinearLayout.VISIBLE);
					sValue3.setVisibility(LinearLayout.VISIBLE);
					make3.setText("结束角");
					sValue3.setText("360");
					Attr.setVisibility(LinearLayout.GONE);
					break;
				case 2://椭圆类
					make1.setText("x半轴");
					sValue1.setText("1.0");
					make2.setText("y半轴");
					sValue2.setText("1.0");
					make3.setVisibility(LinearLayout.GONE);
					sValue3.setVisibility(LinearLayout.GONE);
					Attr.setVisibility(LinearLayout.GONE);
					break;
				case 3://立方体
					make1.setText("x宽");
					sValue1.setText("1.0");
					make2.setText("y高");
					sValue2.setText("1.0");
					make3.setVisibility(LinearLayout.VISIBLE);
					sValue3.setVisibility(LinearLayout.VISIBLE);
					make3.setText("z长");
					sValue3.setText("1.0");
					Attr.setVisibility(LinearLayout.GONE);
					break;
				case 4://截球类
					make1.setText("半径");
					sValue1.setText("1.0");
					make2.setText("截高");
					sValue2.setText("0");
					make3.setVisibility(LinearLayout.GONE);
					sValue3.setVisibility(LinearLayout.GONE);
					Attr.setVisibility(LinearLayout.GONE);
					break;
				case 5://立体球类
					make1.setText("x半径");
					sValue1.setText("1.0");
					make2.setText("y半径");
					sValue2.setText("1.0");
					make3.setVisibility(LinearLayout.VISIBLE);
					sValue3.setVisibility(LinearLayout.VISIBLE);
					make3.setText("z半径");
					sValue3.setText("1.0");
					Attr.setVisibility(LinearLayout.GONE);
					break;
				case 6://多面体(角锥，棱锥)
					make1.setText("边数");
					sValue1.setText("3");
					make2.setText("高度");
					sValue2.setText("1.0");
					make3.setVisibility(LinearLayout.GONE);
					sValue3.setVisibility(LinearLayout.GONE);
					make4.setText("上底边长");
					sValue4.setText("1.0");
					make5.setVisibility(LinearLayout.VISIBLE);
					sValue5.setVisibility(LinearLayout.VISIBLE);
					make5.setText("下底边长");
					sValue5.setText("1.0");
					make6.setVisibility(LinearLayout.GONE);
					sValue6.setVisibility(LinearLayout.GONE);
					break;
				case 7://圆台类
					make1.setText("上底半径");
					sValue1.setText("1.0");
					make2.setText("下底半径");
					sValue2.setText("1.0");
					make3.setVisibility(LinearLayout.GONE);
					sValue3.setVisibility(LinearLayout.GONE);
					make4.setText("高度");
					sValue4.setText("1.0");
					make5.setVisibility(LinearLayout.GONE);
					sValue5.setVisibility(LinearLayout.GONE);
					make6.setVisibility(LinearLayout.GONE);
					sValue6.setVisibility(LinearLayout.GONE);
					break;
				}
				// Puts the cursor after the default text, for example at position 3 after "1.0",
				// so typing appends to it.
				sValue1.requestFocus();
				int position2 = sValue1.getText().length();
				sValue1.setSelection(position2);
				// Clears the selection before message 12 is sent, so the handler sees no selected
				// mesh.
				ManageV.ClearSelect();
				myHand.sendEmptyMessage(12);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	private TextView.OnEditorActionListener textListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			CreateModel();
			myHand.sendEmptyMessage(12);
			// Returning false leaves the event unconsumed, so the editor's own handling of the
			// action still runs after the rebuild.
			return false;
		}
	};
	public void Enter(){
		CreateModel();
		myHand.sendEmptyMessage(12);
	}
	private void GetValue(){
		try
		{
			// Parsing stops at the first field that fails; the fields parsed before it keep their
			// new values, and the ones after it keep their old values.
			Value1=Float.parseFloat(sValue1.getText().toString());
			Value2=Float.parseFloat(sValue2.getText().toString());
			// A field that the current shape hides is not read, so text left in it cannot stop the
			// fields after it.
			if(sValue3.getVisibility()==View.VISIBLE)Value3=Float.parseFloat(sValue3.getText().toString());
			// Field 4 is parsed even when the current shape does not use it.
			Value4=Float.parseFloat(sValue4.getText().toString());
			if(sValue5.getVisibility()==View.VISIBLE)Value5=Float.parseFloat(sValue5.getText().toString());
			if(sValue6.getVisibility()==View.VISIBLE)Value6=Float.parseFloat(sValue6.getText().toString());
		}
		catch(NumberFormatException e)
		{
			// Refills each empty field with "0", hidden ones included, and puts the cursor after
			// the digit. The method then returns normally, so CreateModel still builds from the
			// values it holds.
			if (sValue1.getText().length()==0){
				sValue1.setText("0");
				sValue1.setSelection(1);				
			}
			if (sValue2.getText().length()==0){
				sValue2.setText("0");
				sValue2.setSelection(1);				
			}
			if (sValue3.getText().length()==0){
				sValue3.setText("0");
				sValue3.setSelection(1);				
			}
			if (sValue4.getText().length()==0){
				sValue4.setText("0");
				sValue4.setSelection(1);				
			}
			if (sValue5.getText().length()==0){
				sValue5.setText("0");
				sValue5.setSelection(1);				
			}
			if (sValue6.getText().length()==0){
				sValue6.setText("0");
				sValue6.setSelection(1);				
			}
			myHand.obtainMessage(2, "数值输入错误！").sendToTarget();
		}
	}
	private void CreateModel(){
		float zoom=ManageV.Zoom;
		// CheckCurrent supplies the mesh to rebuild; every case writes its parameters into param
		// before calling the matching Create method.
		Mesh OP=ManageV.CheckCurrent();
		GetValue();
		switch (shape_id){
		case 0://多边形类
			// Fewer than three sides skips the rebuild, but the color, model id and style below
			// are still applied. (int) truncates, so 4.7 gives 4 sides.
			if (Value1>2){
				// Sizes shrink as zoom grows; edge 1.0 at zoom 2 gives 0.3 * 1.0 / 2 = 0.15.
				float taki=0.3f*Value2/zoom;
				OP.param[0]=Value1;
				OP.param[1]=Value2;
				ManageV.CreatePolygon(OP, (int)Value1, taki);
			}
			break;
		case 1://圆形类
			float taki=0.3f*Value1/zoom;
			OP.param[0]=Value1;
			OP.param[1]=Value2;
			OP.param[2]=Value3;
			// angles are entered in degrees
			ManageV.CreateCircle(OP, (float)(Value2*3.141592653589793/180.0), (float)(Value3*3.141592653589793/180.0), taki); 
			break;
		case 2://椭圆类
			float aki=0.3f*Value1/zoom;
			float bki=0.3f*Value2/zoom;
			OP.param[0]=Value1;
			OP.param[1]=Value2;
			ManageV.CreateEllipse(OP, aki, bki);
			break;
		case 3://立方体
			float taki2=0.3f*Value1/zoom;
			float aki2=0.3f*Value2/zoom;
			float bki2=0.3f*Value3/zoom;
			OP.param[0]=Value1;
			OP.param[1]=Value2;
			OP.param[2]=Value3;
			ManageV.CreateCube(OP, taki2, aki2, bki2);
			break;
		case 4://截球类
			// The cut height must be below the diameter; with radius 1.0, a height of 2.0 or more
			// leaves the mesh unbuilt.
			if (Value1*2>Value2){
				float qki=0.3f*Value1/zoom;
				float bki3=0.3f*Value2/zoom;
				OP.param[0]=Value1;
				OP.param[1]=Value2;
				ManageV.CreateGlobe(OP, qki, bki3);
			}
			break;
		case 5://立体球类
			float taki4=0.3f*Value1/zoom;
			float aki4=0.3f*Value2/zoom;
			float bki4=0.3f*Value3/zoom;
			OP.param[0]=Value1;
			OP.param[1]=Value2;
			OP.param[2]=Value3;
			ManageV.CreateEllipsoid(OP, taki4, aki4, bki4);
			break;
		case 6://多面体(角锥，棱锥)
			if (Value1>2){
				float taki5=0.3f*Value2/zoom;
				float bki5=0.3f*Value4/zoom;
				float aki5=0.3f*Value5/zoom;
				OP.param[0]=Value1;
				OP.param[1]=Value2;
				// param holds sides, height, top edge and bottom edge in that order, while
				// CreatePyramid takes sides, top, bottom and height.
				OP.param[2]=Value4;
				OP.param[3]=Value5;
				ManageV.CreatePyramid(OP, (int)Value1, bki5, aki5, taki5);
			}
			break;
		case 7://圆台类
			// Field 3 is hidden for this shape, so the height comes from field 4.
			float taki6=0.3f*Value1/zoom;
			float dki6=0.3f*Value2/zoom;
			float fki6=0.3f*Value4/zoom;
			//param[0]上底半径 1下底半径 2高度 
			OP.param[0]=Value1;
			OP.param[1]=Value2;
			OP.param[2]=Value4;
			ManageV.CreateCone(OP, taki6, dki6, fki6);
			break;
		}
		// Every shape is drawn in opaque red, whatever color the mesh had before.
		OP.SetColor(1.0f, 0.0f, 0.0f, 1.0f);
		OP.ModelID=shape_id;
		// Style follows the checkbox on each rebuild: 1 when checked and 0 otherwise.
		if (display.isChecked())
			OP.Style=1;
		else
			OP.Style=0;
		OP.SetBuffer();
	}
}

/*
 * Wraps two Formulary editors inflated from a layout, the first for y (or γ in polar form) and the
 * second for z, and turns their text into curve requests on ManageV. DrawFun() labels each text
 * with its variable and passes the strings to the three-argument DrawFun, which sends them as one
 * curve or one by one. SetEdit loads a mesh's formulas and remembers it in editCurver, while
 * OpenFun resets both editors and forgets it. ManageV is set from outside, and the one-argument
 * constructor inflates nothing, so the editors stay null there.
 */
package com.melralor.honors;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Function extends LinearLayout {

    public Formulary Express1;
    public Formulary Express2;
    public Handler myhand;
    public Mesh editCurver = null;
    public VertexManage ManageV;
    public View group_z;


    public Function(Context context) {
        super(context);
    }

    public Function(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.funinput, this);
        Express1 = (Formulary) findViewById(R.id.editText4);
        Express1.fx_view = (TextView) findViewById(R.id.fxy);

        Express2 = (Formulary) findViewById(R.id.formulary);
        group_z = findViewById(R.id.group_z);
    }

    public boolean DrawFun(String Y, String Z, String T) {

        char c1, c2, c3;
        // Each label gets its leading variable letter, or a distinct fallback 1, 2 or 3 so absent
        // or unlabeled strings never match each other: "y=x", "z=x*y", null gives 'y', 'z', 3.
        if (Y != null && Y.charAt(1) == '=' && "xyzγ".indexOf(Y.charAt(0)) >= 0) {
            c1 = Y.charAt(0);
        } else
            c1 = 1;

        if (Z != null && "xyzγ".indexOf(Z.charAt(0)) >= 0 && Z.charAt(1) == '=')
            c2 = Z.charAt(0);
        else
            c2 = 2;

        if (T != null && "xyzγ".indexOf(T.charAt(0)) >= 0 && T.charAt(1) == '=')
            c3 = T.charAt(0);
        else
            c3 = 3;

        // Only three different labels form one combined curve, editing editCurver; a repeat such
        // as two "y=" strings draws each as its own curve.
        if (c1 != c2 && c2 != c3 && c1 != c3) {
            return ManageV.CreateCurve(Y, Z, T, editCurver);
        } else {
            ManageV.CreateCurve(Y, null, null, null);
            ManageV.CreateCurve(Z, null, null, null);
            if (T != null)
                ManageV.CreateCurve(T, null, null, null);
            return true;
        }
    }


    public boolean DrawFun() {
        String z1, z2;
        z1 = Express1.getText().toString();
        // A θ in the text marks the polar form, so it is labelled γ instead of y.
        if (z1.contains("θ"))
            z1 = "γ=" + z1;
        else
            z1 = "y=" + z1;

        // z is sent only when ManageV.Lock2D holds and the second editor has text; otherwise it is
        // null.
        if (ManageV.Lock2D && !(z2 = Express2.getText().toString()).isEmpty())
            z2 = "z=" + z2;
        else
            z2 = null;

        return DrawFun(z1, z2, null);
    }

    /**
     * A mesh without fun_y clears both editors and drops editCurver, so the next draw makes a new
     * curve; one without fun_z clears the second editor.
     */
    public void SetEdit(Mesh c) {
        if (c.fun_y != null) {
            Express1.setText(c.fun_y);
            Express1.SetCursor(-1);

            if (c.fun_z != null) {
                Express2.setText(c.fun_z);
                Express2.SetCursor(-1);
            } else
                Express2.setText("");//no z: the last mesh's z must not stay
            editCurver = c;
        } else {
            editCurver = null;
            Express1.setText("");
            Express2.setText("");
        }
    }

    public void ChangCoord(boolean is3D) {
        if (is3D) {
            group_z.setVisibility(View.VISIBLE);
        } else {
            group_z.setVisibility(View.GONE);
        }
    }

    public void OpenFun(boolean is3D) {
        setVisibility(VISIBLE);
        if (is3D)
            group_z.setVisibility(View.VISIBLE);
        else
            group_z.setVisibility(View.GONE);

        Express1.Init();
        Express2.Init();

        editCurver = null;
    }

}

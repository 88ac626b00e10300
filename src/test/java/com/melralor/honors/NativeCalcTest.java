package com.melralor.honors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The calculation part of native-lib through huahua, in the text form of calc.cpp's top comment. */
@RunWith(RobolectricTestRunner.class)
public class NativeCalcTest {
    // The exponent marker around n: x^n.
    private static String pow(String n) {
        return "\u0005" + n + "\u0006";
    }

    /** Answers the expected text, and GetErrorMsg is null after it. */
    private static void ok(String expected, String answer) {
        assertEquals(expected, answer);
        assertNull(huahua.GetErrorMsg());
    }

    /** Answers "" and GetErrorMsg gives the reason. */
    private static void fails(String reason, String answer) {
        assertEquals("", answer);
        assertEquals(reason, huahua.GetErrorMsg());
    }

    @Before
    public void init() {
        huahua.InitCore();
    }

    @After
    public void exit() {
        huahua.ExitCore();
    }

    @Test
    public void computEvaluatesRoundsAndStores() {
        ok("=14", huahua.Comput("2×(3+4)\n"));
        ok("=0.3333", huahua.Comput("1÷3"));
        ok("=12", huahua.Comput("√3\t27\t+㏒2\t8+2" + pow("3") + "-5!÷60"));
        ok("=1.5", huahua.Comput("sin30°+cos(π)" + pow("2")));
        ok("=5", huahua.Comput("a=2+3"));
        ok("=21", huahua.Comput("4a+1"));
        huahua.SetDecim(2);
        ok("=3.14", huahua.Comput("π"));
        // Half away from zero on the decimal value, not printf's half to even on the binary one.
        ok("=0.13", huahua.Comput("1÷8"));
        ok("=-0.13", huahua.Comput("-1÷8"));
        ok("=2.68", huahua.Comput("2.675"));
        ok("=1.01", huahua.Comput("1.005"));
        ok("=10", huahua.Comput("9.999"));
        huahua.SetDecim(1);
        ok("=0.4", huahua.Comput("0.35"));
        ok("=1", huahua.Comput("tan45°"));
        huahua.ClearMem();
        fails("未赋值的变量 a", huahua.Comput("a"));
    }

    @Test
    public void computIntegratesAndMeasuresTheCurve() {
        ok("=0.3333", huahua.Comput("∫x" + pow("2") + ";[0,1]"));
        ok("=2", huahua.Comput("∫sin x;[0,π]"));
        ok("=1.4142", huahua.Comput("L=∫x;[0,1]"));
        ok("=1", huahua.Comput("S=∫x-1;[0,2]"));
        ok("=6.2832", huahua.Comput("V=∫1;[0,2]"));
    }

    @Test
    public void equationComputSolvesEquationsAndSystems() {
        ok("x=2,x=3", huahua.EquationComput("x" + pow("2") + "-5x+6=0\n", ""));
        ok("x=-1,x=0.5", huahua.EquationComput("2x" + pow("2") + "=1-x", "x"));
        ok("x=2,y=1", huahua.EquationComput("{x+y=3\fx-y=1\f\f", "x,y"));
        huahua.SetDecim(2);   // roots and systems round as Comput does
        ok("x=0.13", huahua.EquationComput("8x=1", ""));
        ok("x=0.13,y=-0.13", huahua.EquationComput("{x+y=0\f8x=1\f\f", ""));
        fails("方程无实数根", huahua.EquationComput("x" + pow("2") + "+1=0", ""));
        fails("方程无解", huahua.EquationComput("{x+y=1\f2x+2y=3\f\f", ""));
    }

    @Test
    public void substitutionPutsThePreviousValueIn() {
        ok("x+(2x+1)=7", huahua.Substitution("y=2x+1\n", "x+y=7\n"));
        ok("2×3+tan3", huahua.Substitution("a=3", "2a+tan a"));
        // Each value of a system's answer row; the current line is the text before its "\n".
        ok("3+2", huahua.Substitution("{2x+3y=12\fx-y=1\f\f\nx=3,y=2\n", "x+y\nx+1\n"));
        fails("本行没有要代换的字母", huahua.Substitution("y=1", "x+1"));
    }

    @Test
    public void expandMultipliesOut() {
        ok("x" + pow("2") + "+2x+1", huahua.MultiExpand("(x+1)" + pow("2") + "\n"));
        ok("a" + pow("2") + "-b" + pow("2") + "=x÷2", huahua.MultiExpand("(a+b)(a-b)=(x+1)÷2-1÷2"));
    }

    @Test
    public void mergeMergesLikeTerms() {
        ok("x+4y", huahua.MultiMerge("2x+3y-x+y"));
        // A chosen line comes with its rows: the line is the text before the first "\n".
        ok("x" + pow("2") + "+2x+1", huahua.MultiMerge("x" + pow("2") + "+2x+1\n(x+1)" + pow("2") + "\n"));
        ok("5(x+1)", huahua.MultiMerge("2(x+1)+3(x+1)"));
    }

    @Test
    public void fractionPullsOutTheCommonFactor() {
        ok("2x(3x+2)", huahua.MultiFraction("6x" + pow("2") + "+4x"));
        ok("(a+b)(x+1)", huahua.MultiFraction("a(x+1)+b(x+1)"));
        fails("没有公因式", huahua.MultiFraction("x+1"));
    }

    @Test
    public void reduceOrdersAndCancels() {
        ok("x" + pow("2") + "+y+1", huahua.MultiReduce("y+x" + pow("2") + "+1"));
        ok("x-1", huahua.MultiReduce("(x" + pow("2") + "-1)÷(x+1)"));
        ok("(x+y)÷(xy)", huahua.MultiReduce("1÷x+1÷y"));
        ok("(x-y)÷(x+y)", huahua.MultiReduce("(x" + pow("2") + "-y" + pow("2") + ")÷(x" + pow("2")
                + "+2xy+y" + pow("2") + ")"));
    }

    @Test
    public void moveTakesEveryTermToTheLeft() {
        ok("2x+3-x+1=0", huahua.MultiMove("2x+3=x-1\n"));
        ok("x" + pow("2") + "-2xy=0", huahua.MultiMove("x" + pow("2") + "=2xy"));
    }

    @Test
    public void failuresAnswerEmptyWithTheReason() {
        fails("语法错误", huahua.Comput("2×(3+"));
        fails("除数为零", huahua.Comput("1÷(2-2)"));
        fails("超出定义域或数值范围", huahua.Comput("tan90°"));
        fails("超出定义域或数值范围", huahua.Comput("tan(-270°)"));
        fails("不是多项式", huahua.MultiExpand("sin x+1"));
        fails("不是等式", huahua.MultiMove("x+1"));
        ok("=1", huahua.Comput("1"));
    }
}

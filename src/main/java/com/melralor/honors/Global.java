/*
 * Static state shared across the app: screen density and size, current and previous page numbers,
 * and the last map built by XmlToMap. It also offers three helpers: an MD5 hex digest, an XML
 * parser that keeps only a fixed set of tags, and a reflective check of the OS brand.
 */
package com.melralor.honors;

import android.util.Xml;

import java.io.StringReader;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class Global {
    static float Density;
    static int currview=0;// 当前显示的页面编号 默认0子，
    static int preview=0;// 上一个页面页面编号 默认0子，

    static float	sHeight;// 记录屏幕的高度
    static float	sWidth; // 记录屏幕的宽度

    static Map<String,String> WXOrderData;
    private static final String HARMONY_OS = "harmony";

    /**
     * Returns a lowercase 32-character hex MD5 digest, or "" if the MD5 algorithm cannot be
     * obtained.
     */
    public static String string2MD5(String inStr) {
        MessageDigest md5 ;
        try { md5 = MessageDigest.getInstance("MD5");} catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            return "";
        }
        char[] charArray = inStr.toCharArray();
        byte[] byteArray = new byte[charArray.length];

        // Each char is cast to byte, so only its low 8 bits enter the digest.
        for (int i = 0; i < charArray.length; i++)
            byteArray[i] = (byte) charArray[i];

        byte[] md5Bytes = md5.digest(byteArray);

        StringBuffer hexValue = new StringBuffer();

        for (int i = 0; i < md5Bytes.length; i++){
            // The & 0xff turns a signed byte into 0..255, e.g. -1 becomes 255 ("ff").
            int val = ((int) md5Bytes[i]) & 0xff;
            // The leading zero keeps two digits per byte, e.g. 10 becomes "0a" rather than "a".
            if (val < 16)
                hexValue.append("0");
            hexValue.append(Integer.toHexString(val));
        }

        return hexValue.toString();
    }

    /**
     * Pull-parses xmlStr and keeps the text of eight fixed tag names; a tag that repeats
     * overwrites the earlier value. On a parse error the entries read so far are kept. The map is
     * stored in WXOrderData and also returned.
     */
    public static Map<String,String> XmlToMap(String xmlStr){
        Map<String,String> xmlMaP = new HashMap<>();
        XmlPullParser pullParser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例

        try{
            pullParser.setInput(new StringReader(xmlStr));
            int event = pullParser.getEventType();//获取事件类型
           while (event != XmlPullParser.END_DOCUMENT) {

                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String name = pullParser.getName();//获取解析器当前指向的开始标签的名字
                        if (name.equals("package")) {
                            // nextText reads the element's text and leaves the parser on its
                            // END_TAG, so the following next() moves past that element.
                            xmlMaP.put(name,pullParser.nextText()); //获取解析器当前指向元素的Text
                        }else if(name.equals("prepayid")) {
                            xmlMaP.put(name,pullParser.nextText());
                        }else if(name.equals("noncestr")) {
                            xmlMaP.put(name,pullParser.nextText());
                        }else if(name.equals("sign")) {
                            xmlMaP.put(name,pullParser.nextText());
                        }else if(name.equals("partnerid")) {
                            xmlMaP.put(name,pullParser.nextText());
                        }else if(name.equals("appid")) {
                            xmlMaP.put(name,pullParser.nextText());
                        }else if(name.equals("timestamp")) {
                            xmlMaP.put(name,pullParser.nextText());
                        }else if(name.equals("out_trade_no")) {
                            xmlMaP.put(name,pullParser.nextText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                event = pullParser.next();
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        Global.WXOrderData= xmlMaP;
        return xmlMaP;
    }


    /**
     * Loads a class by name through reflection and calls its static getOsBrand (the invoke
     * receiver is ignored for a static method). Returns true only when the result equals
     * HARMONY_OS. Any failure, such as the class being absent, is printed and gives false.
     */
    public static boolean isHarmonyOS() {
        try {
            final Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            final Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return HARMONY_OS.equals(osBrand);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}

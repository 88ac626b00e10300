/*
 * Reads values out of a flat text laid out as key:value,key:value by searching for strings,
 * without parsing any structure.
 */
package com.melralor.honors;

//简易的键值解析，按 键:值, 的格式读取
class Json {
	private String Serializ;
	public Json(String HTTPData) {
		Serializ = HTTPData;
	}
	public String GetString(String Key) {
		try {
			return GetValue(Key);
		} catch (Exception e) {
			return null;
		}
	}
	public int GetInt(String Key) {
		try {
			return Integer.parseInt(GetValue(Key));
		} catch (Exception e) {
			return 0;
		}
	}
	private String GetValue(String Key) throws Exception {
		//先获取键值对所在的位置
		int KeyPos = Serializ.indexOf(Key);
		//判断该位置是否有键值对
		if (KeyPos >= 0) {
			//从第一个冒号所在的位置开始读取
			KeyPos = Serializ.indexOf(':', KeyPos) + 1;
			//找到第一个逗号的位置
			int ValPos = Serializ.indexOf(',', KeyPos);
			// KeyPos being 0 here means no colon was found after the key.
			if (KeyPos <= 0)
				throw new Exception("Data Format Error!");
			if (ValPos < 0)
				ValPos = Serializ.length() - 1;
			String Value = Serializ.substring(KeyPos, ValPos);
			return Value;
		} else
			return null;
	}
}

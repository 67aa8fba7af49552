/*
 * Wraps one Android SharedPreferences file for simple settings. A constructor opens the file, by
 * default the private file named by name, and takes a single Editor that lives as long as the
 * object. Every add and delete method stages its change on that editor and commits it at once, so
 * the value is on disk when the method returns. Getters read straight from the file and put a
 * fixed default in place of an absent key. Two private helpers turn a serializable object into
 * Base64 text and back.
 */
package SharedPreferencesUtil;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

public class SharedPreferencesUtil {
    
    /**
     * Every instance built with the one-argument constructor uses this file, so separate
     * instances, such as the fresh one getSpUtil returns on each call, all see the same keys.
     */
    public final static String name="bt";
    
    /**
     * context对象
     */
    private Context context;

    private SharedPreferences sp;

    /**
     * Shared by every writer below and handed out by getEditor; a change a caller stages on it is
     * written by the next commit, whichever method makes it.
     */
    private SharedPreferences.Editor editor;

    /**
     * 获得sp对象
     *
     * @param context 上下文对象
     */
    public SharedPreferencesUtil(Context context) {
        sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        editor = sp.edit();
        this.context = context;
    }

    /**
     * 获得sp对象
     *
     * @param context  上下文对象
     * @param sharefid 文件名
     * @param mode     模式
     */
    public SharedPreferencesUtil(Context context, String sharefid, int mode) {
        sp = context.getSharedPreferences(sharefid, mode);
        editor = sp.edit();
    }

    /**
     * 新增map集合
     *
     * @param map map集合
     */
    public void add(Map<String, String> map) {
        // All entries go into one batch and a single commit, so they are written together.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    /**
     * 新增一个键值对
     *
     * @param key   key
     * @param value value
     */
    public void addString(String key, String value) {
        // A null or empty key is ignored and nothing is committed; addInt and addBoolean keep the
        // same guard.
        if (!TextUtils.isEmpty(key)) {
            editor.putString(key, value);
            editor.commit();
        }
    }
    
    public void addInt(String key, int value) {
        if (!TextUtils.isEmpty(key)) {
            editor.putInt(key, value);
            editor.commit();
        }
    }

    public void addBoolean(String key, boolean value) {
        if (!TextUtils.isEmpty(key)) {
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    /**
     * 删除全部
     *
     * @throws Exception 异常
     */
    public void deleteAll() throws Exception {
        editor.clear();
        editor.commit();
    }

    /**
     * 根据key删除
     *
     * @param key key键
     * @throws Exception 异常
     */
    public void delete(String key) throws Exception {
        editor.remove(key);
        editor.commit();
    }

    /**
     * 获取String值
     *
     * @return String值
     */
    public String get(String key) {
        if (sp != null) {
            // An absent key reads as an empty string, so callers cannot tell it from a stored
            // empty value.
            return sp.getString(key, "");
        } else {
            return "";
        }
    }

    public String get(String key, String defValue) {
        if (sp != null) {
            return sp.getString(key, defValue);
        } else {
            return "";
        }
    }
    
    public int getInt(String key) {
        if (sp != null) {
            // -1 marks an absent key; the settings test reads -1 to show that a refused threshold
            // was not stored.
            return sp.getInt(key, -1);
        } else {
            return -1;
        }
    }

    public int getInt(String key, int defValue) {
        if (sp != null) {
            return sp.getInt(key, defValue);
        } else {
            return defValue;
        }
    }

    /**
     * 获取Boolean值
     *
     * @return Boolean值
     */
    public boolean getBoolean(String key) {
        if (sp != null) {
            // An absent key reads as true, so a flag never saved counts as on.
            return sp.getBoolean(key, true);
        } else {
            return false;
        }
    }

    public boolean getBoolean(String key, Boolean defValue) {
        if (sp != null) {
            return sp.getBoolean(key, defValue);
        } else {
            return false;
        }
    }

    /**
     * 获取Editor
     */
    public SharedPreferences.Editor getEditor() {
        return editor;
    }

    /**
     * object转成String存到sp里面
     *
     * @param obj obj实体类
     * @return 字符串
     */
    private static String Object2String(Object obj) {
        // Serializes obj with Java serialization and encodes the bytes with Base64.DEFAULT, which
        // puts line breaks in the output. On an IOException, such as for an object that is not
        // Serializable, the stack trace is printed and null is returned.
        String ret = null;

        try {
            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream outputStream = new ObjectOutputStream(arrayOutputStream);
            outputStream.writeObject(obj);
            byte[] data = arrayOutputStream.toByteArray();
            ret = new String(Base64.encode(data, Base64.DEFAULT));
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * sp中返回object
     *
     * @param str 字符串
     * @return Object
     */
    private static Object String2Object(String str) {
        // Decoding runs before the try, so text that is not valid Base64 throws to the caller,
        // while any failure in reading the object returns null.
        byte[] data = Base64.decode(str.getBytes(), Base64.DEFAULT);
        ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(data);
        Object obj = null;
        try {
            ObjectInputStream inputStream = new ObjectInputStream(arrayInputStream);
            obj = inputStream.readObject();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }


}

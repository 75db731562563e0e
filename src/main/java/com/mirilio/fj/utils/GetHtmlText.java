/*
 * Reads text and bytes from the app's assets, from the external storage root or from a given file,
 * and appends text to files there. Read methods print or swallow failures and return "" (or null
 * bytes), so an empty result can mean either an empty source or an unreadable one.
 * getContentFromAssets and getContentFromSD pass raw bytes through En_DecrypUtils.decrypt before
 * building a string. BaseEncodeForContent writes a Base64 copy of an asset to pdata.dat in
 * external storage, and BaseDecodeForContent decodes the pdata.dat asset. getNoHTMLString strips
 * script, style and other tags from markup.
 */
package com.mirilio.fj.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetHtmlText {

    /**
     * Asset read by BaseEncodeForContent.
     */
    private final static String DECODEDATA = "pic.text";

    /**
     * Appended to the external storage path, so it must start with "/".
     */
    private final static String DECODEDATA_NAME = "/pdata.dat";

    /**
     * Asset name read by ReadHtmlFile(Context). It has no leading slash because asset paths are
     * relative.
     */
    private final static String DECODEDATA_PATH = "pdata.dat";

    /**
     * Sizes the array from available() and fills it with a single read call. Returns null when
     * opening or reading throws.
     */
    public static byte[] ReadAssetsFile(Context context, String str) {
        byte[] buffer = null;
        try {
            InputStream instream = context.getAssets().open(str);
            if (instream != null) {
                buffer = new byte[instream.available()];
                instream.read(buffer);
                instream.close();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return buffer;
    }

    /**
     * Reads the pdata.dat asset line by line and adds "\n" after every line, so any non-empty
     * result ends with a newline. Returns "" on any I/O failure.
     */
    public static String ReadHtmlFile(Context context) {
        String content = "";
        try {
            InputStream instream = context.getAssets().open(DECODEDATA_PATH);
            if (instream != null) {
                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line = "";
                while ((line = buffreader.readLine()) != null) {
                    content += line + "\n";
                }
                instream.close();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return content;
    }

    /**
     * 加载Html模板样式
     */
    public static String ReadHtmlContent(Context context) {
        // Loads the newspage.html template that HTMLUtils.parseContent fills by replacing its
        // ---NAME--- placeholders. Returns "" if the asset cannot be read.
        String content = "";
        try {
            InputStream instream = context.getAssets().open("newspage.html");
            if (instream != null) {
                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line = "";
                while ((line = buffreader.readLine()) != null) {
                    content += line + "\n";
                }
                instream.close();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return content;
    }

    /**
     * Reads the whole asset, decrypts it with En_DecrypUtils.decrypt and builds a string in the
     * platform charset. A failed open, read or decrypt yields "".
     */
    public static String getContentFromAssets(Context context, String assetsName) {
        byte[] decryByte = null;
        String content = "";
        AssetManager am = context.getAssets();
        InputStream is = null;
        try {
            is = am.open(assetsName);
            byte[] buffer = new byte[is.available()];
            try {
                is.read(buffer);
                try {
                    decryByte = En_DecrypUtils.decrypt(buffer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs in finally, so the stream is released even when the read or the decrypt
                // fails.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // decryByte is still null when the read or the decrypt failed, and that case maps to
            // "".
            content = decryByte == null ? "" : new String(decryByte);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Same read-and-decrypt path as getContentFromAssets, but for a file path. A path that does
     * not exist returns "" without opening anything.
     */
    public static String getContentFromSD(Context context, String path) {
        String content = "";
        try {
            byte[] decryByte = null;
            File file = new File(path);
            if (file.exists()) {
                FileInputStream fileInputStream = new FileInputStream(file);
                byte[] buffer = new byte[fileInputStream.available()];
                try {
                    fileInputStream.read(buffer);
                    try {
                        decryByte = En_DecrypUtils.decrypt(buffer);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                content = decryByte == null ? "" : new String(decryByte);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }


    /**
     * Same line-by-line reading as ReadHtmlFile(Context), for any asset name, except that failures
     * are printed.
     */
    public static String ReadHtmlFile(Context context, String str) {
        String content = "";
        try {
            InputStream instream = context.getAssets().open(str);
            if (instream != null) {
                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line = "";
                while ((line = buffreader.readLine()) != null) {
                    content += line + "\n";
                }
                instream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Reads the pic.text asset, writes its Base64 form to pdata.dat under external storage, and
     * returns the plain text. If the write fails, the error is printed and the plain text is still
     * returned.
     */
    public static String BaseEncodeForContent(Context context) {
        String str = ReadHtmlFile(context, DECODEDATA);
        try {
            BaseEncode(str);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Does nothing for null or empty text. An existing pdata.dat is deleted and recreated before
     * writing, so none of its earlier content remains.
     */
    private static void BaseEncode(String str) throws IOException {
        if (!TextUtils.isEmpty(str)) {
            // Base64.DEFAULT wraps its output into lines, so the written file holds several lines
            // rather than one.
            byte[] encode = Base64.encode(str.getBytes(), Base64.DEFAULT);
            File file = new File(Environment.getExternalStorageDirectory().getPath() + DECODEDATA_NAME);
            if (!file.exists()) {
                file.createNewFile();
            } else {
                file.delete();
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            for (byte b : encode) {
                fos.write(b);
            }
            fos.flush();
            fos.close();
        }
    }

    /**
     * Reads the pdata.dat asset with its newlines put back and Base64-decodes it into a string. An
     * empty or missing asset decodes to "". Malformed Base64 makes Base64.decode throw
     * IllegalArgumentException, which is not caught here.
     */
    public static String BaseDecodeForContent(Context context) {
        String content = ReadHtmlFile(context);
        byte[] decode = Base64.decode(content, Base64.DEFAULT);
        return new String(decode);
    }

    /**
     * Joins the lines without any separator, so a file holding "a\nb" returns "ab". Returns ""
     * when the file is missing or reading fails.
     */
    public static String readFromFile(File file) {
        String data = "";
        if (file.exists()) {
            StringBuffer content = new StringBuffer();
            try {
                BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
                String line = bufferedReader.readLine();
                while (line != null) {
                    content.append(line);
                    line = bufferedReader.readLine();
                }
                bufferedReader.close();
                data = content.toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * 日志保存文件
     */
    public static void write(String msg) {
        // Appends msg and a line separator to fj.text in the external storage root. createNewFile
        // leaves an existing file untouched, so earlier entries stay. Errors are printed, not
        // thrown.
        try {
            File sdFile = Environment.getExternalStorageDirectory();

            if (sdFile != null) {
                File file = new File(sdFile, "fj.text");
                file.createNewFile();
                // true as the second FileOutputStream argument opens in append mode; true for
                // PrintStream makes println flush at once.
                PrintStream ps = new PrintStream(new FileOutputStream(file, true), true);
                ps.print(msg);
                ps.println();
                ps.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 追加写入到指定路径的文件
     */
    public static void write(String msg, String savePath) {
        // Works like write(String) but targets savePath as given, not relative to external
        // storage. The storage root is only checked for null.
        try {
            File sdFile = Environment.getExternalStorageDirectory();
            if (sdFile != null) {
                File file = new File(savePath);
                file.createNewFile();
                PrintStream ps = new PrintStream(new FileOutputStream(file, true), true);
                ps.print(msg);
                ps.println();
                ps.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void getDbData(Context mContext) {


    }

    /**
     * 提取html文本
     *
     * @param content
     * @return
     */
    public static String getNoHTMLString(String content) {
        // A null input gives "", never null.
        if (content == null) {
            return "";
        }
        String htmlStr = content; // 含html标签的字符串
        String textStr = "";
        Pattern p_script;
        Matcher m_script;
        Pattern p_style;
        Matcher m_style;
        Pattern p_html;
        Matcher m_html;

        // Strips in three case-insensitive passes: whole script blocks, then whole style blocks
        // with their contents, then any remaining <...> tag. This order matters, because removing
        // plain tags first would leave script and style bodies behind as text.
        try {
            // 定义script的正则表达式{或<script[^>]*?>[\\s\\S]*?<\\/script>
            String regEx_script = "<[\\s]*?script[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?script[\\s]*?>";
            // 定义style的正则表达式{或<style[^>]*?>[\\s\\S]*?<\\/style>
            String regEx_style = "<[\\s]*?style[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?style[\\s]*?>"; 
            // 定义HTML标签的正则表达式
            String regEx_html = "<[^>]+>";

            // [\s\S]*? is lazy, so each match ends at the nearest closing tag. For two script
            // blocks with text between them, each block is removed on its own and the text between
            // survives.
            p_script = Pattern.compile(regEx_script, Pattern.CASE_INSENSITIVE);
            m_script = p_script.matcher(htmlStr);
            // 过滤script标签
            htmlStr = m_script.replaceAll("");

            p_style = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE);
            m_style = p_style.matcher(htmlStr);
            // 过滤style标签
            htmlStr = m_style.replaceAll("");

            p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
            m_html = p_html.matcher(htmlStr);
            // 过滤html标签
            htmlStr = m_html.replaceAll("");

            textStr = htmlStr;
            // Only &nbsp; is removed; other entities such as &amp; stay as they are. Example:
            // "<p>a&nbsp;<b>b</b></p>" gives "ab".
            textStr = textStr.replaceAll("&nbsp;", "");

        } catch (Exception e) {
        }

        // If any pattern step throws, textStr is still "" and that is what comes back.
        return textStr;// 返回文本字符串
    }

}

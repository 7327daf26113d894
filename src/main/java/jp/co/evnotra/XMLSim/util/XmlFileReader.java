/*
 * Reads a whole text file into a String through the chosen character encoding. The encoding field
 * starts as MS932 and keeps the last value given to the two-argument readTextFile, which the
 * one-argument form then reuses.
 */
package jp.co.evnotra.XMLSim.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * テキストファイル読み取りクラス
 *
 * 機能:
 * テキストファイルの読み取り
 *
 */
public class XmlFileReader {

    private String fileName;
    private String encoding = "MS932";
    private String msg;

    public String readTextFile(String fileName, String encoding) throws Exception {
        this.fileName = fileName;
        this.encoding = encoding;
        this.readText();
        return this.msg;
    }

    public String readTextFile(String fileName) throws Exception {
        this.fileName = fileName;
        this.readText();
        return this.msg;
    }

    /**
     * Reads in 4096-character chunks until the end of the stream. A read error is only printed and
     * leaves msg at its previous value, which is null on first use. An unsupported encoding closes
     * the file and is rethrown.
     */
    protected void readText() throws Exception {
        FileInputStream fis = new FileInputStream(fileName);
        InputStreamReader isr;
        try {
            isr = new InputStreamReader(fis, encoding);
        } catch (UnsupportedEncodingException e) {
            fis.close();
            throw e;
        }
        BufferedReader br = new BufferedReader(isr);
        StringBuffer msgbuff = new StringBuffer();
        try {
            char[] buf = new char[4096];
            int n;
            while ((n = br.read(buf)) != -1) {
                msgbuff = msgbuff.append(buf, 0, n);
            }
            msg = msgbuff.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            br.close();
            isr.close();
            fis.close();
        }
    }
}

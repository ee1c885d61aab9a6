/*
 * Gathers the app's file helpers. They ask for the external-storage write permission and create
 * folders, save timestamped JPEG bytes into the app's external files directory, and keep key/value
 * settings in SharedPreferences or in Properties files. They also read and write raw byte, text
 * and big-endian double files, delete or media-scan folder trees recursively, and launch the
 * system document picker. Many methods catch their own exceptions and report failure as false, -1
 * or null instead of throwing. The nested TagReadWrite saves a few doubles as records of a tag
 * byte, a length byte and the value bytes.
 */
package jp.co.dalrotix.smartgauge;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

public class File1 {
    /**
     * Charset used by ReadTextFile and WriteTextFile; while it is UTF-8, writing an empty string
     * writes only the byte-order mark.
     */
    public String mCharSet1="UTF-8";

    /**
     * Request codes that startFileBrowser passes to startActivityForResult, one per FileMode, so
     * the activity's result handler can tell which picker returned.
     */
    static final int REQUEST_OPEN_FILE = 101;
    static final int REQUEST_CREATE_FILE = 102;
    static final int REQUEST_DELETE_FILE = 103;
    static final int REQUEST_OPEN_DIR = 104;

    /**
     * Chooses which system picker startFileBrowser launches.
     */
    enum FileMode {
        OPEN,
        CREATE,
        DELETE,
        DIR
    }

    /**
     * Returns the last folder in the list, or null when the permission is not yet granted or the
     * list is empty. requestPermissions is asynchronous, so a first call without the permission
     * creates nothing and has to be repeated after the permission result arrives. With folders [a,
     * b] and the permission granted, both are created and b is returned.
     */
    public String InitStorage(Activity activity,int request_code, ArrayList<String> folder){
        String ret_dir=null;
        boolean ret=CheckPermission(activity,request_code);
        if (ret==true){
            for(String d :folder){
                ret_dir=MakeDir(activity,d);
            }
        }
        return ret_dir;
    }
    /**
     * Returns true only if WRITE_EXTERNAL_STORAGE is already granted. Otherwise it starts the
     * permission request with the given code and returns false at once; the user's answer arrives
     * later in the activity's onRequestPermissionsResult.
     */
    private boolean CheckPermission(Activity activity, int reqest_code){
        int permission=ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission!= PackageManager.PERMISSION_GRANTED){
            String perms[]={Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(activity,perms,reqest_code);
            return false;
        }else{
            return true;
        }
    }

    /**
     * Saves the bytes as "A" plus a second-resolution timestamp plus ".jpg" in the app-specific
     * external directory. Two calls within the same second build the same name, so the later file
     * replaces the earlier one. Returns false on any exception.
     */
    public boolean WriteFileLocal(Context context, byte[] image_data){
        // 現在日時をファイル名とする
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date date = new Date();
        String wfile="A"+sdf.format(date)+".jpg";
        File f = new File(context.getExternalFilesDir(null),wfile);
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(image_data);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Builds the same file name in the same directory as WriteFileLocal and writes it the same
     * way, with the same true/false result.
     */
    public boolean WriteFileExt(Context context, byte[] image_data){
        // 現在日時をファイル名とする
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date date = new Date();
        String wfile="A"+sdf.format(date)+".jpg";
        File f = new File(context.getExternalFilesDir(null),wfile);
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(image_data);
            return true;
        } catch (Exception e) {
            return false;
        }
    }




    // 共通設定
    public void WriteSharedData(Context context, String name,String sKey,String sValue){
        // Values go into the private preference file called name. apply() saves to disk in the
        // background, so a read straight afterwards already sees the new value in memory even if
        // the file is not written yet.
        SharedPreferences sd = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sd.edit();
        ed.putString(sKey, sValue);
        ed.apply();
    }
    /**
     * Returns an empty string rather than null when the key is missing, so a caller cannot tell a
     * missing key from a stored empty value.
     */
    public String ReadSharedData(Context context, String name, String sKey){
        String s="";
        SharedPreferences sharedPref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if ( sharedPref !=null)
            s=  sharedPref.getString(sKey,"");
        return s;
    }
    /**
     * Read-modify-write of one key: mode 0 uses the XML properties format, and any other mode uses
     * the plain key=value format. If the file is missing or unreadable, the error is printed and
     * the write goes ahead from an empty set, so a first call creates a file holding just this
     * key.
     */
    public void WritePropertiesEx(String Path,String key,String value,int mode){
        Properties properties = new Properties();
        try(FileInputStream is = new FileInputStream(Path)){
            if (mode==0)
                properties.loadFromXML(is);
            else
                properties.load(is);
        }catch (IOException e) {
            e.printStackTrace();
        }
        properties.setProperty(key,value);
        try{
            FileOutputStream os = new FileOutputStream(Path);
            if (mode==0)
                properties.storeToXML(os,"Setting");
            else
                properties.store(os,"Setting");
            os.close();
        }catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns null when the key is absent or the file cannot be read. mode should match the format
     * WritePropertiesEx used for the same path.
     */
    public String ReadPropertiesEx(String Path,String key,int mode) {
        Properties properties = new Properties();
        try(FileInputStream is = new FileInputStream(Path)){
            if (mode==0)
                properties.loadFromXML(is);
            else
                properties.load(is);
        }catch (IOException e) {
            e.printStackTrace();
        }
        return  properties.getProperty(key);

    }
    /**
     * Removes the whole properties file, so the next WritePropertiesEx on this path starts from an
     * empty set.
     */
    public void ClearPropertiesEx(String Path,String key,int mode){
        File f = new File(Path);
        f.delete();
    }

    /**
     * mkdirs also creates any missing parent folders. The path is returned unchanged whether or
     * not creation succeeded.
     */
    public String MakeDir(Context context, String folder_path){
        // 指定フォルダが無ければ作る
        File dir = new File(folder_path);
        if (dir.exists()==false)
            dir.mkdirs();

        return folder_path;
    }
    /**
     * Returns true once all bytes are written and the stream is closed, or false after printing
     * the error.
     */
    public boolean writeFileBin(String path,byte[] data,boolean isAppend){
        try {
            FileOutputStream fos = new FileOutputStream(path);
            fos.write(data);//バイト型配列data
            fos.close();
            return  true;
        } catch (Exception e) {
            //例外処理
            e.printStackTrace();
        }

        return  false;
    }

    /**
     * Makes a single read call and returns how many bytes it placed in data, at most data.length.
     * It returns -1 on an exception and also for an empty file, because FileInputStream.read
     * signals end of stream with -1.
     */
    public int readFileBin(String path,byte[] data){
        try {
            FileInputStream fin = new FileInputStream(path);
            int len=fin.read(data);
            fin.close();
            return len;
        } catch (Exception e) {
            //例外処理
            e.printStackTrace();
        }
        return  -1;
    }

    /**
     * Reads the file line by line in mCharSet1 and returns 1, or returns -1 on any error, such as
     * a missing file or an unknown charset name.
     */
    public int ReadTextFile(String path, byte[] tstr) {
        try {
            FileInputStream is = new FileInputStream(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, mCharSet1));
            String str = "";
            String line;
            while ((line = reader.readLine()) != null) {
                str += line + "\n";
            }
            reader.close();
            is.close();
            return  1;
        } catch (Exception e) {
            e.printStackTrace();
            return  -1;
        }

    }

    /**
     * Writes str followed by a line separator, appending or truncating according to mode_append,
     * and returns 1 on success or -1 on any exception. An empty str under UTF-8 is the one case
     * that writes only the byte-order mark and no newline. So a call with "" and mode_append false
     * starts a file with just the mark, and later appending calls add lines after it.
     */
    public int WriteTextFile(String path, String str, boolean mode_append, boolean flush){
        try {
            FileOutputStream fm = new FileOutputStream(path, mode_append);
            if (str.equals("")==true && mCharSet1.equals("UTF-8")==true) {
                // UTF-8 BOM
                fm.write(239);
                fm.write(187);
                fm.write(191);
                fm.flush();
                fm.close();
                return  1;
            } else {

                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fm, mCharSet1));
                bw.write(str);
                bw.newLine();
                if (flush==true)
                    bw.flush();
                bw.close();
                fm.close();
                return  1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public boolean writeFileDouble(String path,double[] data,boolean isAppend){
        try {
            // The stream is opened in append mode, so each value adds 8 big-endian bytes to the
            // end of the file: n values grow it by 8*n bytes, in the layout readFileDouble
            // expects.
            OutputStream out=new BufferedOutputStream(new FileOutputStream(path,true));
            DataOutputStream dout=new DataOutputStream(out);
            for (int i=0;i<data.length;i++){
                dout.writeDouble(data[i]);
            }
            if (isAppend==true)
                dout.flush();
            dout.close();
            return  true;
        } catch (Exception e) {
            e.printStackTrace();
            return  false;
        }
    }

    /**
     * offset is a byte position, so the k-th stored double, counting from 0, starts at 8*k. If the
     * file ends before data is full, readDouble throws EOFException and -1 is returned, though the
     * slots before it are already overwritten. On success the result is the byte count read, so 3
     * values give 24.
     */
    public int readFileDouble(String path,double[] data,int offset){
        try (RandomAccessFile bin = new RandomAccessFile(new File(path), "r")) {
            bin.seek(offset);
            for (int i=0;i<data.length;i++){
                data[i]=bin.readDouble();
            }
            return data.length*8;
        } catch (Exception e) {
            //例外処理
            e.printStackTrace();
        }
        return  -1;

    }

    public int readFileTag(String path,double[] data,int offset){
    try (RandomAccessFile bin = new RandomAccessFile(new File(path), "r")) {
        bin.seek(offset);
        for (int i=0;i<data.length;i++){
            bin.readByte();
            bin.readByte();
        }
        return data.length*8;
    } catch (Exception e) {
        //例外処理
        e.printStackTrace();
    }
        return  -1;

    }

    /**
     * Returns 1 when the path existed and deletion was attempted, 0 when it did not exist, and -1
     * on an exception, for example when listFiles returns null for an unreadable directory.
     */
    public int deleteDirectory(String folder_path,Context context){
        try {
            File _folder = new File(folder_path);
            return  recursiveDeleteFile(_folder);
        }
        catch(Exception e){
            return  -1;
        }

    }
    /**
     * Deletes the children before the directory itself, because File.delete cannot remove a
     * non-empty directory. The results of the child calls and of delete are not checked.
     */
    private static int recursiveDeleteFile(File _file) {
        if (!_file.exists())
            return 0;
        if (_file.isDirectory()) {
            for (File child : _file.listFiles())
                recursiveDeleteFile(child);
        }
        _file.delete();
        return 1;
    }

    /**
     * Only launches the picker. The chosen document or folder URI comes back in the activity's
     * onActivityResult under the matching request code. If no app can handle the intent, the
     * ActivityNotFoundException is caught and nothing happens.
     */
    public void startFileBrowser(FileMode mode, Activity activity){
        try {
            switch (mode){
                case OPEN: {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("text/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    activity.startActivityForResult(Intent.createChooser(intent, "Open a file"), REQUEST_OPEN_FILE);
                    break;
                }
                case CREATE: {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TITLE, "newfile.txt");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    activity.startActivityForResult(Intent.createChooser(intent, "Create a file"), REQUEST_CREATE_FILE);
                    break;
                }
                case DELETE: {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("text/plain");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // Allows picking several files at once; with more than one pick the result
                    // comes back as clip data instead of a single URI.
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    activity.startActivityForResult(Intent.createChooser(intent, "Delete a file"), REQUEST_DELETE_FILE);
                    break;
                }
                case DIR:
                    // Tree selection returns a directory URI, not a file path.
                    activity.startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
                            "Select directry"), REQUEST_OPEN_DIR);
                    break;
                default:
                    break;
            }
        }
        catch(ActivityNotFoundException e){

        }
    }

    /**
     * Asks the media scanner to index one file so media apps can list it. The scan runs
     * asynchronously and no completion callback is given.
     */
    public void ScanFile(Context context, String path){
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * Uses the same traversal and return codes as deleteDirectory, but passes each file and
     * directory to the media scanner instead of deleting it.
     */
    public int scanDirectory(Context context, String folder_path){
        try {
            File _folder = new File(folder_path);
            return  recursiveScanFile(context, _folder);
        }
        catch(Exception e){
            return  -1;
        }
    }
    /**
     * Scans the children first and then the entry itself; each call starts its own asynchronous
     * scan.
     */
    private static int recursiveScanFile(Context context, File _file) {
        if (!_file.exists())
            return 0;
        if (_file.isDirectory()) {
            for (File child : _file.listFiles())
                recursiveScanFile(context, child);
        }
        MediaScannerConnection.scanFile(context, new String[]{_file.getPath()}, null, null);
        return 1;
    }

    public void SetLrsFilePath(String path){
    }

    /**
     * Holds the tagged values and saves them as records of a tag byte, a length byte, then that
     * many value bytes.
     */
    public static class TagReadWrite{
        public final byte TAG_TOP=0;
        public final byte TAG_KIRO_START=1;
        public final byte TAG_KIRO_END=2;
        public final byte TAG_COEF_LEVEL=3;

        /**
         * Filled by TagRead and written by TagWrite; a field keeps its earlier value when its tag
         * does not appear in the file.
         */
        double kiroStart=0f;
        double kiroEnd=0f;
        double coefCrossLevel=0f;

        // {タグ番号, データ長}
        byte [][] tagNo={{TAG_KIRO_START,8},{TAG_KIRO_END,8},{TAG_COEF_LEVEL,8}};

        /**
         * 8-byte big-endian encoding, the same layout as DataOutputStream.writeDouble, so
         * Byte2Double(Double2Byte(x)) gives x back.
         */
        public byte[] Double2Byte(double d){
            byte[] ret;
            ret= ByteBuffer.allocate(8).putDouble(d).array();
            return ret;
        }
        /**
         * Decodes the first 8 bytes; an array shorter than 8 throws BufferUnderflowException.
         */
        public double Byte2Double(byte[] ary){
            double dd=ByteBuffer.wrap(ary).getDouble();
            return dd;
        }
        public byte[] Int2Byte(int d){
            byte[] ret;
            ret= ByteBuffer.allocate(4).putInt(d).array();
            return ret;
        }
        public double Byte2Int(byte[] ary){
            double dd=ByteBuffer.wrap(ary).getInt();
            return dd;
        }
        /**
         * Reads records until readTagFile returns false. It returns false only when opening or
         * closing the file fails, while a short or malformed record simply ends the loop.
         */
        public boolean TagRead(String f){
            try {
                DataInputStream in = new DataInputStream(new FileInputStream(f));
                while(true){
                    if (readTagFile(in)==false)
                        break;
                }

                in.close();
                return true;
            }
            catch(IOException e){
                return  false;
            }

        }
        /**
         * Consumes one record and returns true, or returns false at end of file or on a bad
         * record. The length byte is signed, so a length above 127 turns negative and the array
         * allocation throws, which also ends reading. Records with other tags are read and
         * dropped, which keeps the stream positioned at the next record.
         */
        boolean readTagFile(DataInputStream file) {
            byte[] d;
            byte[] b=new byte[2];
            try {
                int read_len=file.read(b);
                if (read_len<=0)
                    return  false;
                d= new byte[b[1]];
                read_len=file.read(d);
                if (read_len<=0)
                    return  false;

                if ( b[0]==TAG_KIRO_START) { //Start
                    kiroStart = Byte2Double(d);
                }else if (b[0]==TAG_KIRO_END) {    //End
                    kiroEnd = Byte2Double(d);
                }

                return  true;
            }
            catch(Exception e){
                return  false;
            }
        }

        /**
         * Appends one record per tagNo row: for kiroStart that is the bytes 1 and 8 followed by 8
         * value bytes, so the three rows add 30 bytes. Because the file is opened in append mode,
         * writing twice leaves two sets of records, and TagRead ends up with the values from the
         * later set.
         */
        public boolean TagWrite(String file){
            try {
                OutputStream out=new BufferedOutputStream(new FileOutputStream(file,true));
                DataOutputStream dout=new DataOutputStream(out);
                for (int i=0;i<tagNo.length;i++){
                    byte[] t=new byte[tagNo[i][1]];
                    switch(tagNo[i][0]){
                        case TAG_KIRO_START:
                            t=Double2Byte(kiroStart);
                            break;
                        case TAG_KIRO_END:
                            t=Double2Byte(kiroEnd);
                            break;
                        case TAG_COEF_LEVEL:
                            t=Double2Byte(coefCrossLevel);
                            break;
                        default:
                            break;
                    }
                    // The tag and length bytes come straight from the table row, so the length
                    // byte is 8 for every row, matching Double2Byte's output.
                    dout.write(tagNo[i]);
                    dout.write(t);

                }
                dout.close();
                return true;
            }
            catch(IOException e){
                return false;
            }
        }
    }
    /**
     * Serializable value whose fields are set from a name. Only "first" fills them; any other name
     * leaves the defaults 0, null and 0.0.
     */
    static class Target implements Serializable {
        int x;
        String  label;
        double ratio;
        Target(String s){
            if (s.equals("first")==true){
                x=1;
                label=s;
                ratio=1.1111;
            }else if (s.equals("second")==true){

            }

        }
        /**
         * For "first" this gives "Target: x=1 s=first d=1.1111".
         */
        public String toString() {
            return "Target: x="+x+" s="+label+" d="+ratio;
        }
    }

}

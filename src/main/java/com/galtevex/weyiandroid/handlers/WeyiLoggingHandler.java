package com.galtevex.weyiandroid.handlers;

import android.os.Environment;
import android.util.Log;

import com.galtevex.weyiandroid.libs.FileUtiltiy;
import com.galtevex.weyiandroid.utils.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Logs to logcat and prepends lines to a file on external storage, newest first. Each write keeps
 * the new line plus at most 1999 earlier ones.
 */
public class WeyiLoggingHandler {

    // This class is a singleton -- will be initialized when getInstance is called for the first time
    private static WeyiLoggingHandler mInstance 		= null;

    // Path to the log file
    private String pathToLog;
    private String pathToLogDump;

    private File weyiLogFile;
    private File weyiLogFileDump;

    long logPreCount;
    long logPostCount;
    long dumpPreCount;
    long dumpPostCount;
    long logLastCount;
    long dumpLastCount;

    public static WeyiLoggingHandler getInstance(){
        if(mInstance == null){

            Log.w("Weyi-LoggingHandler.", "*****LOGGING HANDLER: Instance == null.*****");

            // Create handler instance with default configuration
            mInstance = new WeyiLoggingHandler();
            // setPathToLog runs here first. If storage is not writable on this call, the path
            // and file stay null until a later write finds storage writable.
            mInstance.setPathToLog(Environment.getExternalStorageDirectory() + "/weyi" + Constants.type + ".log");
        }
        return mInstance;
    }

    // Private so that it can not be initiated from outside, only internally! (Singleton pattern - factory method)
    private WeyiLoggingHandler(){
    }

    // --> MAKE SURE THAT IF STORAGE IS NOT AVAILABLE, IT DOESN'T TRY TO GET FILE PATH OR ANYTHING!
    public String getPathToLog() { return this.pathToLog; }
    private void setPathToLog(String pathToLog){
        // If storage is not available, return
        if(!hasStorage(true))
            return;

        this.pathToLog = pathToLog;

        // Set the log file
        setWeyiLogFile(new File(getPathToLog()));
    }

    public String getPathToLogDump(){ return this.pathToLogDump; }
    private void setPathToLogDump(String pathToLogDump){
        // If storage is not available, return
        if(!hasStorage(true))
            return;

        this.pathToLogDump = pathToLogDump;

        setWeyiLogFileDump(new File(getPathToLogDump()));
    }

    public File getWeyiLogFile() { return this.weyiLogFile; }
    private void setWeyiLogFile(File logFile){
        // If storage is not available, return
        if(!hasStorage(true))
            return;

        // The field is replaced only when it is null or its file is missing.
        if(!logFileExistance(this.weyiLogFile)){
            Log.e("Weyi-test", "setWeyiLogFile: File was not created...");
            this.weyiLogFile = logFile;
        }else{
            Log.e("Weyi-test", "setWeyiLogFile: File WAS already created...");
        }


        // A new or empty file has length 0 and gets one seed line.
        if(weyiLogFile.length() <= 0){
            writeLogToFile("Initializing log file for first time...", 'v', "Weyi-LoggingHandler.");
        }
    }

    public File getWeyiLogFileDump() { return this.weyiLogFileDump; }
    private void setWeyiLogFileDump(File logDumpFile) {
        // If storage is not available, return
        if(!hasStorage(true))
            return;

        this.weyiLogFileDump = logDumpFile;
    }

    // Checks whether external storage is mounted (read-only counts only if write access is not required)
    public boolean hasStorage(boolean requireWriteAccess){

        // Read-only media counts only when write access is not required.
        String state = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(state)){
            return true;
        }else if(!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){
            return true;
        }

        return false;
    }

    /** Logging functionality **/

    // Logs to logcat and stores log in a file on sdcard
    public void sendLogToHandler(String log, char logLevel, String loggingTag, boolean saveAsFile){

        // If storage is not available, return
        if(!hasStorage(true))
            return;

        // Check if log message is null => return
        if(log == null){
            return;
        }

        // Check if logging file is missing => this should never occur
        if(!logFileExistance(weyiLogFile)){
            // A missing file is only reported here; the write below still runs.
            Log.e("Weyi-LoggingHandler.", "*****LOGGING HANDLER: This should never occur. The logging file cannot be found!*****");
        }

        // Check if loggingTag is null => if so, use default caller ID "LoggingHandler"
        switch(logLevel){

            // Without writable storage the method returned above, so nothing reaches logcat
            // either. 'v', 'i' and 'd' go to the file only when saveAsFile is set; 'w' and 'e'
            // always do. Any other char logs nothing.
            case 'v':
                if(loggingTag == null){
                    Log.v("Weyi-LoggingHandler.", "LOGGING HANDLER: " + log);
                } else {
                    Log.v(loggingTag, log);
                }

                if(saveAsFile){
                    writeLogToFile(log, logLevel, loggingTag);
                }

                break;

            case 'i':
                if(loggingTag == null){
                    Log.i("Weyi-LoggingHandler.", "LOGGING HANDLER: " + log);
                } else {
                    Log.i(loggingTag, log);
                }

                if(saveAsFile){
                    writeLogToFile(log, logLevel, loggingTag);
                }

                break;

            case 'd':
                if(loggingTag == null){
                    Log.d("Weyi-LoggingHandler.", "LOGGING HANDLER: " + log);
                } else {
                    Log.d(loggingTag, log);
                }

                if(saveAsFile){
                    writeLogToFile(log, logLevel, loggingTag);
                }

                break;

            case 'w':
                if(loggingTag == null){
                    Log.w("Weyi-LoggingHandler.", "LOGGING HANDLER: " + log);
                } else {
                    Log.w(loggingTag, log);
                }

                writeLogToFile(log, logLevel, loggingTag);

                break;

            case 'e':
                if(loggingTag == null){
                    Log.e("Weyi-LoggingHandler.", "LOGGING HANDLER: " + log);
                } else {
                    Log.e(loggingTag, log);
                }

                writeLogToFile(log, logLevel, loggingTag);

                break;

        }
    }

    // Take the latest logs and put them in LogCat. Parameter amount is how many amount
    // of latest logs to retrieve from file.
    public void displayLogFileInLogcat(final int amount){
        // If storage is not available, return
        if(!hasStorage(true))
            return;

        // The file is read on a new thread so the caller does not block on it.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // Retrieve lastest X lines from file as a String, and print it into Logcat
                Log.d("Weyi-LoggingHandler.", "Logs retrieved from File: " + weyiLogFile + "\n" + FileUtiltiy.readFileToString(weyiLogFile, amount));
            }
        };

        new Thread(runnable).start();
    }

    // Writes a specified String (log message) to the top of the log file
    private synchronized void writeLogToFile(String log, char logLevel, String loggingTag){
        // If storage is not available, return
        if(!hasStorage(true)){
            return;
        }

        if(weyiLogFile == null){
            setPathToLog(Environment.getExternalStorageDirectory() + "/weyi" + Constants.type + ".log");
        }

        // Set path to log dump file
        getInstance().setPathToLogDump(Environment.getExternalStorageDirectory() + "/weyi" + Constants.type + "DUMP.log");

        // Every write copies the log to the dump file, rewrites the log from it, then deletes the
        // dump. Because the method is synchronized, two writes on this instance never share a
        // dump.
        Log.e("Weyi-LoggingHandler.", "WriteLogToFile: Start");

        // Overwrite the dump file, which will be used to retrieve latest log lines, with present logging file
        try {

            logPreCount = weyiLogFile.length();
            dumpPreCount = weyiLogFileDump.length();

            // Overwrite log dump file (to be able to retrieve last lines seperately)
            FileUtiltiy.copyFile(weyiLogFile, weyiLogFileDump);

            logPostCount = weyiLogFile.length();
            dumpPostCount = weyiLogFileDump.length();

            // Get current date and time! Then format it to desired pattern!
            final Calendar cal = Calendar.getInstance();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            String logDate = simpleDateFormat.format(cal.getTime());


            // Keep at most this many previous lines below the current log line
            int min = 1999;

            PrintWriter out = null;
            BufferedReader file = null;
            try {
                // append=false truncates the log, which is why its contents were copied to the
                // dump first.
                out = new PrintWriter(new FileWriter(weyiLogFile, false));

                // Only add previous log messages to original one if file is not empty (aka: new file or zero log messages)
                if(weyiLogFileDump.length() > 0){

                    // The dump's first lines are the newest, since every write prepends.
                    file = new BufferedReader(new FileReader(weyiLogFileDump));
                    String line;

                    // Append the newest log message (current) and the line breaker
                    out.append(logDate + " " + logLevel + "/" + loggingTag + ": " + log + "\n");

                    // Write x amount-1 additional lines from dump file => total will be max length + 1 (current)
                    while(min != 0 && (line = file.readLine()) != null){
                        out.append(line);

                        // Append the line separator
                        out.append(System.getProperty("line.separator"));
                        // min counts down from 1999. Example: with 2000 lines, the new line plus
                        // the first 1999 are kept and the oldest is dropped.
                        min--;
                    }

                    file.close();

                } else {
                    // Add current log to the top/first line in the file
                    out.write(logDate + " " + logLevel + "/" + loggingTag + ": " + log + "\n");
                }

                // Tear down stack and close
                out.flush();
                // The writer is closed before the dump is deleted, so the rewritten log is
                // complete on disk.
                out.close();

                logLastCount = weyiLogFile.length();
                dumpLastCount = weyiLogFileDump.length();

                // Delete dump file, it is re-created from the current logging file on the next logged line
                FileUtiltiy.deleteFile(getPathToLogDump());

            } catch (IOException e) {
                // If writing fails after truncation, the log may be empty or partial, and the dump
                // is left in place.
                Log.e("Weyi-LoggingHandler.", "LOGGING HANDLER: IOException occurred while writing log to file: " + e);
            } finally {
                if(out != null){
                    out.close();
                }
                if(file != null){
                    try {
                        file.close();
                    } catch (IOException ignored) {
                    }
                }
            }

        } catch (IOException e){
            Log.e("Weyi-LoggingHandler.", "LOGGING HANDLER: IOException occurred while copying log files: " + e);
        }

    }

    /**
     * Returns false when storage is not writable, the file is null, or it does not exist.
     */
    private boolean logFileExistance(File logFile){
        // If storage is not available, return
        if(!hasStorage(true))
            return false;

        if(logFile == null){
            return false;
        } else {
            return logFile.exists();
        }
    }

}

/*
 * Shows the report screen that VireException.report launches. onCreate reads the process id and
 * deadlock mask from the intent extras and labels the deadlock. It then dumps the current logcat
 * buffer into the shared log folder on external storage and wires four buttons to listeners given
 * that folder. The thread-trace file written by VireException and the logcat file written here
 * share that folder, and onDestroy deletes both, so they exist only while this screen is alive.
 */
package com.gartalin.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import app.ui.LogcatClickListener;
import app.ui.EmailClickListener;
import app.ui.CloseButtonClickListener;
import app.ui.StackTraceClickListener;

public class VireExceptionActivity extends Activity {

    @Override
    protected void onStart() {
        super.onStart();
    }
    
    /**
     * Writes each line back with the newline that readLine strips, and closes fos itself once the
     * reader is exhausted.
     */
    private static void writeLogLines(FileOutputStream fos, BufferedReader log) throws IOException{
    	String line;
		while ((line = log.readLine() ) != null) {
			fos.write((line + '\n').getBytes() );
		}
		fos.flush();
		fos.close();
    }
    
    /**
     * Moves data in chunks of up to 1024 bytes until read returns -1. It neither flushes nor
     * closes either stream; that is left to the caller.
     */
    private static void copyStream(FileInputStream fis, FileOutputStream fos) throws IOException{
    	byte[] buffer = new byte[1024];
        int len;
        while ((len = fis.read(buffer) ) != -1) {
        	fos.write(buffer, 0, len);
        }
    }
    
    /*
     * Copies a file from inFile to outFile
     * Creates the directories leading to outFile first
     * Returns the length of the file name part of outFile
     */
    public static int copyFile(String inFile, String outFile){
    	// The loop trims characters from the end until the path ends in a slash, counting them.
    	// For /sdcard/logs/a.txt it strips a.txt, giving nameLength 5 and directory /sdcard/logs/.
    	// An output path with no slash is consumed entirely, so nameLength equals its length.
    	int nameLength = 0;
    	String inputFilePath = inFile;
    	String outputFilePath = outFile;
    	
    	while (outputFilePath.length() > 0 && !outputFilePath.endsWith("/")){
    		nameLength++;
    		outputFilePath = outputFilePath.substring(0, outputFilePath.length() - 1);
    	}
    	
    	try {
    		FileInputStream fis = new FileInputStream(new File(inputFilePath));
    		
    		// The trailing slash is dropped before mkdirs, so /sdcard/logs/ becomes /sdcard/logs.
    		if (outputFilePath.endsWith("/"))
    			outputFilePath = outputFilePath.substring(0, outputFilePath.length() - 1);
    		File path = new File(outputFilePath);
    		// mkdirs also returns false when the folder already exists, so this log line alone
    		// does not mean the copy will fail.
    		if (!path.mkdirs())
    			Log.e("Vire","Failed to create folder " + outputFilePath);
    		
    		FileOutputStream fos = new FileOutputStream(outFile);
    		copyStream(fis, fos);
     
    		fis.close();
    		fos.flush();
    		fos.close();
    	} catch (Exception e) {
    		Log.e("Vire","Failed to copy " + inFile + " to " + outFile);
    	}
    	
    	// The count depends only on outFile and is returned whether or not the copy succeeded;
    	// copy failures are only logged.
    	return nameLength;
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Setup waits one second first; an interrupt just ends the wait early.
    	try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
		}
        super.onCreate(savedInstanceState);
        
    	Intent intent = getIntent();
    	Bundle bundle = intent.getExtras();
    	// processID is whatever VireException passed: the signalled value or this process's own
    	// pid. deadlockParams carries the mask.
    	final int processID = bundle.getInt("processID");
    	int deadlockMask = bundle.getInt("deadlockParams");//pass in deadlock info
    	
    	final int myProcessID = android.os.Process.myPid();
    	
        setContentView(R.layout.vire_exception); // bind the layout to the activity

        TextView deadlockText = (TextView) findViewById(R.id.exceptionSubject);
    	// Only the first matching bit is shown, checked in the order 1, 2, 4. A mask of 3 shows
    	// UI_THREAD, and a mask with none of these bits keeps the layout's own text.
    	if ((deadlockMask & 1) == 1){
    		deadlockText.setText("Deadlock : UI_THREAD");
    	} else if ((deadlockMask & 2) == 2){
    		deadlockText.setText("Deadlock : RENDER_THREAD");
    	} else if ((deadlockMask & 4) == 4){
    		deadlockText.setText("Deadlock : RENDER_THREAD (EGL init?)");
    	}

        Button ok = (Button) findViewById(R.id.exceptionExit);

    	File file = Environment.getExternalStorageDirectory();
        String path = file.toString();
        final String logcatPath = path + VireException.VIRE_PATH;
        
        Process p = null;
        try {
        	// logcat -d dumps the current log buffer and exits, so the read loop ends. If logcat
        	// cannot be started, the dump is skipped without any message.
        	p = Runtime.getRuntime().exec("logcat -d");
        	BufferedReader log = new BufferedReader(new InputStreamReader(p.getInputStream()) );
        	FileOutputStream fos = null;
        	try {
        		File outputDir = new File(logcatPath);
        		outputDir.mkdirs();
        		// onDestroy deletes this same file name.
        		File outputFile = new File(outputDir, VireException.LOGCAT_OUTPUT);
        		fos = new FileOutputStream(outputFile);
        		 writeLogLines(fos,log);
        	} catch(IOException e) {
        		e.printStackTrace();
        	} finally {
        		try {
        			if (fos != null) {
        				fos.close();
        			}
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        		// Ends logcat and closes its streams, which the reader reads from.
        		p.destroy();
        	}
        } catch (IOException e) {
        	
        }
        
        TextView where = (TextView) findViewById(R.id.sdcardFile);
        where.setText(path + "/...");
        
        Button logcat = (Button) findViewById(R.id.logCatButton);
        // The logcat and stack-trace listeners get the storage root and the log folder, while the
        // email listener gets only the log folder.
        logcat.setOnClickListener(new LogcatClickListener(this, path, logcatPath));
        
        Button stack = (Button) findViewById(R.id.stackTraceButton);
        stack.setOnClickListener(new StackTraceClickListener(this, path, logcatPath));
        
        Button email = (Button) findViewById(R.id.emailButton);
        email.setOnClickListener(new EmailClickListener(this, logcatPath));
        
        ok.setOnClickListener(new CloseButtonClickListener(this));
    }

    @Override
    protected void onPause() {
            super.onPause();
    }

    @Override
    protected void onResume() {
            super.onResume();
    }

    @Override
    protected void onStop() {
            super.onStop();
    }

    @Override
    protected void onDestroy() {
    	// Deletes the logcat dump and the thread-trace file by name. Delete results are ignored,
    	// so a file that was never written causes no error.
    	File file = Environment.getExternalStorageDirectory();
        String path = file.toString();
        final String logcatPath = path + VireException.VIRE_PATH + VireException.LOGCAT_OUTPUT;
        final String traceoutput = path + VireException.VIRE_PATH + VireException.THREAD_TRACE_OUTPUT;
        
        File delFile = new File(logcatPath);
		delFile.delete();
                
        delFile = new File(traceoutput);
		delFile.delete();
		
            super.onDestroy();
    }

    @Override
    public void onLowMemory() {
            super.onLowMemory();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
            return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
            return super.onTouchEvent(event);
    }

    @Override
    public void onAttachedToWindow() {
            super.onAttachedToWindow();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }
	
}

/*
 * Runs one native video edit in the background, shows its progress, and replaces the source video
 * with the result. onCreate reads the build type and its parameters from the intent extras, starts
 * a thread that polls the matching native progress value, and launches the AsyncTask for that
 * type. When the edit succeeds, the task deletes the source, renames the output onto the source
 * path and stores the new duration and size for the record dbId; when it fails or is cancelled,
 * the task removes any output. Both the progress and the outcome go through the handler on the
 * main thread. The handler ends the activity with RESULT_OK plus duration and filesize extras, or
 * with BUILD_RESULT_FAILED.
 */
package com.qualazo.iteacherphone.videoEditor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.qualazo.ffmpeg.FFmpegJNI;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.db.RecordVideoService;

import java.io.File;

public class BuildProgressActivity extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * Chooses both the AsyncTask started in onCreate and the progress getter the polling thread
     * calls.
     */
    private int buildType;
    private String outputFile;
    private String srcFile;
    private String insertFile;
    private long insertMS;
    /**
     * This array and accFileArray are only read for BUILD_TYPE_DUB and go straight to the native
     * dubbing call.
     */
    private long [] posArray;
    private String  [] accFileArray;
    /**
     * Read only for BUILD_TYPE_CUT_VIDEO and passed unchanged to the native cut call.
     */
    private long [] fragmentArray;
    private int mixMode;
    private int dbId;
    /**
     * Defaults to false when the caller omits the extra; when true, the music merge uses the
     * video-only native call.
     */
    private boolean isSrcVideoOnly = false;
    /**
     * Written by the background task before it returns, and read later on the main thread when the
     * success dialog builds the result intent.
     */
    private long newDuration = -1;
    private long newFilesize = 0;

    /**
     * No task is started for this type, so nothing sends a success or failure message, and the
     * polling thread falls to its default case and keeps reporting 0 until the activity is
     * destroyed.
     */
    public static final int BUILD_TYPE_RECORD_MIX = 1;
    public static final int BUILD_TYPE_CUT_VIDEO = 2;
    public static final int BUILD_TYPE_INSERT_VIDEO = 3;
    public static final int BUILD_TYPE_MUSIC_MERGE = 4;
    public static final int BUILD_TYPE_DUB = 5;

    /**
     * The result code for a failed build as seen by the caller; it shares its value with
     * MSG_SUCCESSED, but the two are used in different places.
     */
    public static final int BUILD_RESULT_FAILED = 1001;
    /**
     * The tasks return these codes from doInBackground, and onPostExecute uses them directly as
     * the handler's message what.
     */
    private static final int MSG_SUCCESSED = 1001;
    private static final int MSG_FAILED = 1002;
    private static final int MSG_PROGRESS = 1003;

    private ProgressBar mProgressBar;
    private ProgressUpdateThread mProgressUpdateThread;

    private boolean mCoverMode = false;
    /**
     * Kept so that the confirmation dialog can cancel whichever task was started; it stays null
     * for BUILD_TYPE_RECORD_MIX.
     */
    private AsyncTask<Void, Void, Integer> asyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_build_progress);
        // Set a Toolbar to replace the ActionBar.
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("视频生成");
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        Window win = getWindow();

        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        // Keeps the screen on while this activity is showing, so that the display does not sleep
        // during a long build.
        winParams.flags |= bits;
        win.setAttributes(winParams);

        mProgressBar = findViewById(R.id.progressBar1);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        // The thread starts before the extras are read, but buildType is assigned right after it
        // on this thread, before the thread reads it.
        mProgressUpdateThread = new ProgressUpdateThread();
        mProgressUpdateThread.start();

        Bundle bundle = this.getIntent().getExtras();
        buildType = bundle.getInt("buildType");
        outputFile = bundle.getString("outFile");
        srcFile = bundle.getString("srcFile");
        if (bundle.containsKey("isSrcVideoOnly"))
            isSrcVideoOnly = bundle.getBoolean("isSrcVideoOnly");
        dbId = bundle.getInt("dbId");
        switch (buildType) {
            case BUILD_TYPE_RECORD_MIX:
                break;
            case BUILD_TYPE_CUT_VIDEO:
                // Each case reads only the extras its task needs, and then starts that task at
                // once on the AsyncTask executor.
                fragmentArray = bundle.getLongArray("fragmentArray");
                asyncTask = new CutVideoAsynTask();
                asyncTask.execute();
                break;
            case BUILD_TYPE_INSERT_VIDEO:
                insertFile = bundle.getString("insertFile");
                insertMS = bundle.getLong("insertMS");
                asyncTask = new InsertVideoAsynTask();
                asyncTask.execute();
                break;
            case BUILD_TYPE_MUSIC_MERGE:
                // Selects the native cover mode for naMusicMerge; this value is ignored when
                // isSrcVideoOnly is true.
                mCoverMode = bundle.getBoolean("coverMode");
                asyncTask = new MergeMusicAsynTask();
                asyncTask.execute();
                break;
            case BUILD_TYPE_DUB:
                posArray = bundle.getLongArray("posArray");
                accFileArray = bundle.getStringArray("accFileArray");
                mixMode = bundle.getInt("mixMode");
                asyncTask = new DubAsynTask();
                asyncTask.execute();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow does not finish the activity directly; it shows the same confirmation
        // dialog as the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                dialog();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Confirming cancels the build, so a running task leaves the source as it was, and finishes
     * the activity with the result unset, so the caller sees the default cancelled result.
     */
    protected void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定要取消视频生成吗?");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (asyncTask != null)
                    asyncTask.cancel(false);
                BuildProgressActivity.this.finish();
            }
        });
        builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of the back key opens the dialog, so holding the key does not stack
        // several dialogs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            dialog();
        }
        // Returns true for every key, so all key events are consumed here and back never finishes
        // the activity without confirmation.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling loop at its next check; without this, a build that never reports 100
        // would keep the thread polling after the activity is gone.
        mProgressUpdateThread.isDone = true;
    }

    /**
     * Created on the main thread with the activity, so it updates the progress bar and shows the
     * dialogs on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The activity finishes only after the user acknowledges the dialog, and the
                // result is set at that moment.
                case MSG_SUCCESSED: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BuildProgressActivity.this);
                    builder.setMessage("生成新视频成功!");
                    builder.setTitle("提示");
                    builder.setPositiveButton("好的", new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent data = new Intent();
                            // The caller receives the values the task computed, for example -1 for
                            // the duration after a music merge or a dub.
                            data.putExtra("duration", newDuration);
                            data.putExtra("filesize", newFilesize);
                            setResult(RESULT_OK, data);
                            BuildProgressActivity.this.finish();
                        }
                    });
                    builder.create().show();
                } break;
                case MSG_FAILED: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BuildProgressActivity.this);
                    builder.setMessage("很抱歉，生成新视频失败!");
                    builder.setTitle("提示");
                    builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Sets the failure code without a data intent, so the caller gets no
                            // duration or filesize on failure.
                            BuildProgressActivity.this.setResult(BUILD_RESULT_FAILED);
                            BuildProgressActivity.this.finish();
                        }
                    });
                    builder.create().show();
                } break;
                // Percent comes from the polling thread and is applied to a bar whose maximum is
                // 100.
                case MSG_PROGRESS: {
                    Bundle data = msg.getData();
                    int percent = data.getInt("percent");
                    mProgressBar.setProgress(percent);
                }
            }
        }
    };

    class MergeMusicAsynTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            int i;
            // The video-only variant takes no cover mode; both variants count zero as success.
            if (isSrcVideoOnly)
                i = FFmpegJNI.naMusicMergeWithOnlyVideo (srcFile, outputFile);
            else
                i = FFmpegJNI.naMusicMerge(srcFile, outputFile, mCoverMode);
            // Any non-zero native return, no output file or a cancel counts as failure; a partial output is removed.
            if (i != 0 || !new File(outputFile).exists() || isCancelled()) {
                File file = new File(outputFile);
                if (file.exists())
                    file.delete();
                return MSG_FAILED;
            } else {
                // Success path: the source is deleted first, and the output is then renamed to the
                // source path, so the record keeps its file name.
                RecordVideoService service = new RecordVideoService(BuildProgressActivity.this);
                File src = new File(srcFile);
                if (src.exists())
                    src.delete();
                File outFile = new File(outputFile);
                File newFile = new File(srcFile);

                if (outFile.exists())
                    outFile.renameTo(newFile);
                // The merge does not compute a new length here, so -1 is stored as the duration;
                // only the size is measured from the renamed file.
                newDuration = -1;
                newFilesize = newFile.length();
                service.updateDurationAndFilesize(dbId, newDuration, newFilesize);
                return MSG_SUCCESSED;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread, and only when the task was not cancelled, so a cancelled
            // build sends neither a success nor a failure message.
            handler.sendEmptyMessage(result);
        }
    }

    class InsertVideoAsynTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            // Unlike the merge and dub calls, this one reports failure by a negative result, and a
            // non-negative result also supplies the new duration.
            long result = FFmpegJNI.naInsertVideoAt (srcFile, outputFile, insertFile, insertMS);
            if (result < 0 || !new File(outputFile).exists() || isCancelled()) {
                File file = new File(outputFile);
                if (file.exists())
                    file.delete();
                return MSG_FAILED;
            } else {
                RecordVideoService service = new RecordVideoService(BuildProgressActivity.this);
                File src = new File(srcFile);
                if (src.exists())
                    src.delete();
                File outFile = new File(outputFile);
                File newFile = new File(srcFile);
                if (outFile.exists())
                    outFile.renameTo(newFile);
                // The duration is the native result divided by 1000 with integer division, for
                // example 65432 gives 65.
                newDuration = result/1000;
                newFilesize = newFile.length();
                service.updateDurationAndFilesize(dbId, newDuration, newFilesize);
                return MSG_SUCCESSED;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            handler.sendEmptyMessage(result);
        }
    }

    class CutVideoAsynTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            // Same pattern as insert: a negative result means failure, and a non-negative result
            // is divided by 1000 for the duration.
            long result = FFmpegJNI.naCutVideo (srcFile, outputFile, fragmentArray);
            if (result < 0 || !new File(outputFile).exists() || isCancelled()) {
                File file = new File(outputFile);
                if (file.exists())
                    file.delete();
                return MSG_FAILED;
            } else {
                RecordVideoService service = new RecordVideoService(BuildProgressActivity.this);
                File src = new File(srcFile);
                if (src.exists())
                    src.delete();
                File outFile = new File(outputFile);
                File newFile = new File(srcFile);
                if (outFile.exists())
                    outFile.renameTo(newFile);
                newDuration = result/1000;
                newFilesize = newFile.length();
                service.updateDurationAndFilesize(dbId, newDuration, newFilesize);
                return MSG_SUCCESSED;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            handler.sendEmptyMessage(result);
        }
    }

    class DubAsynTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            // The mix mode and both arrays come straight from the extras and are not checked here.
            int result = FFmpegJNI.naDubbing(srcFile, accFileArray, posArray, outputFile, mixMode);
            // Only zero, with an output file and no cancel, counts as success.
            if (result != 0 || !new File(outputFile).exists() || isCancelled()) {
                File file = new File(outputFile);
                if (file.exists())
                    file.delete();
                return MSG_FAILED;
            } else {
                RecordVideoService service = new RecordVideoService(BuildProgressActivity.this);
                File src = new File(srcFile);
                if (src.exists())
                    src.delete();
                File outFile = new File(outputFile);
                File newFile = new File(srcFile);
                if (outFile.exists())
                    outFile.renameTo(newFile);
                // As with the music merge, no duration is derived, so -1 is stored alongside the
                // measured file size.
                newDuration = -1;
                newFilesize = newFile.length();
                service.updateDurationAndFilesize(dbId, newDuration, newFilesize);
                return MSG_SUCCESSED;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            handler.sendEmptyMessage(result);
        }
    }

    /**
     * Polls the native progress getter for the current build type and posts each value to the
     * handler.
     */
    private class ProgressUpdateThread extends Thread {

        /**
         * Written by onDestroy on the main thread, and set by this thread itself once the progress
         * reaches 100.
         */
        public boolean isDone;

        public ProgressUpdateThread() {
            isDone = false;
        }

        @Override
        public void run() {
            int percent = 0;
            // A new Message is posted on each pass, including the first one, which can report 0
            // before the native work starts.
            while (!isDone) {
                try {
                    switch (buildType) {
                        case BUILD_TYPE_CUT_VIDEO:
                            percent = FFmpegJNI.naGetCutVideoProgress();
                            break;
                        case BUILD_TYPE_MUSIC_MERGE:
                            percent = FFmpegJNI.naGetMusicMergeProgress();
                            break;
                        case BUILD_TYPE_INSERT_VIDEO:
                            percent = FFmpegJNI.naGetInserVideoProgress();
                            break;
                        case BUILD_TYPE_DUB:
                            percent = FFmpegJNI.naGetDubbingProgress();
                            break;
                        // BUILD_TYPE_RECORD_MIX and unknown types leave percent unchanged at 0.
                        default:
                            break;
                    }
                    Message msg = new Message();
                    msg.what = MSG_PROGRESS;
                    msg.getData().putInt("percent", percent);
                    handler.sendMessage(msg);
                    // Only an exact 100 ends the loop; any other value, such as 99 or a value
                    // above 100, waits 250 ms and polls again, which gives about four updates per
                    // second.
                    if (percent != 100)
                        sleep(250);
                    else
                        isDone = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

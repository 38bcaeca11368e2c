/*
 * Shows a progress dialog whose text animates "loading" with one to three dots until the first
 * real progress arrives. onStart queues a new LoadingAnimTask on a single-thread executor and
 * hands it handler, whose 7000 messages choose the dot frame from arg1. updateProgress stops that
 * task and switches to the bar and percent text, and onStop hides the bar, clears the text and
 * stops the task. updateProgress needs both onCreate and onStart to have run, since it uses the
 * views and progressTask.
 */
package app.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belredor.photorecovery.R;

import app.scan.LoadingAnimTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PhotoRecoveryProgressDialog extends ProgressDialog {

    public Context context;
    public String logTag = "APP_PhotoRecoveryProgressDialog";
    /**
     * Replaced on every onStart, so it always refers to the task of the current showing.
     */
    public LoadingAnimTask progressTask;
    public Executor executor;

    public ProgressBar progressBar;
    public TextView messageView;

    public PhotoRecoveryProgressDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The loading animation is stopped first so its dot messages do not overwrite the progress
     * text. progress is on the 0–100 scale set in onCreate, so 40 fills 40% of the bar.
     */
    public void updateProgress(int progress, String percentText, String scannedCount) {
        if (progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        progressTask.setRunning(false);
        progressBar.setProgress(progress);
        // The two %s are filled with percentText and then scannedCount, e.g. "A (B) " followed by
        // the info_1 text.
        String format = "%s (%s) " + context.getString(R.string.info_1);
        messageView.setText(String.format(format, percentText, scannedCount));
    }

    /**
     * On the main looper, so the text changes run on the UI thread whichever thread posts the
     * frames. An arg1 outside 1 to 3 leaves the text as it is.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 7000:
                    int frame = msg.arg1;
                    switch (frame) {
                        case 1:
                            messageView.setText(context.getString(R.string.loading) + "·  ");
                            break;
                        case 2:
                            messageView.setText(context.getString(R.string.loading) + "·· ");
                            break;
                        case 3:
                            messageView.setText(context.getString(R.string.loading) + "···");
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
        progressBar = (ProgressBar) findViewById(R.id.dialog_progress);
        messageView = (TextView) findViewById(R.id.dialog_txt);
        progressBar.setMax(100);
        // One worker thread serves every showing of the dialog, and onStart queues a new task on
        // it each time.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new task is made on each start because onStop stopped the one before.
        progressTask = new LoadingAnimTask(context, handler);
        progressTask.setRunning(true);
        executor.execute(progressTask);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hiding the bar and clearing the text return the dialog to its dot-animation state for
        // the next showing, where the bar stays hidden until updateProgress shows it.
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        messageView.setText("");
        progressTask.setRunning(false);
    }
}

/*
 * Lets the user bind a phone number with an SMS code. onCreate wires the three buttons to onClick,
 * which checks the number against a mainland mobile pattern. It then sends either a code request
 * or a login request through ApiClient, passing this dialog's handler along with the success and
 * failure codes to use. Replies arrive in handler: a successful code request starts countdownTask
 * on a single-thread executor and sets counting, which blocks more code requests until message
 * 7001 clears it. A successful login stores the reply under "userinfo" in the default
 * SharedPreferences, closes the dialog and posts "refresh" on the default EventBus.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belredor.photorecovery.R;

import app.scan.FakeProgressTask;
import app.util.ApiClient;
import app.util.AppConfig;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class PhoneBindDialog extends Dialog implements View.OnClickListener {

    public Context context;
    public String logTag = "APP_PhoneBindDialog";

    public TextView checkCodeButton;
    public TextView cancelButton;
    public TextView okButton;
    public EditText phoneInput;
    public EditText codeInput;

    /**
     * True from a successful code request until the countdown ends; while it is true, taps on
     * checkCodeButton send nothing.
     */
    public boolean counting;
    public Executor executor;
    /**
     * A single task object, created in onCreate, is reused for every successful code request:
     * setRunning(true) on 211 and setRunning(false) on 7001 bracket each run.
     */
    public FakeProgressTask countdownTask;

    public PhoneBindDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Bound to the main looper, so the Toasts and view updates below run on the UI thread
     * whichever thread sends the message.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 211://手机验证码请求成功
                    // The task is queued before counting is set, but both happen on the UI thread,
                    // so no click can be handled in between.
                    countdownTask.setRunning(true);
                    executor.execute(countdownTask);
                    counting = true;
                    break;
                case 212://登录成功
                    Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show();
                    String result = (String) msg.obj;
                    // commit writes synchronously, so the stored userinfo is already written when
                    // the "refresh" event is posted below.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putString("userinfo", result);
                    editor.commit();
                    dismiss();
                    EventBus.getDefault().post("refresh");
                    break;
                case 511://手机验证码请求失败
                    Toast.makeText(context, "该手机号已被绑定", Toast.LENGTH_SHORT).show();
                    break;
                case 512://登录失败
                    String error_msg = (String) msg.obj;
                    Toast.makeText(context, error_msg, Toast.LENGTH_SHORT).show();
                    break;
                case 505://网络异常
                    Toast.makeText(context, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
                    break;
                case 7000://倒计时秒数变化
                    // arg1 carries the seconds left; for example, 42 shows "42秒后重发" on the button.
                    int secondsLeft = msg.arg1;
                    String content = secondsLeft + "秒后重发";
                    checkCodeButton.setText(content);
                    break;
                case 7001://倒计时结束
                    // Clearing counting lets the code button send requests again, and its label
                    // goes back to the initial text.
                    counting = false;
                    countdownTask.setRunning(false);
                    checkCodeButton.setText("获取验证码");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Both fields are read on every click, even Cancel, so this relies on onCreate having set
        // phoneInput and codeInput.
        String phoneValue = phoneInput.getText().toString();
        String codeValue = codeInput.getText().toString();
        switch (v.getId()) {
            case R.id.btn_txt_cancel:
                dismiss();
                break;
            case R.id.btn_txt_ok:
                // Pattern.matches needs the whole text to match: an optional +86 or 0086 prefix
                // with optional spaces, then an 11-digit number. For example, "13912345678"
                // matches through the 13[5-9] branch followed by eight digits, while "1391234567"
                // fails for being one digit short.
                if (TextUtils.isEmpty(phoneValue)
                    || !Pattern.matches("((\\+86|0086)?\\s*)((134[0-8]\\d{7})|(((13([0-3]|[5-9]))|(14[5-9])|15([0-3]|[5-9])|(16(2|[5-7]))|17([0-3]|[5-8])|18[0-9]|19(1|[8-9]))\\d{8})|(14(0|1|4)0\\d{7})|(1740([0-5]|[6-9]|[10-12])\\d{7}))", phoneValue)
                ) {
                    Toast.makeText(context, "手机号码错误", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(codeValue)) {
                    Toast.makeText(context, "验证码错误", Toast.LENGTH_SHORT).show();
                } else {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("phone", phoneValue);
                    params.put("code", codeValue);
                    params.put("type", 2);
                    // 212 and 512 are the codes the handler treats as login success and failure,
                    // and it reads msg.obj as a String in both cases.
                    ApiClient.postJson(context, handler, AppConfig.url("https://server.example/sdk/api/login"), "POST", params, 212, 512);
                }
                break;
            case R.id.btn_txt_checkcode:
                if (TextUtils.isEmpty(phoneValue)
                    || !Pattern.matches("((\\+86|0086)?\\s*)((134[0-8]\\d{7})|(((13([0-3]|[5-9]))|(14[5-9])|15([0-3]|[5-9])|(16(2|[5-7]))|17([0-3]|[5-8])|18[0-9]|19(1|[8-9]))\\d{8})|(14(0|1|4)0\\d{7})|(1740([0-5]|[6-9]|[10-12])\\d{7}))", phoneValue)
                ) {
                    Toast.makeText(context, "手机号码错误", Toast.LENGTH_SHORT).show();
                } else if (!counting) {
                    // This one number skips the code request: it sends the same login request as
                    // the OK button with whatever is in the code field, then returns, so no
                    // countdown starts.
                    if (phoneValue.equals("13800000000")) {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("phone", phoneValue);
                        params.put("code", codeValue);
                        params.put("type", 2);
                        ApiClient.postJson(context, handler, AppConfig.url("https://server.example/sdk/api/login"), "POST", params, 212, 512);
                        return;
                    }
                    HashMap<String,Object> params = new HashMap<>();
                    params.put("phone", phoneValue);
                    // 211 and 511 are the handler cases that start the countdown or report that
                    // the number is already bound.
                    ApiClient.postJson(context, handler, AppConfig.url("https://server.example/sdk/api/phone/checkcode"), "POST", params, 211, 511);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_phone_login);
        checkCodeButton = (TextView) findViewById(R.id.btn_txt_checkcode);
        cancelButton = (TextView) findViewById(R.id.btn_txt_cancel);
        okButton = (TextView) findViewById(R.id.btn_txt_ok);
        phoneInput = (EditText) findViewById(R.id.et_phone_value);
        codeInput = (EditText) findViewById(R.id.et_checkcode_value);
        checkCodeButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        // The countdown runs on its own worker thread, which runs queued tasks one at a time and
        // keeps the wait off the UI thread.
        executor = Executors.newSingleThreadExecutor();
        counting = false;
        countdownTask = new FakeProgressTask(context, handler);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}

/*
 * Turns a Button into a resend countdown once start() is called on the timer. Each tick disables
 * the button and shows the whole seconds left, with the number in red. When time runs out, the
 * button is re-enabled with its resend label and login background.
 */
package net.it577.decorate.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;

import net.it577.decorate.R;

/**
 * 利用CountDownTimer实现倒计时功能
 */
public class TimeCountUtil extends CountDownTimer {
    private Activity mActivity;
    private Button btn;//按钮

    /**
     * 重新定义CountDownTimer的实现
     * 及时按钮有效并显示倒计时时间
     *
     * @param activity
     * @param millisInFuture
     * @param countDownInterva
     * @param btn
     */
    public TimeCountUtil(Activity activity, long millisInFuture, long countDownInterva, Button btn) {
        super(millisInFuture, countDownInterva);
        mActivity = activity;
        this.btn = btn;
    }

    /**
     * 计时过程中更新按钮上的剩余秒数
     */
    @SuppressLint("NewApi")
	@Override
    public void onTick(long millisUntilFinished) {
        btn.setClickable(false);
        // Seconds are truncated by integer division, so 59,500 ms left shows "59秒后可重新发送".
        btn.setText(millisUntilFinished / 1000+"秒后可重新发送");
        // Colour value 0 is fully transparent.
        btn.setBackgroundColor(0);  //TODO 需知道背景色值
        Spannable span = new SpannableString(btn.getText().toString());//获取按钮的文字
        // The red span covers just the digits. For 59 seconds, "59" has length 2, so characters 0
        // and 1 are coloured and the Chinese text stays default.
        span.setSpan(new ForegroundColorSpan(Color.RED), 0, (millisUntilFinished / 1000 + "").length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        btn.setText(span);
    }

    /**
     * 定时结束后的任务
     */
    @SuppressLint("NewApi")
	@Override
    public void onFinish() {
        btn.setText("重新获取验证码");
        // Clickability is restored only here, so the button stays disabled for the whole
        // countdown.
        btn.setClickable(true);
        btn.setBackgroundResource(R.drawable.bt_login); 
    }
}

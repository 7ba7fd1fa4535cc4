/*
 * A launch gate that shows a consent dialog before any game activity starts, keeping the user's
 * answer as a boolean in SharedPreferences. On create, a stored agreement skips straight to
 * startGame. Otherwise a title screen and a modal dialog appear. Its two bracketed phrases are
 * ClickableSpans that open read-only dialogs with the full policy and agreement text. Agreeing
 * stores the flag and launches the Unity player activity by reflection, while refusing or
 * cancelling finishes this activity without starting it.
 */
package com.renvano.mixi.privacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PrivacyActivity extends Activity {
    private static final String PREFS = "photographer_privacy";
    /**
     * The flag is only ever written as true here, so once agreed, later launches skip the dialog.
     */
    private static final String KEY_AGREED = "privacy_agreed";

    private static final String POLICY_TEXT = "隐私政策\n\n"
            + "我们会在你同意后再启动 Unity 引擎和广告 SDK。Unity 可能收集 Android ID、设备传感器信息，用于游戏运行、设备适配、反作弊、安全风控和异常排查。Tap/Dirichlet 广告 SDK 可能收集 Android ID、设备传感器信息、应用安装列表、IP 地址，用于广告请求与展示、广告效果统计、反作弊、安全风控和异常排查。\n\n"
            + "游戏不会在启动时申请存储、位置或电话权限。仅当你主动保存照片到相册时，游戏会先说明用途，再在 Android 9 及以下设备申请存储写入权限；Android 10 及以上会通过系统 MediaStore 保存到相册。拒绝存储权限后仍可继续游戏。";

    private static final String USER_AGREEMENT_TEXT = "用户协议\n\n"
            + "继续使用《摄影师模拟》表示你理解并同意游戏的基础服务规则。你可以拒绝隐私政策并退出游戏；拒绝后不会进入 Unity 游戏流程。";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The return keeps the dialog from being built after startGame has already called finish.
        if (hasAgreed()) {
            startGame();
            return;
        }
        // The content view is set first, so the dialog sits over the title screen rather than an
        // empty window.
        showLaunchBackground();
        showPrivacyDialog();
    }

    private boolean hasAgreed() {
        // A missing key reads as false, so a first launch or cleared data shows the dialog again.
        return getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_AGREED, false);
    }

    private void setAgreed() {
        // apply() writes asynchronously, and startGame runs right after it, so the flag may land
        // on disk after the game activity starts.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_AGREED, true).apply();
    }

    private void showLaunchBackground() {
        LinearLayout root = new LinearLayout(this);
        root.setGravity(Gravity.CENTER);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(245, 242, 238));
        TextView title = new TextView(this);
        title.setText("摄影师模拟");
        title.setTextColor(Color.rgb(28, 28, 28));
        title.setTextSize(26);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title);
        setContentView(root);
    }

    private void showPrivacyDialog() {
        TextView message = new TextView(this);
        message.setTextSize(15);
        message.setTextColor(Color.rgb(40, 40, 40));
        message.setLineSpacing(0, 1.15f);
        // For example, at density 2.75, dp(4) gives (int)(11.0 + 0.5) = 11 pixels of padding on
        // each side.
        int padding = dp(4);
        message.setPadding(padding, padding, padding, padding);

        String fullText = "欢迎使用《摄影师模拟》。我们会在你同意后再启动游戏引擎和广告 SDK。\n\n"
                + "为提供广告展示、反作弊、安全风控和相册保存等功能，第三方 SDK 可能收集 Android ID、设备传感器信息、应用安装列表、IP 地址；保存作品到相册时会在使用场景前单独说明并申请存储权限。\n\n"
                + "请阅读并同意《隐私政策》和《用户协议》后继续游戏。";
        SpannableString spannable = new SpannableString(fullText);
        addLink(spannable, fullText, "《隐私政策》", "隐私政策", POLICY_TEXT);
        addLink(spannable, fullText, "《用户协议》", "用户协议", USER_AGREEMENT_TEXT);
        message.setText(spannable);
        // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpans, so
        // the links would do nothing.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight stops the default color flash over the span when it is tapped.
        message.setHighlightColor(Color.TRANSPARENT);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("隐私政策")
                .setView(message)
                .setNegativeButton("拒绝", (d, which) -> {
                    d.dismiss();
                    finish();
                })
                .setPositiveButton("同意", (d, which) -> {
                    setAgreed();
                    startGame();
                })
                .create();
        // Touching outside is disabled, but the back key still cancels, and the cancel listener
        // finishes too. Only the positive button leads to the game.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(d -> finish());
        dialog.show();
    }

    // Makes the first occurrence of linkText clickable, opening a dialog with the given title and content.
    private void addLink(SpannableString spannable, String fullText, String linkText, String title, String content) {
        // Only the first occurrence is linked, and the search includes the brackets. If the phrase
        // is absent, the text stays plain and nothing is thrown.
        int start = fullText.indexOf(linkText);
        if (start < 0) return;
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showTextDialog(title, content);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.rgb(0, 120, 180));
                ds.setUnderlineText(true);
            }
        }, start, start + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void showTextDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("我知道了", null)
                .show();
    }

    private void startGame() {
        try {
            // The class is looked up by name, so this file compiles without the Unity classes. If
            // the class is missing at runtime, the app crashes with IllegalStateException.
            Class<?> unityActivity = Class.forName("com.unity3d.player.UnityPlayerActivity");
            startActivity(new Intent(this, unityActivity));
            // Finishing removes this activity from the back stack, so pressing back in the game
            // does not return to the consent screen.
            finish();
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException("UnityPlayerActivity not found", exception);
        }
    }

    private int dp(int value) {
        // Adding 0.5 before truncation rounds positive values to the nearest pixel.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}

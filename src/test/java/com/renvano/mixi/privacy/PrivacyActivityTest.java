/*
 * Robolectric tests drive PrivacyActivity's consent flow, starting from the launcher intent. A
 * first launch shows a consent dialog over a launch background, and links in its message open
 * further dialogs. Refusing or pressing back finishes the activity without saving consent or
 * starting anything. Agreeing stores a flag and starts UnityPlayerActivity. The tests share the
 * "photographer_privacy" preferences, whose "privacy_agreed" key decides whether the dialog
 * appears; tests expecting the dialog rely on that key being absent when they begin.
 */
package com.renvano.mixi.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.unity3d.player.UnityPlayerActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            context.getSharedPreferences("photographer_privacy", Context.MODE_PRIVATE);

    private PrivacyActivity launch() {
        // The package's launch intent must resolve to PrivacyActivity, so the launcher entry is
        // checked before the activity is built; setup() drives the lifecycle through resume, so
        // the dialog is already showing on return.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("girl.mixi.com");
        assertEquals(PrivacyActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
    }

    private static AlertDialog dialog() {
        // Returns the most recently shown dialog, or null if none was shown; after a link click
        // this is the newly opened dialog rather than the consent one.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void idle() {
        // Runs tasks queued on the main looper so effects of clicks, touches and back presses land
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchShowsConsentDialogOverLaunchBackground() {
        PrivacyActivity activity = launch();
        LinearLayout root = (LinearLayout) shadowOf(activity).getContentView();
        assertEquals("摄影师模拟", ((TextView) root.getChildAt(0)).getText().toString());
        AlertDialog dialog = dialog();
        assertEquals("隐私政策", shadowOf(dialog).getTitle().toString());
        assertEquals("拒绝", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("同意", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // A touch outside the dialog must not dismiss it, so consent cannot be skipped by tapping
        // the background.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -50, -50, 0));
        idle();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void linksOpenPolicyAndAgreement() {
        launch();
        TextView message = (TextView) shadowOf(dialog()).getView();
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        assertLinkOpens(message, "《隐私政策》", "隐私政策\n\n我们会在你同意后再启动 Unity 引擎");
        assertLinkOpens(message, "《用户协议》", "用户协议\n\n继续使用《摄影师模拟》");
    }

    private static void assertLinkOpens(TextView message, String link, String opened) {
        Spanned text = (Spanned) message.getText();
        int start = text.toString().indexOf(link);
        ClickableSpan[] spans = text.getSpans(start, start + link.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        // The span must end exactly where the link text ends, so the clickable range covers the
        // whole link and nothing past it.
        assertEquals(start + link.length(), text.getSpanEnd(spans[0]));
        spans[0].onClick(message);
        // The expected title is the part of opened before its first newline; the opened dialog's
        // message must begin with the whole opened string.
        String title = opened.substring(0, opened.indexOf('\n'));
        assertEquals(title, shadowOf(dialog()).getTitle().toString());
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith(opened));
    }

    @Test
    public void refusingFinishesWithoutConsentOrGame() {
        PrivacyActivity activity = launch();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertQuitWithoutConsent(activity);
    }

    @Test
    public void backOnDialogActsAsRefusing() {
        PrivacyActivity activity = launch();
        dialog().onBackPressed();
        idle();
        assertQuitWithoutConsent(activity);
    }

    private void assertQuitWithoutConsent(PrivacyActivity activity) {
        assertTrue(activity.isFinishing());
        // Refusal must leave the key absent, not stored as false.
        assertFalse(prefs.contains("privacy_agreed"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void agreeingSavesConsentAndStartsGame() {
        PrivacyActivity activity = launch();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean("privacy_agreed", false));
        assertGameStarted(activity);
    }

    @Test
    public void launchAfterConsentGoesStraightToGame() {
        // commit() writes synchronously, so the flag is in place before the activity reads it
        // during launch.
        prefs.edit().putBoolean("privacy_agreed", true).commit();
        PrivacyActivity activity = launch();
        // With consent stored, no dialog at all is shown during this test.
        assertNull(dialog());
        assertGameStarted(activity);
    }

    private static void assertGameStarted(PrivacyActivity activity) {
        // Reads the start request the activity recorded; it is null when nothing was started,
        // which would fail on getComponent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

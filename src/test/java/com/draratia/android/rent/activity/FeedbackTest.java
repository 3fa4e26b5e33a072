/*
 * Exercises FeedbackActivity opened from the More tab's second row. Sent questions are listed
 * newest first with a placeholder answer. Blank input and an unreachable server are refused with
 * toasts. An answered question lights the tab badge and later brings a start-up prompt. Each test
 * begins with AppHost.prepare(). The helpers start the app, open the screen and submit text,
 * waiting for the submit button to be re-enabled as the sign that a request has ended.
 */
package com.draratia.android.rent.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Feedback from the More tab: questions sent and answered, and the "new reply" badge and prompt. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /** A start from the launcher, with the startup checks run (3 s after MainActivity starts). */
    private static MainActivity start() throws Exception {
        MainActivity main = AppHost.startApp(new Intent(Intent.ACTION_MAIN), null);
        AppHost.idle(4500);
        return main;
    }

    private static FeedbackActivity openFeedback(MainActivity main) {
        AppHost.pressTab(main, 3);
        ViewGroup rows = (ViewGroup) main.getLocalActivityManager().getCurrentActivity()
                .findViewById(R.id.mytab_favourate_ll);
        // Called before the click with its result dropped, so the intent taken after the click is
        // the one the row starts.
        AppHost.nextStarted();
        rows.getChildAt(1).performClick();
        FeedbackActivity feedback = AppHost.launch(FeedbackActivity.class, AppHost.nextStarted());
        AppHost.idle(1000);
        return feedback;
    }

    private static void ask(FeedbackActivity feedback, String question) throws InterruptedException {
        ((TextView) feedback.findViewById(R.id.feedbackarea)).setText(question);
        View submit = feedback.findViewById(R.id.feedback_submit);
        submit.performClick();
        // Submit comes back enabled after a success and after a network error alike; the wait
        // fails the test once 8000 ms pass.
        assertTrue(AppHost.idleUntil(() -> submit.isEnabled(), 8000));
        AppHost.idle(1000); // the list again
    }

    private static String row(ListView list, int i, int id) {
        // populateItems makes the ListView build its row views, so getChildAt(i) returns a row
        // rather than null.
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
    }

    @Test
    public void twoQuestionsAreSentWithTheContactAndAnEmptyOneIsRefused() throws Exception {
        AppHost.prepare();
        FeedbackActivity feedback = openFeedback(start());
        ListView list = (ListView) feedback.findViewById(R.id.feedbackList);
        assertEquals(0, list.getAdapter().getCount());

        ((TextView) feedback.findViewById(R.id.contact)).setText("13800000000");
        ask(feedback, "能否增加地铁线路筛选？");
        assertEquals(feedback.getString(R.string.ssl_info_feedback_success), ShadowToast.getTextOfLatestToast());
        ask(feedback, "收藏的房源能否导出？");
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 holds the question sent last; only the start of its text is compared.
        assertTrue(row(list, 0, R.id.feedback_question_textview).startsWith("收藏的房源能否导出？"));
        // The older question has no reply yet, so its answer field shows the no-answer
        // placeholder.
        assertEquals(feedback.getString(R.string.ssl_no_answer), row(list, 1, R.id.feedback_answer_textview));
        // A successful send empties the input box and keeps the contact through RentData.
        assertEquals("", ((TextView) feedback.findViewById(R.id.feedbackarea)).getText().toString());
        assertEquals("13800000000", RentData.getContactInfo(feedback));

        // Whitespace alone counts as empty: the tip toast shows and the list stays at two rows.
        ask(feedback, "   ");
        assertEquals(feedback.getString(R.string.ssl_tip_input_feedback), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getCount());

        // Stopping the server makes the next send fail; the finally block restarts it even if ask
        // throws.
        server.SampleServer.stop();
        try {
            ask(feedback, "能否按朝向筛选？");
        } finally {
            server.SampleServer.start();
        }
        assertEquals(feedback.getString(R.string.ssl_network_error), ShadowToast.getTextOfLatestToast());
        // After the failure the question stays in the box for another try, and submit is usable
        // again.
        assertEquals("能否按朝向筛选？", ((TextView) feedback.findViewById(R.id.feedbackarea)).getText().toString());
        assertTrue(feedback.findViewById(R.id.feedback_submit).isEnabled());
    }

    @Test
    public void aReplyLightsTheMoreBadgeThenPromptsAtTheNextStartUntilSeen() throws Exception {
        AppHost.prepare();
        MainActivity main = start();
        assertEquals("", AppHost.tabBadge(main, 3));
        ask(openFeedback(main), "押金一般是几个月？");
        // Once the server holds an answer, the next start finds an unread reply.
        server.SampleServer.answerFeedback("押金一般是几个月？", "一般是一个月租金。");

        // The latest dialog object is kept so later starts can be checked for whether they opened
        // a new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        MainActivity second = start();
        // The first start after the reply only sets the badge to 1; the same latest dialog shows
        // that no prompt was opened.
        assertTrue(AppHost.idleUntil(() -> "1".equals(AppHost.tabBadge(second, 3)), 5000));
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        // The start after that does open the reply prompt.
        main = start();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, prompt);
        assertEquals(main.getString(R.string.ssl_feedback_prompt_content), shadowOf(prompt).getMessage().toString());
        // The prompt's positive button opens the feedback screen, where the reply is shown and the
        // pending notice is cleared.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FeedbackActivity feedback = AppHost.launch(FeedbackActivity.class, AppHost.nextStarted());
        AppHost.idle(1000);
        ListView list = (ListView) feedback.findViewById(R.id.feedbackList);
        assertTrue(row(list, 0, R.id.feedback_answer_textview).startsWith("一般是一个月租金。"));
        assertFalse(FeedbackActivity.hasFeedbackNotify());

        before = prompt;
        // Once the reply has been seen, a start shows neither the badge nor a prompt.
        main = start();
        assertEquals("", AppHost.tabBadge(main, 3));
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }
}

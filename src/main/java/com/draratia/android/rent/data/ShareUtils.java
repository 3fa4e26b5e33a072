/*
 * Builds the share and push menus and the intents behind them. The static share shows MMAlert with
 * the share_message_item strings. The picked index sends the URL to one of two WeiXinTools paths,
 * an SMS compose screen or an email chooser. The instance methods use the MoreActivity given to
 * the constructor: one menu sends the picked index to its push methods, and the other sends plain
 * text through ACTION_SEND. getPushSchedule turns a frequency code into minute offsets within a
 * day.
 */
package com.draratia.android.rent.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.draratia.android.rent.R;
import com.draratia.android.rent.activity.more.MoreActivity;
import com.draratia.android.rent.tools.CommonTools;
import com.draratia.android.rent.view.MMAlert;
import com.draratia.android.rent.weixin.WeiXinTools;

public class ShareUtils {

    /**
     * Set once by the constructor; every menu callback in share(String[], boolean) calls into it.
     */
    private MoreActivity activity;

    public ShareUtils(Activity activity) {
        // The cast throws ClassCastException unless a MoreActivity is passed, so only that screen
        // can build an instance.
        this.activity = (MoreActivity) activity;
    }

    /**
     * 分享功能
     *
     * @param context
     * @param shareUrl
     * @param isMorePage
     * @param title
     * @param descript
     */
    public static void share(final Context context, final String shareUrl,
            boolean isMorePage, final String title, final String descript) {
        // Menu indexes follow the order of R.array.share_message_item: 0 and 1 go to WeiXinTools,
        // 2 to SMS and 3 to email, and any other index does nothing. The URL, title and
        // description are captured for the callback, which runs only after the user picks.
        MMAlert.showAlert(context, context.getResources().getStringArray(
                        R.array.share_message_item), null,
                new MMAlert.OnAlertSelectId() {
                    // 注意这里whichButton是：0，1，2...。按顺序对应弹出框按钮的
                    @Override
                    public void onClick(int whichButton) {
                        switch (whichButton) {
                            case 0:
                                shareWithWeiXinFriends(context, shareUrl, title,
                                        descript);
                                break;
                            case 1:
                                shareWithWeiXinFriend(context, shareUrl, title,
                                        descript);
                                break;
                            case 2:
                                // 短信分享功能
                                Intent intent = new Intent();
                                // ACTION_SENDTO with a bare smsto: URI opens an SMS app with no
                                // recipient filled in, and the URL goes in as the message text
                                // through sms_body.
                                intent.setAction(Intent.ACTION_SENDTO);
                                intent.setData(Uri.parse("smsto:"));
                                intent.putExtra("sms_body", shareUrl);
                                context.startActivity(intent);
                                break;
                            case 3:
                                shareWithEmail(context, shareUrl, isMorePage);
                                break;
                        }
                    }
                });
    }

    /**
     * 使用微信分享，分享给好友
     *
     * @param context
     * @param shareUrl
     * @param title
     * @param descript
     */
    protected static void shareWithWeiXinFriend(final Context context,
                                                final String shareUrl, final String title, final String descript) {
        // Sends right away, without the checkValid test that shareWithWeiXinFriends makes first.
        WeiXinTools.createWeiXinTools(context).sendWebPage(shareUrl, title,
                descript);
    }

    /**
     * 使用微信分享，分享到朋友圈。 判定微信版本是否过低，是否要提示用户
     *
     * @param context
     * @param shareUrl
     * @param title
     * @param descript
     */
    protected static void shareWithWeiXinFriends(Context context,
                                                 String shareUrl, final String title, final String descript) {
        WeiXinTools weiXinTools = WeiXinTools.createWeiXinTools(context);
        // When checkValid fails nothing is sent, and the user only sees the weixin_warning toast.
        if (weiXinTools.checkValid()) {
            weiXinTools.shareWithFriends(shareUrl, title, descript);
        } else {
            CommonTools.showToast(context, R.string.weixin_warning);
        }
    }

    /**
     * The body is the sharewithemailbody text with the URL appended directly, with no separator
     * added between them.
     */
    public static void shareWithEmail(Context context, String shareUrl,
                                      boolean isMorePage) {
        String subject;
        String shareContent;
        if (isMorePage) {
            subject = context.getString(R.string.sharewithemailsubject);
            shareContent = context.getString(R.string.sharewithemailbody)
                    + shareUrl;
        } else {
            subject = context.getString(R.string.sharewithemailsubject);
            shareContent = context.getString(R.string.sharewithemailbody)
                    + shareUrl;
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle email messages.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, shareContent);
        // createChooser shows the picker on each call, titled by selectemail, instead of going to
        // a remembered default app.
        context.startActivity(Intent.createChooser(intent,
                context.getString(R.string.selectemail)));
    }

    /**
     * Content and URL are joined with nothing between them, so any spacing must already be in
     * content. No chooser is used; if no app accepts text/plain, startActivity throws
     * ActivityNotFoundException.
     */
    public void share(final String shareUrl, final String content,
                      final Context context) {
        Intent shareIntent = new Intent("android.intent.action.SEND");
        // 短信的内容
        shareIntent.putExtra("body", content + shareUrl);
        // 邮件的
        shareIntent.putExtra(Intent.EXTRA_TEXT, content + shareUrl);
        // Plain text, which the share targets of SMS, mail and the like accept.
        shareIntent.setType("text/plain");
        context.startActivity(shareIntent);
    }

    /**
     * isPushType picks between two menus. With true, indexes 0 to 3 call pushType1 to pushType4.
     * With false, 0 calls pushTypePerson, 1 calls pushTypeAll and higher indexes do nothing. items
     * must be listed in that same order.
     */
    public void share(String[] items, final boolean isPushType) {
        MMAlert.showAlert(activity, items, null, new MMAlert.OnAlertSelectId() {
            @Override
            public void onClick(int whichButton) {
                switch (whichButton) {
                    case 0:
                        if (isPushType) {
                            activity.pushType1();
                        } else {
                            activity.pushTypePerson();
                        }
                        break;
                    case 1:
                        if (isPushType) {
                            activity.pushType2();
                        } else {
                            activity.pushTypeAll();
                        }
                        break;
                    case 2:
                        if (isPushType) {
                            activity.pushType3();
                        }
                        break;
                    case 3:
                        if (isPushType) {
                            activity.pushType4();
                        }
                        break;
                    default:
                        break;
                }

            }

        });
    }

    /**
     * 返回一天中的推送时间点（单位：分钟）
     *
     * @param pushFrequency
     * @return
     */
    public static int[] getPushSchedule(int pushFrequency) {
        // Frequency codes 0 to 3 give 96, 24, 8 and 1 slots. Any other value returns null, so
        // callers must check for it.
        int[] pushSchedule = null;
        if (pushFrequency == 0) {
            int size = 24 * 4;
            pushSchedule = new int[size];
            for (int i = 0; i < pushSchedule.length; i++) {
                // One slot every 15 minutes from midnight: 0, 15, 30 and so on up to 95 * 15 =
                // 1425.
                pushSchedule[i] = 15 * i;
            }
        } else if (pushFrequency == 1) {
            int size = 24;
            pushSchedule = new int[size];
            for (int i = 0; i < pushSchedule.length; i++) {
                // Half past each hour: i = 0 gives 30, and i = 23 gives 60 * 23 + 30 = 1410.
                pushSchedule[i] = 60 * i + 30;
            }
        } else if (pushFrequency == 2) {
            int size = 8;
            pushSchedule = new int[size];
            for (int i = 0; i < pushSchedule.length; i++) {
                // The middle of each three-hour block: i = 0 gives 90 (01:30), and i = 7 gives 180
                // * 7 + 90 = 1350 (22:30).
                pushSchedule[i] = 180 * i + 90;
            }
        } else if (pushFrequency == 3) {
            int size = 1;
            pushSchedule = new int[size];
            int[] noon = new int[1];
            // One slot at minute 720, which is 12:00.
            noon[0] = 12 * 60;
            pushSchedule = noon;
        }

        return pushSchedule;
    }
}

/*
 * List adapter for feedback question and answer rows. A caller resets it with setListNumber, which
 * sets the row count and clears stored items, then adds items with addItem and may sort them by
 * id. getView builds each row from the stored item at that position, rendering text and a trimmed
 * time as HTML. getCount returns the number given to setListNumber, not the list size, so that
 * number must not exceed the items actually added.
 */
package com.draratia.android.more.feedback;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draratia.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FeedbackAdapter extends BaseAdapter {
    private int listNumber;
    private final Context context;
    
    private class FeedbackInfo {
        public int mId;
        public String mQuestion;
        public String mAnswer;
        public String mQuestionTime;
        public String mAnswerTime;
    }
    
    private final ArrayList<FeedbackInfo> feedbackInfoList = 
                                                    new ArrayList<FeedbackInfo>();

    public FeedbackAdapter(Context _context) {
        context = _context;
    }

    @Override
    public int getCount() {
        return listNumber;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
         
        // Inflates only when no recycled row is offered; otherwise the old view is refilled.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.ssl_feedback_row, null);
        }
       
        TextView question = (TextView) convertView.findViewById(R.id.feedback_question_textview);
        // Html.fromHtml interprets any markup in the question text; the time follows in grey.
        question.setText(Html.fromHtml(feedbackInfoList.get(position).mQuestion + 
                                "<font color=\"#adadad\">" 
                                + feedbackInfoList.get(position).mQuestionTime + "</font>"));
        TextView answer = (TextView) convertView.findViewById(R.id.feedback_answer_textview);
        // Empty answer text falls back to the ssl_no_answer string resource.
        if (feedbackInfoList.get(position).mAnswer.length() > 0) {
            answer.setText(Html.fromHtml(feedbackInfoList.get(position).mAnswer + 
                        "<font color=\"#a2a2f2\">"
                        + feedbackInfoList.get(position).mAnswerTime + "</font>"));
        }else{
            answer.setText(context.getResources().getString(R.string.ssl_no_answer));
        }
        
        return convertView;
    }
    
    public boolean addItem(int id, String question, String answer, String questionTime,
            String answerTime) {
        boolean ret = false;
        try{
            FeedbackInfo info = new FeedbackInfo();
            info.mId = id;
            info.mQuestion = question;
            // Keeps three spaces plus the first ten characters, so "abcdefghijXYZ" becomes "
            // abcdefghij"; a null or shorter time throws, the item is dropped and false returned.
            info.mQuestionTime = "   " + questionTime.substring(0, 10);
            info.mAnswer= answer;  
            info.mAnswerTime = "   " + answerTime.substring(0, 10);
            feedbackInfoList.add(info);
            
            ret = true;
        }catch (Exception e) {
        }
        
        return ret;
    }
    
    public void setListNumber(int number) {
        listNumber = number;
        // Clears stored items too, so items must be re-added after every count change.
        feedbackInfoList.clear();
    }
    
    public void sortFeedbackInfo() {
        Comparator<FeedbackInfo> comp = new FeedbackComparator();
        Collections.sort(feedbackInfoList, comp);
    }
    
    private class FeedbackComparator implements Comparator<FeedbackInfo> {

        @Override
        public int compare(FeedbackInfo feedback1, FeedbackInfo feedback2) {
            int id1 = feedback1.mId;
            int id2 = feedback2.mId;
            // Returns 1 when id1 is smaller, so larger ids sort first: with ids 3 and 7, 7 comes
            // before 3.
            int ret = -1;
            
            if (id1 < id2) {
            	ret = 1;
            }
            
            return ret;
        }
        
    }
}

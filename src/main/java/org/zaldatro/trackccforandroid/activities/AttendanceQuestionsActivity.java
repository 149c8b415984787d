/*
 * Collects a student's yes/no answers to the class's attendance questions before check-in or
 * check-out and routes to the next step. _initData loads the questions and builds mAnswers with
 * one slot per index up to the last question's index, each starting at 0 for unanswered. The
 * adapter's radio buttons write 1 or 2 into those slots and set mDirty. Done requires every
 * visible question to be answered. If the class has an attendance message for this mode and any
 * visible answer differs from the question's expected value, the student can change answers,
 * report anyway, or on check-in report absent. _startNextActivity stores the answers with
 * setAttendance and opens the QR or self-attendance screen.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.AttendanceQuestion;

public class AttendanceQuestionsActivity extends SelfAttendanceBaseActivity {
    private ArrayList<Integer> mAnswers;
    private ArrayList<AttendanceQuestion> mAttendanceQuestions;
    private boolean mDirty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate())
            return;

        setContentView(R.layout.activity_attendance_questions);
        mNavBar.setTitle(getString(R.string.attendance_questions_title));

        // mClass must be assigned before _initData, which passes it to ensure and the question
        // load.
        mClass = mApp.getCurrentUser().getSchoolClass();
        _initData();
        mNavBar.createLeftCancelButton();
        mNavBar.createRightDoneButton();
        setRightButtonOnClickListener(v -> {
            // If no radio button was ever changed, Done just closes without recording attendance,
            // including when there are no questions.
            if (!mDirty)
                stopActivity();
            else {
                for (AttendanceQuestion q : mAttendanceQuestions) {
                    // Slots exist only up to the last loaded question's index, so this lookup
                    // relies on that question carrying the largest index.
                    if (!q.isHidden() && mAnswers.get(q.getIndex()) == 0) {
                        showAlert(getString(R.string.please_answer_questions));
                        return false;
                    }
                }

                String msg = mClass.getAttendanceMsg(isCheckout());
                if (!TextUtils.isEmpty(msg)) {
                    for (AttendanceQuestion q : mAttendanceQuestions) {
                        if (!q.isHidden() && mAnswers.get(q.getIndex()) != q.getValue()) {
                            ArrayList<String> optionList = new ArrayList<>();
                            optionList.add(getString(R.string.change_answers));
                            optionList.add(isCheckout() ? getString(R.string.report_as_checked_out) : getString(R.string.report_as_checked_in));
                            if (!isCheckout())
                                optionList.add(getString(R.string.report_as_absent));
                            // Three colors are always passed; on check-out only two options exist,
                            // so the red entry matches the absent option only on check-in.
                            int[] colors = new int[] {
                                    R.color.colorPrimary,
                                    R.color.colorPrimary,
                                    R.color.red
                            };

                            showColoredOptionDialog(mClass.getAttendanceMsg(isCheckout()),
                                    optionList.toArray(new String[0]),
                                    colors,
                                    idx -> {
                                        if (idx == 0)
                                            return;
                                        _startNextActivity(idx == 2);
                            });

                            // The first mismatching visible answer is enough to show the dialog
                            // once; later mismatches are not checked.
                            return false;
                        }
                    }
                }

                // Reached when the class has no message for this mode or every visible answer
                // matches its expected value.
                _startNextActivity(false);
            }

            return false;
        });
        setLeftButtonOnClickListener(v -> {
            stopActivity();
            return false;
        });

        RecyclerView itemsView = findViewById(R.id.items);
        itemsView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerViewAdapter adapter = new RecyclerViewAdapter();
        itemsView.setAdapter(adapter);
    }

    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private class ViewHolder extends RecyclerView.ViewHolder {
            TextView textView;
            RadioGroup radioGroup;

            public ViewHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.rowview);
                radioGroup = itemView.findViewById(R.id.radio_group);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.row_attendance_questions, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolder vh = (ViewHolder)holder;
            AttendanceQuestion item = mAttendanceQuestions.get(position);
            vh.textView.setText(item.getText());
            Utils.linkify(vh.textView);

            // Recycled holders keep the previous row's check, so restore this row's stored answer
            // without triggering the listener.
            vh.radioGroup.setOnCheckedChangeListener(null);
            int answer = mAnswers.get(item.getIndex());
            if (answer != 0)
                vh.radioGroup.check(answer == AttendanceQuestion.YES ? R.id.radio_yes : R.id.radio_no);
            else
                vh.radioGroup.clearCheck();

            // 1 = yes, 2 = no
            vh.radioGroup.setOnCheckedChangeListener((group, id) -> {
                // The listener is replaced on each bind, so a recycled holder writes into the slot
                // of the question it now shows and not the previous one.
                mAnswers.set(item.getIndex(), id == R.id.radio_yes ? AttendanceQuestion.YES : AttendanceQuestion.NO);
                mDirty = true;
            });

            // Hidden rows stay in the adapter but collapse to zero size. Their slots keep 0, which
            // the Done checks skip because they test only visible questions.
            if (item.isHidden()) {
                vh.itemView.setVisibility(View.GONE);
                vh.itemView.setLayoutParams(new RecyclerView.LayoutParams(0,0));
            }
            else {
                vh.itemView.setVisibility(View.VISIBLE);
                vh.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

        @Override
        public int getItemCount() {
            return mAttendanceQuestions.size();
        }
    }

    private void _initData() {
        AttendanceQuestion.ensure(mClass, isCheckout(), false);
        mAttendanceQuestions = getDb().loadAttendanceQuestions(mClass, isCheckout());
        int maxIndex = _getMaxIndex();
        // One slot per index up to the largest, so a last index of 4 gives five zeros; with no
        // questions maxIndex is -1 and the list stays empty.
        mAnswers = new ArrayList<>(maxIndex + 1);
        // 0 marks an unanswered question
        for (int i = 0; i <= maxIndex; ++i) {
            mAnswers.add(0);
        }
    }

    /**
     * Takes the index of the last question in load order as the largest index, or -1 when the list
     * is empty.
     */
    private int _getMaxIndex() {
        if (!mAttendanceQuestions.isEmpty())
            return mAttendanceQuestions.get(mAttendanceQuestions.size() - 1).getIndex();

        return -1;
    }

    /**
     * absentNotified records AbsentExcused and passes that value on to SelfAttendanceActivity;
     * otherwise it records Present and goes to the QR scan when the class uses one. The answers
     * are attached in both cases.
     */
    private void _startNextActivity(boolean absentNotified) {
        setAttendance(absentNotified ? Attendance.AttendanceValue.AbsentExcused : Attendance.AttendanceValue.Present,
                null,
                mAnswers);

        if (absentNotified) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("AttendanceValue", Attendance.AttendanceValue.AbsentExcused.toInteger());
            startActivity(SelfAttendanceActivity.class, params, true);
        }
        else if (mClass.isAttendanceQR())
            startActivity(AttendanceQRActivity.class, null, true);
        else
            startActivity(SelfAttendanceActivity.class, null, true);
    }
}

/*
 * Shows a read-only list of the current class's attendance questions beside the answers one
 * student gave, for check-in or check-out as isCheckout() reports. onCreate picks the student from
 * the "Position" extra, calls AttendanceQuestion.ensure, loads the questions, and takes the
 * answers from that student's attendance record. If either list is missing, it calls Utils.wtf()
 * and stops. The adapter then draws one row per question and reads each answer through _getAnswer
 * by the question's own index, not by its row position.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.objects.Attendance;
import org.zaldatro.trackccforandroid.objects.AttendanceQuestion;
import org.zaldatro.trackccforandroid.objects.SchoolClass;
import org.zaldatro.trackccforandroid.objects.Student;

public class AttendanceAnswersActivity extends BaseActivity {
    private ArrayList<Integer> mAnswers;
    private ArrayList<AttendanceQuestion> mAttendanceQuestions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate())
            return;

        setContentView(R.layout.activity_attendance_answers);
        mNavBar.setTitle(getString(R.string.q_and_a));
        mNavBar.hideRightButton(true);

        SchoolClass schoolClass = mApp.getCurrentUser().getSchoolClass();
        // Position falls back to 0 when the extra is absent and indexes the class's student list
        // directly, so an out-of-range value throws here.
        int position = getIntent().getIntExtra("Position", 0);
        Student student = schoolClass.getStudents().get(position);
        // ensure is called with the same class and mode right before the load, so the load reads
        // whatever it has prepared.
        AttendanceQuestion.ensure(schoolClass, isCheckout(), false);
        mAttendanceQuestions = getDb().loadAttendanceQuestions(schoolClass, isCheckout());
        Attendance attendance = student.getAttendance(isCheckout());
        if (attendance != null)
            mAnswers = attendance.getAnswers();
        // A student with no attendance record for this mode leaves mAnswers null and also ends up
        // here, so the screen keeps its layout but never gets an adapter.
        if (mAttendanceQuestions == null || mAnswers == null) {
            Utils.wtf();
            return;
        }

        RecyclerView itemsView = findViewById(R.id.items);
        itemsView.setLayoutManager(new LinearLayoutManager(this));
        itemsView.addItemDecoration(new DividerItemDecoration(itemsView.getContext(), DividerItemDecoration.VERTICAL));
        RecyclerViewAdapter adapter = new RecyclerViewAdapter();
        itemsView.setAdapter(adapter);
    }

    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private class ViewHolder extends RecyclerView.ViewHolder {
            TextView indexView;
            TextView questionView;
            TextView answerView;

            public ViewHolder(View itemView) {
                super(itemView);
                indexView = itemView.findViewById(R.id.index);
                questionView = itemView.findViewById(R.id.question);
                answerView = itemView.findViewById(R.id.answer);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.row_attendance_answers, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolder vh = (ViewHolder)holder;
            AttendanceQuestion q = mAttendanceQuestions.get(position);
            int ans = _getAnswer(q.getIndex());
            // Question indexes are zero-based but shown one-based, so index 0 displays "1".
            vh.indexView.setText(String.format(Locale.getDefault(), "%d", q.getIndex() + 1));
            vh.questionView.setText(q.getText());
            Utils.linkify(vh.questionView);
            vh.answerView.setText(AttendanceQuestion.getAnswerText(ans));
            // Hidden questions are still listed here, unlike the questions screen, but dimmed to
            // half opacity.
            vh.questionView.setAlpha(q.isHidden() ? 0.5f : 1f);
            vh.answerView.setAlpha(q.isHidden() ? 0.5f : 1f);
            // An answer equal to the question's expected value is drawn black and any other value
            // is drawn red, which includes the 0 that _getAnswer returns for a missing answer.
            vh.answerView.setTextColor(ans == q.getValue() ? Color.BLACK : mApp.getResources().getColor(R.color.red));
        }

        @Override
        public int getItemCount() {
            return mAttendanceQuestions.size();
        }
    }

    /**
     * The stored answers may be shorter than the highest question index, and missing slots read as
     * 0, so with 3 stored answers, index 5 gives 0 instead of throwing.
     */
    private int _getAnswer(int index) {
        return index < mAnswers.size() ? mAnswers.get(index) : 0;
    }
}

/*
 * Stand-in for the materialshowcaseview library's MaterialShowcaseSequence: no package registry
 * serves that library, so this is a small working replacement. Its items show one after the other,
 * each when the one before is dismissed. Progress is kept under the sequence id in
 * SharedPreferences, so a sequence that has been seen to the end does not show again.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {

    public interface OnSequenceItemShownListener {
        void onShow(MaterialShowcaseView itemView, int position);
    }

    private static final String PREFS = "showcase_sequences";
    private static final int FINISHED = -1;

    private final String sequenceId;
    private final SharedPreferences prefs;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config;
    private OnSequenceItemShownListener onItemShownListener;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.sequenceId = sequenceId;
        prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void setOnItemShownListener(OnSequenceItemShownListener listener) {
        onItemShownListener = listener;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView view) {
        items.add(view);
        return this;
    }

    public boolean hasFired() {
        return prefs.getInt(sequenceId, 0) == FINISHED;
    }

    /** Goes on from the first item not yet dismissed. */
    public void start() {
        if (!hasFired()) {
            showItem(prefs.getInt(sequenceId, 0));
        }
    }

    private void showItem(final int position) {
        if (position >= items.size()) {
            prefs.edit().putInt(sequenceId, FINISHED).apply();
            return;
        }
        MaterialShowcaseView item = items.get(position);
        if (config != null) {
            item.delay = config.delay;
        }
        item.onDismissed = new Runnable() {
            @Override
            public void run() {
                prefs.edit().putInt(sequenceId, position + 1).apply();
                showItem(position + 1);
            }
        };
        item.show();
        if (onItemShownListener != null) {
            onItemShownListener.onShow(item, position);
        }
    }
}

/*
 * Shows a bottom panel that lists strings, as a full-window activity that takes its title, list
 * and callbacks from the PanelType constant in the launching intent. onCreate fills a ListView
 * through ListAdapter, then slides the panel up and fades in a dimmed backdrop. Tapping an item
 * reports its text and index to the pick listener and then closes the panel. Tapping the backdrop
 * or pressing back closes it without a pick. Every close goes through dismiss, which plays the
 * reverse animation and finishes the activity when that animation ends.
 */
package com.torrodex.autopods.widget;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torrodex.autopods.R;
import com.torrodex.autopods.Tool.PanelBuilder;

import java.util.List;

public class itemWidget extends AppCompatActivity {
    LinearLayout panelLayout;
    View contentView;
    PanelBuilder.PanelType type;

    /**
     * Rows read their text from type's list, which is the same list passed to the constructor in
     * onCreate, so adapter positions match list indexes.
     */
    public class ListAdapter extends ArrayAdapter {
        private final int resourceId;

        public ListAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            resourceId = textViewResourceId;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row for every position and does not reuse convertView.
            View view = LayoutInflater.from(getContext()).inflate(resourceId, null);
            LinearLayout itemLayout = view.findViewById(R.id.itemLayout);
            TextView tvTitle = view.findViewById(R.id.itemTitle);
            tvTitle.setText(type.getStringList().get(position));
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requires an ItemPickListener on the constant; the callback runs before
                    // dismiss starts, while the panel is still on screen.
                    type.getItemPickListener().clickItemEvent(type.getStringList().get(position), position);
                    dismiss();
                }
            });
            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because requesting a window feature after content is
        // set throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);//取消标题栏
        // From API 21 the window draws its own bar background, with a transparent status bar and
        // content laid out behind it, so the dimmed backdrop reaches the top edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.widget_item);

        panelLayout = findViewById(R.id.panelLayout);
        contentView = findViewById(R.id.contentView);

        TextView tvTitle = findViewById(R.id.title);
        ListView listView = findViewById(R.id.list_view);
        // This yields the shared ITEM constant with the title, list and listeners set by
        // PanelBuilder.show. When the system recreates the panel in a new process, nothing has set
        // them, so the panel closes.
        type = (PanelBuilder.PanelType) getIntent().getSerializableExtra("type");
        if (type.getStringList() == null) {
            finish();
            return;
        }

        tvTitle.setText(type.getTitle());
        // A tap anywhere on the backdrop outside the panel closes it.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // 拦截面板上的点击，避免触发背景的关闭
        panelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        ListAdapter listAdapter = new ListAdapter(this, R.layout.view_item, type.getStringList());
        listView.setAdapter(listAdapter);
        panelLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Moves the panel up by its declared layout height, so the layout needs a fixed
                // height in pixels; with wrap_content the height reads as -2 and the panel would
                // shift only 2 px. Example: a height of 600 gives a translationY of -600.
                panelLayout.animate().translationY(-panelLayout.getLayoutParams().height).setDuration(300).start();
            }
        },100);
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The backdrop jumps to transparent, then fades to 40% opacity over 400 ms while
                // the panel slides in over 300 ms.
                contentView.setAlpha(0f);
                contentView.animate().alpha(0.4f).setDuration(400).start();
            }
        },100);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK) {
            dismiss();
        }
        // Returns false for every key and never calls the superclass handler.
        return false;
    }
    public void dismiss(){
        // The background thread only posts the animation to the UI thread, where view animations
        // have to start.
        Thread timer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            contentView.animate().alpha(0f).setDuration(300).start();
                            // translationY is absolute, so from the opened -600 of the example it
                            // goes to +600, sliding the panel down twice its height while it fades
                            // to 0.6 alpha over 300 ms.
                            panelLayout.animate().translationY(panelLayout.getLayoutParams().height).alpha(0.6f).setDuration(300).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The activity finishes only when the slide-out completes, not
                                    // at the moment dismiss is called.
                                    finish();
                                    animation.cancel();
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            }).start();
                        }
                    });
                } catch (Exception e) {
                }
            }
        });timer.start();

    }
}

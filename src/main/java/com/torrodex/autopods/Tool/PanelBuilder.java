/*
 * Collects a title, a list of strings and two callbacks for a pick-from-list panel, then opens the
 * itemWidget activity to show them. The listener setters write straight onto the shared PanelType
 * constant, while the title and list are kept here and copied onto it only in show. The constant
 * itself travels as the intent extra, and an enum deserializes to the same instance, so the
 * activity reads back exactly these fields. A later builder using the same constant overwrites
 * them.
 */
package com.torrodex.autopods.Tool;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import com.torrodex.autopods.widget.itemWidget;

import java.util.ArrayList;

public class PanelBuilder {
    private Context context;
    /**
     * Starts empty, so show hands over a non-null list even if setStringList is never called; the
     * activity closes at once only when the list is null.
     */
    private ArrayList stringList = new ArrayList();
    private String title = "";
    private PanelType panelType;

    public PanelBuilder(Context context, PanelType panelType) {
        this.context = context;
        this.panelType = panelType;
    }


    /**
     * 对话框关闭回调类
     */
    public interface DismissListener {
        void dismissEvent(final Fragment fragment);
    }
    /**
     * Item点击事件
     *
     */
    public interface ItemPickListener {
        void clickItemEvent(final String string, final int pos);
    }

    /**
     * 设置对话框关闭回调
     *
     * @param listener
     */
    public void setDismissListener(DismissListener listener) {
        // Takes effect at once on the shared constant, not at show, so it also replaces the
        // listener of a panel already open with that constant.
        panelType.setDismissListener(listener);
    }

    /**
     * Item 点击事件Listener
     *
     * @param listener
     */
    public void setItemPickListener(ItemPickListener listener) {
        panelType.setItemPickListener(listener);
    }

    /**
     * 设置 标题
     *
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 设置 文字列表
     *
     * @param stringList
     */
    public void setStringList(ArrayList<String> stringList) {
        this.stringList = stringList;
    }

    public void show() {
        Intent intent = new Intent(context, itemWidget.class);
        // The context must be an Activity, or this cast throws ClassCastException before any
        // activity starts.
        panelType.setActivity((Activity) context);
        panelType.setTitle(title);
        panelType.setStringList(stringList);
        // The enum is sent as a Serializable, and only its name is serialized, so the receiving
        // activity gets this same constant with the fields just set rather than a copy.
        intent.putExtra("type", panelType);
        context.startActivity(intent);
    }
    /**
     * The single constant ITEM serves as process-wide storage for one panel's data, and its fields
     * stay set after the panel closes.
     */
    public enum PanelType {
        ITEM();
        private DismissListener dismissListener;
        private ItemPickListener itemPickListener;
        private String title = "";
        private ArrayList<String> stringList;
        private Activity activity;

        public void setItemPickListener(ItemPickListener itemClickListener) {
            this.itemPickListener = itemClickListener;
        }

        public ItemPickListener getItemPickListener() {
            return itemPickListener;
        }
        public void setDismissListener(DismissListener dismissListener) {
            this.dismissListener = dismissListener;
        }

        public DismissListener getDismissListener() {
            return dismissListener;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setStringList(ArrayList<String> stringList) {
            this.stringList = stringList;
        }

        public String getTitle() {
            return title;
        }

        public Activity getActivity() {
            return activity;
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        public ArrayList<String> getStringList() {
            return stringList;
        }
    }
}

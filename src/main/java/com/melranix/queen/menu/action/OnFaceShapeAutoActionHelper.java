/*
 * Shows a full-screen instruction dialog for automatic face reshaping and reports head pose from
 * the face-shape algorithm while it is open. Opening the dialog creates a detection listener and
 * hands it to the shared QueenParamHolder record. Each AutoFaceShapeData result is posted to the
 * main looper and rewrites the dialog text: status 1 shows yaw and pitch in degrees, 2 shows a
 * match message and closes the dialog a second later, and 0 shows a start tip. The
 * mAutoFocusDialog field is shared by all these paths and is set back to null when the dialog
 * closes, and the optional callback hears of each show, automatic hide or user cancel.
 */
package com.melranix.queen.menu.action;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aliyun.android.libqueen.Algorithm;
import com.aliyun.android.libqueen.algorithm.AutoFaceShapeData;
import com.melranix.queen.menu.R;
import com.melranix.queen.menu.model.bean.TabItemInfo;
import com.melranix.queen.menu.utils.BeautyContextUtils;
import com.melranix.queen.param.QueenParamHolder;

/**
 * Description: 自动面型辅助类
 */
public class OnFaceShapeAutoActionHelper {
    /**
     * Dialog now on screen, or null once it has closed; the cancel and delayed-close code compare
     * against it by identity.
     */
    private Dialog mAutoFocusDialog = null;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * 弹窗回调接口
     */
    interface IDialogCallback {
        void onShowDialog();
        void onHideDialog();
        void onCancelDialog();
    }

    /**
     * May stay null; every notification checks it first.
     */
    private IDialogCallback mDialogCallback;

    public void doActionForAutoReshape() {
        showAutoFaceShapeDialog();
    }

    /**
     * Builds a menu entry with fixed name and icon strings for the given type and id, without
     * touching any dialog state.
     */
    public static TabItemInfo createAutoReshapeItem(int tabType,int tabId){
        TabItemInfo tabItemInfo = new TabItemInfo();
        tabItemInfo.itemType = tabType;
        tabItemInfo.itemId = tabId;
        tabItemInfo.itemName = "@auto_reshape";
        tabItemInfo.itemIconNormal = "@beauty_ic_smooth";
        tabItemInfo.itemIconSelected = "@focus";
        return tabItemInfo;
    }

    private void showAutoFaceShapeDialog() {
        // A tap while the dialog is already showing does nothing; a dialog that is held but no
        // longer showing is replaced.
        if(mAutoFocusDialog == null || !mAutoFocusDialog.isShowing()) {
            Context context = BeautyContextUtils.getCurAttachedViewContext();
            mAutoFocusDialog = new Dialog(context, R.style.autofs_instruction_style);
            mAutoFocusDialog.setContentView(R.layout.autofs_instruction);
            RelativeLayout layout = mAutoFocusDialog.findViewById(R.id.autofs_img);
            mAutoFocusDialog.setCanceledOnTouchOutside(true);
            // Back or an outside tap closes it as a tap on the image does, reporting a cancel.
            mAutoFocusDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Clears the field only if it still points at this dialog, so a newer dialog's
                    // reference is kept.
                    if (mAutoFocusDialog == dialog) {
                        mAutoFocusDialog = null;
                    }
                    if (mDialogCallback != null) {
                        mDialogCallback.onCancelDialog();
                    }
                }
            });
            mAutoFocusDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismiss() does not fire the cancel listener, so the callback is called here
                    // directly.
                    if(mAutoFocusDialog != null) {
                        mAutoFocusDialog.dismiss();
                        mAutoFocusDialog = null;
                    }
                    if (mDialogCallback != null) {
                        mDialogCallback.onCancelDialog();
                    }
                }
            });
            mAutoFocusDialog.show();
            // Each open installs a fresh listener, replacing whatever the record held before.
            initAutoFaceShapeAlgListener();

            if (mDialogCallback != null) {
                mDialogCallback.onShowDialog();
            }
        }
    }
    //注册自动面型算法监听
    private void initAutoFaceShapeAlgListener() {
        Algorithm.OnAlgDetectListener listener = new Algorithm.OnAlgDetectListener() {

            @Override
            public int onAlgDetectFinish(int algType, Object data) {
                // Null results and results of other types are ignored.
                if (data != null && data instanceof AutoFaceShapeData) {
                    AutoFaceShapeData autoFaceShapeData = (AutoFaceShapeData) data;
                    showAutoFaceShapeStatus(autoFaceShapeData);
                }
                return 0;
            }
        };
        // The registered flag is reset before the new listener is stored.
        QueenParamHolder.getQueenParam().autoFaceShapeRecord.setHasRegistered(false);
        QueenParamHolder.getQueenParam().autoFaceShapeRecord.setAlgListener(listener);
    }

    /**
     * Converts radians to degrees and marks the value red when its magnitude reaches minVal. For
     * example, rad 0.1 gives 5.73, shown as a red 5.7 when minVal is 5, while -0.04 with minVal 3
     * gives -2.29, shown plainly as -2.3.
     */
    private String getColorAngle(float rad, float minVal) {
        float angle = (float) (rad * 180 / Math.PI);
        if(Math.abs(angle) >= minVal) {
            return String.format("<font color=\"#FF0000\">%.1f</font>", angle);
        } else {
            return String.format("%.1f", angle);
        }
    }

    /**
     * 显示自动面型检测状态
     * @param autoFaceShapeData 算法检测结果
     */
    private void showAutoFaceShapeStatus(final AutoFaceShapeData autoFaceShapeData) {
        // Posting moves every view update onto the main looper, whatever thread calls
        // onAlgDetectFinish.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Results that arrive after the dialog has closed are dropped.
                if(mAutoFocusDialog != null) {
                    if(autoFaceShapeData.status == 1) {
                        TextView txt = mAutoFocusDialog.findViewById(R.id.textView);
                        // Yaw turns red from 5 degrees and pitch from 3, in either direction.
                        txt.setText(Html.fromHtml(String.format("Yaw: %s<br>Pitch: %s", getColorAngle(autoFaceShapeData.yaw, 5), getColorAngle(autoFaceShapeData.pitch, 3))));
                        TextView txt2 = mAutoFocusDialog.findViewById(R.id.textView2);
                        // Shows the allowed ranges beside the current values; statuses other than
                        // 0, 1 and 2 change nothing.
                        txt2.setText("-5 <  Yaw  < 5\n-3 < Pitch < 3");
                    } else if (autoFaceShapeData.status == 2) {
                        TextView txt = mAutoFocusDialog.findViewById(R.id.textView);
                        txt.setText(Html.fromHtml("<font color=\"#00FF00\">" + txt.getContext().getString(R.string.tips_auto_reshape_matched) + "\n</font>"));
                        // After a match the green message stays up for 1000 ms before the dialog
                        // closes. Only the first close for this dialog acts: later matches, a
                        // dialog already closed, or a newly opened one are left alone.
                        final Dialog matchedDialog = mAutoFocusDialog;
                        mMainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(mAutoFocusDialog == matchedDialog) {
                                    mAutoFocusDialog.dismiss();
                                    mAutoFocusDialog = null;
                                    if (mDialogCallback != null) {
                                        mDialogCallback.onHideDialog();
                                    }
                                }
                            }
                        }, 1000);
                    } else if (autoFaceShapeData.status == 0) {
                        TextView txt = mAutoFocusDialog.findViewById(R.id.textView);
                        txt.setText(txt.getContext().getString(R.string.tips_auto_reshape_actived));
                    }
                }

            }
        });
    }



    /**
     * Set this before doActionForAutoReshape so that the onShowDialog of that open is received.
     */
    public void setDialogCallback(IDialogCallback callback) {
        mDialogCallback = callback;
    }
}

/*
 * Shows a bottom sheet with optional edit and delete rows plus a cancel row, and reports the
 * user's choice through an ActionSheetListener. buildDialog inflates the layout, reveals the rows
 * for the passed actions, shows the dialog, then wires one shared click handler that dismisses the
 * sheet before calling the listener. Cancelling by back press or by touching outside also ends in
 * onCancelClick.
 */
package com.tellanor.droid.utils.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tellanor.droid.R;

public class ActionSheetPopup {


    /**
     * The context must be an Activity, because it is cast to one below. Rows are only made
     * visible, never hidden, so rows for actions not passed keep the layout's own visibility.
     */
    public static void buildDialog(final Context context, final ActionSheetListener sheetListener, Actions... actions){

        // get custom view
        View view  = LayoutInflater.from(context).inflate(R.layout.layout_action_sheet, null);
        final TextView txtEdit = (TextView)view.findViewById(R.id.txtEdit);
        final TextView txtDelete = (TextView)view.findViewById(R.id.txtDelete);
        final TextView txtCancel = (TextView)view.findViewById(R.id.txtCancel);
        TextView txtDivider = (TextView)view.findViewById(R.id.txtDivider);

        //set visibility of optional buttons
        for(int i=0; i<actions.length; i++){
            if(actions[i] == Actions.EDIT){
                txtEdit.setVisibility(View.VISIBLE);
            }else if(actions[i] == Actions.DELETE){
                txtDelete.setVisibility(View.VISIBLE);
            }
        }

        // The divider is hidden only when exactly one action is passed: (ctx, l, EDIT) hides it,
        // while (ctx, l, EDIT, EDIT) keeps it even though only one row is revealed.
        if(actions.length == 1){
            txtDivider.setVisibility(View.GONE);
        }

        // intialize bottomsheetdialog
        final Activity activity = (Activity) context;
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(activity);
        mBottomSheetDialog.setContentView(view);
        mBottomSheetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

                sheetListener.onCancelClick();
            }
        });


        // The parent exists only after setContentView has placed the view in the dialog's
        // container; making that container transparent leaves the inflated layout's background as
        // the only one visible.
        View mParentView = (View)view.getParent();
        mParentView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
        mBottomSheetDialog.show();

        // set click action
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Every branch dismisses before calling back, and dismiss does not fire the cancel
                // listener, so the cancel row reports onCancelClick once.
                if(view == txtEdit){
                    mBottomSheetDialog.dismiss();
                    sheetListener.onEditClick();

                }else if(view == txtDelete){
                    mBottomSheetDialog.dismiss();
                    sheetListener.onDeleteClick();

                }else if(view == txtCancel){
                    mBottomSheetDialog.dismiss();
                    sheetListener.onCancelClick();
                }

            }
        };

        txtEdit.setOnClickListener(onClickListener);
        txtDelete.setOnClickListener(onClickListener);
        txtCancel.setOnClickListener(onClickListener);

    }


    public enum Actions{
        EDIT, DELETE
    }


    public interface ActionSheetListener {
        void onEditClick();
        void onDeleteClick();
        void onCancelClick();
    }

    public interface EventListener{
        void onClick();
    }

}

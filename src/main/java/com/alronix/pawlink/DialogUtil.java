/*
 * Static helpers for the app's on-screen feedback: long toasts, a progress dialog that
 * BaseActivity creates and dismisses, and a warning dialog shown when the network is unavailable.
 * The dialog helpers accept a null argument. showDialog returns null for a null activity, and
 * dismissDialog ignores null, so callers can pass its result straight back.
 */
package com.alronix.pawlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.prirotro.util.NetworkCheck;

/**
 * 对话框、提示框等界面工真类
 * 
 */
public class DialogUtil {
	/**
	 * 显示提示消息
	 * @param ctx
	 * @param content
	 */
    public static void showToast(Context ctx, String content){
    	Toast msgToast = Toast.makeText(ctx, content, Toast.LENGTH_LONG);
    	msgToast.show();
    }
    public static void showToast(Context ctx, int content){
        Toast msgToast = Toast.makeText(ctx, content, Toast.LENGTH_LONG);
        msgToast.show();
    }

	/**
	 * 显示一个消息对话框
	 * @param context		上下文
	 * @param strContent	要显示的消息内容
	 */
	public static ProgressDialog showDialog(Activity context, String strContent){
		ProgressDialog infoDialog = null;
		// A null activity yields a null dialog, and callers must be ready for that.
		if(context!=null){
			infoDialog = new ProgressDialog(context);
			infoDialog.setMessage(strContent);
			infoDialog.show();
		}else{
			infoDialog = null;
		}
		return infoDialog;
	}

	/**
	 * 关闭消息框
	 * @param infoDialog 对话框的实例
	 *
	 */
	public static void dismissDialog(ProgressDialog infoDialog){
		if(infoDialog!=null) {
			infoDialog.dismiss();
		}
	}
	/**
	 * 检查Android手机网络状态
	 */
	public static void checkNetwork(Activity context){
		// The dialog appears only when NetworkCheck reports no network; its OK button simply
		// closes it.
		if (!NetworkCheck.isNetworkAvailable(context)) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    	builder.setMessage(R.string.warning_networkerror);
	    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			return;
	    		}
	    	});
	    	AlertDialog dialog = builder.show();
	    	// The message view exists only after the dialog has been shown, which is why it is
	    	// looked up after builder.show before centring its text.
	    	TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
	    	messageText.setGravity(Gravity.CENTER);
			dialog.show();
		}
	}

}

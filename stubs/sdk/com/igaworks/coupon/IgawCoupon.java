// Stand-in for the IGAWorks coupon dialog: a code field (android.R.id.edit) and an OK button
// (android.R.id.button1). A typed code is accepted; an empty one is refused with a message.
package com.igaworks.coupon;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.igaworks.IgawCommon;
import com.igaworks.coupon.interfaces.CouponCallbackListener;
import com.igaworks.coupon.model.ValidationResultModel;

public class IgawCoupon {

    public static void showCouponDialog(Activity activity, boolean cancelable, final CouponCallbackListener listener) {
        final Dialog dialog = new Dialog(activity);
        dialog.setTitle("Coupon");
        dialog.setCancelable(cancelable);
        final EditText code = new EditText(activity);
        code.setId(android.R.id.edit);
        code.setHint("Coupon code");
        Button ok = new Button(activity);
        ok.setId(android.R.id.button1);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any non-empty code is accepted without a server check, unlike IGAWorks, which
                // validates the coupon remotely.
                String typed = code.getText().toString().trim();
                listener.run(dialog, typed.isEmpty()
                        ? new ValidationResultModel(false, "Please enter a coupon code.")
                        : new ValidationResultModel(true, "Coupon " + typed + " accepted for " + IgawCommon.getUserId() + "."));
            }
        });
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(code);
        layout.addView(ok);
        dialog.setContentView(layout);
        dialog.show();
    }
}

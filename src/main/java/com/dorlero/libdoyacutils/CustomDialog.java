package com.dorlero.libdoyacutils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Dialog using dialog_custom, closed by its OK button; a touch outside does not close it.
 */
public class CustomDialog extends Dialog implements View.OnClickListener {

    Button button;

    public CustomDialog(Context context) {
        super(context);

        // requestWindowFeature must come before setContentView, or Android throws
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //타이틀 제거
        // A transparent window background lets the layout's own background shape show.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //뒤에 배경 투명하게
        setContentView(R.layout.dialog_custom); //레이아웃 설정

        button = findViewById(R.id.dialogButtonOK); //확인 버튼
        button.setOnClickListener(this);

        //바깥을 터치했을 때 꺼지지 않도록 설정
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        if(v == button) {
            //확인을 누르면 꺼줍니다.
            dismiss();
        }
    }
}

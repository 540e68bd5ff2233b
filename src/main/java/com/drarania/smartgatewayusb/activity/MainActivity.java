/*
 * Shows whether the gateway is logged in and draws a share QR code. On creation it also starts the
 * gateway service, the UDP receiver and the USB permission request. The connection text is driven
 * through the static updateConnectHandler: any thread may post 1 or 2 to it, and it runs on the
 * main looper, writing to the static tvConnect set in onCreate. Pressing share calls
 * SocketOperation.share(); the QR text comes back as the "qrcode" extra of a GET_QRCODE broadcast,
 * which the registered receiver turns into a bitmap.
 */
package com.drarania.smartgatewayusb.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarania.smartgatewayusb.MyApplication;
import com.drarania.smartgatewayusb.R;
import com.drarania.smartgatewayusb.service.GatewayService;
import com.drarania.smartgatewayusb.socket.UDPServer;
import com.drarania.smartgatewayusb.utils.ConstantsUtils;
import com.drarania.smartgatewayusb.utils.SocketOperation;
import com.drarania.smartgatewayusb.utils.USBPermissionsHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;

/**
 * 主界面：连接状态、分享二维码
 */
public class MainActivity extends Activity {
    /**
     * Static so the static handler can reach it; it holds the view of the activity created last,
     * and the handler ignores messages while it is still null.
     */
    private static TextView tvConnect;

    /**
     * 1 已连接（已登录），2 未连接
     */
    public static Handler updateConnectHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (tvConnect != null) {
                tvConnect.setText(msg.what == 1 ? R.string.connected : R.string.not_connected);
            }
        }
    };

    private ImageView ivQrcode;

    private final BroadcastReceiver qrcodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String qrcode = intent.getStringExtra("qrcode");
            Log.i("MainActivity", "qrcode == " + qrcode);
            try {
                // Encodes at 240x240 and copies the matrix pixel by pixel, black for set modules
                // and white otherwise; an encoding failure is only logged and the image keeps what
                // it showed before.
                BitMatrix matrix = new QRCodeWriter().encode(qrcode, BarcodeFormat.QR_CODE, 240, 240);
                Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
                for (int x = 0; x < matrix.getWidth(); x++) {
                    for (int y = 0; y < matrix.getHeight(); y++) {
                        bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }
                ivQrcode.setImageBitmap(bitmap);
            } catch (WriterException e) {
                Log.i("MainActivity", e.toString());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tvConnect = findViewById(R.id.tv_connect);
        ivQrcode = findViewById(R.id.iv_qrcode);
        // Shows the current login state at once rather than waiting for the next message.
        updateConnectHandler.sendEmptyMessage(MyApplication.getInstance().isLogin() ? 1 : 2);
        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SocketOperation.share();
            }
        });
        registerReceiver(qrcodeReceiver, new IntentFilter(ConstantsUtils.ACTIVITY_ACTION.GET_QRCODE));

        startService(new Intent(this, GatewayService.class));
        try {
            // A failure to open the UDP socket is logged and the rest of onCreate still runs.
            new UDPServer(this).startReceive();
        } catch (IOException e) {
            Log.i("UDP", e.toString());
        }
        USBPermissionsHelper.getPermissions(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(qrcodeReceiver);
        super.onDestroy();
    }
}

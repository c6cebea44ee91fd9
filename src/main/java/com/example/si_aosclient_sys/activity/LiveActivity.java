/*
 * Runs a camera liveness check: the chosen camera's preview is shown in an aspect-preserving
 * TextureView, and its frames are fed to a face engine created in onStart. On the tenth frame the
 * engine is set up with five model streams and one action code, and from three seconds later every
 * frame goes to startAction. Engine callbacks play a voice prompt and set the instruction text,
 * keep frames for the actions, log progress, and on a result encode three frames as strings and
 * return them with the tips code before finishing. onPause releases the camera and onStop resets
 * the frame counter and detection flag and releases the engine, so each restart repeats setup.
 */
package com.example.si_aosclient_sys.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.authenliveness.sdk.Anti_SpoofingResult;
import com.authenliveness.sdk.FaceEngineIntiParams;
import com.authenliveness.sdk.FaceProductionIndustory;
import com.authenliveness.sdk.a_2;
import com.authenliveness.sdk.b;
import com.cbsr.utils.WakeLockUtil;
import com.example.si_aosclient_sys.R;
import com.example.si_aosclient_sys.util.ImageUtil;
import com.example.si_aosclient_sys.util.MessageUtil;
import com.example.si_aosclient_sys.util.OrientationHelper;
import com.example.si_aosclient_sys.util.SoundPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 活体检测.<br>
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class LiveActivity extends Activity implements Camera.PreviewCallback,
        MediaRecorder.OnErrorListener, TextureView.SurfaceTextureListener, a_2 {
    private TextureView textureView = null;
    /**
     * Stay at -1 until onCreate reads the display size, which updatePreViewSize needs for its
     * scale factor.
     */
    private int screenWidth = -1;
    private int screenHeight = -1;
    private Camera camera;
    /**
     * Reset to 0 in onStop, so engine setup runs again on the tenth frame after each restart.
     */
    private int frameCount = 0;// 第10帧开启人脸检测
    private b faceEngine;
    private String encodedFrame1;
    private String encodedFrame2;
    /**
     * Only the first a(int) callback fills firstFrame; every later one overwrites secondFrame with
     * the frame current at that moment.
     */
    private byte[] firstFrame;//动作1对应帧
    private byte[] secondFrame;//动作2对应帧
    private byte[] currentFrame;//当前帧
    private String encodedFrame3;
    private TextView order;
    private WindowManager.LayoutParams lp;
    /**
     * Cleared and refilled in onPreviewFrame before being handed to the engine.
     */
    public static List<Integer> actionList;
    /**
     * Replaced in onCreate by the "cameraType" intent extra, with front as the default.
     */
    private int cameraType = Camera.CameraInfo.CAMERA_FACING_FRONT;//自定义相机类型

    /**
     * 更新textureview的参数.
     */
    private void updatePreViewSize() {
        // Example: preview 640x480 on a 1080x1920 screen gives min(1080/480, 1920/640) = min(2.25,
        // 3.0) = 2.25, so the view is 1080 wide and 1440 high. Width pairs with preview height
        // because the display is rotated 90 degrees.
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        // 最小固定宽度或者长度.
        float min = Math.min((screenWidth) * 1.0f / previewSize.height,
                (screenHeight) * 1.0f / previewSize.width);
        int dw = (int) (previewSize.height * min);
        int dh = (int) (previewSize.width * min);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                dw, dh);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        textureView.setLayoutParams(layoutParams);
    }

    /**
     * 摄像头的配置参数.
     */
    private void initCommon(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        // onPreviewFrame reads this size back to get the frame dimensions it passes to the engine.
        parameters.setPreviewSize(640, 480);
        // This rotates only the on-screen preview; preview callback bytes keep the sensor
        // orientation, which is why width and height are swapped when frames are given to the
        // engine.
        camera.setDisplayOrientation(90);
        camera.setParameters(parameters);
    }

    private boolean isSurfaceReady = false;

    private void startCamera() {
        // Preview starts only once both the camera and the surface texture exist. On first launch
        // that is onSurfaceTextureAvailable; after a pause, onResume calls this because isPause was
        // set in onPause.
        isPause = false;
        if (camera != null && isSurfaceReady) {
            try {
                camera.setPreviewTexture(textureView.getSurfaceTexture());
                camera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        order = (TextView) findViewById(R.id.order);
        textureView = (TextureView) findViewById(R.id.surfaceview1);
        textureView.setSurfaceTextureListener(this);
        screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
        screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        WakeLockUtil.getInstance().keepCreenWake(this);
        MessageUtil.log(this, "进入界面");//界面开始位置
        lp = getWindow().getAttributes();
        cameraType = getIntent().getIntExtra("cameraType", Camera.CameraInfo.CAMERA_FACING_FRONT);
        actionList = new ArrayList<>();
        OrientationHelper.getInstance().setCameraType(cameraType);
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
    }

    @Override
    protected void onPause() {
        MessageUtil.log(this, "释放摄像头");//界面切换到后台
        isPause = true;
        if (camera != null) {
            camera.stopPreview();
        }
        if (camera != null) {
            // The callback is cleared before release so no frame arrives for a released camera.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }

        super.onPause();
    }

    private byte[] detectFrame;//活体检测完毕对应帧
    private boolean detecting = false;

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // With initCommon's settings this gives width 640 and height 480.
        Camera.Size size1 = camera.getParameters().getPreviewSize();
        int width = size1.width;
        int height = size1.height;
        currentFrame = data;
        frameCount++;
        if (frameCount == 10) {
            //初始化检测
            FaceEngineIntiParams mparams = new FaceEngineIntiParams();
            mparams.setKey("authen");
            // The engine gets the rotated dimensions: height 640, width 480, and a face rectangle
            // covering the whole 480x640 frame.
            mparams.setHeight(width);
            mparams.setWidth(height);
            mparams.setFaceRect(new float[]{0, 0, height, width});
            mparams.setTimeController(new int[]{10});
            mparams
                    .setModelInput(new InputStream[]{getResources().openRawResource(R.raw.authen_detect100),
                            getResources().openRawResource(R.raw.lm),
                            getResources().openRawResource(R.raw.authen_blink100),
                            getResources().openRawResource(R.raw.authen_mouth101),
                            getResources().openRawResource(R.raw.authen_nose100)});
            // Front-facing maps to 0; every other facing maps to 1.
            if(cameraType==Camera.CameraInfo.CAMERA_FACING_FRONT){
                mparams.setCameraType(0);
            }else{
                mparams.setCameraType(1);
            }
            // 115 is the only action code in the list, and the handler below answers it with the
            // open/close mouth prompt.
            actionList.clear();
            actionList.add(Integer.valueOf(115));
            System.out.println("初始化开始");
            mparams.setActionList(actionList);
            // Init runs once, then prepare gets this tenth frame with the same swapped dimensions
            // used for every later startAction call.
            faceEngine.init(this, mparams);
            faceEngine.prepare(data, height, width);

            // Frames go to startAction only 3000 ms after setup; onStop removes the pending task.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // execute the task
                    detecting = true;
                }
            }, 3000);
            System.out.println("初始化完成");
        }
        // Stays false until the delayed task runs; onStop and the result callback both set it back
        // to false.
        if (detecting) {
            System.out.println("开始检测");
            faceEngine.startAction(data, height, width);
            // The last frame given to startAction is kept and encoded as the "p2" extra when the
            // result arrives.
            detectFrame = data;
        }
    }

    private boolean isPause = false;
    private final Handler handler = new Handler();

    @Override
    protected void onResume() {
        super.onResume();
        WakeLockUtil.getInstance().keepCreenWake(this);
        // A new camera is opened on every resume because onPause releases it.
        camera = Camera.open(cameraType);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        // Focus is applied only if continuous-video focus is supported; otherwise this parameters
        // object is dropped and initCommon fetches fresh parameters.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
            camera.setParameters(parameters);
        initCommon(camera);
        updatePreViewSize();
        // On first launch isPause is false, so preview waits for onSurfaceTextureAvailable
        // instead.
        if (isPause)
            startCamera();
        camera.setPreviewCallback(this);
        MessageUtil.log(this, "实例化摄像头并设置监听器");
    }

    @Override
    protected void onStart() {
        super.onStart();
        MessageUtil.log(this, "实例化引擎");//初始化引擎
        // Created in onStart and released in onStop or the result callback, so each visible period
        // gets a fresh engine.
        faceEngine = FaceProductionIndustory.createFaceProduction(1);
        faceEngine.registListener(this);
        lp.screenBrightness = 1;
    }

    @Override
    protected void onStop() {
        MessageUtil.log(this, "停止检测并释放引擎");//结束活体检测，释放引擎资源
        isPause = true;
        frameCount = 0;
        detecting = false;
        // Removes the pending three-second task so detecting cannot be set true after the activity
        // stops.
        handler.removeCallbacksAndMessages(null);
        // The engine may already be null here when the result callback released it.
        if (faceEngine != null) {
            lp.screenBrightness = -1;
            faceEngine.stop();
            faceEngine.destroy();
            faceEngine.unRegistListener(this);
            faceEngine = null;
        }
        super.onStop();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture arg0) {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                                          int height) {
        isSurfaceReady = true;
        startCamera();
        MessageUtil.log(this, "启动摄像头完毕");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        isSurfaceReady = false;
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                            int height) {
    }

    @Override
    public void a(int index) {
        // The frames stored are whatever preview frame was most recent when the engine reported
        // the action.
        if (firstFrame == null) {
            firstFrame = currentFrame;
        } else {
            secondFrame = currentFrame;
        }
        MessageUtil.log(this, "获取到动作编码" + index);//获取到动作编码
        // With the list built in onPreviewFrame, 115 is the only code requested; the other
        // branches handle 116, 112, 114 and 113 in the same way.
        if (index == 115) {
            SoundPlayer.getInstance(this).play(R.raw.openclosemouth);
            // The prompt text is posted to the UI thread so setText runs there whatever thread
            // delivers this callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    order.setText("请张闭嘴");
                }
            });
        }

        if (index == 116) {
            SoundPlayer.getInstance(this).play(R.raw.zhayan);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    order.setText("眨眼");
                }
            });
        }

        if (index == 112) {
            SoundPlayer.getInstance(this).play(R.raw.yangtou);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    order.setText("仰头");
                }
            });
        }

        if (index == 114) {
            SoundPlayer.getInstance(this).play(R.raw.youyaotou);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    order.setText("向右转头");
                }
            });
        }

        if (index == 113) {
            SoundPlayer.getInstance(this).play(R.raw.zuoyaotou);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    order.setText("向左转头");
                }
            });
        }
    }

    @Override
    public void a(Anti_SpoofingResult result) {
        OrientationHelper.getInstance().setTipsCode(result.getTipsCode());
        OrientationHelper.getInstance().setImageMap((HashMap) result.getImageMap());
        // Preview stops first so no more frames are fed while results are gathered and the engine
        // is released.
        if (camera != null)
            camera.stopPreview();
        if (detectFrame != null) {
            encodedFrame2 = ImageUtil.encode(ImageUtil.toImage(detectFrame));
        }
        MessageUtil.log(this, "活体检测完毕活体结果=" + result.getTipsCode());//获取活体检测反馈
        OrientationHelper.getInstance().getImageMap().keySet().iterator();
        // firstFrame becomes "p1" and secondFrame becomes "p3".
        encodedFrame1 = ImageUtil.encode(ImageUtil.toImage(firstFrame));
        encodedFrame3 = ImageUtil.encode(ImageUtil.toImage(secondFrame));
        lp.screenBrightness = -1;
        detecting = false;
        // The engine is released here and the field set to null, so onStop then skips its own
        // release.
        faceEngine.stop();
        faceEngine.destroy();
        faceEngine.unRegistListener(this);
        faceEngine = null;
        Intent intentret = new Intent();
        intentret.putExtra("p1", encodedFrame1);//原图
        intentret.putExtra("p2", encodedFrame2);//监测图
        intentret.putExtra("p3", encodedFrame3);//对比图
        intentret.putExtra("result", result.getTipsCode());
        // The caller receives result code 30 with the three encoded images and the tips code.
        setResult(30, intentret);
        finish();
    }

    @Override
    public void a(float f) {
        // Only logs the engine's completion value for the current action.
        MessageUtil.log(this, "动作完成度" + f);
    }
}

/*
 * Watches the device's default light sensor and forwards throttled readings to a LightCallback.
 * The constructor looks the sensor up once. start resets the last-reported state and registers at
 * normal delay. onSensorChanged then reports the first reading, any change of at least 2 from the
 * last report, or any reading that arrives 600 ms or more after the last report. stop unregisters
 * and clears the callback, so a later start reports to no one unless listener is set again.
 */
package app.face.gate;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public final class LightSensorListener implements SensorEventListener {
  /**
   * -1 means nothing has been reported since the last start, which forces the next reading
   * through.
   */
  public float lastLux = -1f;
  public long lastUpdateTime = 0;
  public LightCallback listener;

  public final SensorManager sensorManager;
  public Sensor sensor;

  /**
   * 构造函数，初始化传感器管理器
   *
   * @param context  上下文对象
   * @param listener 光线变化回调接口
   */
  public LightSensorListener(Context context, LightCallback listener) {
    this.listener = listener;
    sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
    if (sensorManager != null) {
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
    }
    if (sensor == null) Log.e("LightSensor", "设备不支持光线传感器或初始化失败");
  }

  /**
   * 启动传感器监听
   */
  public void start() {
    if (sensorManager == null || sensor == null) return;
    lastLux = -1f;
    lastUpdateTime = 0;
    sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
  }

  /**
   * 停止传感器监听
   */
  public void stop() {
    if (sensorManager != null) sensorManager.unregisterListener(this);
    listener = null;
  }

  /**
   * 传感器数据变化回调
   * 变化规则：
   * 1. 首次读数直接保存并上报
   * 2. 若当前值与上次值差异≥2，保存并上报
   * 3. 若差异<2，距上次上报超过600毫秒仍上报当前值
   *
   * @param event 传感器事件对象
   */
  @Override
  public void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() != Sensor.TYPE_LIGHT) return;
    float newLux = event.values[0];
    if (lastLux == -1) {
      lastLux = newLux;
      lastUpdateTime = System.currentTimeMillis();
      if (listener != null) listener.onLightChanged(newLux);
    } else if (Math.abs(newLux - lastLux) >= 2.0f) {
      lastLux = newLux;
      lastUpdateTime = System.currentTimeMillis();
      if (listener != null) listener.onLightChanged(newLux);
    } else if (System.currentTimeMillis() - lastUpdateTime >= 600L) {
      lastLux = newLux;
      lastUpdateTime = System.currentTimeMillis();
      if (listener != null) listener.onLightChanged(newLux);
    }
  }

  /**
   * 传感器精度变化回调
   *
   * @param sensor   变化的传感器
   * @param accuracy 新的精度值
   */
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

}

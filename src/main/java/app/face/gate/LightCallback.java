/*
 * Callback that LightSensorListener invokes with each light reading it decides to report.
 */
package app.face.gate;

public interface LightCallback {
    public void onLightChanged(float value);
}

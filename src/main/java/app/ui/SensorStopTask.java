package app.ui;

import com.gartalin.tools.VireSensors;

/**
 * Task to stop a Vire sensor.
 */
public final class SensorStopTask implements Runnable {
    private VireSensors sensors;
    
    private int sensorDescriptorId;
    
    /**
     * Creates Runnable to stop sensor.
     * 
     * @param sensors
     *            Instance of a system to stop sensor.
     * 
     * @param sensorDescriptorId
     *            The descriptor identifier of the sensor.
     */
    public SensorStopTask(VireSensors sensors, int sensorDescriptorId) {
        this.sensors = sensors;
        this.sensorDescriptorId = sensorDescriptorId;
    }
    
    /**
     * Uses the sensors instance and descriptor captured at construction, so the stop happens on
     * whatever thread runs this task.
     */
    @Override
    public final void run() {
        VireSensors.stopSensor(this.sensors, this.sensorDescriptorId);
    }
}

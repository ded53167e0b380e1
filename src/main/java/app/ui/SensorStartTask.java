package app.ui;

import com.gartalin.tools.VireSensors;

/**
 * Task to start a Vire sensor.
 */
public final class SensorStartTask implements Runnable {
    private VireSensors sensors;
    
    private int sensorDescriptorId;
    
    /**
     * Creates Runnable to start sensor.
     * 
     * @param sensors
     *            Instance of a system to start sensor.
     * 
     * @param sensorDescriptorId
     *            The descriptor identifier of the sensor.
     */
    public SensorStartTask(VireSensors sensors, int sensorDescriptorId) {
        this.sensors = sensors;
        this.sensorDescriptorId = sensorDescriptorId;
    }
    
    /**
     * Uses the sensors instance and descriptor captured at construction, so the start happens on
     * whatever thread runs this task.
     */
    @Override
    public final void run() {
        VireSensors.startSensor(this.sensors, this.sensorDescriptorId);
    }
}
